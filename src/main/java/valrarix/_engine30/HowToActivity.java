/*
 * Shows a help screen for setting the live wallpaper, choosing its layout by whether the device
 * can run live wallpapers and by screen orientation. onCreate picks one of three layouts and wires
 * the button listeners. The inner listener classes then close the screen, open the wallpaper
 * chooser with a hint toast, or open store pages. The protected fields decide the free or paid
 * variant and the name used in the hint. A subclass can set them in field initializers, which run
 * before onCreate reads them.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class HowToActivity extends Activity
{
	/**
	 * Package name appended to the store details address when the upgrade button is pressed.
	 */
	protected String FULL_VERSION_PACKAGE;
	/**
	 * When false, which is the default, the upgrade button is hidden and the paid description text
	 * is shown.
	 */
	protected boolean IS_FREE_VERSION;
	/**
	 * String resource id for the app name, inserted into the toast between its two text parts.
	 */
	protected int APP_NAME = R.string.howto_namedefault;
	
	ButtonCloseListener closeListener;
	ButtonTakeMeListener takeMeListener;
	ButtonProductsListener productsListener;
	ButtonUpgradeListener upgradeListener;
	Context context;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		boolean hasWallpaperFeature = 
			getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
	
		// A resolvable wallpaper chooser also counts as live wallpaper support.
		if(isIntentAvailable(this, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER) == true)
			hasWallpaperFeature = true;
		
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(hasWallpaperFeature == true)
		{
			// Handle the different layout between landscape and portrait.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setContentView(R.layout.howto_landscape);
			}
			else
			{
				setContentView(R.layout.howto);
			}

			// Setup the button handlers
			Button closeButton = (Button)findViewById(R.id.button_close);
			closeListener = new ButtonCloseListener();
			closeButton.setOnClickListener(closeListener);

			Button takeMeButton = (Button)findViewById(R.id.button_takeme);
			takeMeListener = new ButtonTakeMeListener();
			takeMeButton.setOnClickListener(takeMeListener);
			
			Button productsButton = (Button)findViewById(R.id.button_otherproducts);
			productsListener = new ButtonProductsListener();
			productsButton.setOnClickListener(productsListener);

			Button upgradeButton = (Button)findViewById(R.id.button_upgrade);
			// The listener is attached only for the free version. Otherwise the button is set to
			// GONE, so it takes no space in the layout.
			if(IS_FREE_VERSION == true)
			{
				upgradeListener = new ButtonUpgradeListener();
				upgradeButton.setOnClickListener(upgradeListener);
			}
			else
			{
				upgradeButton.setVisibility(View.GONE);
			}
			
			TextView tv = (TextView)findViewById(R.id.howto_description);
			if(IS_FREE_VERSION == true)
			{
				tv.setText(R.string.howto_text1);
			}
			else
			{
				tv.setText(R.string.howto_text1_paid);	
			}
		}
		else
		{
			// Without live wallpaper support only the close button is wired; the other buttons are
			// not looked up in this branch.
			setContentView(R.layout.howto_nosupport);
			Button closeButton = (Button)findViewById(R.id.button_close);
			closeListener = new ButtonCloseListener();
			closeButton.setOnClickListener(closeListener);
		}
		
		// The take-me listener reads resources and shows its toast through this context. Clicks
		// only arrive after onCreate returns, so the field is set by then.
		context = getBaseContext();
	}

	/**
	 * Reports whether at least one activity resolves the bare action. MATCH_DEFAULT_ONLY limits
	 * results to activities that accept the default category, which startActivity needs for
	 * implicit intents. An empty list gives false.
	 */
	public static boolean isIntentAvailable(Context context, String action)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	private class ButtonCloseListener implements OnClickListener
	{
		public void onClick(View v)
		{
			finish();
		}
	}

	private class ButtonProductsListener implements OnClickListener
	{
		public void onClick(View v)
		{
			String uri = "http://market.android.com/developer?pub=Example Studio";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
	}

	private class ButtonTakeMeListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Get some resources first.
			Resources res = context.getResources();

			// Inform user to find the wallpaper and tap it.
			String toastText = res.getString(R.string.howto_toast1) + " " + 
				res.getString(APP_NAME) + " " + res.getString(R.string.howto_toast2);
			// The toast text is three strings joined by single spaces: the first part, the app
			// name, then the second part.
			Toast msg = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
			// Centered, with the default x offset halved and the toast pushed 200 pixels below
			// center.
			msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, 200);
			msg.show();

			// Open wallpaper dialog
			Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			// The toast is shown first, so its message appears over the chooser that opens next.
			startActivity(intent);
		}
	}

	private class ButtonUpgradeListener implements OnClickListener
	{
		public void onClick(View v)
		{
			String uri = "http://market.android.com/details?id=" + FULL_VERSION_PACKAGE;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
	}
}
