/*
 * Builds the wallpaper settings screen on the "WallpaperPrefs" preferences file and attaches a
 * click listener to each adjustable preference. onCreate names that file before loading the XML
 * layout, then finds each preference by key and hooks slider dialogs for bolt frequency and cloud
 * count, and color dialogs for the bolt, light and four time-of-day colors, each given its
 * default. A reset entry writes the six color defaults back at once. The activity stores itself in
 * context so the inner reset listener can reach string resources.
 */
package valrarix.storm_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;

import valrarix._engine30.BaseWallpaperSettingsActivity;

public class WallpaperSettings extends BaseWallpaperSettingsActivity
{        
    PrefButtonSliderListener	frequencySliderListener;		// Slider bar dialog
    PrefButtonSliderListener	cloudsSliderListener;

    PrefButtonColorListener	boltColorListener;			// Color picker dialog
    PrefButtonColorListener	lightColorListener;

    PrefDefaultColorsListener	defaultColorsListener;
    
    static final String DEFAULT_BG = "bg3";
    static final String DEFAULT_BOLT_INTERVAL = "3";
    /**
     * The color defaults are four space-separated numbers, each between 0 and 1 in the values
     * shown.
     */
    static final String DEFAULT_BOLT_COLOR = "1 1 1 1";	
    static final String DEFAULT_LIGHT_COLOR = "0.33 0.33 0.7 1";
    static final String DEFAULT_CLOUD_COUNT = "9";

    Context context;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The name must be set before addPreferencesFromResource so the XML preferences read and
        // write the same file that getGlobalPrefs returns.
        getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
        addPreferencesFromResource(R.xml.settings);

        context = this;
        
        Resources res = getResources();
        
        Preference p;
        
        p = getPreferenceScreen().findPreference("pref_boltfrequency");
        // Arguments are the dialog title, the default "3", the bounds 1 and 15, and matching text
        // for each bound.
        frequencySliderListener = new PrefButtonSliderListener( res.getString(R.string.pref_boltfrequency),
        										 DEFAULT_BOLT_INTERVAL, 1, 15,
												 "1", "15");
        // Each key must exist in R.xml.settings, since findPreference returns null otherwise and
        // this call would throw a NullPointerException.
        p.setOnPreferenceClickListener(frequencySliderListener);

        p = getPreferenceScreen().findPreference("pref_numclouds");
        cloudsSliderListener = new PrefButtonSliderListener( res.getString(R.string.pref_numclouds),
															 DEFAULT_CLOUD_COUNT, 5, 13,
														 	 "5", "13");
        p.setOnPreferenceClickListener(cloudsSliderListener);

        p = getPreferenceScreen().findPreference("pref_boltcolor");
        boltColorListener = new PrefButtonColorListener(DEFAULT_BOLT_COLOR);
        p.setOnPreferenceClickListener(boltColorListener);
        
        p = getPreferenceScreen().findPreference("pref_lightcolor");
        lightColorListener = new PrefButtonColorListener(DEFAULT_LIGHT_COLOR);
        p.setOnPreferenceClickListener(lightColorListener);
        
        // Time-of-day defaults come from string resources rather than constants, and these
        // listeners are not kept in fields.
        p = getPreferenceScreen().findPreference("pref_todlightcolor1");
        p.setOnPreferenceClickListener(new PrefButtonColorListener(
        									res.getString(R.string.DEFAULT_TOD1_COLOR)));
        
        p = getPreferenceScreen().findPreference("pref_todlightcolor2");
        p.setOnPreferenceClickListener(new PrefButtonColorListener(
        									res.getString(R.string.DEFAULT_TOD2_COLOR)));
        
        p = getPreferenceScreen().findPreference("pref_todlightcolor3");
        p.setOnPreferenceClickListener(new PrefButtonColorListener(
        									res.getString(R.string.DEFAULT_TOD3_COLOR)));
        
        p = getPreferenceScreen().findPreference("pref_todlightcolor4");
        p.setOnPreferenceClickListener(new PrefButtonColorListener(
        									res.getString(R.string.DEFAULT_TOD4_COLOR)));
        
        p = getPreferenceScreen().findPreference("pref_defaultcolors");
        defaultColorsListener = new PrefDefaultColorsListener();
        p.setOnPreferenceClickListener(defaultColorsListener);
    }
    

    @Override
	protected SharedPreferences getGlobalPrefs() {
		// Same file name as onCreate with MODE_PRIVATE, so the base class sees the values this
		// screen edits.
		return getSharedPreferences("WallpaperPrefs", MODE_PRIVATE);
	}

	protected void onResume() {
        super.onResume();
    }
    protected void onDestroy() {
        super.onDestroy();
    }

    // Resets all color preferences to their defaults
    private class PrefDefaultColorsListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick (Preference p) {
			SharedPreferences prefs = p.getSharedPreferences();	
			SharedPreferences.Editor e = prefs.edit();
			e.putString("pref_boltcolor", 		DEFAULT_BOLT_COLOR);
			e.putString("pref_lightcolor", 		DEFAULT_LIGHT_COLOR);
			Resources res = context.getResources(); 
			e.putString("pref_todlightcolor1", 	res.getString(R.string.DEFAULT_TOD1_COLOR));
			e.putString("pref_todlightcolor2", 	res.getString(R.string.DEFAULT_TOD2_COLOR));
			e.putString("pref_todlightcolor3", 	res.getString(R.string.DEFAULT_TOD3_COLOR));
			e.putString("pref_todlightcolor4", 	res.getString(R.string.DEFAULT_TOD4_COLOR));
			// One commit writes all six keys together, so readers never see only some colors
			// reset.
			e.commit();

			// Returning true marks the click as handled.
			return true;
		}
	}

}
