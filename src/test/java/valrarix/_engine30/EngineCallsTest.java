/*
 * Robolectric tests that run engine paths through the engine's own code: a blur pass,
 * vertex-colour light buckets, the ringtone dialog, a custom image pick and the texture loaders.
 * Each drawing test starts from renderManager() and watches GL through two shadow classes, whose
 * static fields record the active texture unit of each bind, the last min filter and each upload
 * level. Those records are static and keep collecting, so a test clears a list just before the
 * step it checks. The settings tests register MediaStoreStandIn as the media provider, and
 * logged() counts engine log lines to confirm what a loader or mesh reported.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Environment;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import valrarix.storm_free.IsolatedRenderer;
import valrarix.storm_free.WallpaperSettings;

/** Engine calls the storm does not use, each through the engine's own code. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest
{
	/**
	 * The Robolectric application, used both as the renderer's context and for files, preferences
	 * and resources.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the storm renderer on the application context, gives it a 480 x 800 surface and then
	 * a context change, and returns its RenderManager; tests take the GL wrapper and the shader,
	 * mesh and texture managers from it.
	 */
	private RenderManager renderManager()
	{
		IsolatedRenderer renderer = new IsolatedRenderer(app);
		renderer.onSurfaceChanged(480, 800);
		renderer.rm.onContextChanged();
		return renderer.rm;
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so the field must be declared there
	 * and not on a superclass, or NoSuchFieldException is thrown.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Compresses a blank ARGB w x h bitmap as a PNG at quality 100 and closes the stream, so each
	 * call needs a fresh stream.
	 */
	private static void writePng(OutputStream out, int w, int h) throws Exception
	{
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Plays the system's media store: any query answers one row whose DATA column is the given
	 * path, inserts get an id, and every item is audio.
	 */
	public static class MediaStoreStandIn extends ContentProvider
	{
		/**
		 * The value every query returns in the DATA column; it may be null, as in the ringtone
		 * test.
		 */
		private final String path;

		private MediaStoreStandIn(String path) { this.path = path; }

		/**
		 * Each call creates two separate providers holding the same path, one for each authority.
		 */
		static void register(String path)
		{
			// RingtoneManager asks for the type under the user's authority, "0@media".
			ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn(path));
			ShadowContentResolver.registerProviderInternal("0@media", new MediaStoreStandIn(path));
		}

		public boolean onCreate() { return true; }
		/**
		 * Uri, projection, selection and sort order are all ignored: every query gets the same
		 * single-row cursor.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return "audio/ogg"; }
		/**
		 * Every insert gets id 1 appended to the uri it was given, so two inserts would share an
		 * id.
		 */
		public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }
		/**
		 * Nothing is ever deleted or updated; both report zero rows.
		 */
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Counts entries under the tag "engine", the one SysLog writes with, whose message contains
	 * text anywhere in it.
	 */
	private static long logged(String text)
	{
		return ShadowLog.getLogsForTag("engine").stream().filter(l -> l.msg.contains(text)).count();
	}

	/** Notes the active texture unit of each texture bind, and the last min filter set. */
	@Implements(GLES20.class)
	public static class ShadowGLES20Units extends valrarix.gpu.ShadowGLES20StandIn
	{
		/**
		 * The unit as an offset from GL_TEXTURE0, so glActiveTexture(GL_TEXTURE0 + 1) stores 1.
		 */
		static int unit;
		/**
		 * One entry per glBindTexture, holding the unit active at that moment; the target and
		 * texture id are not kept.
		 */
		static final List<Integer> binds = new java.util.ArrayList<>();
		/**
		 * Only calls through glTexParameterf are noted; a filter set any other way leaves this
		 * unchanged.
		 */
		static float minFilter;

		@Implementation
		protected static void glTexParameterf(int target, int pname, float param)
		{
			if (pname == GLES20.GL_TEXTURE_MIN_FILTER) minFilter = param;
		}

		@Implementation
		protected static void glActiveTexture(int texture) { unit = texture - GLES20.GL_TEXTURE0; }

		@Implementation
		protected static void glBindTexture(int target, int texture) { binds.add(unit); }
	}

	/** Notes the level of each bitmap upload. */
	@Implements(GLUtils.class)
	public static class ShadowGLUtilsLevels
	{
		static final List<Integer> levels = new java.util.ArrayList<>();

		/**
		 * Records the level and uploads nothing.
		 */
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) { levels.add(level); }
	}

	/**
	 * Builds a blur pass and checks that it creates its programs and plane mesh, binds the scene
	 * on unit 0 and leaves the camera the test set.
	 */
	@Test
	@Config(shadows = ShadowGLES20Units.class)
	public void blurPassLoadsItsShadersAndPlaneAndGivesBackTheCamera() throws Exception
	{
		RenderManager rm = renderManager();
		Camera camera = new Camera(1);
		rm.setCamera(camera);
		BlurPass blur = new BlurPass(rm, 480, 800, 2, 4, 4);

		assertTrue(((Map<?, ?>) field(rm.shaderManager, "shaderIDs")).keySet().containsAll(
				Arrays.asList("blur5_vs", "blur5_ps", "blur3_vs", "blur3_ps")));
		// An unknown name gets the default program, so b5 and b3 differing from it shows both were
		// built.
		ShaderProgram fallback = rm.shaderManager.getProgram("no_such_program");
		assertNotSame(fallback, rm.shaderManager.getProgram("b5"));
		assertNotSame(fallback, rm.shaderManager.getProgram("b3"));
		assertEquals("plane_2x2 read from its model", 4, rm.meshManager.getMeshByName("plane_2x2").numElements);

		// Starts the pass with the colour and depth clear bits.
		blur.start(rm, GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT, true);
		// A two-sampler draw, as a bolt's, leaves unit 1 active; the blur binds the scene right after.
		rm.bind(fallback);
		fallback.setSample(rm.gl, 12, 0);
		fallback.setSample(rm.gl, 17, 1);
		// Cleared here so only the binds made by finish are counted.
		ShadowGLES20Units.binds.clear();
		blur.finish(rm, 0.6f, null, 0, true);
		// Two binds, both on unit 0; a bind made while unit 1 was still active would appear as 1.
		assertEquals(Arrays.asList(0, 0), ShadowGLES20Units.binds);
		// assertSame checks that the very same camera object is back after finish and again after
		// renderToScreen, not just an equal one.
		assertSame(camera, rm.getCamera());
		blur.renderToScreen(rm, 0);
		assertSame(camera, rm.getCamera());
	}

	/**
	 * Builds a three-vertex mesh with two colour buckets, steps a light sequence and draws it,
	 * checking the program, texture and bucket counts.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void meshLightsSortsVerticesIntoBucketsAndPlaysASequence() throws Exception
	{
		RenderManager rm = renderManager();
		rm.setCamera(new Camera(1));
		ShaderProgram lights = rm.shaderManager.createProgram(rm.gl, "lights", "points_vs", "points_ps");
		MeshLights mesh = new MeshLights();
		mesh.addBucket("red", 255, 0, 0);
		mesh.addBucket("teal", 0, 0x7b, 0x7f);
		// Two red-ish vertices (within 16 of 255 0 0) and one teal-ish.
		byte[] colours = { (byte) 250, 10, 0, -1, (byte) 0xf0, 0, 5, -1, 3, 0x75, (byte) 0x88, -1 };
		// Colours are four bytes per vertex. The red vertices differ from 255 0 0 by at most 15 in
		// any channel (5, 10, 0 and 15, 0, 5), and the teal one differs from 0 123 127 by 3, 6 and
		// 9.
		mesh.createFromData(rm.gl, new Mesh.Data(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 },
				new byte[] { 0, 0, 127, 0, 0, 127, 0, 0, 127 }, new float[] { 0, 0, 1, 0, 0, 1 }, colours,
				new short[] { 0, 1, 2 }, 1), false);

		MeshLights.LightController controller = new MeshLights.LightController();
		controller.addSequence(new float[] { 1f, 0.5f }, new Vector4[] { new Vector4(1, 0, 0, 1), new Vector4(0, 1, 1, 1) },
				new String[] { "red", "teal" });
		// The sequence list is private, so it is read by reflection to check which name is
		// current.
		MeshLights.LightController.Sequence sequence =
				((List<MeshLights.LightController.Sequence>) field(controller, "_sequences")).get(0);
		// At 0.5 the sequence is still on its first name; after a further 0.7, 1.2 in all, it has
		// moved on to the second.
		controller.update(0.5f);
		assertEquals("red", sequence.getCurrentName());
		controller.update(0.7f);
		assertEquals("teal", sequence.getCurrentName());

		// Drawing must leave the program made above in use and load the texture by name on demand.
		controller.render(rm, mesh, "raindrop", 1f, 1f);
		assertSame(lights, rm.program());
		assertTrue(rm.texManager.isLoaded("raindrop"));
		// Each bucket's match count is logged exactly once, 2 for red and 1 for teal, agreeing
		// with the colour distances above.
		assertEquals(1, logged("MeshLights bucket red found 2 matches"));
		assertEquals(1, logged("MeshLights bucket teal found 1 matches"));
	}

	/**
	 * Opens the ringtone dialog from a settings preference, then previews, installs and closes it.
	 */
	@Test
	public void ringtoneDialogPreviewsInstallsAndCloses() throws Exception
	{
		WallpaperSettings activity = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// Installing writes to the media store and RingtoneManager asks it for types, so the
		// provider must be in place; a null path makes queries return a null DATA row.
		MediaStoreStandIn.register(null);
		Preference pref = activity.findPreference("pref_background");
		activity.new PrefButtonInstallRingtoneListener("storm_tone.ogg", R.raw.drop, R.string.app_name, R.string.description)
				.onPreferenceClick(pref);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogRingtone && dialog.isShowing());

		// The system's player knows the tone as a one-second sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.drop), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Preview flips the button between its stop and preview labels on each click.
		Button preview = dialog.findViewById(R.id.ringtone_preview_btn);
		preview.performClick();
		assertEquals(app.getString(R.string.ringtone_stop), preview.getText().toString());
		preview.performClick();
		assertEquals(app.getString(R.string.ringtone_preview), preview.getText().toString());

		dialog.findViewById(R.id.ringtone_install_btn).performClick();
		File tone = new File(app.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "storm_tone.ogg");
		// The copied file must have as many bytes as the raw resource stream reports, i.e. the
		// whole tone was copied.
		assertEquals(app.getResources().openRawResource(R.raw.drop).available(), tone.length());
		// The install must also leave a default ringtone set, through the id the provider gives on
		// insert.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(app.getString(R.string.description), ShadowToast.getTextOfLatestToast());

		dialog.findViewById(R.id.ringtone_done_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Picks an image through the chooser and checks that it is copied into app files with its size
	 * ratio, and that an unreadable pick changes nothing.
	 */
	@Test
	public void customImagePickIsCopiedToTheCacheWithItsRatio() throws Exception
	{
		File png = new File(app.getCacheDir(), "picked.png");
		writePng(new FileOutputStream(png), 60, 20);
		// Queries on the picked content uri answer with this file's path.
		MediaStoreStandIn.register(png.getAbsolutePath());

		WallpaperSettings activity = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		activity.new PrefButtonImageCustomListener(BaseWallpaperSettingsActivity.REQUESTCODE_PREF_IMAGE, 0)
				.onPreferenceClick(activity.findPreference("pref_background"));
		// The listener opens a chooser wrapping a GET_CONTENT request for any image type.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The pick is stored under a fixed name in app files, not under the name the image had in
		// the cache.
		String stored = app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).getString("pref_background", null);
		assertEquals("pref_background_cstalt", stored);
		assertTrue(new File(app.getFilesDir(), stored).exists());
		// The ratio is width over height: 60 / 20 = 3.
		assertEquals(3f, new TextureManager(app).getImageRatio(stored), 0.001f);

		// A pick that can't be read keeps the image and the name stored before.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		png.delete();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		assertEquals(stored, app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).getString("pref_background", null));
		assertTrue(new File(app.getFilesDir(), stored).exists());
	}

	/**
	 * Loads textures from a drawable, a raw TGA, an app file, a file path and a name with no
	 * source, then a cube map and mipmapped textures.
	 */
	@Test
	@Config(shadows = { ShadowGLES20Units.class, ShadowGLUtilsLevels.class })
	public void textureLoadersReadEachSourceOrFallBackToTheDefault() throws Exception
	{
		RenderManager rm = renderManager();
		TextureManager tm = rm.texManager;
		// As on Android, a file that doesn't decode gives no bitmap (Robolectric would make it 100 x 100).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// openFileOutput writes into app files, which is where the loader finds a bare name such
		// as cached_img.
		writePng(app.openFileOutput("cached_img", Context.MODE_PRIVATE), 32, 16);
		File file = new File(app.getCacheDir(), "path_img.png");
		writePng(new FileOutputStream(file), 128, 64);

		// All five are loaded before any size is checked; the last has no source at all.
		for (String name : new String[] { "bg3", "drop", "cached_img", file.getAbsolutePath(), "nowhere" })
			tm.loadTextureFromPath(rm.gl, name);
		assertEquals("drawable PNG", 64, tm.getTextureInfo(rm.gl, "bg3").getWidth());
		assertEquals("raw TGA", 16, tm.getTextureInfo(rm.gl, "drop").getHeight());
		assertEquals("cached file", 32, tm.getTextureInfo(rm.gl, "cached_img").getWidth());
		assertEquals("file path", 128, tm.getTextureInfo(rm.gl, file.getAbsolutePath()).getWidth());
		assertEquals("default image", 8, tm.getTextureInfo(rm.gl, "nowhere").getWidth());

		// No sky face can be read, so each of the six faces gets the default image and logs its
		// failure once.
		tm.loadCubeFromPath(rm.gl, "sky");
		TextureManager.TextureInfo sky = tm.getTextureInfo(rm.gl, "sky");
		assertEquals(GLES20.GL_TEXTURE_CUBE_MAP, sky.glType);
		assertEquals(8, sky.getWidth());
		assertEquals("every face gets the default", 6, logged("failed to read sky_"));

		// Mipmaps: a bitmap gets levels down to 1 x 1; a source with level 0 alone keeps a plain filter.
		ShadowGLUtilsLevels.levels.clear();
		tm.loadTextureFromBitmap(rm.gl, "strip", Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888), true);
		// Each level halves both sides with a floor of 1: 8 x 2, 4 x 1, 2 x 1, 1 x 1, so four
		// levels, 0 to 3.
		assertEquals(Arrays.asList(0, 1, 2, 3), ShadowGLUtilsLevels.levels);
		tm.loadTextureFromPath(rm.gl, "lightning_pieces_core", true);
		assertEquals(GLES20.GL_LINEAR, ShadowGLES20Units.minFilter, 0f);
	}
}
