package valrarix._engine30;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Small helpers shared by the engine: logging, GL-ready buffers, screen-to-world mapping and the
 * device's last known position.
 */
public final class Utility
{
	public static void logD(String msg)
	{
		SysLog.writeD(msg);
	}

	/** A direct buffer in native byte order, as GL calls need. */
	public static ByteBuffer newByteBuffer(int numBytes)
	{
		// GL calls need direct buffers. allocateDirect on its own gives big-endian order, so
		// native order is set here.
		ByteBuffer buffer = ByteBuffer.allocateDirect(numBytes);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	public static IntBuffer newIntBuffer(int numInts)
	{
		// Four bytes per int; the view keeps the parent buffer's native order.
		return newByteBuffer(numInts * 4).asIntBuffer();
	}

	public static FloatBuffer newFloatBuffer(int numFloats)
	{
		return newByteBuffer(numFloats * 4).asFloatBuffer();
	}

	public static ShortBuffer newShortBuffer(int numShorts)
	{
		return newByteBuffer(numShorts * 2).asShortBuffer();
	}

	/** Puts count floats of src, from srcOffset, at the buffer's position. */
	public static void putArrayToBuffer(float[] src, int srcOffset, FloatBuffer dst, int count)
	{
		dst.put(src, srcOffset, count);
	}

	/**
	 * Maps a screen position (pixels, y down) to the point at the given depth in front of a camera
	 * that looks along +y with +z up and a vertical field of view of fov degrees. The result is
	 * relative to the camera: x to the right, y the depth, z up.
	 */
	public static void adjustScreenPosForDepth(Vector3 out, float fov, int width, int height,
			float x, float y, float depth)
	{
		// With fov 90 and depth 10, halfHeight is 10. On a 480 x 800 screen halfWidth is then 6,
		// and pixel (240, 400) maps to (0, 10, 0).
		float halfHeight = depth * (float) Math.tan(Math.toRadians(fov * 0.5f));
		float halfWidth = halfHeight * width / height;
		// Screen y runs down and z runs up, so y = 0 (the top edge) gives z = +halfHeight.
		out.set((x / width * 2.0f - 1.0f) * halfWidth, depth, (1.0f - y / height * 2.0f) * halfHeight);
	}

	/**
	 * The last known position as {latitude, longitude}, from the first provider that has one;
	 * {0, 0} when none has (or the app may not ask).
	 */
	public static double[] getLastGPS(Context context)
	{
		double[] latLong = { 0.0, 0.0 };
		try
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// getProviders(false) includes disabled providers, whose last fix may still be stored.
			for (String provider : lm.getProviders(false))
			{
				Location location = lm.getLastKnownLocation(provider);
				if (location != null)
				{
					latLong[0] = location.getLatitude();
					latLong[1] = location.getLongitude();
					break;
				}
			}
		}
		catch (Exception e)
		{
			// A SecurityException from missing location permission also ends here, and the result
			// stays {0, 0}.
			SysLog.writeD("Utility.getLastGPS: no location: " + e);
		}
		return latLong;
	}
}
