package valrarix._engine30;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/*
	The .model format, big-endian as DataInputStream reads it:

	int    magic 0x4D444C31 ("MDL1")
	int    frame count (at least 1)
	int    vertex count, per frame (at least 1)
	int    index count
	int    flags; bit 0 set when colours follow
	float  positions, x y z for each vertex, frame after frame
	byte   normals, x y z signed (127 = 1.0) for each vertex, frame after frame
	float  texcoords, u v for each vertex, shared by all frames
	byte   colours, r g b a for each vertex, only when flag bit 0 is set
	ushort indices, three a triangle
*/

/**
 * Mesh with separate vertex buffers: positions and normals of every animation frame one after
 * another, one set of texcoords, and an index buffer of triangles.
 */
public class Mesh
{
	private static final int MAGIC = 0x4D444C31;
	private static final int FLAG_COLORS = 1;
	private static final int GL_BYTE = 0x1400; // missing in GL20

	protected String meshName;
	protected String[] tags;
	protected int bufIndexHandle;
	/** Vertices in one frame. */
	protected int numElements;
	protected int numIndices;
	/** Average of the frame 0 positions, set by fillCentroidValue. */
	protected final Vector3 centroid = new Vector3();

	private int bufPositionHandle, bufNormalHandle, bufTexcoordHandle;
	private int framesCount;
	/** Sum and count of the frame 0 positions, kept for fillCentroidValue. */
	private final Vector3 positionSum = new Vector3();
	private int positionCount;

	/**
	 * Vertex data as read from a .model file or built in code. Positions and normals hold every
	 * frame, texcoords and colours one set for all frames.
	 */
	public static class Data
	{
		public String name;
		public String[] tags;
		public float[] positions;
		public byte[] normals;
		public float[] texcoords;
		public byte[] colors;
		public short[] indices;
		public int framesCount;

		public Data(float[] positions, byte[] normals, float[] texcoords, byte[] colorsRGBA, short[] indices, int framesCount)
		{
			this.positions = positions;
			this.normals = normals;
			this.texcoords = texcoords;
			this.colors = colorsRGBA;
			this.indices = indices;
			this.framesCount = framesCount;
		}

		/**
		 * Vertices in one frame.
		 */
		public int getVertexCount()
		{
			// For example, 2 frames of 100 vertices hold 600 floats: 600 / 3 / 2 = 100. A
			// framesCount of 0 throws ArithmeticException.
			return positions.length / 3 / framesCount;
		}

		/**
		 * Every frame, frame after frame, 8 floats a vertex: position, normal, texcoord. With
		 * unitNormals the normals become floats of length about 1 (byte / 127), otherwise they keep
		 * the raw byte values.
		 */
		public float[] getInterleavedVertices(boolean unitNormals)
		{
			int verts = getVertexCount();
			float normalScale = unitNormals ? 1.0f / 127.0f : 1.0f;
			float[] out = new float[framesCount * verts * 8];
			int o = 0;
			// i walks every vertex of every frame, and v picks the shared texcoord. With 100
			// vertices, i = 150 is vertex 50 of frame 1.
			for(int i = 0; i < framesCount * verts; i++)
			{
				int v = i % verts;
				for(int k = 0; k < 3; k++)
					out[o++] = positions[i*3 + k];
				for(int k = 0; k < 3; k++)
					out[o++] = normals[i*3 + k] * normalScale;
				out[o++] = texcoords[v*2];
				out[o++] = texcoords[v*2 + 1];
			}
			return out;
		}
	}

	/**
	 * Reads a .model stream (see the top of this file). Returns null on a bad magic or count, or a
	 * short or broken stream. The stream is left open.
	 */
	public static Data load(String name, InputStream stream)
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
			if(in.readInt() != MAGIC)
			{
				SysLog.writeD("MeshManager: ERROR " + name + " is not a model file");
				return null;
			}
			int frames = in.readInt();
			int verts = in.readInt();
			int numIdx = in.readInt();
			int flags = in.readInt();
			// An index count of 0 passes and gives a mesh with no triangles.
			if(frames < 1 || verts < 1 || numIdx < 0)
			{
				SysLog.writeD("MeshManager: ERROR " + name + " has bad counts");
				return null;
			}

			// The read order must follow the layout at the top of the file: positions, normals,
			// texcoords, colours, indices.
			float[] positions = new float[frames * verts * 3];
			for(int i = 0; i < positions.length; i++)
				positions[i] = in.readFloat();
			byte[] normals = new byte[frames * verts * 3];
			// readFully throws EOFException, an IOException, on a short stream. The catch below
			// then returns null.
			in.readFully(normals);
			float[] texcoords = new float[verts * 2];
			for(int i = 0; i < texcoords.length; i++)
				texcoords[i] = in.readFloat();
			byte[] colors = null;
			if((flags & FLAG_COLORS) != 0)
			{
				colors = new byte[verts * 4];
				in.readFully(colors);
			}
			short[] indices = new short[numIdx];
			for(int i = 0; i < numIdx; i++)
				indices[i] = (short)in.readUnsignedShort();

			Data data = new Data(positions, normals, texcoords, colors, indices, frames);
			data.name = name;
			return data;
		}
		catch(IOException e)
		{
			SysLog.writeD("MeshManager: ERROR reading " + name + ": " + e);
			return null;
		}
	}

	/**
	 * Uploads positions, normals, texcoords and indices into four GL buffers. data must hold
	 * positions, normals, texcoords and indices.
	 */
	public void createFromData(GL20 gl, Data data, boolean generateTangents)
	{
		// generateTangents: no shader takes tangents, so none are made.
		meshName = data.name != null ? data.name : "CreatedFromData";
		tags = data.tags;
		framesCount = data.framesCount;
		numElements = data.getVertexCount();
		numIndices = data.indices.length;

		// One call makes all four names. unload deletes the same four in the same order.
		IntBuffer handles = Utility.newIntBuffer(4);
		gl.glGenBuffers(4, handles);
		bufPositionHandle = handles.get(0);
		bufNormalHandle = handles.get(1);
		bufTexcoordHandle = handles.get(2);
		bufIndexHandle = handles.get(3);

		FloatBuffer positions = Utility.newFloatBuffer(data.positions.length);
		Utility.putArrayToBuffer(data.positions, 0, positions, data.positions.length);
		// Rewinds so the upload starts at element 0.
		positions.position(0);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufPositionHandle);
		// The size is in bytes, 4 a float. Two frames of 100 vertices are 600 floats, or 2400
		// bytes.
		gl.glBufferData(GL20.GL_ARRAY_BUFFER, data.positions.length * 4, positions, GL20.GL_STATIC_DRAW);

		ByteBuffer normals = Utility.newByteBuffer(data.normals.length);
		normals.put(data.normals);
		normals.position(0);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufNormalHandle);
		// Normals are one byte a component, so the byte count equals the array length.
		gl.glBufferData(GL20.GL_ARRAY_BUFFER, data.normals.length, normals, GL20.GL_STATIC_DRAW);

		FloatBuffer texcoords = Utility.newFloatBuffer(data.texcoords.length);
		Utility.putArrayToBuffer(data.texcoords, 0, texcoords, data.texcoords.length);
		texcoords.position(0);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufTexcoordHandle);
		gl.glBufferData(GL20.GL_ARRAY_BUFFER, data.texcoords.length * 4, texcoords, GL20.GL_STATIC_DRAW);
		// Unbinds so later GL_ARRAY_BUFFER calls cannot write into the texcoord buffer.
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

		ShortBuffer indices = Utility.newShortBuffer(data.indices.length);
		indices.put(data.indices);
		indices.position(0);
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		// Indices are 2 bytes each.
		gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, data.indices.length * 2, indices, GL20.GL_STATIC_DRAW);
		// The element buffer is left unbound; renderFrame_setup binds it again before each draw.
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);

		positionSum.set(0.0f);
		// Only the first numElements vertices, which are frame 0, go into the sum.
		for(int i = 0; i < numElements * 3; i += 3)
		{
			positionSum.x += data.positions[i];
			positionSum.y += data.positions[i + 1];
			positionSum.z += data.positions[i + 2];
		}
		positionCount = numElements;

		fillCentroidValue();
	}

	/**
	 * Sets centroid from the frame 0 positions seen by Mesh.createFromData; a subclass that
	 * uploads its own data without them gets (0, 0, 0).
	 */
	public void fillCentroidValue()
	{
		if(positionCount > 0)
			centroid.set(positionSum.x / positionCount, positionSum.y / positionCount, positionSum.z / positionCount);
		else
			centroid.set(0.0f);
	}

	public void render(GL20 gl, ShaderProgram prog)
	{
		renderFrame(gl, prog, 0);
	}

	public void renderFrame(GL20 gl, ShaderProgram prog, int frameNum)
	{
		renderFrame_setup(gl, prog, frameNum, -1, 0.0f);
		// Draws every index from the start of the index buffer bound by renderFrame_setup.
		gl.glDrawElements(GL20.GL_TRIANGLES, numIndices, GL20.GL_UNSIGNED_SHORT, 0);
	}

	/**
	 * Draws frameNum blended toward blendFrame by blendAmount, when the program takes blend
	 * attributes; otherwise just frameNum.
	 */
	public void renderFrameBlend(GL20 gl, ShaderProgram prog, int frameNum, int blendFrame, float blendAmount)
	{
		renderFrame_setup(gl, prog, frameNum, blendFrame, blendAmount);
		gl.glDrawElements(GL20.GL_TRIANGLES, numIndices, GL20.GL_UNSIGNED_SHORT, 0);
	}

	/**
	 * Binds the frame's attributes and the index buffer. A blendFrame of -1 turns blending off.
	 */
	public void renderFrame_setup(GL20 gl, ShaderProgram prog, int frameNum, int blendFrame, float blendAmount)
	{
		// An out-of-range frame is logged and falls back to frame 0, so no offset runs past the
		// buffers.
		if(frameNum >= framesCount || frameNum < 0)
		{
			SysLog.writeD("ERROR: Mesh.renderFrame (" + meshName +
				") given a frameNum outside of frames.length: " + frameNum);
			frameNum = 0;
		}
		// A blendFrame past the last frame is logged and falls back to frame 0.
		if(blendFrame >= framesCount)
		{
			SysLog.writeD("ERROR: Mesh.renderFrame (" + meshName +
				") given a blendFrame outside of frames.length: " + blendFrame);
			blendFrame = 0;
		}

		// Positions take 12 bytes a vertex and normals 3, so frame 2 of 100 vertices starts at
		// byte 2400 and 600.
		int frameVertex = numElements * frameNum;
		// Stride 0 means tightly packed. Arguments 0, 1 and 4 are a_position, a_normal and
		// a_texcoord_0.
		prog.setAttribute(gl, 0, bufPositionHandle, GL20.GL_FLOAT, false, 0, frameVertex * 12);
		// With normalized true GL maps the signed bytes to [-1, 1], so 127 reads as 1.0.
		prog.setAttribute(gl, 1, bufNormalHandle, GL_BYTE, true, 0, frameVertex * 3);
		// All frames share one set of texcoords, so the offset is always 0.
		prog.setAttribute(gl, 4, bufTexcoordHandle, GL20.GL_FLOAT, false, 0, 0);

		// The blend attributes and u_blend_amount (26) are set only when the program has
		// a_blend_position.
		if(blendFrame != -1 && prog.hasArgument(6))
		{
			frameVertex = numElements * blendFrame;
			prog.setAttribute(gl, 6, bufPositionHandle, GL20.GL_FLOAT, false, 0, frameVertex * 12);
			prog.setAttribute(gl, 7, bufNormalHandle, GL_BYTE, true, 0, frameVertex * 3);
			prog.setUniform(gl, 26, blendAmount);
		}

		// Bound here because createFromData leaves no element buffer bound.
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
	}

	public int getLastFrame()
	{
		// A mesh with one frame gives 0.
		return framesCount - 1;
	}

	public void unload(GL20 gl)
	{
		IntBuffer handles = Utility.newIntBuffer(4);
		handles.put(bufPositionHandle).put(bufNormalHandle).put(bufTexcoordHandle).put(bufIndexHandle);
		handles.position(0);
		// Deletes all four buffers in one call.
		gl.glDeleteBuffers(4, handles);
	}
}
