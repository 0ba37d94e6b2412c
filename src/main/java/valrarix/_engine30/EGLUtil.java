package valrarix._engine30;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL helpers shared by the renderer view and thread.
 */
public final class EGLUtil
{
	/**
	 * The Android surface, its size and the EGL window surface made on it. The view thread writes
	 * these and the render thread reads them, so the fields are volatile.
	 */
	public static class EGLSurfaceHolder
	{
		private volatile SurfaceHolder surfaceHolder;
		/**
		 * Both are 0 until the first onSurfaceResized.
		 */
		private volatile int width, height;
		private volatile EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

		public void setSurface(SurfaceHolder holder)
		{
			// This must be called before the thread is told about the surface, since the thread
			// reads it from here.
			surfaceHolder = holder;
		}

		/**
		 * The native window for eglCreateWindowSurface, which accepts a SurfaceHolder; null until
		 * setSurface.
		 */
		public SurfaceHolder getSurface()
		{
			return surfaceHolder;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public void onSurfaceResized(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		/**
		 * EGL10.EGL_NO_SURFACE until onEGLSurfaceCreated and again after onEGLSurfaceDestroyed.
		 */
		public EGLSurface getEGLSurface()
		{
			return eglSurface;
		}

		public void onEGLSurfaceCreated(EGLSurface surface)
		{
			eglSurface = surface;
		}

		public void onEGLSurfaceDestroyed()
		{
			// This only forgets the reference. It makes no EGL call.
			eglSurface = EGL10.EGL_NO_SURFACE;
		}
	}
}
