/*
 * Stores a mesh's vertex frames in one interleaved GPU buffer plus an index buffer. It binds the
 * attributes for one frame, optionally blended with a second, before a draw. createFromData
 * uploads both buffers and records the frame count. renderFrame_setup then points shader
 * attributes at byte offsets within the shared buffer and leaves the index buffer bound for the
 * caller's draw call.
 */
package valrarix._engine30;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class MeshInterleaved extends Mesh
{
	private int bufInterleavedHandle;
	/**
	 * Bytes per vertex: three position, three normal and two texcoord floats of four bytes each,
	 * matching the 0, 12 and 24 offsets used below.
	 */
	private static final int stride = 32;
	private int frameCount;
	
	public synchronized void createFromData(GL20 gl, Data data, boolean generateTangents)
	{
		meshName = data.name != null ? data.name : "CreatedFromData";
		tags = data.tags;
		
		IntBuffer bufferInt = Utility.newIntBuffer(2);
		// Both buffer names come from one call: the index buffer first, then the interleaved
		// vertex buffer.
		gl.glGenBuffers(2, bufferInt);
		bufIndexHandle = bufferInt.get(0);
		bufInterleavedHandle = bufferInt.get(1);

		float[] interleavedVertices = data.getInterleavedVertices(true);
		FloatBuffer interleavedBuffer = Utility.newFloatBuffer(interleavedVertices.length);
		Utility.putArrayToBuffer(interleavedVertices, 0, interleavedBuffer, interleavedVertices.length);
		interleavedBuffer.position(0);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufInterleavedHandle);
		// The size is in bytes, so the float count is multiplied by four; 1000 floats upload 4000
		// bytes.
		gl.glBufferData(GL20.GL_ARRAY_BUFFER, interleavedBuffer.capacity()*4,
			interleavedBuffer, GL20.GL_STATIC_DRAW);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		
		ShortBuffer indicesBuffer = Utility.newShortBuffer(data.indices.length);
		indicesBuffer.put(data.indices);
		indicesBuffer.position(0);
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle); 
		// Indices are shorts, two bytes each.
		gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, data.indices.length * 2,  
			indicesBuffer, GL20.GL_STATIC_DRAW);
		// Unbinding both targets leaves no buffer bound after upload; renderFrame_setup binds the
		// element buffer again.
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0); 

		frameCount = data.framesCount;
		numIndices = indicesBuffer.capacity();

		fillCentroidValue();
	}

	public void renderFrame_setup(GL20 gl, ShaderProgram prog, int frameNum, int blendFrame, float blendAmount)
	{
		// An out-of-range frame is logged and replaced by frame 0. With no frames loaded, any
		// frameNum becomes 0.
		if(frameNum >= frameCount || frameNum < 0)
		{
			SysLog.writeD("ERROR: InterleavedMeshMesh.renderFrame (" + meshName +
				") given a frameNum outside of frames.length: " + frameNum);
			frameNum = 0;
		}

		// Only the upper bound is checked, so -1 reaches the test below as the no-blend value.
		if(blendFrame >= frameCount)
		{
			SysLog.writeD("ERROR: InterleavedMeshMesh.renderFrame (" + meshName +
				") given a blendFrame outside of frames.length: " + blendFrame);
			blendFrame = 0;
		}

		// Frames sit one after another, each numElements vertices of 32 bytes. With 100 vertices,
		// frame 2 starts at 100*2*32 = 6400 bytes.
		int frameOffset = numElements * frameNum * stride;
		
		// Interleaved layout: position at 0, normal at 12, texcoord at 24 bytes.
		prog.setAttribute(gl, 0, bufInterleavedHandle,
			GL20.GL_FLOAT, false, stride, frameOffset);
		prog.setAttribute(gl, 1, bufInterleavedHandle,
			GL20.GL_FLOAT, false, stride, frameOffset + 12);
		prog.setAttribute(gl, 4, bufInterleavedHandle,
			GL20.GL_FLOAT, false, stride, frameOffset + 24);
			
		// Set the blend arguments according to the desired blend mode for this run of instances.
		if(blendFrame != -1 && prog.hasArgument(6) == true)
		{
			frameOffset = numElements * blendFrame * stride;
		
			// The blend frame supplies only position and normal, at offsets 0 and 12 within its
			// own frame.
			prog.setAttribute(gl, 6, bufInterleavedHandle,
				GL20.GL_FLOAT, false, stride, frameOffset);
			prog.setAttribute(gl, 7, bufInterleavedHandle,
				GL20.GL_FLOAT, false, stride, frameOffset + 12);
			prog.setUniform(gl, 26, blendAmount);
		}

		// Left bound so the caller's indexed draw reads from this mesh's index buffer.
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
	}

	public int getLastFrame()
	{
		// Returns -1 when no frames were loaded.
		return frameCount-1;
	}
}
