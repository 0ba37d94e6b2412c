package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A camera: a view matrix from setPositionAndLook and a projection from the lens, perspective
 * (type 1) or orthographic (type 0). The projection and the projection * view product are rebuilt
 * lazily on the next get after a change. Every change sets rmNeedsUpdate, which RenderManager
 * clears once it has refreshed its cached matrices.
 */
public class Camera
{
	/** Set when a matrix changed; cleared by RenderManager. */
	public boolean rmNeedsUpdate = true;

	private final int type;
	/**
	 * fov and the clip planes stay 0 until a lens is set.
	 */
	private float fov, aspect = 1f;
	private float left, right, top, bottom, near, far;

	private final Matrix4 matCamera = new Matrix4();
	private final Matrix4 matProjection = new Matrix4();
	private final Matrix4 matProjCamera = new Matrix4();
	// The projection stays the identity until a lens is set.
	private boolean projectionDirty = false;
	private boolean projCameraDirty = false;

	/**
	 * @param type 1 for perspective, 0 for orthographic.
	 */
	public Camera(int type)
	{
		this.type = type;
	}

	/**
	 * Perspective lens: vertical field of view in degrees and the clip planes. Used by type 1.
	 */
	public void setLensPerspective(float fovDeg, float near, float far)
	{
		fov = fovDeg;
		this.near = near;
		this.far = far;
		lensChanged();
	}

	/**
	 * Orthographic lens: the view volume bounds. Used by type 0.
	 */
	public void setLensOrtho(float left, float right, float top, float bottom, float near, float far)
	{
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.near = near;
		this.far = far;
		lensChanged();
	}

	/**
	 * Width / height, for the perspective lens. Defaults to 1.
	 */
	public void setAspectRatio(float ratio)
	{
		aspect = ratio;
		lensChanged();
	}

	public void setPositionAndLook(float px, float py, float pz, float lx, float ly, float lz, float ux, float uy, float uz)
	{
		Matrix.setLookAtM(matCamera.m, 0, px, py, pz, lx, ly, lz, ux, uy, uz);
		// Only the product goes stale here; the projection does not depend on the view.
		projCameraDirty = true;
		rmNeedsUpdate = true;
	}

	/** The view matrix. */
	public Matrix4 getMatCamera()
	{
		// This is the live matrix. Writing to it sets no dirty flag, so change it only through
		// setPositionAndLook.
		return matCamera;
	}

	public Matrix4 getMatProjection()
	{
		if (projectionDirty)
		{
			// Any type other than 1 builds an orthographic projection.
			if (type == 1)
				Matrix.perspectiveM(matProjection.m, 0, fov, aspect, near, far);
			else
				Matrix.orthoM(matProjection.m, 0, left, right, bottom, top, near, far);
			projectionDirty = false;
		}
		return matProjection;
	}

	/** Projection * view. */
	public Matrix4 getMatProjCamera()
	{
		if (projCameraDirty)
		{
			// getMatProjection runs first so that a stale projection is rebuilt before the
			// multiply. The view is applied first, then the projection.
			Matrix4.matrixMultiply(matProjCamera, getMatProjection(), matCamera);
			projCameraDirty = false;
		}
		return matProjCamera;
	}

	private void lensChanged()
	{
		projectionDirty = true;
		projCameraDirty = true;
		rmNeedsUpdate = true;
	}
}
