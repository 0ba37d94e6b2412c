/*
 * Shows a wallpaper help screen for one device family with three buttons. They close the screen,
 * open the device's own wallpaper picker through a device-specific action, or open this app's
 * settings screen. onCreate wires the listeners and stores the base context, which the settings
 * button uses to build its action string.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class HowToNookActivity extends Activity
{
	ButtonCloseListener closeListener;
	ButtonTakeMeListener takeMeListener;
	ButtonSettingsListener settingsListener;
	Context context;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.howto_nook);
		Button closeButton = (Button)findViewById(R.id.button_close);
		closeListener = new ButtonCloseListener();
		closeButton.setOnClickListener(closeListener);

		Button settingsButton = (Button)findViewById(R.id.button_settings);
		settingsListener = new ButtonSettingsListener();
		settingsButton.setOnClickListener(settingsListener);
		
		Button takeMeButton = (Button)findViewById(R.id.button_takeme);
		takeMeListener = new ButtonTakeMeListener();
		takeMeButton.setOnClickListener(takeMeListener);
		
		context = getBaseContext();
	}

	private class ButtonCloseListener implements OnClickListener
	{
		public void onClick(View v)
		{
			finish();
		}
	}

	private class ButtonTakeMeListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Open wallpaper dialog
			Intent intent = new Intent();
			// A device-specific action string; startActivity throws if nothing on the device
			// handles it.
			intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
			startActivity(intent);
		}
	}
	
	private class ButtonSettingsListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Open wallpaper settings
			String intentAction = context.getPackageName();
			// The action is the package name plus ".WallpaperSettings", so a package a.b gives
			// a.b.WallpaperSettings. The settings activity must declare that action in its intent
			// filter to be started.
			intentAction += ".WallpaperSettings";
			Intent intent = new Intent(intentAction);
			startActivity(intent);
		}
	}
}
