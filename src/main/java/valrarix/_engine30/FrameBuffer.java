package valrarix._engine30;

import java.nio.IntBuffer;

/**
 * An offscreen render target: a colour texture at GL_COLOR_ATTACHMENT0 and, when asked, a depth
 * renderbuffer at GL_DEPTH_ATTACHMENT.
 */
public class FrameBuffer
{
	private final int width, height;
	private final int texTarget;
	private final int frameBufferID;
	private final int colorTextureID;
	/** 0 when there is no depth renderbuffer. */
	private int depthBufferID;

	public FrameBuffer(GL20 gl, int width, int height, int texTarget, int texFormat)
	{
		this(gl, width, height, texTarget, texFormat, 0, 0, 0);
	}

	/**
	 * @param depthTarget GL_RENDERBUFFER to add a depth renderbuffer, 0 for none.
	 * @param depthFormat Its format, e.g. GL_DEPTH_COMPONENT16.
	 * @param stencilFormat No caller asks for a stencil buffer; pass 0, other values are ignored.
	 */
	public FrameBuffer(GL20 gl, int width, int height, int texTarget, int texFormat,
			int depthTarget, int depthFormat, int stencilFormat)
	{
		this.width = width;
		this.height = height;
		this.texTarget = texTarget;

		// One buffer is reused for every gen call, so each id is read back straight after its
		// call.
		IntBuffer id = Utility.newIntBuffer(1);
		gl.glGenTextures(1, id);
		colorTextureID = id.get(0);
		gl.glBindTexture(texTarget, colorTextureID);
		// ES 2.0 requires the internal format to equal the format. Null pixels allocate the
		// storage without filling it. The texture stays bound on the active unit.
		gl.glTexImage2D(texTarget, 0, texFormat, width, height, 0, texFormat, GL20.GL_UNSIGNED_BYTE, null);

		gl.glGenFramebuffers(1, id);
		frameBufferID = id.get(0);
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, frameBufferID);
		gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, texTarget, colorTextureID, 0);

		// Depth is added only when both values are set. stencilFormat is never read.
		if(depthTarget == GL20.GL_RENDERBUFFER && depthFormat != 0)
		{
			gl.glGenRenderbuffers(1, id);
			depthBufferID = id.get(0);
			gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, depthBufferID);
			gl.glRenderbufferStorage(GL20.GL_RENDERBUFFER, depthFormat, width, height);
			gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_RENDERBUFFER, depthBufferID);
			// The renderbuffer is unbound again, while the framebuffer stays bound for the status
			// check.
			gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, 0);
		}

		int status = gl.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER);
		// An incomplete framebuffer is only logged; the object is still built and returned.
		if(status != GL20.GL_FRAMEBUFFER_COMPLETE)
			SysLog.writeD("ERROR: FrameBuffer " + width + "x" + height + " is not complete: 0x" + Integer.toHexString(status));

		// Back to the default frame buffer, so creating one doesn't redirect rendering.
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
	}

	public void bind(GL20 gl)
	{
		// This only binds. The viewport is left as it was, so callers set it to getWidth and
		// getHeight.
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, frameBufferID);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Sets both filters and both wrap modes of the colour texture; it stays bound.
	 */
	public void setColorTextureParams(GL20 gl, int filter, int wrap)
	{
		gl.glBindTexture(texTarget, colorTextureID);
		// Filter and wrap are GL enums, passed through the float form of the call.
		gl.glTexParameterf(texTarget, GL20.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(texTarget, GL20.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameterf(texTarget, GL20.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameterf(texTarget, GL20.GL_TEXTURE_WRAP_T, wrap);
	}

	/**
	 * Binds the colour texture to the active texture unit.
	 */
	public void bindColorTexture(GL20 gl)
	{
		gl.glBindTexture(texTarget, colorTextureID);
	}

	public void destroy(GL20 gl)
	{
		// The same context that created these objects must be current.
		IntBuffer id = Utility.newIntBuffer(1);
		id.put(0, frameBufferID);
		gl.glDeleteFramebuffers(1, id);
		id.put(0, colorTextureID);
		gl.glDeleteTextures(1, id);
		if(depthBufferID != 0)
		{
			id.put(0, depthBufferID);
			gl.glDeleteRenderbuffers(1, id);
		}
	}
}
