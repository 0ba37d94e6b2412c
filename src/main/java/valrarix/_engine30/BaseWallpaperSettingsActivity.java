/*
 * Shared base for wallpaper settings screens. Click listeners attached to preferences open color,
 * slider and ringtone dialogs, and the dialog listeners write the chosen value back as a string
 * under the preference key. Below SDK 8 each dialog is built and shown directly. Otherwise the
 * values go into a Bundle, the cached dialog is removed, and showDialog sends them through
 * onCreateDialog, which builds the same dialog. Image preferences open a content chooser and
 * record the clicked preference in currentPref; onActivityResult then copies the picked file into
 * a cache name that alternates between picks.
 */
package valrarix._engine30;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Extension of PreferenceActivity for use in wallpaper settings.
 * User-defined game classes should have their own settings page,
 * so we put some shared behavior in this class.
 */
public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity
{
	/**
	 * Assigned in onCreate; every listener uses it to build dialogs and toasts, so listeners must
	 * not fire before onCreate.
	 */
	protected Context context;
	/**
	 * onActivityResult handles only this request code, and it matches the default code in
	 * PrefButtonImageCustomListener.
	 */
	public static final int REQUESTCODE_PREF_IMAGE = 1;
	/**
	 * Set by getImageFromBrowser and read by onActivityResult, so it always refers to the image
	 * preference clicked most recently.
	 */
	private Preference currentPref = null;
	private Uri selectedImageURI;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		context = this;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	

	/**
	 * Store that the color and slider dialog listeners write to. The click listeners read the
	 * starting value from the clicked preference's own store, so both must be the same store for a
	 * dialog to open on the last saved value.
	 */
	protected abstract SharedPreferences getGlobalPrefs();


	public class PrefColorPickerClickListener implements DialogColor.OnClickListener
	{
		SharedPreferences prefs;
		
		public PrefColorPickerClickListener(SharedPreferences p)
		{
			prefs = p;
		}
		
		/**
		 * The tag is the preference key that was passed to the dialog. The color is stored in
		 * Vector4's string form, which PrefButtonColorListener parses back with Vector4.set.
		 */
		public void onClick(Object tag, int color)
		{
			Vector4 vColor = new Vector4();
			vColor.set(color);
			
			String sValue = vColor.toString();
			String prefName = (String) tag;

			SysLog.writeV("Color Result: " + sValue);
			
			Editor e = prefs.edit();
			e.putString(prefName, sValue);
			e.commit();
		}
	}
	
	
	public class PrefSliderClickListener implements DialogSlider.OnClickListener
	{
		SharedPreferences prefs;
		
		public PrefSliderClickListener(SharedPreferences p)
		{
			prefs = p;
		}
		
		
		/**
		 * Stores the value as a decimal string, for example 42 becomes "42", which
		 * PrefButtonSliderListener reads back with Integer.parseInt.
		 */
		public void onClick(Object tag, int value)
		{
			String sValue = Integer.toString(value);
			String prefName = (String) tag;
			
			Editor e = prefs.edit();
			e.putString(prefName, sValue);
			e.commit();
		}
	}
	
	
	/*
	 * Dialog constants
	 */
	public static final int DIALOG_COLOR = 401;
	public static final int DIALOG_SLIDER = 402;
	public static final int DIALOG_RINGTONE = 403;
	
	
	/**
	 * Each branch reads the same Bundle keys that the matching click listener puts. Ids not
	 * handled here fall through to the single-argument super method.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null;
		
		if (id == DIALOG_RINGTONE)
		{
			String internalFileName = args.getString("internalFileName");
			int toneResourceID = args.getInt("toneResourceID");
			int toneDisplayNameID = args.getInt("toneDisplayNameID");
			int toneSetMessageID = args.getInt("toneSetMessageID");
			
			dialog = new DialogRingtone(context, internalFileName, toneResourceID, toneDisplayNameID, toneSetMessageID);
		}
		else if (id == DIALOG_COLOR)
		{
			String dialogTitle = args.getString("dialogtitle");
			String key = args.getString("key");
			int color = args.getInt("color");
			
			DialogColor.OnClickListener clickListener = new PrefColorPickerClickListener(getGlobalPrefs());
			dialog = new DialogColor(context, dialogTitle, false, key, color, clickListener, 0);
		}
		else if (id == DIALOG_SLIDER)
		{
			String key = args.getString("key");
			String labelTitle = args.getString("labelTitle");
			String labelLeft = args.getString("labelLeft");
			String labelRight = args.getString("labelRight");
			int sliderMinValue = args.getInt("sliderMinValue");
			int sliderMaxValue = args.getInt("sliderMaxValue");
			int sliderStartValue = args.getInt("sliderStartValue");
			
			DialogSlider.OnClickListener clickListener = new PrefSliderClickListener(getGlobalPrefs());
			dialog = new DialogSlider(context, key, labelTitle, labelLeft, labelRight,
					sliderMinValue, sliderMaxValue, sliderStartValue, clickListener);
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	
	/** Click handler for a button that gets color data. */
	public class PrefButtonColorListener implements OnPreferenceClickListener
	{
		/**
		 * Returned when the key has no stored value yet, and parsed the same way a stored color
		 * string is.
		 */
		public String DEFAULT_COLOR = "1 1 1 1";
		public String DIALOG_TITLE = null;
		
        public PrefButtonColorListener(String defaultColor)
        {
        	DEFAULT_COLOR = defaultColor;
        }
        
        public PrefButtonColorListener(String defaultColor, String dialogTitle)
        {
        	DEFAULT_COLOR = defaultColor;
        	DIALOG_TITLE = dialogTitle;
        }
        
		public boolean onPreferenceClick(Preference p)
		{
			String key = p.getKey();
			SharedPreferences prefs = p.getSharedPreferences();
			String sColor = prefs.getString(key, DEFAULT_COLOR);
			Vector4 vColor = new Vector4();
			vColor.set(sColor, 0.0f, 1.0f);
			// The stored string is turned into a packed int color, because the dialog takes its
			// start color in that form.
			int color = vColor.getWebColor();
			
			// showDialog(int, Bundle) exists only from API 8 on, so older systems build the dialog
			// directly and give it this activity as owner.
			if (android.os.Build.VERSION.SDK_INT < 8)
			{
				DialogColor.OnClickListener clickListener = new PrefColorPickerClickListener(getGlobalPrefs());
				Dialog d = new DialogColor(context, DIALOG_TITLE, false, key, color, clickListener, 0);
				d.setOwnerActivity(BaseWallpaperSettingsActivity.this);
				d.show();
			}
			else
			{
				Bundle args = new Bundle();
				args.putString("dialogtitle", DIALOG_TITLE);
				args.putString("key", key);
				args.putInt("color", color);
				// The activity caches dialogs by id. Without removing the cached one, a later
				// click would show the old dialog with the previous key and color, and
				// onCreateDialog would not run with the new arguments.
				removeDialog(DIALOG_COLOR);
				showDialog(DIALOG_COLOR, args);
			}

			return true;	
		}
	}
	
	
	/** Click handler for a button that shows the ringtone install dialog. */
	public class PrefButtonInstallRingtoneListener implements OnPreferenceClickListener
	{
    	String internalFileName;
    	int toneResourceID;
    	int toneDisplayNameID;
    	int toneSetMessageID;
    	
        public PrefButtonInstallRingtoneListener(String ringtoneFileName,
        		int resourceID, int ringtoneDisplayNameResourceID,
        		int ringtoneSetMessageResourceID)
        {
        	updateFields(ringtoneFileName, resourceID,
        			ringtoneDisplayNameResourceID, ringtoneSetMessageResourceID);
        }
        
        /**
         * Lets the owner change the ringtone data after construction; the next click uses the new
         * values.
         */
        public void updateFields(String ringtoneFileName,
        		int resourceID, int ringtoneDisplayNameResourceID,
        		int ringtoneSetMessageResourceID)
        {
           	internalFileName = ringtoneFileName;
        	toneResourceID = resourceID;
        	toneDisplayNameID = ringtoneDisplayNameResourceID;
        	toneSetMessageID = ringtoneSetMessageResourceID;
        }
        
		public boolean onPreferenceClick(Preference p)
		{
			if (android.os.Build.VERSION.SDK_INT < 8)
			{
				Dialog d = new DialogRingtone(context, internalFileName, toneResourceID,
						toneDisplayNameID, toneSetMessageID);
				d.setOwnerActivity(BaseWallpaperSettingsActivity.this);
				d.show();
			}
			else
			{
				Bundle args = new Bundle();
				args.putString("internalFileName", internalFileName);
				args.putInt("toneResourceID", toneResourceID);
				args.putInt("toneDisplayNameID", toneDisplayNameID);
				args.putInt("toneSetMessageID", toneSetMessageID);
				removeDialog(DIALOG_RINGTONE);
				showDialog(DIALOG_RINGTONE, args);
			}

			return true;	
		}
	}
	
	
	/**
	 * The preference is recorded before the chooser starts, so that onActivityResult knows which
	 * key to update when the result comes back.
	 */
	private void getImageFromBrowser(int requestCode, Preference p)
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		currentPref = p;
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
	}
	
	
	/**
	 * Handles loading of images in to the preferences.  When the user applies
	 * an image in preferences this should trigger.  This is coded to be re-usable
	 * so any preference can apply to any pref and run some custom code in it's own
	 * onPreferenceClick function.
	 */
	public class PrefButtonImageCustomListener implements OnPreferenceClickListener
	{
		private int _requestCode = 1;
		private String _tooltip = null;
		
        public PrefButtonImageCustomListener(int requestCode, int tooltip)
        {
            _requestCode = requestCode;
            
            // A tooltip id of 0 means no toast. Any other id is resolved to its string once, here.
            if (tooltip != 0)
            {
                Resources res = getResources();
                _tooltip = res.getString(tooltip);
            }
        }

		public boolean onPreferenceClick(Preference p)
		{
			getImageFromBrowser(_requestCode, p);
			
			if (_tooltip != null)
			{
				Toast msg = Toast.makeText(context, _tooltip, Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
				msg.show();
			}

			return true;
		   }
	}
	

	/** Click handler for a button that gets a slider value. */
	public class PrefButtonSliderListener implements OnPreferenceClickListener
	{
		/**
		 * The stored value and this default must be decimal integer strings, because
		 * onPreferenceClick parses them with Integer.parseInt.
		 */
		String DEFAULT_VALUE = "0";
		int sliderMinValue, sliderMaxValue;
		String labelLeft, labelRight, labelTitle;
		
		public PrefButtonSliderListener(String title, String defaultValue,
				int low, int high, String aLabelLeft, String aLabelRight)
		{
			DEFAULT_VALUE = defaultValue;
			sliderMinValue = low;
			sliderMaxValue = high;
			labelLeft = aLabelLeft;
			labelRight = aLabelRight;
			labelTitle = title;
		}
		
		public boolean onPreferenceClick(Preference p)
		{
			String key = p.getKey();
			SharedPreferences prefs = p.getSharedPreferences();
			String prefValue = prefs.getString(key, DEFAULT_VALUE);
			
			// A stored value that is not an integer makes parseInt throw a NumberFormatException,
			// and nothing here catches it.
			int sliderStartValue = Integer.parseInt(prefValue);
			
			if (android.os.Build.VERSION.SDK_INT < 8)
			{
				DialogSlider.OnClickListener clickListener =
					new PrefSliderClickListener(getGlobalPrefs());
				Dialog d = new DialogSlider(context, key, labelTitle, labelLeft, labelRight,
						sliderMinValue, sliderMaxValue, sliderStartValue, clickListener);
				d.setOwnerActivity(BaseWallpaperSettingsActivity.this);
				d.show();
			}
			else
			{
				Bundle args = new Bundle();
				args.putString("key", key);
				args.putString("labelTitle", labelTitle);
				args.putString("labelLeft", labelLeft);
				args.putString("labelRight", labelRight);
				args.putInt("sliderMinValue", sliderMinValue);
				args.putInt("sliderMaxValue",sliderMaxValue);
				args.putInt("sliderStartValue", sliderStartValue);
				removeDialog(DIALOG_SLIDER);
				showDialog(DIALOG_SLIDER, args);
			}

			return true;	
		}
	}
	
	
	/**
	 * This behavior should run when the user selects an image in the browser
	 * to apply in settings.  This (theoretically) happens when any preference
	 * starts the Activity to fetch an image.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  super.onActivityResult(requestCode, resultCode, data);
	 
	  // Cancelled or failed picks leave the stored image unchanged.
	  if (resultCode != RESULT_OK)
	  {
		  // do nothing
	  }
	  else if (requestCode == REQUESTCODE_PREF_IMAGE)
	  {
			try
			{
				// A null data intent throws here, and the catch below only logs it.
				selectedImageURI = data.getData();
				
				String origPath = getRealPathFromURI(selectedImageURI);
				SharedPreferences prefs = currentPref.getSharedPreferences();
				if (prefs == null) { SysLog.writeV("ERROR: Preferences was null!  Did you fail to override getGlobalPrefs?"); }
				else if (currentPref != null)
				{
					// For key "bg": a stored value of "" or "bg" gives the new name "bg_cstalt"
					// and deletes "bg". The next pick finds "bg_cstalt", goes back to "bg", and
					// deletes "bg_cstalt".
					String oldFilename = prefs.getString(currentPref.getKey(), "");
					String filename = currentPref.getKey();
					
					// Toggle the name
					if (!oldFilename.contains("_cstalt")) { filename += "_cstalt"; }
					
					// If the path lookup failed, origPath is "InvalidFile", the copy fails and the
					// stored image and name stay as they were.
					if (TextureManager.copyImageToCache(context, origPath, filename))
					{
						// The stored name alternates between the key and key plus "_cstalt", so
						// the image under the other name is the old one.
						context.deleteFile(filename.equals(currentPref.getKey()) ? filename + "_cstalt" : currentPref.getKey());
						
						// Update preferences
						Editor e = prefs.edit();
						// The preference holds the cache file name, not the path of the source
						// image.
						e.putString(currentPref.getKey(), filename);
						e.commit();
					}
				}
			}
			catch (Exception e)
			{
				SysLog.writeD("ERROR: Problem getting image result!");
				e.printStackTrace();
			}
	  }
	}
	
	
	/**
	 * Looks up the MediaStore DATA column for the URI. A null cursor, a missing column or an empty
	 * result throws inside the try, so the method returns "InvalidFile".
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
		String r = "InvalidFile";
        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to this activity's lifecycle, which is why it is not closed
        // here.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);

        try
        {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        r = cursor.getString(column_index);
        }
        catch (Exception e)
        {
        	// just use invalid filename
        }
        
        return r;
	}
	
}
