package valrarix._engine30;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Live wallpaper service on the engine. Each engine the system asks for gets its own renderer
 * from createRenderer() and drives it through one RendererThread, the way RendererSurfaceView
 * does for the test activity.
 */
public abstract class BaseWallpaperService extends WallpaperService
{
	protected abstract BaseRenderer createRenderer();

	@Override
	public Engine onCreateEngine()
	{
		// The system may hold more than one engine at once. Each one has its own renderer and
		// render thread, so engines share no GL objects.
		return new RendererEngine();
	}

	public class RendererEngine extends Engine
	{
		private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
		private BaseRenderer renderer;
		private RendererThread rendererThread;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent is never called.
			setTouchEventsEnabled(true);

			renderer = createRenderer();
			// The thread starts before any surface exists and waits for onSurfaceCurrent.
			rendererThread = new RendererThread(renderer);
			rendererThread.start();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			rendererThread.finish();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			// The holder wraps the new surface before the thread hears of it, as in RendererSurfaceView.
			eglSurfaceHolder.setSurface(holder);
			rendererThread.onSurfaceCurrent(eglSurfaceHolder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			// This only records the size. The thread reads it from the holder and calls the
			// renderer's onSurfaceChanged when it differs.
			eglSurfaceHolder.onSurfaceResized(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			// A hidden wallpaper pauses its thread rather than going on drawing.
			if (visible)
				rendererThread.onResume();
			else
				rendererThread.onPause();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset)
		{
			// This runs on the main thread. The step and pixel offsets are dropped.
			renderer.onOffsetsChanged(xOffset, yOffset);
		}

		/**
		 * A press reaches the renderer as touch type 0 and a drag as type 1.
		 */
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			// The masked action ignores the pointer index. Up, cancel and extra-pointer events are
			// not forwarded, and getX and getY are the first pointer's.
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN)
				renderer.onTouch(event.getX(), event.getY(), 0);
			else if (action == MotionEvent.ACTION_MOVE)
				renderer.onTouch(event.getX(), event.getY(), 1);
			super.onTouchEvent(event);
		}
	}
}
