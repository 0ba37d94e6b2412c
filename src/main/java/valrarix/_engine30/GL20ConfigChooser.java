package valrarix._engine30;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an EGL config that renders with OpenGL ES 2.0, with at least 5/6/5 colour bits and a
 * 16-bit depth buffer.
 */
public class GL20ConfigChooser
{
	private static final int EGL_RENDERABLE_TYPE = 0x3040; // missing in EGL10
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private static final int[] ATTRIBS = {
		EGL10.EGL_RED_SIZE, 5,
		EGL10.EGL_GREEN_SIZE, 6,
		EGL10.EGL_BLUE_SIZE, 5,
		EGL10.EGL_DEPTH_SIZE, 16,
		EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL10.EGL_NONE
	};

	/**
	 * Returns EGL's first (best sorted) match; throws IllegalArgumentException when none matches.
	 */
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		int[] numConfigs = new int[1];
		// The first call passes no array and size 0, so EGL only counts the matches. A false
		// return or a count of zero throws before any array is made.
		if(!egl.eglChooseConfig(display, ATTRIBS, null, 0, numConfigs) || numConfigs[0] <= 0)
			throw new IllegalArgumentException("No EGL config for OpenGL ES 2.0 matches");

		EGLConfig[] configs = new EGLConfig[numConfigs[0]];
		// The second call fills an array sized from the count. EGL sorts the matches best first,
		// so entry 0 is the one returned.
		egl.eglChooseConfig(display, ATTRIBS, configs, configs.length, numConfigs);
		return configs[0];
	}
}
