package valrarix._engine30;

public class Vector3
{
	public float x, y, z;

	public Vector3()
	{
	}

	public Vector3(float x, float y, float z)
	{
		set(x, y, z);
	}

	public void set(Vector3 v)
	{
		set(v.x, v.y, v.z);
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Sets all three components to the same value. */
	public void set(float all)
	{
		set(all, all, all);
	}

	public void subtract(Vector3 v)
	{
		subtract(v.x, v.y, v.z);
	}

	public void subtract(float x, float y, float z)
	{
		this.x -= x;
		this.y -= y;
		this.z -= z;
	}

	/** Scales to length 1; a zero vector stays zero. */
	public void normalize()
	{
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero length would give NaN from 0 / 0, so the vector is left unchanged.
		if (length > 0.0f)
		{
			x /= length;
			y /= length;
			z /= length;
		}
	}
}
