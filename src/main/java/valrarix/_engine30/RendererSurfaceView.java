package valrarix._engine30;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView which forwards its surface state changes to the renderer thread.
 */
public final class RendererSurfaceView
        extends SurfaceView
        implements SurfaceHolder.Callback
{
    private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder;
    private final RendererThread         rendererThread;

    public RendererSurfaceView(Context context, BaseRenderer baseRenderer)
    {
        super(context);

        // Initialize our wrapper around the SurfaceHolder, and tell it to call back to this class.
        eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
        SurfaceHolder androidHolder = getHolder();
        // Registering this view as callback routes surface create, change and destroy events to
        // the methods below.
        androidHolder.addCallback(this);

        // Generate the renderer thread.
        rendererThread = new RendererThread(baseRenderer);
    }

    /*
     * Starts the RendererThread.
     */
    public void onCreate()
    {
        // Must be called once, before the surface callbacks can reach a running thread.
        rendererThread.start();
    }

    /*
     * Delegates to RendererThread.
     */
    public void onDestroy()
    {
        rendererThread.finish();
    }

    /*
     * Delegates to RendererThread.
     */
    public void onPause()
    {
        rendererThread.onPause();
    }

    /*
     * Delegates to RendererThread.
     */
    public void onResume()
    {
        rendererThread.onResume();
    }

    /*
     * Called when the surface changes width or height.
     *
     * Delegates to eglSurfaceHolder.onSurfaceResized.
     */
    @Override
    public void surfaceChanged(SurfaceHolder androidHolder,
                               int format,
                               int width,
                               int height)
    {
        Utility.logD(String.format("RendererSurfaceView.surfaceChanged(%d, %d)", width, height));
        // The new size goes to the holder, not the thread. The renderer reads it from the shared
        // holder.
        eglSurfaceHolder.onSurfaceResized(width, height);
    }

    /*
     * Called when the surface is created.
     *
     * It updates the eglSurfaceHolder, then calls into rendererThread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder androidHolder)
    {
        Utility.logD("RendererSurfaceView.surfaceCreated()");
        // The holder must wrap the new surface before the thread is told about it, since the
        // thread renders through this holder.
        eglSurfaceHolder.setSurface(androidHolder);
        rendererThread.onSurfaceCurrent(eglSurfaceHolder);
    }

    /*
     * Called when the surface is destroyed.
     *
     * It delegates to rendererThread.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder androidHolder)
    {
        Utility.logD("RendererSurfaceView.surfaceDestroyed()");

        // The same holder object is passed, so the thread can match it against the surface it is
        // currently using.
        rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
    }
}
