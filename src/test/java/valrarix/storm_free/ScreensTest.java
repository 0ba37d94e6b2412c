/*
 * Builds each activity through Robolectric's lifecycle and checks what it shows and what it
 * starts. It covers the preference screen with its dialogs and stored values, the how-to screen's
 * buttons, its landscape layout and its fallback without live wallpapers, the upsell texts and
 * store link, HowToNookActivity's settings button, and the test activity, whose render thread
 * draws, pans on a button and ends with the activity. Started intents are read back from the
 * activity's shadow rather than delivered. Dialogs are taken as the latest one shown.
 */
package valrarix.storm_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valrarix.storm_free.Probe.field;
import static valrarix.storm_free.Probe.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import valrarix._engine30.HowToNookActivity;
import valrarix._engine30.RendererSurfaceView;
import valrarix._engine30.Vector4;

/** The settings, how-to, upsell, Nook how-to and renderer test screens, started from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes the next intent the activity started, so each call uses up one, and returns null when
	 * there is none.
	 */
	private static Intent next(Activity a)
	{
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Calls the click listener as a tap would. It requires the listener to report the click as
	 * handled and a dialog to be showing afterward.
	 */
	private static Dialog click(PreferenceActivity a, String key)
	{
		Preference p = a.findPreference(key);
		assertTrue(key, p.getOnPreferenceClickListener().onPreferenceClick(p));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(key + " shows its dialog", d != null && d.isShowing());
		return d;
	}

	@Test
	public void settingsStoreSliderColourAndDefaults()
	{
		WallpaperSettings s = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		SharedPreferences prefs = app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		for (String key : new String[] { "pref_background", "pref_cameraspeed", "pref_windspeed", "pref_userain",
				"pref_minimalist", "pref_flashlights", "pref_usedrops", "pref_randomboltcolor", "pref_tapforlightning",
				"pref_striketouchpos", "pref_usetimeofday", "pref_boltfrequency", "pref_numclouds", "pref_boltcolor",
				"pref_lightcolor", "pref_todlightcolor1", "pref_todlightcolor2", "pref_todlightcolor3",
				"pref_todlightcolor4", "pref_defaultcolors" })
			assertNotNull(key, s.findPreference(key));
		// The upsell preference carries an intent; resolving it against the manifest shows it
		// reaches UpsellActivity.
		ResolveInfo upsell = app.getPackageManager().resolveActivity(s.findPreference("pref_upsell").getIntent(), 0);
		assertEquals(UpsellActivity.class.getName(), upsell.activityInfo.name);

		Dialog slider = click(s, "pref_numclouds");
		((SeekBar) slider.findViewById(R.id.SliderBar)).setProgress(7);
		slider.findViewById(android.R.id.button1).performClick();
		assertEquals("12", prefs.getString("pref_numclouds", null));

		Dialog colour = click(s, "pref_boltcolor");
		((SeekBar) colour.findViewById(R.id.hue)).setProgress(0);
		((SeekBar) colour.findViewById(R.id.saturation)).setProgress(100);
		((SeekBar) colour.findViewById(R.id.value)).setProgress(100);
		colour.findViewById(android.R.id.button1).performClick();
		Vector4 red = new Vector4();
		red.set(prefs.getString("pref_boltcolor", ""), 0, 1);
		assertEquals("r", 1f, red.x, 0.01f);
		assertEquals("g", 0f, red.y, 0.01f);
		assertEquals("b", 0f, red.z, 0.01f);
		assertEquals("a", 1f, red.a, 0.01f);
		System.out.println("Settings: slider stored " + prefs.getString("pref_numclouds", null)
				+ ", colour stored \"" + prefs.getString("pref_boltcolor", null) + "\"");

		Preference reset = s.findPreference("pref_defaultcolors");
		// The reset listener rewrites every colour key. The time-of-day defaults are compared
		// against their string resources rather than against literals.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertEquals("1 1 1 1", prefs.getString("pref_boltcolor", null));
		assertEquals("0.33 0.33 0.7 1", prefs.getString("pref_lightcolor", null));
		int[] tod = { R.string.DEFAULT_TOD1_COLOR, R.string.DEFAULT_TOD2_COLOR, R.string.DEFAULT_TOD3_COLOR,
				R.string.DEFAULT_TOD4_COLOR };
		for (int i = 0; i < 4; i++)
			assertEquals(app.getString(tod[i]), prefs.getString("pref_todlightcolor" + (i + 1), null));
	}

	@Test
	public void howToTakesMeThereUpgradesAndFallsBack()
	{
		// With the live wallpaper feature present, the layout includes the take-me button.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
		HowToActivity h = Robolectric.buildActivity(HowToActivity.class).setup().get();
		assertEquals(app.getString(R.string.howto_text1),
				((TextView) h.findViewById(R.id.howto_description)).getText().toString());
		// The toast must name the app, and the button must start the live wallpaper chooser.
		h.findViewById(R.id.button_takeme).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.app_name)));
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, next(h).getAction());
		// The upgrade button opens the full edition's store page through ACTION_VIEW.
		h.findViewById(R.id.button_upgrade).performClick();
		Intent market = next(h);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().endsWith("details?id=valrarix.storm"));

		// Landscape: the code picks howto_landscape, whose root is a horizontal LinearLayout.
		RuntimeEnvironment.setQualifiers("+land");
		HowToActivity land = Robolectric.buildActivity(HowToActivity.class).setup().get();
		ViewGroup content = land.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LinearLayout);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) content.getChildAt(0)).getOrientation());
		RuntimeEnvironment.setQualifiers("+port");

		// Without the feature, the take-me button is absent from the layout, and close still
		// finishes the screen.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, false);
		HowToActivity none = Robolectric.buildActivity(HowToActivity.class).setup().get();
		assertNull(none.findViewById(R.id.button_takeme));
		none.findViewById(R.id.button_close).performClick();
		assertTrue(none.isFinishing());
	}

	@Test
	public void upsellShowsTextAndLinksToFullEdition()
	{
		UpsellActivity u = Robolectric.buildActivity(UpsellActivity.class).setup().get();
		assertEquals(app.getString(R.string.upsell_text1), ((TextView) u.findViewById(R.id.upsell_desc)).getText().toString());
		int[] views = { R.id.upsell_bullet1, R.id.upsell_bullet2, R.id.upsell_bullet3, R.id.upsell_bullet4, R.id.upsell_bullet5 };
		int[] texts = { R.string.upsell_text2, R.string.upsell_text3, R.string.upsell_text4, R.string.upsell_text5,
				R.string.upsell_text6 };
		for (int i = 0; i < 5; i++)
			assertEquals(app.getString(texts[i]), ((TextView) u.findViewById(views[i])).getText().toString());
		// The web button opens the same store page the how-to upgrade button opens.
		u.findViewById(R.id.button_web).performClick();
		Intent market = next(u);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().endsWith("details?id=valrarix.storm"));
		u.findViewById(R.id.button_close).performClick();
		assertTrue(u.isFinishing());
	}

	@Test
	public void nookSettingsButtonOpensWallpaperSettings()
	{
		HowToNookActivity n = Robolectric.buildActivity(HowToNookActivity.class).setup().get();
		n.findViewById(R.id.button_settings).performClick();
		Intent settings = next(n);
		assertEquals("valrarix.storm_free.WallpaperSettings", settings.getAction());
		// MATCH_DEFAULT_ONLY resolves only filters in the default category, so this checks that
		// the action string is declared for WallpaperSettings in a form an implicit start can
		// reach.
		ResolveInfo found = app.getPackageManager().resolveActivity(settings, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(WallpaperSettings.class.getName(), found.activityInfo.name);
	}

	@Test
	public void testActivityDrawsPansAndOpensSettings() throws Exception
	{
		// setup runs create, start and resume.
		ActivityController<WallpaperTestActivity> c = Robolectric.buildActivity(WallpaperTestActivity.class).setup();
		WallpaperTestActivity a = c.get();
		// The renderer's surface view is the first child of the container in the layout.
		RendererSurfaceView view = (RendererSurfaceView) ((ViewGroup) a.findViewById(R.id.gamesurfaceview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Each registered callback is called by hand with a 480 by 800 size, as a real surface
		// would do when it appears.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
		{
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, 480, 800);
		}
		IsolatedRenderer renderer = (IsolatedRenderer) field(a, "renderer");
		Thread thread = (Thread) field(view, "rendererThread");
		// The clock moves only when frames run on the render thread, so a positive time shows
		// drawing has begun; it is polled for up to 10 s.
		assertTrue("frames drawn", waitFor(() -> renderer.globalTime.sTimeElapsed > 0, 10000));

		a.findViewById(R.id.button_5).performClick();
		// The button sets only the target. The camera position follows on the render thread, so it
		// is polled instead of read at once.
		assertEquals(12.6f, renderer.desiredCameraPos.x, 0.001f);
		assertTrue("camera pans", waitFor(() -> renderer.cameraPos.x > 6f, 10000));
		System.out.println("Test activity: button 5 panned the camera to x = " + renderer.cameraPos.x);

		a.findViewById(R.id.button_settings).performClick();
		assertEquals(WallpaperSettings.class.getName(), next(a).getComponent().getClassName());

		// The assert comes straight after destroy, so teardown must already have ended the render
		// thread.
		c.pause().stop().destroy();
		assertFalse("render thread ended", thread.isAlive());
	}
}
