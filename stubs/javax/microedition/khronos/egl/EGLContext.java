/*
 * Stand-in for the platform's javax.microedition.khronos.egl.EGLContext, for running under
 * Robolectric, which has no graphics driver: the real getEGL() needs a native library. Same API;
 * getEGL() hands out a plain EGL10 (see EGL10.java beside it) whose display, config, context and
 * window surface exist only as Java objects, and which makes current, swaps and reports
 * EGL_SUCCESS. No pixels are drawn.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	private static final EGL EGL_INSTANCE = new StandInEGL();

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	private static final class StandInEGL implements EGL10
	{
		private final EGLDisplay display = new EGLDisplay() {};
		private final EGLConfig config = new EGLConfig() {};

		public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }

		public boolean eglInitialize(EGLDisplay d, int[] version)
		{
			version[0] = 1;
			version[1] = 4;
			return true;
		}

		public boolean eglTerminate(EGLDisplay d) { return true; }

		/** There is one config, which matches any request. */
		public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] numConfig)
		{
			if (configs != null && size > 0) configs[0] = config;
			numConfig[0] = 1;
			return true;
		}

		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs)
		{
			return new EGLContext() { public GL getGL() { return new GL() {}; } };
		}

		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }

		/** A surface exists only for a window to draw in. */
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs)
		{
			return (window == null) ? EGL_NO_SURFACE : new EGLSurface() {};
		}

		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }

		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }

		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return s != EGL_NO_SURFACE; }

		/**
		 * Reports EGL_SUCCESS even after a failed swap, where the platform reports the error.
		 */
		public int eglGetError() { return EGL_SUCCESS; }
	}
}
