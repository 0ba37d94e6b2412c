/*
 * Robolectric tests of the rules the engine's jobs rest on: colour text and int conversion, matrix
 * inverse and products, cached derived matrices, perspective projection, random ranges,
 * time-of-day phases, the thing list, mesh and shader fallbacks and image file parsing. Tests that
 * build objects without a RenderManager hand them the shared GL20SDK wrapper. Small helpers
 * rebuild expected matrices, project points to device coordinates, make things that record their
 * draws, read raw resources and expect an IOException. The time-of-day test changes the default
 * time zone and puts it back in a finally block, so later tests keep theirs.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import valrarix.skymanager.TimeOfDay;

/** The rules the jobs rest on: colours, matrices, camera, randomness, time of day, things, meshes, shaders, image files. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final GL20 gl = new GL20SDK();

	/**
	 * Text is clamped into the given range: 2 becomes 1 and -1 becomes 0.
	 */
	@Test
	public void colourTextAndIntRoundTripAndClamp()
	{
		Vector4 c = new Vector4();
		c.set("2 -1 0.5 1", 0f, 1f);
		assertArrayEquals(new float[] { 1f, 0f, 0.5f, 1f }, new float[] { c.x, c.y, c.z, c.a }, 0f);

		Vector4 back = new Vector4();
		back.set(c.toString(), 0f, 1f);
		assertEquals(c.toString(), back.toString());

		// Alpha 0x80 = 128 becomes 128 / 255, about 0.502, and toByte rounds 0.502 x 255 back to
		// 128, so every component comes back exact.
		c.set(0x80FF4000);
		assertEquals(0x80FF4000, c.getWebColor());
		// Out-of-range parts clamp before rounding: 2 gives 0xFF and -1 gives 0x00.
		c.set(2f, -1f, 0f, 1f);
		assertEquals(0xFFFF0000, c.getWebColor());
	}

	@Test
	public void matrixMultiplyAndInvert()
	{
		Matrix4 model = new Matrix4();
		model.translate(1f, 2f, 3f);
		model.scale(2f, 2f, 2f);
		Vector4 p = new Vector4(1f, 1f, 1f, 1f);
		// (1, 1, 1) becomes (3, 4, 5): scaled by 2 to (2, 2, 2), then moved by (1, 2, 3), so the
		// scale applies to the point before the translation.
		model.vec4Multiply(p, p);
		assertArrayEquals(new float[] { 3f, 4f, 5f, 1f }, new float[] { p.x, p.y, p.z, p.a }, 1e-5f);

		Matrix4 inverse = new Matrix4();
		Matrix4.invert(inverse, model);
		Matrix4 product = new Matrix4();
		Matrix4.matrixMultiply(product, model, inverse);
		assertArrayEquals(new Matrix4().m, product.m, 1e-5f);

		// inverse still holds model's inverse from above, so if a zero x scale leaves it
		// untouched, model times inverse is again the identity.
		Matrix4 singular = new Matrix4();
		singular.scale(0f, 1f, 1f);
		Matrix4.invert(inverse, singular);
		Matrix4.matrixMultiply(product, model, inverse);
		assertArrayEquals("a singular matrix leaves dest as it was", new Matrix4().m, product.m, 1e-5f);
	}

	/**
	 * Checks that each getter rebuilds an inverse after the model changes, rather than returning
	 * one cached before the change.
	 */
	@Test
	public void renderManagerRebuildsDerivedMatricesAfterEachChange() throws Exception
	{
		RenderManager rm = new RenderManager(null, context);
		Camera camera = new Camera(1);
		camera.setPositionAndLook(0f, -20f, 0f, 0f, 70f, 0f, 0f, 0f, 1f);
		rm.setCamera(camera);

		// The first inverse is taken before the second translate, so a stale cache would show up
		// in the check that follows.
		rm.matModelTranslate(1f, 2f, 3f);
		rm.getModelInverse();
		rm.matModelTranslate(4f, 0f, 0f);
		assertInverse(model(rm, null), rm.getModelInverse());
		rm.getModelViewProj();
		assertInverse(model(rm, camera), rm.getModelViewInverse());
		rm.matModelTranslate(0f, 0f, 1f);
		assertInverse(model(rm, camera), rm.getModelViewInverse());

		// A program that takes the model-view inverse but not the model-view.
		ShaderProgram program = new ShaderProgram(gl, 1, 2);
		// Editing the private location table by reflection builds that case without a shader; -1
		// marks an entry that has no uniform.
		Field locations = ShaderProgram.class.getDeclaredField("locations");
		locations.setAccessible(true);
		((int[]) locations.get(program))[21] = -1;
		rm.bind(program);
		rm.matModelTranslate(0f, 5f, 0f);
		rm.bindTransforms();
		assertInverse(model(rm, camera), rm.tMatModelViewInverse);

		// After a context change no program is in use any more.
		rm.onContextChanged();
		assertNull("a new context has no program in use", rm.program());
	}

	/** The model matrix, times the camera's when one is given. */
	private static Matrix4 model(RenderManager rm, Camera camera)
	{
		Matrix4 model = new Matrix4();
		rm.matModelGet(model);
		if (camera != null) Matrix4.matrixMultiply(model, camera.getMatCamera(), model);
		return model;
	}

	/**
	 * Passes when matrix times inverse is within 1e-4 of the identity in every element.
	 */
	private static void assertInverse(Matrix4 matrix, Matrix4 inverse)
	{
		Matrix4 product = new Matrix4();
		Matrix4.matrixMultiply(product, matrix, inverse);
		assertArrayEquals(new Matrix4().m, product.m, 1e-4f);
	}

	@Test
	public void perspectiveCameraProjectsKnownPoints()
	{
		Camera camera = new Camera(1);
		camera.setLensPerspective(90f, 1f, 100f);
		camera.setAspectRatio(2f);
		camera.setPositionAndLook(0f, -20f, 0f, 0f, 70f, 0f, 0f, 0f, 1f);

		// 10 ahead and 20 to the right is the right edge (90 degrees high, twice as wide); 10 up is the top.
		assertArrayEquals(new float[] { 1f, 0f }, ndc(camera, 20f, -10f, 0f), 1e-4f);
		assertArrayEquals(new float[] { 0f, 1f }, ndc(camera, 0f, -10f, 10f), 1e-4f);
		// Changing the lens or position only sets this flag for the RenderManager to notice later.
		assertTrue(camera.rmNeedsUpdate);
	}

	/**
	 * Multiplies by projection times camera and divides by w to get normalised device x and y.
	 */
	private static float[] ndc(Camera camera, float x, float y, float z)
	{
		Vector4 p = new Vector4(x, y, z, 1f);
		camera.getMatProjCamera().vec4Multiply(p, p);
		return new float[] { p.x / p.a, p.y / p.a };
	}

	/**
	 * With 2000 draws, the chance that one of the three integers never appears is about 3 x
	 * (2/3)^2000, which is negligible.
	 */
	@Test
	public void randomRangesExcludeTheirMaximum()
	{
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 2000; i++)
		{
			int n = GlobalRand.intRange(2, 5);
			assertTrue(n >= 2 && n < 5);
			seen.add(n);
			float f = GlobalRand.floatRange(-1f, 1f);
			assertTrue(f >= -1f && f < 1f);
		}
		assertEquals(3, seen.size());
		// Equal bounds give that bound itself.
		assertEquals(7f, GlobalRand.floatRange(7f, 7f), 0f);
	}

	@Test
	public void timeOfDayPhasesAroundSunriseAndSunset()
	{
		// calculateTimeTable takes the zone and daylight saving from the default Calendar, so UTC
		// fixes sunrise near 06:00 whatever the machine's zone.
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try
		{
			// On the equator at longitude 0 the sun rises near 06:00 UTC and sets near 18:00, give or
			// take the equation of time (under 20 minutes).
			TimeOfDay tod = new TimeOfDay();
			tod.calculateTimeTable(0f, 0f);
			// The minutes sit inside each window with room for the 20-minute spread. For a sunrise
			// at 360, minute 330 is t = 1410, at least 1440 - 60, so main 0 blends to 1 by (1410 -
			// 1380) / 60 = 0.5.
			assertPhase(tod, 4 * 60 + 30, 0, 0, false);   // night
			assertPhase(tod, 5 * 60 + 30, 0, 1, true);    // night turning to sunrise
			assertPhase(tod, 6 * 60 + 40, 1, 2, true);    // sunrise turning to day
			assertPhase(tod, 12 * 60, 2, 2, false);       // day
			// With a day of about 720 minutes, 17:20 is t = 680, inside [660, 720), so day blends
			// toward sunset.
			assertPhase(tod, 17 * 60 + 20, 2, 3, true);   // day turning to sunset
			// Sunset's next phase wraps round: (3 + 1) % 4 is 0, night.
			assertPhase(tod, 18 * 60 + 30, 3, 0, true);   // sunset turning to night
			assertPhase(tod, 22 * 60, 0, 0, false);

			// Without blending, even inside a window, the blend index equals the main index and
			// the amount is 0.
			tod.update(5 * 60 + 30, false);
			assertEquals(0, tod.getBlendIndex());
			assertEquals(0f, tod.getBlendAmount(), 0f);
		}
		finally
		{
			TimeZone.setDefault(saved);
		}
	}

	/**
	 * A blending minute must give an amount strictly between 0 and 1; any other minute must give
	 * exactly 0.
	 */
	private static void assertPhase(TimeOfDay tod, int minute, int main, int blend, boolean blending)
	{
		tod.update(minute, true);
		assertEquals("main at " + minute, main, tod.getMainIndex());
		assertEquals("blend at " + minute, blend, tod.getBlendIndex());
		float amount = tod.getBlendAmount();
		assertTrue("amount at " + minute + ": " + amount, blending ? amount > 0f && amount < 1f : amount == 0f);
	}

	/**
	 * Checks draw order after sorting, target-name counts, movement by velocity and the drop of
	 * deleted and cleared things.
	 */
	@Test
	public void thingManagerSortsCountsClearsAndDropsDeleted()
	{
		ThingManager manager = new ThingManager();
		List<Thing> drawn = new ArrayList<Thing>();
		Thing near = thing(1f, "cloud", drawn), far = thing(9f, "cloud", drawn), middle = thing(5f, "bolt", drawn);
		manager.add(near);
		manager.add(far);
		manager.add(middle);
		manager.sort(new ThingManager.CustomSortByY());
		// The things' own render ignores the RenderManager, so null is enough here.
		manager.render(null);
		assertEquals("farthest first", Arrays.asList(far, middle, near), drawn);
		assertEquals(2, manager.countByTargetname("cloud"));

		middle.velocity.set(0f, 2f, 0f);
		// Velocity 2 times delta 0.5 moves middle from y = 5 to 6.
		manager.update(0.5f);
		assertEquals(6f, middle.origin.y, 1e-6f);
		middle.delete();
		drawn.clear();
		// A deleted thing stays in the list but is skipped in drawing until the next update
		// removes it.
		manager.render(null);
		assertEquals("a deleted thing is not drawn", Arrays.asList(far, near), drawn);
		manager.update(0.1f);
		assertEquals(0, manager.countByTargetname("bolt"));

		manager.clearByTargetname("cloud");
		assertEquals(0, manager.countByTargetname("cloud"));
	}

	/**
	 * The subclass records each draw in a list instead of drawing, so no GL or RenderManager is
	 * needed.
	 */
	private static Thing thing(float y, String target, List<Thing> drawn)
	{
		Thing t = new Thing()
		{
			@Override
			public void render(RenderManager rm)
			{
				drawn.add(this);
			}
		};
		t.origin.y = y;
		t.targetName = target;
		return t;
	}

	@Test
	public void meshLoadsModelsAndBrokenOnesFallBackToThePlaceholder() throws Exception
	{
		MeshManager meshes = new MeshManager(context);
		// The model read from resources has 4 elements.
		assertEquals(4, meshes.createMeshFromFile(gl, "plane_16x16").numElements);

		// Eight bytes of junk and a real model cut short by 4 bytes both give null rather than an
		// exception.
		assertNull(Mesh.load("junk", new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 })));
		byte[] model = readRaw("plane_2x2");
		assertNull("cut short", Mesh.load("short", new ByteArrayInputStream(model, 0, model.length - 4)));

		// A model that can't be found gives a 3-element triangle, stored under the requested name
		// so later lookups return the same object.
		Mesh missing = meshes.createMeshFromFile(gl, "no_such_model");
		assertEquals("MeshManager's placeholder triangle", 3, missing.numElements);
		assertSame(missing, meshes.getMeshByName("no_such_model"));
	}

	private byte[] readRaw(String name) throws IOException
	{
		// getIdentifier gives 0 for an unknown name, and openRawResource then throws
		// Resources.NotFoundException.
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		return context.getResources().openRawResource(id).readAllBytes();
	}

	/**
	 * Checks that a program with missing sources still gets its own entry, that unknown names get
	 * the default, and that programs built after unload replace the old ones.
	 */
	@Test
	public void shaderManagerFallsBackToTheDefaultAndForgetsProgramsOnUnload()
	{
		ShaderManager shaders = new ShaderManager(context);
		ShaderProgram simple = shaders.createProgram(gl, "simple", "simple_vs", "simple_ps");
		// The broken program is a separate object, not the simple one, and is stored under its own
		// name.
		ShaderProgram broken = shaders.createProgram(gl, "broken", "no_such_vs", "no_such_ps");
		assertNotSame(simple, broken);
		assertSame(broken, shaders.getProgram("broken"));
		assertSame("an unknown name gets the default", shaders.getProgram("def"), shaders.getProgram("unknown"));

		assertSame(simple, shaders.getProgram("simple"));
		shaders.unload(gl);
		ShaderProgram reloaded = shaders.createProgram(gl, "simple", "simple_vs", "simple_ps");
		assertSame("a new context gets the new program", reloaded, shaders.getProgram("simple"));
	}

	@Test
	public void imageFilesParse() throws Exception
	{
		// TGA, uncompressed 24 bpp, 1 x 2, top-left origin: rows are flipped to GL's bottom-up order, BGR to RGB.
		byte[] tga = { 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 24, 0x20, 1, 2, 3, 4, 5, 6 };
		// The stored pixels are BGR (1, 2, 3) then (4, 5, 6); swapping to RGB gives (3, 2, 1), (6,
		// 5, 4), and the top-origin flip puts the second row first.
		TGALoader.TGA image = new TGALoader().loadTGA(new ByteArrayInputStream(tga));
		assertEquals(24, image.bpp);
		byte[] pixels = new byte[6];
		image.imageData.get(pixels);
		assertArrayEquals(new byte[] { 6, 5, 4, 3, 2, 1 }, pixels);
		// Type 10 is neither 2 nor 3, so loadTGA throws.
		tga[2] = 10;
		assertThrows(() -> new TGALoader().loadTGA(new ByteArrayInputStream(tga)));

		// DDS, DXT5, 5 x 3: two 4x4 blocks across, one down, 16 bytes each.
		ByteBuffer dds = ByteBuffer.allocate(128 + 40).order(ByteOrder.LITTLE_ENDIAN);
		// After the magic come size 124, flags 0, height 3 and width 5.
		dds.put("DDS ".getBytes()).putInt(124).putInt(0).putInt(3).putInt(5);
		dds.position(80);
		// At byte 80 the pixel-format flags say a four-character code follows, and the code DXT5
		// comes next at 84.
		dds.putInt(4).put("DXT5".getBytes());
		DDSLoader.DDS d = DDSLoader.load(new ByteArrayInputStream(dds.array()));
		assertEquals(5, d.width);
		assertEquals(3, d.height);
		// Blocks round up: ceil(5/4) = 2 across, ceil(3/4) = 1 down, 2 x 16 = 32 bytes; the last 8
		// bytes of the 40 go unread.
		assertEquals(32, d.pixels.length);
		assertEquals(0x83F3, d.getGLESFormat());
		dds.put(0, (byte) 'X');
		// A broken magic makes the DDS loader return null rather than throw.
		assertNull(DDSLoader.load(new ByteArrayInputStream(dds.array())));

		// PKM: 5 x 3 stored as 8 x 4, two 8-byte blocks.
		ByteBuffer pkm = ByteBuffer.allocate(16 + 16);
		// Magic and version, format 0, stored 8 x 4, then the image's own 5 x 3; data is (8/4) x
		// (4/4) blocks of 8 bytes = 16.
		pkm.put("PKM 10".getBytes()).putShort((short) 0).putShort((short) 8).putShort((short) 4)
				.putShort((short) 5).putShort((short) 3);
		ETC1Util.ETC1Texture etc = ETC1Util.createTexture(new ByteArrayInputStream(pkm.array()));
		assertEquals(5, etc.getWidth());
		assertEquals(3, etc.getHeight());
		assertEquals(16, etc.getData().remaining());
		pkm.put(0, (byte) 'Q');
		// A broken magic makes the PKM reader throw an IOException.
		assertThrows(() -> ETC1Util.createTexture(new ByteArrayInputStream(pkm.array())));
	}

	/**
	 * Lets a lambda throw IOException, which Runnable can't.
	 */
	private interface Load
	{
		void run() throws IOException;
	}

	/**
	 * Passes only on an IOException; no exception fails the test, and any other exception
	 * propagates and fails it too.
	 */
	private static void assertThrows(Load load)
	{
		try
		{
			load.run();
			fail("IOException expected");
		}
		catch (IOException expected)
		{
		}
	}
}
