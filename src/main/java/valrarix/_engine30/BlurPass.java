package valrarix._engine30;

import javax.microedition.khronos.opengles.GL10;

/**
 * This pass handles all the dirty details for getting a full-screen blur effect.
 */
public class BlurPass
{
	private final Matrix4 tempModel = new Matrix4();
	/**
	 * Holds the caller's camera between saveMatrices and restoreMatrices; the two calls must come
	 * in pairs.
	 */
	private Camera tempCamera;
	
	FrameBuffer _fbScene, _fbStage1, _fbStage2;
	
	private static final String BLUR5_NAME = "b5";
	private static final String BLUR3_NAME = "b3";
	
	private int xSamples = 5;
	private int ySamples = 5;
	
	private float xSampleSpacing = 1.0f;
	private float ySampleSpacing = 1.0f;
	
	private int divisorBase = 1, divisorX = 1, divisorY = 1;
	
	// Full-screen orthographic camera
	private static final Camera camera = new Camera(0);
	static
	{
		camera.setLensOrtho(-1, 1, 1, -1, 0, 1);
	}
	
	
	/**
	 * Create the blur pass.  The divisors scale the frame buffers down from the given size.
	 */
	public BlurPass(RenderManager rm, int width, int height, int renderResDivisor, int xBlurDivisor, int yBlurDivisor)
	{
		// Divisors must be nonzero. Buffer sizes use integer division, so 1080 / 4 gives 270
		// pixels.
		divisorBase = renderResDivisor;
		divisorX = xBlurDivisor;
		divisorY = yBlurDivisor;
		
		resizeBuffers(rm, width, height);
		precache(rm);
	}
	
	
	/**
	 * Resize the frame buffers used for the blur pass.
	 */
	public void resizeBuffers(RenderManager rm, int width, int height)
	{
		// The old GL buffers are freed before new ones are made so a resize does not leak them.
		if (_fbScene != null) { _fbScene.destroy(rm.gl); }
		if (_fbStage1 != null) { _fbStage1.destroy(rm.gl); }
		if (_fbStage2 != null) { _fbStage2.destroy(rm.gl); }
		
		// create frame buffers
		createFrameBuffers(rm, width, height);
	}
	
	
	private void createFrameBuffers(RenderManager rm, int width, int height)
	{
		// scene buffer gets a 16-bit depth renderbuffer
		_fbScene = new FrameBuffer(rm.gl, width / divisorBase, height / divisorBase, GL10.GL_TEXTURE_2D, GL10.GL_RGBA,
				GL20.GL_RENDERBUFFER, GL20.GL_DEPTH_COMPONENT16, 0);
		
		_fbStage1 = new FrameBuffer(rm.gl, width / divisorX, height / divisorX, GL10.GL_TEXTURE_2D, GL10.GL_RGBA);
		_fbStage2 = new FrameBuffer(rm.gl, width / divisorY, height / divisorY, GL10.GL_TEXTURE_2D, GL10.GL_RGBA);
		
		// Linear filtering blends neighboring texels when sampling from smaller buffers. Clamp to
		// edge keeps border taps from wrapping to the other side.
		_fbScene.setColorTextureParams(rm.gl, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);
		_fbStage1.setColorTextureParams(rm.gl, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);
		_fbStage2.setColorTextureParams(rm.gl, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);
	}
	
	
	/**
	 * Set the sample counts.  Must be either 3 or 5.
	 * @param x Samples per line on the x axis.
	 * @param y Samples per line on the y axis.
	 */
	public void setSampleCounts(int x, int y)
	{
		// Invalid counts are logged and both values stay as they were, even if one of them was
		// valid.
		if (((x != 3) && (x != 5)) || ((y != 3) && (y != 5)))
		{
			SysLog.writeD("ERROR: BlurPass only supports sample values of 3 or 5!");
		}
		else
		{
			xSamples = x;
			ySamples = y;
		}
	}
	
	
	/**
	 * This mostly defaults at 1.0 for both values.  If you use a higher divisor,
	 * you may want to change this, or failing that create a separate pass with a
	 * variable multiplier so you can blend the divisors again.
	 */
	public void setSampleSpacing(float x, float y)
	{
		xSampleSpacing = x;
		ySampleSpacing = y;
	}
	
	
	private void precache(RenderManager rm)
	{
		rm.shaderManager.createProgram(rm.gl, "simple", "simple_vs", "simple_ps");
		rm.shaderManager.createProgram(rm.gl, BLUR5_NAME, "blur5_vs", "blur5_ps");
		rm.shaderManager.createProgram(rm.gl, BLUR3_NAME, "blur3_vs", "blur3_ps");
		
		rm.meshManager.createMeshFromFile(rm.gl, "plane_2x2");
	}
	
	
	public void start(RenderManager rm, int clearMaskBits, boolean canClearColor)
	{
		rm.gl.glClearColor(0, 0, 0, 1.0f);
		rm.bindFrameBuffer(_fbScene, clearMaskBits, canClearColor);
	}
	
	
	/**
	 * Complete the blur pass and transfer it to the next frame buffer (can be the default).
	 * Please note: please be sure your orthographic cameras match the aspect ratio or the blur will look "stretched".
	 */
	public void finish(RenderManager rm, float screenRatio, FrameBuffer next, int clearMaskBits, boolean canClearColor)
	{
		saveMatrices(rm);
		
		// Scales the sample step to the aspect ratio. With a ratio of 2 in landscape, xBase is 100
		// and yBase is 50, so the y step is twice the x step.
		float xBase = 100.0f;
		float yBase = 100.0f;
		
		if (screenRatio > 1.0f)
		{
			// Landscape
			xBase *= 1.0f;
			yBase *= 1.0f / screenRatio;
		}
		else
		{
			// Portrait
			xBase *= screenRatio;
			yBase *= 1.0f;
		}
		
		rm.matModelIdentity();
		
		// Set up the traditional camera for a full-screen effect
		rm.setCamera(camera);
		
		Mesh plane = rm.meshManager.getMeshByName(rm.gl, "plane_2x2");
		
		// Don't need alpha blending
		rm.gl.glDisable(GL10.GL_BLEND);
		
		// Now sample along the X
		rm.bindFrameBuffer(_fbStage1, 0, true);
		
		// We must look up the shader by sample count
		ShaderProgram prog = getShaderForSamples(rm, xSamples);
		
		rm.bind(prog);
		_fbScene.bindColorTexture(rm.gl);
		
		// Uniform slot 28 holds the sample offset vector the blur shaders read.
		prog.setUniform(rm.gl, 28, xSampleSpacing / xBase, 0.0f, 0.0f);
		rm.render(plane);
		
		// Now Y
		rm.bindFrameBuffer(_fbStage2, 0, true);
		
		prog = getShaderForSamples(rm, ySamples);
		
		rm.bind(prog);
		_fbStage1.bindColorTexture(rm.gl);
		
		prog.setUniform(rm.gl, 28, 0.0f, ySampleSpacing / yBase, 0.0f);
		rm.render(plane);
		
		// Now enter the final frame buffer (generally the backbuffer)
		rm.bindFrameBuffer(next, clearMaskBits, canClearColor);
		
		// Restore the caller's model matrix and camera
		restoreMatrices(rm);
	}
	
	
	/**
	 * An option if you don't need/want to render the blurred scene into the backbuffer.
	 */
	public void renderToScreen(RenderManager rm, float depth)
	{
		saveMatrices(rm);
		
		rm.matModelIdentity();
		rm.matModelTranslate(0, 0, depth);
		rm.setCamera(camera);
		
		ShaderProgram sp = rm.shaderManager.getProgram("simple");
		Mesh m = rm.meshManager.getMeshByName(rm.gl, "plane_2x2");
		
		rm.bind(sp);
		// Binds sampler slot 12 to texture unit 0, where the stage 2 texture is bound next.
		sp.setSample(rm.gl, 12, 0);
		_fbStage2.bindColorTexture(rm.gl);
		rm.render(m);
		
		restoreMatrices(rm);
	}
	
	
	private void saveMatrices(RenderManager rm)
	{
		rm.matModelGet(tempModel);
		tempCamera = rm.getCamera();
	}
	

	private void restoreMatrices(RenderManager rm)
	{
		rm.matModelSet(tempModel);
		rm.setCamera(tempCamera);
	}
	
	
	/**
	 * We can only support 3x3 and 5x5, so the base assumption is 5x5.
	 */
	private ShaderProgram getShaderForSamples(RenderManager rm, int samples)
	{
		// Any count other than 3 uses the 5-sample shader.
		ShaderProgram program;
		
		switch (samples)
		{
			case 3:
				program = rm.shaderManager.getProgram(BLUR3_NAME);
				break;
			default:
				program = rm.shaderManager.getProgram(BLUR5_NAME);
				break;
		}
		
		return program;
	}
	
}
