package valrarix._engine30;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.IntBuffer;

/**
 * Handles rendering and caching support for various OpenGL operations.
 * This handles setting transformation matrices, maintaining the active
 * context, and caching the set of current shaders.
 */
public final class RenderManager
{
    // Compressed texture formats reported by OpenGL; filled in by onContextChanged().
    private static int[] capTexFormatsCompressed;

    // Owner of this RenderManager; supplies the surface size for the default frame buffer.
    private final BaseRenderer owner;

    // Managers for meshes, textures and shaders.
    public final MeshManager meshManager;
    public final TextureManager texManager;
    public final ShaderManager shaderManager;

    // OpenGL interface.
    public final GL20 gl;

    // Current active camera.
    private Camera camera = null;

    // Matrices which store either loaded or cached matrices.
    private final Matrix4 tMatModel = new Matrix4();
    private boolean tMatModelDirty = true;
    final Matrix4 tMatModelInverse = new Matrix4();
    private boolean tMatModelInverseDirty = true;
    final Matrix4 tMatModelView = new Matrix4();
    private boolean tMatModelViewDirty = true;
    final Matrix4 tMatModelViewInverse = new Matrix4();
    private boolean tMatModelViewInverseDirty = true;
    final Matrix4 tMatModelViewProj = new Matrix4();

    // Most recently active shader program.
    private ShaderProgram program = null;

    /* Device details*/
    String deviceName;
        // True when the renderer is an Adreno; the color buffer is then cleared
        // together with the frame buffer bind.
    private boolean perfClearColorOnFBOBind;

    /**
     * Constructor - generates the three resource managers and picks the GL implementation.
     */
    public RenderManager(BaseRenderer baseRenderer, Context context)
    {
        owner = baseRenderer;
        meshManager = new MeshManager(context);
        texManager = new TextureManager(context);
        shaderManager = new ShaderManager(context);

        // GLES20 bindings in the SDK are incomplete before API level 9, hence the native wrapper
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            // Before API level 9, use the JNI implementation.
            gl = new GL20JNI();
        }
        else
        {
            // Otherwise use the SDK-based implementation.
            gl = new GL20SDK();
        }
    }

    /**
     * Sets the shader program active in OpenGL.
     */
    public void bind(ShaderProgram prog)
    {
        // Only do the bind if the current program isn't what we want active.
        if (prog != program)
        {
            // Release the old program.
            if (program != null)
                program.unbind(gl);

            // Set the new program.
            program = prog;
            // A null program binds program 0, so no shader is active until the next bind with a
            // real program.
            gl.glUseProgram(program == null ? 0 : program.getID());
        }
    }

    /**
     * Uploads the six matrix uniforms for the active program. Requires a camera from setCamera()
     * and a bound program. Derived matrices are only recomputed when the model matrix or camera
     * changed since the last computation.
     */
    public void bindTransforms()
    {
        // Obtain the most up to date version of the three "base" matrices.
        Matrix4 tMatCamera = camera.getMatCamera();
        Matrix4 tMatProjection = camera.getMatProjection();

        // Tracks whether the calculation is needed, and performs it.  In particular, it will
        // do it where there has been an explicit camera change, or a change in the model matrix.
        if (camera.rmNeedsUpdate || tMatModelDirty)
        {
            Matrix4 tMatProjView = camera.getMatProjCamera();
            // Order matters: projection-camera times model, so the model transform is applied to a
            // vertex first.
            Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);

            // Clearing the flags here means transformVec4() and getModelViewProj() won't repeat
            // this multiply until the model or camera changes again.
            camera.rmNeedsUpdate = false;
            tMatModelDirty = false;
            // The derived matrices all depend on the model matrix, so they are marked stale. Each
            // one is rebuilt lazily below, only when a shader asks for it.
            tMatModelInverseDirty = true;
            tMatModelViewDirty = true;
            tMatModelViewInverseDirty = true;
        }

        // Performs the camera * model matrix multiply if needed.
        if (tMatModelViewDirty)
        {
            // Skipped when the program has neither argument 21 nor 25, whose inverse is built from
            // it. The flag then stays dirty, so the next program that does use it triggers the
            // multiply.
            if (program.hasArgument(21) || program.hasArgument(25))
            {
                Matrix4.matrixMultiply(tMatModelView, tMatCamera, tMatModel);
                tMatModelViewDirty = false;
            }
        }

        // Computes the inverse matrix of the model matrix.
        if (tMatModelInverseDirty)
        {
            // Inversion is only done for programs taking argument 24. Otherwise the flag stays set
            // until one does.
            if (program.hasArgument(24))
            {
                Matrix4.invert(tMatModelInverse, tMatModel);
                tMatModelInverseDirty = false;
            }
        }

        // Computes the inverse matrix of the camera * model matrix.
        if (tMatModelViewInverseDirty)
        {
            // Only computed for programs taking argument 25. The dirty flag persists otherwise.
            if (program.hasArgument(25))
            {
                Matrix4.invert(tMatModelViewInverse, tMatModelView);
                tMatModelViewInverseDirty = false;
            }
        }

        // Set the uniforms in the shader (camera, projection, model inverse, model-view,
        // model-view inverse, model-view-projection).
        program.setUniform(gl, 20, tMatCamera);
        // All six uniforms are sent on every call, even when no matrix was recomputed.
        program.setUniform(gl, 22, tMatProjection);
        program.setUniform(gl, 24, tMatModelInverse);
        program.setUniform(gl, 21, tMatModelView);
        program.setUniform(gl, 25, tMatModelViewInverse);
        program.setUniform(gl, 23, tMatModelViewProj);
    }

    /**
     * Gets the currently active shader program.
     */
    public ShaderProgram program()
    {
        return program;
    }

    /**
     * Delegates binding and rendering a mesh to the OpenGL mesh instance.
     */
    public void render(Mesh mesh)
    {
        // Transforms are uploaded before every draw, so a model-matrix change between draws is
        // always picked up.
        bindTransforms();

        mesh.render(gl, program);
    }

    /**
     * Instructs the OpenGL Mesh wrapper to draw the entire model from the frame in an animation sequence.
     */
    public void renderFrame(Mesh mesh, int frame)
    {
        bindTransforms();

        mesh.renderFrame(gl, program, frame);
    }

    /**
     * Instructs the OpenGL Mesh wrapper to draw the entire model, blending together the specified frames in
     * the animation sequence by `amount`.
     */
    public void renderFrameBlend(Mesh mesh, int frame, int frame2, float amount)
    {
        bindTransforms();

        mesh.renderFrameBlend(gl, program, frame, frame2, amount);
    }

    /**
     * Binds the specified frame buffer (or the default FBO if null is passed) and sets the viewport
     * to the appropriate width/height.
     * @param buffer The frame buffer to use (or null for the default FBO).
     * @param clearFlags If a caller is confident that a clear mask should be used, it can supply
     *                   a mask of things to clear at the time of the FBO bind.
     * @param canClearColor Whether the color buffer may also be cleared at bind time on devices
     *                      that clear the color buffer together with the bind.
     */
    public void bindFrameBuffer(FrameBuffer buffer, int clearFlags, boolean canClearColor)
    {
        // Set the frame buffer and viewport.
        if (buffer == null)
        {
            // Binds the default frame buffer.
            gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Set the viewport accordingly.
            if (owner != null)
                gl.glViewport(0, 0, owner.surfaceWidth(), owner.surfaceHeight());
        }
        else
        {
            // Bind the frame buffer and viewport.
            buffer.bind(gl);
            // The viewport follows the target's size. Without it, rendering into a buffer of a
            // different size would use the previous viewport.
            gl.glViewport(0, 0, buffer.getWidth(), buffer.getHeight());
        }

        // Device specific check for renderers which clear the color buffer at the time
        // of FBO bind.
        if (deviceName == null)
        {
            // The renderer string is read once, on the first bind, and cached for the rest of this
            // object's life. This needs a current GL context at that point.
            deviceName = gl.glGetString(GLES20.GL_RENDERER);
            perfClearColorOnFBOBind = deviceName.contains("Adreno");
        }

        // Add GL_COLOR_BUFFER_BIT to the clear mask if the device clears at bind time
        // and the caller allows the color buffer to be cleared.
        if (perfClearColorOnFBOBind && canClearColor)
            clearFlags |= GLES20.GL_COLOR_BUFFER_BIT;

        // Do the clear if there were any flags to clear (if the flags were zero
        // assume that the caller knew what they were doing)
        if (clearFlags != 0)
        {
            // Depth writes must be enabled or the call to glClear(GL_DEPTH_BUFFER_BIT) will have no effect.
            if ((clearFlags & GLES20.GL_DEPTH_BUFFER_BIT) != 0)
            {
                // The depth mask is left enabled after the clear. Callers relying on disabled
                // depth writes must reset it themselves.
                gl.glDepthMask(true);
            }

            // Clear the buffer.
            gl.glClear(clearFlags);
        }
    }

    /**
     * Called when the rendering context is created or re-created.  Unloads all resources
     * and queries the supported compressed texture formats.
     */
    public void onContextChanged()
    {
        // Unload all resources.
        meshManager.unload(gl);
        // Resources tied to the old context are released first, so they get recreated in the new
        // context.
        texManager.unload(gl);
        shaderManager.unload(gl);
        // No program is in use in the new context, so the next bind must call glUseProgram.
        program = null;

        // Get the number of array elements.
        IntBuffer tBuffer = Utility.newIntBuffer(1);
        // Two-step query: first the count of compressed formats, then a buffer of exactly that
        // size. For example, a count of 3 allocates 3 ints for the format list.
        gl.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, tBuffer);
        // Based on the number of elements above, allocate this size for the array.
        IntBuffer tFormatBuffer = Utility.newIntBuffer(tBuffer.get(0));
        gl.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, tFormatBuffer);
        // Now we know the number of elements, it's easy to get the array OpenGL ES gave us.
        capTexFormatsCompressed = new int[tBuffer.get(0)];
        // The array is static, so the list is shared by every RenderManager. It is replaced on
        // each context change.
        tFormatBuffer.get(capTexFormatsCompressed);
    }

    /**
     * This function transforms the specified input vector by the current
     * model-view-proj matrix (the camera-proj matrix times the model matrix).
     */
    public void transformVec4(Vector4 result, Vector4 inputVector)
    {
        // Ensure that everything is update to date.
        if (camera.rmNeedsUpdate || tMatModelDirty)
        {
            // Same lazy update as in bindTransforms(), so the result matches what the shader would
            // receive.
            Matrix4 tMatProjView = camera.getMatProjCamera();
            Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);

            camera.rmNeedsUpdate = false;
            tMatModelDirty = false;
            tMatModelInverseDirty = true;
            tMatModelViewDirty = true;
            tMatModelViewInverseDirty = true;
        }

        // Performs the multiplication.
        tMatModelViewProj.vec4Multiply(result, inputVector);
    }

    /**
     * Gets the cached model * camera * projection matrix.  Re-calculates before return if necessary.
     */
    public Matrix4 getModelViewProj()
    {
        // Ensure that everything is update to date.
        if (camera.rmNeedsUpdate || tMatModelDirty)
        {
            // Recomputes the projection-camera-model product only when the camera or model
            // changed, then marks the derived matrices stale.
            Matrix4 tMatProjView = camera.getMatProjCamera();
            Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);

            camera.rmNeedsUpdate = false;
            tMatModelDirty = false;
            tMatModelInverseDirty = true;
            tMatModelViewDirty = true;
            tMatModelViewInverseDirty = true;
        }

        return tMatModelViewProj;
    }


    /**
     * Gets the cached inverse of the model * camera matrix.  Re-calculates before return if necessary.
     */
    public Matrix4 getModelViewInverse()
    {
        // Brings the product and then the model-view up to date before inverting.
        getModelViewProj();
        if (tMatModelViewDirty)
        {
            Matrix4.matrixMultiply(tMatModelView, camera.getMatCamera(), tMatModel);
            tMatModelViewDirty = false;
        }

        if (tMatModelViewInverseDirty)
        {
            Matrix4.invert(tMatModelViewInverse, tMatModelView);
            tMatModelViewInverseDirty = false;
        }

        return tMatModelViewInverse;
    }

    /**
     * Gets the cached inverse of the model matrix.  Re-calculates before return if necessary.
     */
    public Matrix4 getModelInverse()
    {
        // A model change only sets the base flag, so that flag counts too.
        if (tMatModelInverseDirty || tMatModelDirty)
        {
            // Inverse of the current model matrix, cached until the model matrix changes again.
            Matrix4.invert(tMatModelInverse, tMatModel);
            tMatModelInverseDirty = false;
        }

        return tMatModelInverse;
    }

    /**
     * Gets the cached model matrix.  Does *not* re-calculate before returning.
     */
    public void matModelGet(Matrix4 dest)
    {
        // Copies into dest, so the caller can't alter the cached matrix through it.
        dest.set(tMatModel);
    }

    /**
     * Sets the cached model matrix explicitly and invalidates all dependent matrices.
     */
    public void matModelSet(Matrix4 src)
    {
        tMatModel.set(src);
        // Only the base flag is set here. Dependent matrices are marked stale when the product is
        // next recomputed.
        tMatModelDirty = true;
    }

    /**
     * Checks whether the requested format is either an uncompressed format OpenGL will
     * always support or a compressed format GL said was supported.
     * @param texFormat Format to check.
     * @return True if the format is supported.
     */
    public static boolean isTextureFormatSupported(int texFormat)
    {
        // The five uncompressed formats are accepted unconditionally. Anything else must appear in
        // the list read by onContextChanged().
        boolean fmtSupported = false;
        switch (texFormat)
        {
            case GLES20.GL_ALPHA:
            case GLES20.GL_LUMINANCE:
            case GLES20.GL_LUMINANCE_ALPHA:
            case GLES20.GL_RGB:
            case GLES20.GL_RGBA:
                fmtSupported = true;
                break;
            default:
                // The array is null until onContextChanged() has run, so this must not be called
                // before a context exists.
                for (int i = 0; i < capTexFormatsCompressed.length; i++)
                {
                    if (texFormat == capTexFormatsCompressed[i])
                    {
                        fmtSupported = true;
                        break;
                    }
                }
        }
        return fmtSupported;
    }

    /**
     * Delegator to the model matrix's translate function.
     */
    public void matModelTranslate(float x, float y, float z)
    {
        tMatModel.translate(x, y, z);
        // Every model-matrix mutation sets the dirty flag, which forces the next draw to rebuild
        // the combined matrices.
        tMatModelDirty = true;
    }

    /**
     * Delegator to the model matrix's scale function.
     */
    public void matModelScale(float x, float y, float z)
    {
        tMatModel.scale(x, y, z);
        tMatModelDirty = true;
    }

    /**
     * Delegator to the model matrix's rotate function.
     */
    public void matModelRotate(float angle, float x, float y, float z)
    {
        tMatModel.rotate(angle, x, y, z);
        tMatModelDirty = true;
    }

    /**
     * Delegator to the model matrix's createRotation function.
     */
    public void matModelCreateRotation(float angle, float x, float y, float z)
    {
        tMatModel.createRotation(angle, x, y, z);
        tMatModelDirty = true;
    }

    /**
     * Delegator to the model matrix's setIdentity function.
     */
    public void matModelIdentity()
    {
        tMatModel.setIdentity();
        tMatModelDirty = true;
    }

    /**
     * Changes the currently active camera and marks all dependent matrices as dirty.
     * @param cam New camera.
     */
    public void setCamera(Camera cam)
    {
        camera = cam;
        // Forces recomputation on the next draw, even if this camera's own matrices are unchanged.
        cam.rmNeedsUpdate = true;
    }

    /**
     * Gets the currently active camera.
     * @return Active camera.
     */
    public Camera getCamera()
    {
        return camera;
    }

}
