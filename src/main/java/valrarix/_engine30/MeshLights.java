package valrarix._engine30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MeshLights extends Mesh
{
/*
	A mesh with a bunch of buckets setup by color. Each bucket is a list of points of that color.
	Then you can use the list of points for rendering.
	
	So you set it up with a red bucket, a green bucket, a blue bucket.
	Then you could create a sequence which is a list of the buckets, a list of colors and a list of durations.

	// Some colors you want to use.
	addBucket("red", 0x69, 0x08, 0x11);
	addBucket("teal", 0, 0x7b, 0x7f);
	
	// How long to spend on each segment of the sequence.
	float[] durations = new float[]{ 1.0f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f };
	// What color to show for each segment of the sequence.
	Vector4[] colors = new Vector4[]{ new Vector4(1, 1, 1, 1), new Vector4(1, 1, 1, 1), new Vector4(1, 1, 1, 0), new Vector4(1, 1, 1, 0), new Vector4(1, 1, 1, 1), new Vector4(1, 1, 1, 1) };
	// What order to order the color buckets in for each segment of the sequence.
	String[] targets = new String[] { "teal", "teal", "red", "red", "teal", "teal" };
	lightController.addSequence(durations, colors, targets);
	
	Then in update:
	lightController.update(timeDelta);
	
	Then in render:
	lightController.render(renderManager, lightMesh, "textures/generic_circle", 0.1f, 1.0f);

	And it will render the specified point list with the specified texture in the specified sequence with the color multiplier.
*/
	public static class LightController
	{
		/**
		 * Cycles through segments in order. Each segment has a duration, a colour and a bucket
		 * name, and the three arrays must be the same length.
		 */
		public class Sequence
		{
			private float[] _delays;
			private Vector4[] _colors;
			private int _curIndex;
			private float _curIndexTime;
			private String[] _names;
			
			public Sequence(float[] delays, Vector4[] colors, String[] names)
			{
				_curIndex = 0;
				_curIndexTime = 0.0f;
				_delays = delays;
				_colors = colors;
				_names = names;
			}
			
			public void render(RenderManager rm, ShaderProgram sp, MeshLights m, float colorMult, float sizeMult)
			{
			    // Point size
			    sp.setUniform(rm.gl, 32, 5.0f * sizeMult);
				Vector4 col = _colors[_curIndex];
				// Point color
				sp.setUniform(rm.gl, 37, col.x * colorMult, col.y * colorMult, col.z * colorMult, col.a);
				m.renderPoints(rm.gl, _names[_curIndex], sp);
			}
			
			public void update(float timeDelta)
			{
				_curIndexTime += timeDelta;
				
				// At most one segment is advanced per update, so a timeDelta longer than a segment
				// makes the sequence fall behind instead of skipping ahead.
				if(_curIndexTime > _delays[_curIndex])
				{
					_curIndexTime -= _delays[_curIndex];
					_curIndex++;
					// The sequence wraps back to the first segment and loops forever.
					if(_curIndex >= _delays.length)
						_curIndex = 0;
				}
			}
			
			public String getCurrentName()
			{
				return _names[_curIndex];
			}

			public Vector4 getCurrentColor()
			{
				return _colors[_curIndex];
			}
		}
		
		private ArrayList<Sequence> _sequences = new ArrayList<Sequence>();
		
		public LightController() {}
		
		public void addSequence(float[] delays, Vector4[] colors, String[] names)
		{
			Sequence sequence = new Sequence(delays, colors, names);
			_sequences.add(sequence);
		}
		
		public void update(float timeDelta)
		{
			for(Sequence sequence : _sequences)
				sequence.update(timeDelta);
		}
		
		/**
		 * Binds the "lights" program and its texture once, then draws every sequence with the same
		 * state.
		 */
		public void render(RenderManager rm, MeshLights m, String texName, float colorMult, float sizeMult)
		{
			ShaderProgram sp = rm.shaderManager.getProgram("lights");
			rm.bind(sp);
			sp.setSample(rm.gl, 12, 0);
			rm.texManager.bindTextureID(rm.gl, texName);
			rm.bindTransforms();
		
			for(Sequence sequence : _sequences)
				sequence.render(rm, sp, m, colorMult, sizeMult);
		}
	}
	
	/**
	 * GL buffer handle and point count for one bucket's points.
	 */
	private class PointData
	{
		int handle;
		int numPoints;
	}
	
	private HashMap<String, PointData> pointMap = new HashMap<String, PointData>();
	private HashMap<String, short[]> bucketMap = new HashMap<String, short[]>();

	public MeshLights()
	{
	}
	
	/**
	 * If a name is already present, the first colour is kept and later calls are ignored.
	 */
	public void addBucket(String name, int r, int g, int b)
	{
		if(!bucketMap.containsKey(name))
		{
			short[] value = new short[] { (short)r, (short)g, (short)b };
			bucketMap.put(name, value);
		}
	}

	/**
	 * Only vertex positions are uploaded, one point buffer per bucket with matches. Buckets that
	 * match nothing get no entry, and renderPoints skips them.
	 */
	public synchronized void createFromData(GL20 gl, Data d, boolean generateTangents)
	{
		// For each color/bucket, find all matches and make a point buffer.
		Set<String> keys = bucketMap.keySet();
		for(String key : keys)
		{
			short[] bucketRGB = bucketMap.get(key);
			// This first pass only counts matches, so the array below can be given its exact size.
			int count = gatherMatches(null, d.positions, d.colors, d.getVertexCount(), bucketRGB);
			
			if(count > 0)
			{
				// Now gather them into an actual array for rendering.
				float[] dest = new float[count*3];
				gatherMatches(dest, d.positions, d.colors, d.getVertexCount(), bucketRGB);
				int pointBufferBytes = count * 3 * 4;
				ByteBuffer bb = ByteBuffer.allocateDirect(pointBufferBytes);
				bb.order(ByteOrder.nativeOrder());
				FloatBuffer fb = bb.asFloatBuffer();
				fb.position(0);
				fb.put(dest);
				fb.position(0);
				
				ByteBuffer idBufferBytes = ByteBuffer.allocateDirect(4);
				idBufferBytes.order(ByteOrder.nativeOrder());
				IntBuffer idBuffer = idBufferBytes.asIntBuffer();
				gl.glGenBuffers(1, idBuffer);
				int handle = idBuffer.get(0);
				gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, handle);
				gl.glBufferData(GL30.GL_ARRAY_BUFFER, pointBufferBytes, fb, GL30.GL_STATIC_DRAW);
				gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);
				
				PointData pointData = new PointData();
				pointData.handle = handle;
				pointData.numPoints = dest.length / 3;
				pointMap.put(key, pointData);
			}
			SysLog.writeV("MeshLights bucket " + key + " found " + count + " matches");
		}
	}
	
	/**
	 * Passing null for bucketPos only counts the matches. Positions are 3 floats per vertex and
	 * colours 4 bytes (RGBA), and alpha is ignored.
	 */
	private int gatherMatches(float[] bucketPos, float[] pos, byte[] color, int numElements, short[] bucketRGB)
	{
		short[] rgb = new short[3];
		int numMatches = 0;
		
		for(int i=0; i<numElements; i++)
		{
			int posIndex = i*3;
			int colorIndex = i*4;
			// Masking with 0xff turns the signed Java byte into the range 0 to 255 before
			// comparing.
			rgb[0] = (short)(color[colorIndex] & 0xff);
			rgb[1] = (short)(color[colorIndex+1] & 0xff);
			rgb[2] = (short)(color[colorIndex+2] & 0xff);
			
			if(colorMatch(bucketRGB, rgb) == true)
			{
				if(bucketPos != null)
				{
					int bucketIndex = numMatches * 3;
					bucketPos[bucketIndex] = pos[posIndex];
					bucketPos[bucketIndex+1] = pos[posIndex+1];
					bucketPos[bucketIndex+2] = pos[posIndex+2];
				}
				
				numMatches++;
			}
		}
		
		return numMatches;
	}
	
	/**
	 * A channel matches only when it lies strictly within 16 of the bucket's value. For example,
	 * bucket 0x69 (105) accepts 90 to 120.
	 */
	private boolean colorMatch(short[] bucket, short[] comp)
	{
		boolean match = true;
		int epsilon = 0x10;
		
		for(int i=0; i<3; i++)
		{
			short adjComp = comp[i];
			if(bucket[i]+epsilon <= adjComp || bucket[i]-epsilon >= adjComp)
				match = false;
		}
		
		return match;
	}
	
	/**
	 * An unknown or empty bucket name draws nothing.
	 */
	public void renderPoints(GL20 gl, String name, ShaderProgram sp)
	{
		PointData pointData = pointMap.get(name);
		if(pointData != null)
		{
			sp.setAttribute(gl, 0, pointData.handle);
			gl.glDrawArrays(GL30.GL_POINTS, 0, pointData.numPoints);
			gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0); // Release buffer
		}
	}
}
