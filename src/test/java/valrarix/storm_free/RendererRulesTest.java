/*
 * Calls the renderer's methods straight from the test thread to check five things: how stored
 * preference strings become renderer settings, that a preference change cannot alter a frame
 * already being drawn, that every asset the renderer names loads, that touch strikes are
 * throttled, and that a particle system spawns, moves and drops particles by its rate and
 * lifetime. Preferences go into the same shared file the renderer reads. Each renderer is built
 * after the values it should start with are committed. Later commits reach the live renderer at
 * once, as the assertions right after them require.
 */
package valrarix.storm_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static valrarix.storm_free.Probe.count;
import static valrarix.storm_free.Probe.field;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valrarix._engine30.ParticleSystem;
import valrarix._engine30.ThingManager;
import valrarix._engine30.Vector4;

/** The renderer's preference parsing and touch throttle, and the particle rules the rain rests on. */
@RunWith(RobolectricTestRunner.class)
public class RendererRulesTest
{
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);

	@Test
	public void preferencesSetSpeedsRainModesAndRainLight() throws Exception
	{
		// The stored strings are not the resulting values: "3" gives a camera speed of 2 and "4"
		// gives a wind speed of 2, so these asserts check the mapping rather than a copy.
		prefs.edit().putString("pref_cameraspeed", "3").putString("pref_windspeed", "4").putString("pref_userain", "1").commit();
		IsolatedRenderer renderer = new IsolatedRenderer(RuntimeEnvironment.getApplication());
		assertEquals(2f, renderer.pref_cameraSpeed, 0f);
		assertEquals(2f, renderer.pref_windSpeed, 0f);
		assertNull("rain in front: no rain under the clouds", renderer.particleRainSmall);

		// Committed after construction, so passing here shows the renderer reacts to a change
		// while it is alive.
		prefs.edit().putString("pref_userain", "3").commit();
		assertEquals(3, renderer.pref_useRain);
		assertNotNull("rain behind: rain under each cloud", renderer.particleRainSmall);
		assertEquals(renderer.pref_numClouds, renderer.thingManager.countByTargetname("cloud"));
		ParticleRainSmall underClouds = renderer.particleRainSmall;
		prefs.edit().putString("pref_boltcolor", "1 0 0 1").commit();
		assertSame("another change keeps the rain the clouds hold", underClouds, renderer.particleRainSmall);

		// With time of day on, the rain takes the time-of-day light: "1 0 0 1" lifts to 1 .25 .25.
		SharedPreferences.Editor edit = prefs.edit().putBoolean("pref_usetimeofday", true);
		for (int i = 1; i <= 4; i++) edit.putString("pref_todlightcolor" + i, "1 0 0 1");
		edit.commit();
		// A frame is drawn so the time-of-day light is applied; the colour is then read from the
		// rain's private startColor.
		renderer.onSurfaceChanged(480, 800);
		renderer.onContextChanged();
		renderer.onDrawFrame();
		Vector4 rain = (Vector4) field(renderer.particleRainSmall, "startColor");
		assertEquals("1.0 0.25 0.25 1.0", rain.x + " " + rain.y + " " + rain.z + " " + rain.a);
	}

	/** Holds the first clear until a preference change lands, or half a second, then counts the clouds. */
	@Implements(GLES20.class)
	public static class ShadowGLES20HeldClear extends valrarix.gpu.ShadowGLES20StandIn
	{
		/**
		 * held lets the test go on once the frame reaches its first clear, and changed lets that
		 * clear continue once the new count is committed. Both are static and count down once, so
		 * only the first glClear in the run ever waits.
		 */
		static final CountDownLatch held = new CountDownLatch(1), changed = new CountDownLatch(1);
		static ThingManager things;
		static int clouds;

		@Implementation
		protected static void glClear(int mask)
		{
			// Every later clear returns at once, so later frames are not slowed.
			if (held.getCount() == 0) return;
			held.countDown();
			try
			{
				changed.await(500, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
			}
			// Counted inside the frame, after the commit on the test thread, so this is the cloud
			// count the frame holds mid-draw.
			clouds = things.countByTargetname("cloud");
		}
	}

	@Test
	@Config(shadows = ShadowGLES20HeldClear.class)
	public void aPreferenceChangeWaitsForTheFrameBeingDrawn() throws Exception
	{
		prefs.edit().putString("pref_numclouds", "7").commit();
		IsolatedRenderer renderer = new IsolatedRenderer(RuntimeEnvironment.getApplication());
		renderer.onSurfaceChanged(480, 800);
		renderer.onContextChanged();
		// Set before the frame thread starts, because glClear reads it.
		ShadowGLES20HeldClear.things = renderer.thingManager;
		// Drawn on its own thread so the test thread is free to commit while the frame is blocked
		// in glClear.
		Thread frame = new Thread(renderer::onDrawFrame);
		frame.start();
		ShadowGLES20HeldClear.held.await();
		// This commit lands while the frame is held. Seeing 7 inside and 11 after join shows the
		// respawn waited for the frame to end.
		prefs.edit().putString("pref_numclouds", "11").commit();
		ShadowGLES20HeldClear.changed.countDown();
		// Joined before asserting, so clouds has been written.
		frame.join();
		assertEquals("the frame keeps the clouds it began with", 7, ShadowGLES20HeldClear.clouds);
		assertEquals(11, renderer.thingManager.countByTargetname("cloud"));
	}

	@Test
	public void everyAssetTheRendererNamesIsFound()
	{
		IsolatedRenderer renderer = new IsolatedRenderer(RuntimeEnvironment.getApplication());
		renderer.onSurfaceChanged(480, 800);
		renderer.onContextChanged();
		// Any failure phrase in an engine log entry fails the test with that entry's text.
		renderer.precacheAssets();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			for (String failure : new String[] { "failed to read", "Couldn't find", "ERROR opening", "Shader file doesn't exist" })
				assertFalse(item.msg, item.msg.contains(failure));
	}

	@Test
	public void touchStrikesAreThrottled() throws Exception
	{
		prefs.edit().putBoolean("pref_tapforlightning", true).commit();
		IsolatedRenderer renderer = new IsolatedRenderer(RuntimeEnvironment.getApplication());
		renderer.onSurfaceChanged(480, 800);
		// The clock is set by hand and no frame is drawn, so time moves only where the test moves
		// it.
		renderer.globalTime.sTimeElapsed = 10f;

		// Type 0 at 10.0 s strikes the first bolt. Type 1 at the same moment is inside the 0.33 s
		// window and adds none.
		renderer.onTouch(240f, 400f, 0);
		renderer.onTouch(250f, 410f, 1);
		assertEquals("a drag within 0.33 s strikes nothing more", 1, count(renderer.thingManager, ThingLightning.class));
		renderer.onTouch(100f, 100f, 2);
		// At 10.4 s, 0.4 s after the first strike and past the window, type 2 still strikes
		// nothing.
		renderer.globalTime.sTimeElapsed = 10.4f;
		renderer.onTouch(100f, 100f, 2);
		assertEquals("other touch types strike nothing", 1, count(renderer.thingManager, ThingLightning.class));
		// Type 1 at 10.4 s is 0.4 s after the last strike, so it adds the second bolt.
		renderer.onTouch(100f, 100f, 1);
		assertEquals(2, count(renderer.thingManager, ThingLightning.class));
	}

	/** A particle a second living two seconds, speeding from 0 to 4 downward over its life. */
	private static class Falling extends ParticleSystem
	{
		Falling()
		{
			spawnRate = 1f;
		}

		@Override
		public void particleSetup(Particle p)
		{
			super.particleSetup(p);
			p.lifetime = 2f;
			p.destVelocity.set(0f, 0f, -4f);
			setUsageFlags();
		}
	}

	@Test
	public void particlesSpawnByRateLiveTheirLifetimeAndBlendStartToDest() throws Exception
	{
		Falling rain = new Falling();
		// The live list is kept, so the size checks below see the system's own particles.
		List<?> particles = (List<?>) field(rain, "particles");
		rain.update(0.25f);
		assertEquals("the first update spawns", 1, particles.size());
		ParticleSystem.Particle first = (ParticleSystem.Particle) particles.get(0);

		for (int i = 0; i < 4; i++) rain.update(0.25f);
		// Velocity at age a is -2a; four steps of 0.25 s at ages 0.25..1 move -0.125 * (1 + 2 + 3 + 4).
		assertEquals(-1.25f, first.position.z, 1e-5f);
		// Five updates bring the clock to 1.25 s: the first particle, plus one more spawned after
		// a second.
		assertEquals("one a second", 2, particles.size());

		for (int i = 0; i < 4; i++) rain.update(0.25f);
		// Eight updates after its spawn, the first has aged 2 s, its full lifetime, and is
		// removed.
		assertFalse("the first is gone at 2 s", particles.contains(first));
		// After 31 more steps (7.75 s) the count has settled: a 2 s life at one spawn a second
		// keeps two alive.
		for (int i = 0; i < 31; i++) rain.update(0.25f);
		assertEquals("two alive at a time", 2, particles.size());
	}
}
