package valrarix._engine30;

import android.content.Context;

/**
 * Base of a wallpaper renderer, driven by RendererThread. Everything runs on the render thread
 * with a context current, except onOffsetsChanged and onTouch, which come from the main thread.
 */
public abstract class BaseRenderer
{
	protected Context context;
	public final RenderManager rm;

	// Set on the render thread, read by touch handling on the main thread.
	private volatile int width = 0;
	private volatile int height = 0;

	public BaseRenderer(Context c)
	{
		context = c;
		// rm is built while this object is still being constructed, before any subclass
		// constructor body has run.
		rm = new RenderManager(this, c);
	}

	public int surfaceWidth()
	{
		return width;
	}

	public int surfaceHeight()
	{
		return height;
	}

	/** Width over height, so above 1 in landscape. */
	public float surfaceAspectRatio()
	{
		// Before the first onSurfaceChanged both sizes are 0, so this gives NaN. At 1920 x 1080 it
		// is about 1.78.
		return (float) width / height;
	}

	public boolean isLandscape()
	{
		// A square surface counts as portrait.
		return width > height;
	}

	/**
	 * Records the new size and covers it with the viewport. Called before onContextChanged and
	 * whenever the surface size differs from the recorded one.
	 */
	public void onSurfaceChanged(int w, int h)
	{
		SysLog.writeV("BaseRenderer.onSurfaceChanged(" + w + ", " + h + ")");
		width = w;
		height = h;
		rm.gl.glViewport(0, 0, w, h);
	}

	/**
	 * A new GL context is current: everything loaded in the old one is dropped. Subclasses call
	 * super first.
	 */
	public void onContextChanged()
	{
		rm.onContextChanged();
	}

	public abstract void onDrawFrame();

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	/** The context is still current here, so the GL objects can be freed. */
	public void onDestroy()
	{
		rm.meshManager.unload(rm.gl);
		rm.texManager.unload(rm.gl);
		rm.shaderManager.unload(rm.gl);
	}

	public void onOffsetsChanged(float xOffset, float yOffset)
	{
	}

	public void onTouch(float x, float y, int touchType)
	{
	}

	public float getRenderFrequencyMax()
	{
		// Subclasses override this to change the default of 30.
		return 30f;
	}

	public boolean isBufferSwapNeeded()
	{
		return true;
	}

	public GL20ConfigChooser getConfigChooser()
	{
		return new GL20ConfigChooser();
	}
}
