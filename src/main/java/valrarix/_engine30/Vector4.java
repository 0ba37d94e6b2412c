package valrarix._engine30;

/**
 * Four floats, mostly a colour: x, y, z are red, green, blue and a is alpha, each 0 to 1. As text
 * a colour is the four values separated by spaces, "r g b a", which is how preferences store it.
 */
public class Vector4
{
	public float x, y, z, a;

	public Vector4()
	{
	}

	public Vector4(float x, float y, float z, float a)
	{
		set(x, y, z, a);
	}

	public void set(Vector4 v)
	{
		set(v.x, v.y, v.z, v.a);
	}

	public void set(float x, float y, float z, float a)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}

	/**
	 * Reads "r g b a", each value clamped to [min, max]; values missing at the end are left as they
	 * were.
	 */
	public void set(String s, float min, float max)
	{
		// Trimming comes first; otherwise leading spaces give an empty first part, and parseFloat
		// throws on it.
		String[] parts = s.trim().split("\\s+");
		// Starts from the current values, so trailing parts that are missing keep them.
		float[] v = { x, y, z, a };
		for (int i = 0; i < parts.length && i < 4; i++)
		{
			// With [0, 1], 2 becomes 1 and -1 becomes 0.
			v[i] = Math.max(min, Math.min(max, Float.parseFloat(parts[i])));
		}
		set(v[0], v[1], v[2], v[3]);
	}

	/** Sets this colour from an ARGB int such as android.graphics.Color gives. */
	public void set(int argb)
	{
		set(((argb >> 16) & 0xff) / 255.0f, ((argb >> 8) & 0xff) / 255.0f, (argb & 0xff) / 255.0f,
				((argb >>> 24) & 0xff) / 255.0f);
	}

	/** This colour as an ARGB int, each component clamped to 0..1 and rounded to 0..255. */
	public int getWebColor()
	{
		// (1, 0.25, 0, 0.5) gives 0x80FF4000: 0.5 * 255 rounds to 0x80 and 0.25 * 255 rounds to
		// 0x40.
		return (toByte(a) << 24) | (toByte(x) << 16) | (toByte(y) << 8) | toByte(z);
	}

	private static int toByte(float f)
	{
		return Math.round(Math.max(0.0f, Math.min(1.0f, f)) * 255.0f);
	}

	@Override
	public String toString()
	{
		return x + " " + y + " " + z + " " + a;
	}

	public void multiply(float f)
	{
		multiply(f, f, f, f);
	}

	public void multiply(float mx, float my, float mz, float ma)
	{
		x *= mx;
		y *= my;
		z *= mz;
		a *= ma;
	}

	public void add(float f)
	{
		x += f;
		y += f;
		z += f;
		a += f;
	}

	/** dest = from + (to - from) * amount; dest may be one of the other two. */
	public static void mix(Vector4 dest, Vector4 from, Vector4 to, float amount)
	{
		dest.set(from.x + (to.x - from.x) * amount, from.y + (to.y - from.y) * amount,
				from.z + (to.z - from.z) * amount, from.a + (to.a - from.a) * amount);
	}
}
