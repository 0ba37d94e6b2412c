/*
 * Runs a renderer inside an ordinary activity. onCreate wires five buttons that send fixed
 * horizontal offsets to the renderer, standing in for home-screen page swipes, plus a settings
 * button. It then builds the renderer through createRenderer, wraps it in a RendererSurfaceView
 * added to the gamesurfaceview layout, and forwards create, pause, resume and destroy to that
 * view.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Activity for testing a wallpaper renderer outside the wallpaper service.
 */
public abstract class BaseWallpaperTestActivity extends Activity
{
    private RendererSurfaceView rendererView;
    private BaseRenderer renderer;
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testactivitylayout);
		
		// Hook up button logic
		ButtonHomeSimListener homeSimListener = new ButtonHomeSimListener();
		ButtonSettingsListener settingsListener = new ButtonSettingsListener();
		
		Button b1 = (Button) findViewById(R.id.button_1);
		b1.setOnClickListener(homeSimListener);
		
		Button b2 = (Button) findViewById(R.id.button_2);
		b2.setOnClickListener(homeSimListener);

		Button b3 = (Button) findViewById(R.id.button_3);
		b3.setOnClickListener(homeSimListener);

		Button b4 = (Button) findViewById(R.id.button_4);
		b4.setOnClickListener(homeSimListener);

		Button b5 = (Button) findViewById(R.id.button_5);
		b5.setOnClickListener(homeSimListener);

		Button bs = (Button) findViewById(R.id.button_settings);
		bs.setOnClickListener(settingsListener);
		
		// Start the GLSurfaceView
		
	    renderer = createRenderer();
		// The renderer must exist before the view is built. Every lifecycle method after this
		// dereferences rendererView.
		rendererView = new RendererSurfaceView(getApplicationContext(), renderer);
		
        LinearLayout gamelayout = (LinearLayout)this.findViewById(R.id.gamesurfaceview);
        gamelayout.addView(rendererView);
        rendererView.onCreate();
	}
	
    /**
     * Called once per onCreate; the ButtonHomeSimListener drives the renderer it returns.
     */
    protected abstract BaseRenderer createRenderer();
	

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	rendererView.onDestroy();
    }

    
	public void onPause()
	{
		super.onPause();
		rendererView.onPause();
	}
	
	
	public void onResume()
	{
		super.onResume();
		rendererView.onResume();
	}
	
	
	private class ButtonSettingsListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
	        // A null result, which is the default, makes the settings button do nothing.
	        Class<?> settingsClass = getSettingsClass();
	        
	        if (settingsClass != null)
	        {
		        Intent intent = new Intent(BaseWallpaperTestActivity.this, settingsClass);
		        startActivity(intent);
	        }
		}
	}
	
	
	private class ButtonHomeSimListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			int id = v.getId();
			
			// The x offsets 0.05, 0.275, 0.5, 0.725 and 0.95 are evenly spaced 0.225 apart, one
			// per simulated page, with the y offset always 0.
			if (id == R.id.button_1)
			{
				renderer.onOffsetsChanged(0.05f, 0.0f);
			}
			else if (id == R.id.button_2)
			{
				renderer.onOffsetsChanged(0.275f, 0.0f);
			}
			else if (id == R.id.button_3)
			{
				renderer.onOffsetsChanged(0.5f, 0.0f);
			}
			else if (id == R.id.button_4)
			{
				renderer.onOffsetsChanged(0.725f, 0.0f);
			}
			else if (id == R.id.button_5)
			{
				renderer.onOffsetsChanged(0.95f, 0.0f);
			}			
		}
	}
	
	/**
	 * Back finishes the activity. The method returns true for every key, even after passing it to
	 * super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ev)
	{
		switch (keyCode)
		{
			  case KeyEvent.KEYCODE_BACK:
			  {
				  SysLog.writeV("Test activity exiting!");
				  this.finish();
				  break;
			  }
			  default:
			  {
				  super.onKeyDown(keyCode, ev);
			  }
		}
		
		return true;
	}
	
	
	/** Get the settings class if one exists. If the method returns
	 * NULL the settings button does nothing. */
	protected Class<?> getSettingsClass()
	{
		return null;
	}
	
	
}
