/*
 * Compiles GLSL shaders from the app's raw resources and keeps them in two caches: shader object
 * ids by resource name, so a shader used by several programs is compiled once, and programs by a
 * name the caller chooses. A built-in default program, stored under "def", is compiled before the
 * first new program is created. It serves as the fallback when loading or compiling fails or when
 * a program name is unknown. unload deletes all programs and shaders and then rebuilds the
 * default, so every method that takes a GL20 needs a current GL context.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

public final class ShaderManager {

	private Context context;

	private static final String DEFAULT_PROG_NAME =	"def";
	private static final String DEFAULT_VS_NAME =	"def_vs";
	private static final String DEFAULT_PS_NAME =	"def_ps";

	private String lastName = null;
	private ShaderProgram lastProgram = null;

	private HashMap<String, ShaderProgram> programList = new HashMap<String, ShaderProgram>();
	private HashMap<String, Integer> shaderIDs = new HashMap<String, Integer>();
	private boolean defaultShaderCreated = false;

	public ShaderManager(Context aContext) {
		this.context = aContext;
	}

	public ShaderProgram createProgram(GL20 gl, String name, String vs_path, String ps_path) {

		ShaderProgram sp;

		// A name already in use returns the existing program, and the paths passed this time are
		// ignored.
		if(programList.containsKey(name)) {
			SysLog.writeV("ShaderManager: Already have a program with name: " + name);
			sp = programList.get(name);
		}
		else {

			if(defaultShaderCreated == false) {
				CreateDefaultShader( gl );
			}

			try {
				SysLog.writeV("ShaderManager reading " + vs_path + ", " + ps_path);

				int vsID = FindShader(gl, GL20.GL_VERTEX_SHADER, vs_path);
				int psID = FindShader(gl, GL20.GL_FRAGMENT_SHADER, ps_path);

				sp = new ShaderProgram(gl, vsID, psID);
				programList.put(name, sp);
			}
			catch(Exception e) {
				// Any exception from loading, compiling or linking ends up here. The program is
				// then built from the default shaders, which FindShader finds cached under
				// DEFAULT_VS_NAME and DEFAULT_PS_NAME without reading a resource.
				SysLog.writeD("CreateProgram: Error creating new ShaderProgram "+ name +"!");
				e.printStackTrace();

				SysLog.writeV("CreateProgram: Creating from default!");

				int vsID = FindShader(gl, GL20.GL_VERTEX_SHADER, DEFAULT_VS_NAME);
				int psID = FindShader(gl, GL20.GL_FRAGMENT_SHADER, DEFAULT_PS_NAME);

				sp = new ShaderProgram(gl, vsID, psID);
				programList.put(name, sp);
			}
		}

		return sp;
	}

	public ShaderProgram getProgram(String name) {

		ShaderProgram sp = null;

		// The fast path compares the name by reference with the last successful lookup, so it
		// matches only when the same String object is passed again.
		if(name == lastName) {
			sp = lastProgram;
		}
		else {
			try {
				sp = programList.get(name);
				if(sp == null)
					throw new Exception();
				lastProgram = sp;
				lastName = name;
			}
			catch(Exception e) {
				SysLog.writeD("ERROR: couldn't find ShaderProgram: " + name);
				// An unknown name is mapped to the default program, so later lookups for it return
				// the default without logging this line again.
				sp = programList.get(DEFAULT_PROG_NAME);
				programList.put(name, sp);
			}
		}

		return sp;
	}

	public void unload(GL20 gl) {

		SysLog.writeV("ShaderManager unloading all shaders");

		// Programs are unloaded before the shader objects they were built from are deleted.
		for(ShaderProgram prog : programList.values()) {
			prog.unload(gl);
		}

		defaultShaderCreated = false;
		programList.clear();
		lastName = null;
		lastProgram = null;

		for(int shaderID : shaderIDs.values()) {
			gl.glDeleteShader(shaderID);
		}
		shaderIDs.clear();

		// The default program is rebuilt at once because its flag was just cleared.
		CreateDefaultShader( gl );
	}

	//----------------------------------------------------------------------------------
	// Private Methods
	//----------------------------------------------------------------------------------

	/**
	 * Returns the cached shader for a raw resource path, loading and compiling it if needed.
	 */
	private int FindShader(GL20 gl, int type, String path) throws RuntimeException {

		// Shaders are cached by path, with the default shaders stored under their own names; an id
		// is cached only after CompileShader returns.
		Integer id = shaderIDs.get(path);
		if(id == null) {
			String code = LoadTextFile(path);
			if(code != null) {
				id = CompileShader(gl, type, code);
				shaderIDs.put(path, id);
			}
		}

		return id;
	}

	/**
	 * Sets up the default shaders and program.
	 */
	private void CreateDefaultShader(GL20 gl) {

		if(!defaultShaderCreated) {

			String defaultVS =
				"attribute vec4 a_position;  \n" +
				"attribute vec2 a_texcoord_0;  \n" +
				"varying vec2 v_texcoord_0;  \n" +
				"uniform mat4 u_mtx_modelviewproj;  \n" +
				"void main()  \n" +
				"{  \n" +
				"	gl_Position = u_mtx_modelviewproj * a_position;  \n" +
				"	v_texcoord_0 = a_texcoord_0;  \n" +
				"}  \n";

			// The default fragment shader does not sample s_diffuse; it colours each pixel from
			// its texture coordinates, with green fixed at 1.0.
			String defaultPS =
				"precision mediump float;  \n" +
				"varying vec2 v_texcoord_0;  \n" +
				"uniform sampler2D s_diffuse;  \n" +
				"void main()  \n" +
				"{  \n" +
				"	gl_FragColor = vec4( v_texcoord_0.x, 1.0, v_texcoord_0.y, 1.0 );  \n" +
				"}  \n";

			int vsID = CompileShader(gl, GL20.GL_VERTEX_SHADER, defaultVS);
			int psID = CompileShader(gl, GL20.GL_FRAGMENT_SHADER, defaultPS);

			shaderIDs.put(DEFAULT_VS_NAME, vsID);
			shaderIDs.put(DEFAULT_PS_NAME, psID);

			ShaderProgram sp = new ShaderProgram(gl, vsID, psID);
			programList.put(DEFAULT_PROG_NAME, sp);

			defaultShaderCreated = true;
		}
	}

	private int CompileShader(GL20 gl, int type, String code) {

		int id = gl.glCreateShader(type);
		if(id == 0)
			throw new RuntimeException("creating the shader didn't work");

		gl.glShaderSource(id, code);
		gl.glCompileShader(id);

		// check to make sure it compiled

		ByteBuffer resultBufferBytes = ByteBuffer.allocateDirect(4);
		// The status is read into a one-element int buffer that is direct and in native byte
		// order, the form that buffer-based GL calls take.
		resultBufferBytes.order(ByteOrder.nativeOrder());
		IntBuffer resultBuffer = resultBufferBytes.asIntBuffer();

		gl.glGetShaderiv(id, GL20.GL_COMPILE_STATUS, resultBuffer);

		// A status of 0 means compilation failed; the log is written and the shader object is
		// deleted before the exception is thrown.
		if(resultBuffer.get(0) == 0) {
			// it didnt compile so print out the info
			SysLog.writeD("shader info: " + gl.glGetShaderInfoLog(id));
			gl.glDeleteShader(id);
			throw new RuntimeException("compiling the shader didn't work");
		}

		return id;
	}

	/**
	 * Loads a raw resource text file and returns its contents, or null if it doesn't exist.
	 */
	private String LoadTextFile(String path) {

		String contents = "";
		Resources res = context.getResources();

		// getIdentifier looks the name up among the package's raw resources and returns 0 when
		// nothing matches.
		int resourceID = res.getIdentifier(path, "raw", context.getPackageName());

		if(resourceID == 0) {
			SysLog.writeD("ERROR: Shader file doesn't exist: " + path);
			contents = null;

		} else {

			InputStream is = res.openRawResource(resourceID);
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(is), 4096);
			String line = null;
			try {
				while((line = inputReader.readLine()) != null) {
					// Each line is joined back with a newline, so the source always ends in one;
					// an IOException partway through returns what was read up to that point.
					contents += line + "\n";
				}
				inputReader.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return contents;
	}		
}
