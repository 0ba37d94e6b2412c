/*
 * Runs the live wallpaper end to end, as the system would. It finds the service by its manifest
 * filter, creates an engine, and feeds it surface, visibility, touch and offset events. Meanwhile
 * it watches the renderer's clock, clouds and bolts from the test thread. The renderer and its
 * thread are taken from the engine by reflection. Each wait polls against a deadline, because
 * frames arrive on the render thread.
 */
package valrarix.storm_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valrarix.storm_free.Probe.count;
import static valrarix.storm_free.Probe.field;
import static valrarix.storm_free.Probe.of;
import static valrarix.storm_free.Probe.waitFor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

import valrarix._engine30.ThingManager;

/** The system binds the wallpaper from its manifest entry and the engine draws on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest
{
	@Test
	public void wallpaperDrawsStrikesPansRespawnsPausesAndEnds() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		// Committed before the engine exists, so it starts with seven clouds; the waits for random
		// bolts below rely on pref_boltfrequency being 1.
		prefs.edit().putString("pref_numclouds", "7").putString("pref_boltfrequency", "1").commit();

		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service in the manifest answers the wallpaper interface, and it must require
		// BIND_WALLPAPER.
		assertEquals(1, found.size());
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		// The class is loaded from the manifest's name, so a wrong name fails here.
		WallpaperService service = Robolectric.setupService(
				Class.forName(found.get(0).serviceInfo.name).asSubclass(WallpaperService.class));

		WallpaperService.Engine engine = service.onCreateEngine();
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
		engine.onCreate(holder);
		IsolatedRenderer renderer = (IsolatedRenderer) field(engine, "renderer");
		Thread renderThread = (Thread) field(engine, "rendererThread");
		ThingManager things = renderer.thingManager;

		// Created, sized, then made visible: the order the system delivers these calls in.
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);

		assertTrue("frames drawn", waitFor(() -> renderer.globalTime.sTimeElapsed > 0.5f, 10000));
		assertEquals(7, things.countByTargetname("cloud"));
		// A bolt must appear, and then every bolt must be gone.
		assertTrue("a random bolt", waitFor(of(() -> count(things, ThingLightning.class) > 0), 15000));
		assertTrue("bolts expire", waitFor(of(() -> count(things, ThingLightning.class) == 0), 15000));
		System.out.println("Wallpaper: " + things.countByTargetname("cloud") + " clouds, random bolts came and went after "
				+ renderer.globalTime.sTimeElapsed + " s");

		// Random bolts all but off, then a press strikes one.
		prefs.edit().putString("pref_boltfrequency", "100000").putBoolean("pref_tapforlightning", true).commit();
		// The result is ignored; the wait only gives earlier bolts time to expire before the press
		// is counted.
		waitFor(of(() -> count(things, ThingLightning.class) == 0), 5000);
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
		// Counted straight after the call, so the press strikes on the calling thread, not on a
		// later frame.
		assertEquals(1, count(things, ThingLightning.class));
		System.out.println("Wallpaper: a press struck a bolt");

		// An x offset of 1.0 with a 0.25 step sends the camera toward x = 14; reaching past 13
		// shows it moved there.
		engine.onOffsetsChanged(1.0f, 0f, 0.25f, 0f, 0, 0);
		assertTrue("camera pans toward x = 14", waitFor(() -> renderer.cameraPos.x > 13f, 10000));
		System.out.println("Wallpaper: offset 1.0 panned the camera to x = " + renderer.cameraPos.x);

		prefs.edit().putString("pref_numclouds", "11").commit();
		// Checked right after the commit, so the clouds are respawned during the commit itself.
		assertEquals(11, things.countByTargetname("cloud"));
		System.out.println("Wallpaper: pref_numclouds 11 respawned " + things.countByTargetname("cloud") + " clouds");

		engine.onVisibilityChanged(false);
		// The first pause lets any frame already running finish. The clock is then read twice 300
		// ms apart and must not move.
		Thread.sleep(200);
		float pausedAt = renderer.globalTime.sTimeElapsed;
		Thread.sleep(300);
		assertEquals("no frames while hidden", pausedAt, renderer.globalTime.sTimeElapsed, 0f);
		engine.onVisibilityChanged(true);
		assertTrue("frames again", waitFor(() -> renderer.globalTime.sTimeElapsed > pausedAt, 10000));
		// The first step after showing again is under 0.25 s, so the half second spent hidden is
		// not fed into one frame.
		assertTrue("the hidden half second is not a step", renderer.globalTime.sTimeElapsed - pausedAt < 0.25f);

		// The surface goes first, then the engine. The render thread must be dead as soon as
		// onDestroy returns.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		assertFalse("render thread ended", renderThread.isAlive());
		System.out.println("Wallpaper: hidden stops the frames and the clock, destroyed ends the render thread");
	}
}
