package valrarix._engine30;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * The engine's OpenGL ES 2.0 interface: the GL constants and calls the engine makes, with the
 * argument forms of android.opengl.GLES20. GL20SDK hands each call to GLES20.
 */
public interface GL20
{
	/**
	 * These must equal the OpenGL ES 2.0 enum values, because the calls reach GLES20 with the
	 * values as given.
	 */
	int GL_ARRAY_BUFFER = 0x8892;
	int GL_ELEMENT_ARRAY_BUFFER = 0x8893;
	int GL_STATIC_DRAW = 0x88E4;
	int GL_FLOAT = 0x1406;
	int GL_UNSIGNED_SHORT = 0x1403;
	int GL_TRIANGLES = 0x0004;
	int GL_VERTEX_SHADER = 0x8B31;
	int GL_FRAGMENT_SHADER = 0x8B30;
	int GL_COMPILE_STATUS = 0x8B81;
	int GL_LINK_STATUS = 0x8B82;
	int GL_TEXTURE0 = 0x84C0;
	int GL_TEXTURE_MIN_FILTER = 0x2801;
	int GL_TEXTURE_MAG_FILTER = 0x2800;
	int GL_TEXTURE_WRAP_S = 0x2802;
	int GL_TEXTURE_WRAP_T = 0x2803;
	int GL_UNSIGNED_BYTE = 0x1401;
	int GL_FRAMEBUFFER = 0x8D40;
	int GL_RENDERBUFFER = 0x8D41;
	int GL_DEPTH_COMPONENT16 = 0x81A5;
	int GL_COLOR_ATTACHMENT0 = 0x8CE0;
	int GL_DEPTH_ATTACHMENT = 0x8D00;
	int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;

	/**
	 * This takes GL_TEXTURE0 + unit, e.g. unit 2 is 0x84C2, not the bare unit index.
	 */
	void glActiveTexture(int texture);
	void glAttachShader(int program, int shader);
	void glBindBuffer(int target, int buffer);
	void glBindFramebuffer(int target, int framebuffer);
	void glBindRenderbuffer(int target, int renderbuffer);
	void glBindTexture(int target, int texture);
	void glBlendFunc(int sfactor, int dfactor);
	/**
	 * size is in bytes, not elements.
	 */
	void glBufferData(int target, int size, Buffer data, int usage);
	int glCheckFramebufferStatus(int target);
	void glClear(int mask);
	void glClearColor(float red, float green, float blue, float alpha);
	void glCompileShader(int shader);
	/**
	 * imageSize is the byte count of the compressed data.
	 */
	void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);
	int glCreateProgram();
	int glCreateShader(int type);
	/**
	 * The n ids are read from the buffer. The gen calls below write into it the same way.
	 */
	void glDeleteBuffers(int n, IntBuffer buffers);
	void glDeleteFramebuffers(int n, IntBuffer framebuffers);
	void glDeleteProgram(int program);
	void glDeleteRenderbuffers(int n, IntBuffer renderbuffers);
	void glDeleteShader(int shader);
	void glDeleteTextures(int n, IntBuffer textures);
	void glDepthMask(boolean flag);
	void glDisable(int cap);
	void glDisableVertexAttribArray(int index);
	void glDrawArrays(int mode, int first, int count);
	/**
	 * offset is a byte offset into the bound GL_ELEMENT_ARRAY_BUFFER, not a client-side array.
	 */
	void glDrawElements(int mode, int count, int type, int offset);
	void glEnable(int cap);
	void glEnableVertexAttribArray(int index);
	void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
	void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
	void glGenBuffers(int n, IntBuffer buffers);
	void glGenFramebuffers(int n, IntBuffer framebuffers);
	void glGenRenderbuffers(int n, IntBuffer renderbuffers);
	void glGenTextures(int n, IntBuffer textures);
	int glGetAttribLocation(int program, String name);
	/**
	 * params must have room for every value the query returns.
	 */
	void glGetIntegerv(int pname, IntBuffer params);
	void glGetProgramiv(int program, int pname, IntBuffer params);
	String glGetProgramInfoLog(int program);
	void glGetShaderiv(int shader, int pname, IntBuffer params);
	String glGetShaderInfoLog(int shader);
	String glGetString(int name);
	int glGetUniformLocation(int program, String name);
	void glLinkProgram(int program);
	void glRenderbufferStorage(int target, int internalformat, int width, int height);
	void glShaderSource(int shader, String string);
	/**
	 * Null pixels allocate storage with undefined contents.
	 */
	void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
	void glTexParameterf(int target, int pname, float param);
	void glUniform1f(int location, float x);
	/**
	 * Samplers take the bare unit index (0, 1, ...), unlike glActiveTexture.
	 */
	void glUniform1i(int location, int x);
	void glUniform3f(int location, float x, float y, float z);
	void glUniform4f(int location, float x, float y, float z, float w);
	/**
	 * count matrices are read from value starting at offset. ES 2.0 requires transpose to be
	 * false.
	 */
	void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset);
	void glUseProgram(int program);
	/**
	 * offset is a byte offset into the bound GL_ARRAY_BUFFER. A stride of 0 means tightly packed.
	 */
	void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset);
	void glViewport(int x, int y, int width, int height);
}
