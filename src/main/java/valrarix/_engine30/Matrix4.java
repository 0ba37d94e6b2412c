package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A 4x4 float matrix, column-major like android.opengl.Matrix, so m can be handed to
 * glUniformMatrix4fv as is. A new matrix is the identity. translate, scale and rotate
 * post-multiply (M = M * T), so the last call is applied to a vertex first.
 */
public class Matrix4
{
	public final float[] m = new float[16];

	public Matrix4()
	{
		Matrix.setIdentityM(m, 0);
	}

	public void set(Matrix4 src)
	{
		// Copies the 16 values, so later changes to src do not reach this matrix.
		System.arraycopy(src.m, 0, m, 0, 16);
	}

	public void setIdentity()
	{
		Matrix.setIdentityM(m, 0);
	}

	public void translate(float x, float y, float z)
	{
		Matrix.translateM(m, 0, x, y, z);
	}

	public void scale(float x, float y, float z)
	{
		Matrix.scaleM(m, 0, x, y, z);
	}

	/**
	 * Post-multiplies by a rotation of angleDeg degrees around the axis (x, y, z).
	 */
	public void rotate(float angleDeg, float x, float y, float z)
	{
		Matrix.rotateM(m, 0, angleDeg, x, y, z);
	}

	/**
	 * Replaces the matrix with a rotation of angleDeg degrees around the axis (x, y, z).
	 */
	public void createRotation(float angleDeg, float x, float y, float z)
	{
		// Unlike rotate, any earlier translate or scale is lost.
		Matrix.setRotateM(m, 0, angleDeg, x, y, z);
	}

	/**
	 * result = this * in. result may be in.
	 */
	public void vec4Multiply(Vector4 result, Vector4 in)
	{
		// The inputs are read into locals first, which lets result and in be the same object.
		float x = in.x, y = in.y, z = in.z, a = in.a;
		// Column-major, so m[12..14] hold the translation. A vector with a = 1 is moved by it;
		// with a = 0 (a direction) it is not.
		result.x = m[0] * x + m[4] * y + m[8] * z + m[12] * a;
		result.y = m[1] * x + m[5] * y + m[9] * z + m[13] * a;
		result.z = m[2] * x + m[6] * y + m[10] * z + m[14] * a;
		result.a = m[3] * x + m[7] * y + m[11] * z + m[15] * a;
	}

	/**
	 * dest = a * b. dest may be a or b.
	 */
	public static void matrixMultiply(Matrix4 dest, Matrix4 a, Matrix4 b)
	{
		Matrix.multiplyMM(dest.m, 0, a.m, 0, b.m, 0);
	}

	/**
	 * dest = inverse of src. dest may be src. A singular src leaves dest unchanged.
	 */
	public static void invert(Matrix4 dest, Matrix4 src)
	{
		Matrix.invertM(dest.m, 0, src.m, 0);
	}
}
