/*
 * Stand-in GPU for running under Robolectric, which has no graphics driver. Robolectric's
 * ShadowGLES20 answers the int[] forms of GLES20's queries; the engine asks through IntBuffers,
 * which would answer 0 (no ids, every shader failing). This shadow answers those forms too: fresh
 * ids from glGen*, compile and link status true, and a renderer name from glGetString. Nothing is
 * drawn. Registered with shadows= in robolectric.properties.
 */
package valrarix.gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;

@Implements(GLES20.class)
public class ShadowGLES20StandIn extends ShadowGLES20
{
	private static int lastId = 0;

	private static synchronized void putNewIds(int n, IntBuffer ids)
	{
		for (int i = 0; i < n; i++)
			ids.put(ids.position() + i, ++lastId);
	}

	@Implementation
	protected static void glGenBuffers(int n, IntBuffer buffers) { putNewIds(n, buffers); }

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) { putNewIds(n, textures); }

	@Implementation
	protected static void glGenFramebuffers(int n, IntBuffer framebuffers) { putNewIds(n, framebuffers); }

	@Implementation
	protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) { putNewIds(n, renderbuffers); }

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params)
	{
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params)
	{
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
	}

	@Implementation
	protected static String glGetString(int name)
	{
		// Gives this text for every name, including GL_VERSION and GL_EXTENSIONS, which a driver
		// answers separately.
		return "GLES20 stand-in";
	}
}
