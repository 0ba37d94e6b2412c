/*
 * Implements GL20 by handing each call, with its arguments unchanged, to the matching static
 * method of android.opengl.GLES20 and returning that method's result. The class keeps no state of
 * its own. Every call acts on the EGL context current on the calling thread, so it must run on the
 * thread that made that context current. GL20JNI extends it without overrides, so both behave the
 * same.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * GL20 on the SDK's android.opengl.GLES20 bindings (API level 9 and up).
 */
public class GL20SDK implements GL20
{
	/**
	 * texture is GL_TEXTURE0 plus a unit number, not the bare unit; ShaderProgram.setSample does
	 * the addition, so unit 1 arrives as GL_TEXTURE0 + 1.
	 */
	public void glActiveTexture(int texture)
	{
		GLES20.glActiveTexture(texture);
	}

	public void glAttachShader(int program, int shader)
	{
		GLES20.glAttachShader(program, shader);
	}

	public void glBindBuffer(int target, int buffer)
	{
		GLES20.glBindBuffer(target, buffer);
	}

	public void glBindFramebuffer(int target, int framebuffer)
	{
		GLES20.glBindFramebuffer(target, framebuffer);
	}

	public void glBindRenderbuffer(int target, int renderbuffer)
	{
		GLES20.glBindRenderbuffer(target, renderbuffer);
	}

	public void glBindTexture(int target, int texture)
	{
		GLES20.glBindTexture(target, texture);
	}

	public void glBlendFunc(int sfactor, int dfactor)
	{
		GLES20.glBlendFunc(sfactor, dfactor);
	}

	/**
	 * size counts bytes, not elements: Mesh passes 4 per float and 2 per short, so 300 position
	 * floats give 1200. data is read from its current position, which is why Mesh calls
	 * position(0) before uploading.
	 */
	public void glBufferData(int target, int size, Buffer data, int usage)
	{
		GLES20.glBufferData(target, size, data, usage);
	}

	public int glCheckFramebufferStatus(int target)
	{
		return GLES20.glCheckFramebufferStatus(target);
	}

	public void glClear(int mask)
	{
		GLES20.glClear(mask);
	}

	public void glClearColor(float red, float green, float blue, float alpha)
	{
		GLES20.glClearColor(red, green, blue, alpha);
	}

	public void glCompileShader(int shader)
	{
		GLES20.glCompileShader(shader);
	}

	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data)
	{
		GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	/**
	 * GL returns 0 when no program object could be made.
	 */
	public int glCreateProgram()
	{
		return GLES20.glCreateProgram();
	}

	public int glCreateShader(int type)
	{
		return GLES20.glCreateShader(type);
	}

	/**
	 * Deletes the first n names read from buffers; Mesh.unload fills four handles and rewinds the
	 * buffer before this call.
	 */
	public void glDeleteBuffers(int n, IntBuffer buffers)
	{
		GLES20.glDeleteBuffers(n, buffers);
	}

	public void glDeleteFramebuffers(int n, IntBuffer framebuffers)
	{
		GLES20.glDeleteFramebuffers(n, framebuffers);
	}

	public void glDeleteProgram(int program)
	{
		GLES20.glDeleteProgram(program);
	}

	public void glDeleteRenderbuffers(int n, IntBuffer renderbuffers)
	{
		GLES20.glDeleteRenderbuffers(n, renderbuffers);
	}

	public void glDeleteShader(int shader)
	{
		GLES20.glDeleteShader(shader);
	}

	public void glDeleteTextures(int n, IntBuffer textures)
	{
		GLES20.glDeleteTextures(n, textures);
	}

	public void glDepthMask(boolean flag)
	{
		GLES20.glDepthMask(flag);
	}

	public void glDisable(int cap)
	{
		GLES20.glDisable(cap);
	}

	public void glDisableVertexAttribArray(int index)
	{
		GLES20.glDisableVertexAttribArray(index);
	}

	public void glDrawArrays(int mode, int first, int count)
	{
		GLES20.glDrawArrays(mode, first, count);
	}

	/**
	 * This form reads offset as a byte offset into the bound GL_ELEMENT_ARRAY_BUFFER, so an index
	 * buffer must be bound first, as Mesh.renderFrame_setup does before Mesh passes 0.
	 */
	public void glDrawElements(int mode, int count, int type, int offset)
	{
		GLES20.glDrawElements(mode, count, type, offset);
	}

	public void glEnable(int cap)
	{
		GLES20.glEnable(cap);
	}

	public void glEnableVertexAttribArray(int index)
	{
		GLES20.glEnableVertexAttribArray(index);
	}

	public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer)
	{
		GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
	}

	public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level)
	{
		GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
	}

	/**
	 * Writes n new names into buffers; Mesh asks for four and reads them back by absolute index 0
	 * to 3, so the buffer's position does not matter to it.
	 */
	public void glGenBuffers(int n, IntBuffer buffers)
	{
		GLES20.glGenBuffers(n, buffers);
	}

	public void glGenFramebuffers(int n, IntBuffer framebuffers)
	{
		GLES20.glGenFramebuffers(n, framebuffers);
	}

	public void glGenRenderbuffers(int n, IntBuffer renderbuffers)
	{
		GLES20.glGenRenderbuffers(n, renderbuffers);
	}

	public void glGenTextures(int n, IntBuffer textures)
	{
		GLES20.glGenTextures(n, textures);
	}

	/**
	 * Returns -1 when the linked program has no active attribute of that name; ShaderProgram
	 * stores that value and then skips the argument.
	 */
	public int glGetAttribLocation(int program, String name)
	{
		return GLES20.glGetAttribLocation(program, name);
	}

	public void glGetIntegerv(int pname, IntBuffer params)
	{
		GLES20.glGetIntegerv(pname, params);
	}

	/**
	 * Writes the queried value at index 0 of params; ShaderProgram reads GL_LINK_STATUS from
	 * there, 0 meaning the link failed.
	 */
	public void glGetProgramiv(int program, int pname, IntBuffer params)
	{
		GLES20.glGetProgramiv(program, pname, params);
	}

	public String glGetProgramInfoLog(int program)
	{
		return GLES20.glGetProgramInfoLog(program);
	}

	public void glGetShaderiv(int shader, int pname, IntBuffer params)
	{
		GLES20.glGetShaderiv(shader, pname, params);
	}

	public String glGetShaderInfoLog(int shader)
	{
		return GLES20.glGetShaderInfoLog(shader);
	}

	public String glGetString(int name)
	{
		return GLES20.glGetString(name);
	}

	/**
	 * Also -1 for an absent or optimised-out uniform, the same marker ShaderProgram checks for
	 * attributes.
	 */
	public int glGetUniformLocation(int program, String name)
	{
		return GLES20.glGetUniformLocation(program, name);
	}

	public void glLinkProgram(int program)
	{
		GLES20.glLinkProgram(program);
	}

	public void glRenderbufferStorage(int target, int internalformat, int width, int height)
	{
		GLES20.glRenderbufferStorage(target, internalformat, width, height);
	}

	public void glShaderSource(int shader, String string)
	{
		GLES20.glShaderSource(shader, string);
	}

	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
	{
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	public void glTexParameterf(int target, int pname, float param)
	{
		GLES20.glTexParameterf(target, pname, param);
	}

	public void glUniform1f(int location, float x)
	{
		GLES20.glUniform1f(location, x);
	}

	/**
	 * Sampler uniforms take the plain unit number here, 0 for the first unit, not GL_TEXTURE0 +
	 * unit.
	 */
	public void glUniform1i(int location, int x)
	{
		GLES20.glUniform1i(location, x);
	}

	public void glUniform3f(int location, float x, float y, float z)
	{
		GLES20.glUniform3f(location, x, y, z);
	}

	public void glUniform4f(int location, float x, float y, float z, float w)
	{
		GLES20.glUniform4f(location, x, y, z, w);
	}

	/**
	 * GL ES 2.0 requires transpose to be false; Matrix4 already stores its values column-major, so
	 * its m array passes with offset 0.
	 */
	public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset)
	{
		GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
	}

	public void glUseProgram(int program)
	{
		GLES20.glUseProgram(program);
	}

	/**
	 * offset is a byte offset into the GL_ARRAY_BUFFER bound at the time of the call, so
	 * ShaderProgram.setAttribute binds the buffer first; a stride of 0 means tightly packed.
	 */
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset)
	{
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
	}

	public void glViewport(int x, int y, int width, int height)
	{
		GLES20.glViewport(x, y, width, height);
	}
}
