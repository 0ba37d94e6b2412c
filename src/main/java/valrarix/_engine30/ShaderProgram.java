package valrarix._engine30;

import java.nio.IntBuffer;

/**
 * A linked vertex and fragment shader pair. Callers name attributes and uniforms by argument
 * number (see NAMES); an argument the program lacks is skipped silently.
 */
public class ShaderProgram
{
	/**
	 * GLSL name of each argument number; null marks an unused number. Attributes are 0, 1, 4, 6
	 * and 7, the rest are uniforms.
	 */
	private static final String[] NAMES = new String[43];
	/**
	 * Argument numbers index these arrays, so numbers run from 0 to 42. A new name past 42 needs a
	 * larger array.
	 */
	static
	{
		NAMES[0] = "a_position";
		NAMES[1] = "a_normal";
		NAMES[4] = "a_texcoord_0";
		NAMES[6] = "a_blend_position";
		NAMES[7] = "a_blend_normal";
		NAMES[12] = "s_diffuse";
		NAMES[17] = "s_secondary";
		NAMES[20] = "u_mtx_camera";
		NAMES[21] = "u_mtx_modelview";
		NAMES[22] = "u_mtx_proj";
		NAMES[23] = "u_mtx_modelviewproj";
		NAMES[24] = "u_mtx_model_inv";
		NAMES[25] = "u_mtx_modelview_inv";
		NAMES[26] = "u_blend_amount";
		NAMES[27] = "u_tex_offset";
		NAMES[28] = "u_sample_offset";
		NAMES[32] = "u_point_size";
		NAMES[37] = "u_color_0";
		NAMES[38] = "u_color_1";
		NAMES[42] = "u_light_dir";
	}

	private final int programID;
	/** GL location of each argument number, -1 when the program lacks it. */
	private final int[] locations = new int[NAMES.length];
	/** Attribute arrays enabled since the last unbind. */
	private final boolean[] enabled = new boolean[NAMES.length];

	/**
	 * Links the two compiled shaders. A failed link is logged and thrown as a RuntimeException.
	 */
	public ShaderProgram(GL20 gl, int vsID, int psID)
	{
		programID = gl.glCreateProgram();
		gl.glAttachShader(programID, vsID);
		gl.glAttachShader(programID, psID);
		gl.glLinkProgram(programID);

		IntBuffer status = Utility.newIntBuffer(1);
		gl.glGetProgramiv(programID, GL20.GL_LINK_STATUS, status);
		// 0 is GL_FALSE, a failed link.
		if(status.get(0) == 0)
		{
			SysLog.writeD("program info: " + gl.glGetProgramInfoLog(programID));
			// The program is deleted before throwing. The shaders are not deleted here and stay
			// with the caller.
			gl.glDeleteProgram(programID);
			throw new RuntimeException("linking the program didn't work");
		}

		for(int i = 0; i < NAMES.length; i++)
		{
			// Attributes and uniforms use different lookups. A name looked up the wrong way gets
			// -1 and is then skipped.
			if(NAMES[i] == null)
				locations[i] = -1;
			else if(isAttribute(i))
				locations[i] = gl.glGetAttribLocation(programID, NAMES[i]);
			else
				locations[i] = gl.glGetUniformLocation(programID, NAMES[i]);
		}
	}

	public int getID()
	{
		return programID;
	}

	public boolean hasArgument(int arg)
	{
		// An arg outside 0..42 throws ArrayIndexOutOfBoundsException.
		return locations[arg] >= 0;
	}

	public void setUniform(GL20 gl, int arg, float x)
	{
		if(locations[arg] >= 0)
			gl.glUniform1f(locations[arg], x);
	}

	public void setUniform(GL20 gl, int arg, float x, float y, float z)
	{
		if(locations[arg] >= 0)
			gl.glUniform3f(locations[arg], x, y, z);
	}

	public void setUniform(GL20 gl, int arg, float x, float y, float z, float w)
	{
		if(locations[arg] >= 0)
			gl.glUniform4f(locations[arg], x, y, z, w);
	}

	public void setUniform(GL20 gl, int arg, Vector3 v)
	{
		setUniform(gl, arg, v.x, v.y, v.z);
	}

	public void setUniform(GL20 gl, int arg, Vector4 v)
	{
		setUniform(gl, arg, v.x, v.y, v.z, v.a);
	}

	public void setUniform(GL20 gl, int arg, Matrix4 mat)
	{
		if(locations[arg] >= 0)
			gl.glUniformMatrix4fv(locations[arg], 1, false, mat.m, 0);
	}

	/**
	 * Points the sampler at the texture unit and leaves that unit active until unbind, so the next
	 * glBindTexture lands there. The unit is made active even when the program lacks the sampler.
	 */
	public void setSample(GL20 gl, int arg, int unit)
	{
		// Unit 1 selects GL_TEXTURE1.
		gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
		if(locations[arg] >= 0)
			gl.glUniform1i(locations[arg], unit);
	}

	/**
	 * Three floats a vertex, tightly packed from the start of the buffer.
	 */
	public void setAttribute(GL20 gl, int arg, int bufferHandle)
	{
		setAttribute(gl, arg, bufferHandle, GL20.GL_FLOAT, false, 0, 0);
	}

	/**
	 * Texcoords (4) take 2 components a vertex, every other attribute 3. Stride and offset are in
	 * bytes.
	 */
	public void setAttribute(GL20 gl, int arg, int bufferHandle, int type, boolean normalized, int stride, int offset)
	{
		int loc = locations[arg];
		if(loc >= 0)
		{
			// glVertexAttribPointer records the GL_ARRAY_BUFFER bound at the call, so the bind
			// must come first.
			gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufferHandle);
			gl.glEnableVertexAttribArray(loc);
			gl.glVertexAttribPointer(loc, arg == 4 ? 2 : 3, type, normalized, stride, offset);
			// Marks the array so unbind disables it.
			enabled[arg] = true;
		}
	}

	/**
	 * Disables the attribute arrays this program enabled and makes texture unit 0 active again, where
	 * a texture bound straight after the next program is expected.
	 */
	public void unbind(GL20 gl)
	{
		// Leaves unit 0 active for the next program.
		gl.glActiveTexture(GL20.GL_TEXTURE0);
		for(int i = 0; i < enabled.length; i++)
		{
			if(enabled[i])
			{
				// enabled is set only when the location was 0 or more, so this location is valid.
				gl.glDisableVertexAttribArray(locations[i]);
				enabled[i] = false;
			}
		}
	}

	public void unload(GL20 gl)
	{
		// Attached shaders are not deleted here.
		gl.glDeleteProgram(programID);
	}

	private static boolean isAttribute(int arg)
	{
		return arg == 0 || arg == 1 || arg == 4 || arg == 6 || arg == 7;
	}
}
