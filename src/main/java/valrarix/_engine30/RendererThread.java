/*
 * Runs OpenGL ES 2 rendering on its own thread over one shared EGL display, driving a BaseRenderer
 * through pause, resume, context and surface changes. Callers on other threads switch the target
 * surface with onSurfaceCurrent and onSurfaceDestroyed, toggle the loop with onPause and onResume,
 * and stop it with finish, which joins the thread. Each pass of run waits while paused. Then,
 * holding eglLock, it lazily creates the context and window surface, binds them with
 * updateBinding, and draws a frame once the interval set by the renderer has elapsed. eglLock
 * stops the surface holder from being swapped, or its surface destroyed, in the middle of a pass.
 */
package valrarix._engine30;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class RendererThread extends Thread {

	private static final int EGL_CONTEXT_CLIENT_VERSION =	0x3098; // missing in EGL10

	/**
	 * The EGL handle and default display are fetched once at class load and shared by every
	 * instance; run initializes the display when it starts and terminates it when it exits.
	 */
	private static final EGL10 egl = (EGL10) EGLContext.getEGL();

	private static final EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	/**
	 * Attribute list for eglCreateContext asking for a client version 2 context, terminated by
	 * EGL_NONE.
	 */
	private static final int[] eglContextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

	private EGLUtil.EGLSurfaceHolder eglSurfaceHolder;
	private EGLConfig eglConfig;

	private final BaseRenderer renderer;

	/**
	 * Starts true, so run blocks until onResume is first called.
	 */
	private boolean paused = true;
	private boolean finished = false;

	private final Object pauseLock = new Object();
	private final Object eglLock = new Object();

	private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
	/**
	 * eglContextCurrent and eglSurfaceCurrent record what eglMakeCurrent last bound successfully;
	 * eglContextPreviousValid records the last non-empty context, letting updateBinding tell a new
	 * context from a rebind of the same one.
	 */
	private EGLContext eglContextCurrent = EGL10.EGL_NO_CONTEXT;
	private EGLContext eglContextPreviousValid = EGL10.EGL_NO_CONTEXT;
	private EGLSurface eglSurfaceCurrent = EGL10.EGL_NO_SURFACE;

	public RendererThread(BaseRenderer renderer) {
		super(RendererThread.class.getName());
		this.renderer = renderer;
	}

	public void onPause() {
		Utility.logD("RendererThread.onPause()");
		synchronized(pauseLock) {
			paused = true;
		}
	}

	public void onResume() {
		Utility.logD("RendererThread.onResume()");
		synchronized(pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	public void onSurfaceDestroyed(EGLUtil.EGLSurfaceHolder surfaceHolderEGL) {
		Utility.logD(String.format("RendererThread.onSurfaceDestroyed( %s )", (surfaceHolderEGL == eglSurfaceHolder) ? "current" : "not current"));
		if(surfaceHolderEGL == eglSurfaceHolder) {
			// The running state is captured before pausing so the thread is resumed afterwards
			// only if it was running; taking eglLock waits for any pass in progress, including its
			// frame sleep, to end before the holder is dropped.
			boolean wasRunning = !paused;
			onPause();
			synchronized (eglLock) {
				eglSurfaceHolder = null;
				egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
			}
			if(wasRunning) {
				onResume();
			}
		} else {
			// A holder that is not the current one is not used by the render loop, so its surface
			// is destroyed without pausing.
			egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
		}
		surfaceHolderEGL.onEGLSurfaceDestroyed();
	}

	public void onSurfaceCurrent(EGLUtil.EGLSurfaceHolder eglSurfaceHolder) {
		boolean wasRunning = !paused;
		onPause();
		synchronized(eglLock) {
			this.eglSurfaceHolder = eglSurfaceHolder;
		}
		if(wasRunning) {
			onResume();
		}
	}

	@Override
	public void run() {

		if(null == egl) {
			throw new RuntimeException("Invalid EGL handle");
		}
		if(null == eglDisplay || EGL10.EGL_NO_DISPLAY == eglDisplay) {
			throw new RuntimeException("Invalid EGL display");
		}

		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);

		GL20ConfigChooser eglConfigChooser = renderer.getConfigChooser();
		eglConfig = eglConfigChooser.chooseConfig(egl, eglDisplay);

		long framePrevNS = 0;

		while(!finished) {
			
			// While paused, renderer.onPause runs on every wake, including after an interrupt, and
			// renderer.onResume runs once, when the flag has been cleared.
			synchronized(pauseLock) {
				while(paused) {
					renderer.onPause();
					try {
						Utility.logD("RendererThread - Pausing");
						pauseLock.wait();
					}
					catch(InterruptedException e) {}
					if(!paused) {
						Utility.logD("RendererThread - Resuming");
						renderer.onResume();
					}
				}
			}

			synchronized(eglLock) {
				updateContext();
				updateSurface();


				// On finish, updateContext and updateSurface create nothing, the renderer destroys
				// its resources while its context is still bound, and no frame is drawn before the
				// loop exits.
				if(finished) {
					if(EGL10.EGL_NO_CONTEXT != eglContextCurrent) {
						renderer.onDestroy();
					}
				}

				updateBinding();

				if(EGL10.EGL_NO_SURFACE != eglSurfaceCurrent && !finished &&
						eglSurfaceHolder != null) {

					// A maximum of 60 Hz gives about 16,666,666 ns; because framePrevNS starts at
					// 0 the first frame is always due, and a pass that is not yet due loops again
					// without drawing.
					long targetDeltaNS = (long)(1.0f / renderer.getRenderFrequencyMax() * 1.0e9);
					long timeDeltaNS = System.nanoTime() - framePrevNS;

					if(timeDeltaNS >= targetDeltaNS) {

						// Moves framePrevNS to the time read above, so the next interval counts
						// from the start of this frame.
						framePrevNS += timeDeltaNS;

						int w = eglSurfaceHolder.getWidth();
						int h = eglSurfaceHolder.getHeight();

						// Size changes of the live surface are picked up here, before drawing.
						if( renderer.surfaceWidth() != w || renderer.surfaceHeight() != h ) {
							renderer.onSurfaceChanged(w, h);
						}

						renderer.onDrawFrame();

						if(renderer.isBufferSwapNeeded()) {
							if(!egl.eglSwapBuffers(eglDisplay, eglSurfaceCurrent)) {
								int code = egl.eglGetError();
								if(EGL11.EGL_CONTEXT_LOST == code) {
									// A lost context is destroyed and dropped so updateContext
									// creates a new one next pass and updateBinding reports
									// onContextChanged.
									egl.eglDestroyContext(eglDisplay, eglContext);
									eglContext = eglContextCurrent = EGL10.EGL_NO_CONTEXT;
								}
							}
						}

						long sleepNS = targetDeltaNS - (System.nanoTime() - framePrevNS);
						// Subtracting 0.5 before truncating rounds the wait down: 10,000,000 ns
						// left gives 9.5, so 9 ms, and less than 1.5 ms left gives no sleep.
						int milliseconds = (int)(1.0e-6 * sleepNS - 0.5);

						if(milliseconds > 0) {
							try {
								sleep(milliseconds);
							} catch (InterruptedException ignored) {
							}
						}
					}
				}
			}
		}

		// cleanup
		if(EGL10.EGL_NO_CONTEXT != eglContext) {
			// Runs after the loop has exited; the context is destroyed first and eglTerminate then
			// releases the display.
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = EGL10.EGL_NO_CONTEXT;
		}

		egl.eglTerminate(eglDisplay);
	}

	public void finish() {
		Utility.logD("RendererThread.finish() - begin");
		// Setting the flag and then resuming wakes the thread from its pause wait, so it sees the
		// flag and leaves run, which join waits for.
		finished = true;
		onResume(); // wake the thread in case it's waiting while paused
		try { join(); }
		catch(InterruptedException e) {}
		Utility.logD("RendererThread.finish() - end");
	}

	private void updateContext() {
		// Creation is tried again on each pass until it succeeds; a failed attempt leaves
		// eglContext empty.
		if(EGL10.EGL_NO_CONTEXT == eglContext && !finished) {
			EGLContext context = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, eglContextAttribs);
			int result = egl.eglGetError();
			if(EGL10.EGL_NO_CONTEXT != context && null != context && EGL10.EGL_SUCCESS == result) {
				Utility.logD("RendererThread.updateContext() - created context");
				eglContext = context;
			}
		}
	}

	private void updateSurface() {
		if(eglSurfaceHolder != null) {
			// A window surface is created only for a holder with a native surface and positive
			// width and height, and only once, because the holder keeps the surface it receives in
			// onEGLSurfaceCreated.
			if(null != eglSurfaceHolder.getSurface() && eglSurfaceHolder.getWidth() > 0 && eglSurfaceHolder.getHeight() > 0) {
				if(EGL10.EGL_NO_SURFACE == eglSurfaceHolder.getEGLSurface() && !finished) {
					EGLSurface eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, eglSurfaceHolder.getSurface(), null);
					int result = egl.eglGetError();
					if(EGL10.EGL_NO_SURFACE != eglSurface && null != eglSurface && EGL10.EGL_SUCCESS == result) {
						Utility.logD("RendererThread.updateSurface() - created surface");
						eglSurfaceHolder.onEGLSurfaceCreated(eglSurface);
					}
				}
			}
		}
	}

	private void updateBinding() {

		EGLSurface eglSurface = (eglSurfaceHolder != null) ? eglSurfaceHolder.getEGLSurface() : EGL10.EGL_NO_SURFACE;
		// Context and surface are bound only as a pair: if either one is missing, both are unbound
		// with EGL_NO_SURFACE and EGL_NO_CONTEXT.
		boolean valid = (EGL10.EGL_NO_CONTEXT != eglContext && EGL10.EGL_NO_SURFACE != eglSurface);

		EGLContext context  = (valid) ? eglContext : EGL10.EGL_NO_CONTEXT;
		EGLSurface surface  = (valid) ? eglSurface : EGL10.EGL_NO_SURFACE;

		boolean eglContextChanged = (context != eglContextCurrent);
		boolean eglSurfaceChanged = (surface != eglSurfaceCurrent);

		if(eglContextChanged || eglSurfaceChanged) {

			boolean success = egl.eglMakeCurrent(eglDisplay, surface, surface, context);
			if(success) {
				Utility.logD("RendererThread.updateBinding() - bound " + ((EGL10.EGL_NO_SURFACE == surface) ? "EGL_NO_SURFACE" : "a context and surface"));
				eglContextCurrent = context;
				eglSurfaceCurrent = surface;

				if(EGL10.EGL_NO_CONTEXT != eglContextCurrent) {
					// Only a context different from the last one bound triggers onSurfaceChanged
					// and onContextChanged, so binding the same context to a new surface does not
					// make the renderer rebuild its GL state.
					if(eglContextCurrent != eglContextPreviousValid) {
						renderer.onSurfaceChanged(eglSurfaceHolder.getWidth(), eglSurfaceHolder.getHeight());
						Utility.logD("RendererThread - onContextChanged() called");
						renderer.onContextChanged();
						Utility.logD("RendererThread - onContextChanged() finished");
					}
					eglContextPreviousValid = eglContextCurrent;
				}
			}
		}
	}
}
