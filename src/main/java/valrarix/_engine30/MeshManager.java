/*
 * Loads meshes by name and caches them, so each is built once until unload. createMeshFromFile
 * checks the cache, then reads mesh data from a raw resource or a ".model" asset. If reading fails
 * it falls back to a placeholder triangle, so callers still get a renderable mesh. getMeshByName
 * also keeps a one-entry shortcut of the last lookup. unload releases every mesh and clears both
 * caches, so meshes must be created again before further use.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MeshManager
{
	public static final String MODEL_EXTENSION = ".model";
	
	/**
	 * Keyed by mesh name; it also holds placeholder meshes under the names that failed to load.
	 */
	private HashMap<String, Mesh> meshList = new HashMap<String, Mesh>();
	private Context context;
	/**
	 * One-entry cache for getMeshByName, compared by reference. It hits only when the same String
	 * instance is passed again; equal but distinct strings fall through to the map.
	 */
	private String lastName = null;
	private Mesh lastMesh = null;
	private String MMPACKAGENAME;

	public MeshManager(Context c)
	{
		context = c;
		MMPACKAGENAME = c.getPackageName();
	}

	public void setContext(Context c)
	{
		context = c;
	}
	
	public boolean isLoaded(String name)
	{
		return meshList.containsKey(name);
	}
	
	public boolean fileExistsOrIsLoaded(String name)
	{
		Resources r = context.getResources();
		int rawID = r.getIdentifier(name, "raw", MMPACKAGENAME);
		// Checks raw resources only, so a model that exists only as an asset counts here only once
		// it has been loaded.
		return rawID != 0 || meshList.containsKey(name);
	}
	
	public synchronized void unload(GL20 gl)
	{
		SysLog.writeV("MeshManager unloading all meshes");

		// Each mesh releases its GL resources with the given gl before the map and shortcut are
		// cleared, so no released mesh is returned later.
		for(String key : meshList.keySet())
		{
			Mesh mesh = meshList.get(key);
			mesh.unload(gl);
		}
		
		meshList.clear();
		lastName = null;
		lastMesh = null;
	}
	
	public synchronized Mesh createMeshFromFile(GL20 gl, String name)
	{
		return createMeshFromFile(gl, name, false, null);
	}
	
	public synchronized Mesh createMeshFromFile(GL20 gl, String name, boolean generateTangents)
	{
		return createMeshFromFile(gl, name, generateTangents, null);
	}
	
	public synchronized Mesh createMeshFromFile(GL20 gl, String name, boolean generateTangents, Mesh container)
	{
		Mesh mesh;
		if(isLoaded(name) == true)
		{
			SysLog.writeV("MeshManager: Already loaded " + name);
			mesh = getMeshByName(name);
		}
		else
		{
			Mesh.Data data = readMeshData(name);
			// A null result means the file could not be opened. A placeholder is registered under
			// name instead, so later lookups find it.
			if(data == null)
			{
				createFakeMesh(gl, name);
				mesh = getMeshByName(name);
			}
			else
			{
				mesh = createMeshFromData(gl, data, generateTangents, container);
			}
		}
		
		return mesh;
	}
	
	public synchronized Mesh createMeshFromData(GL20 gl, Mesh.Data data, boolean generateTangents, Mesh container)
	{
		Mesh mesh = null;
		
		if(isLoaded(data.name) == true)
		{
			mesh = getMeshByName(data.name);
		}
		else
		{
			// A caller-supplied container receives the data in place of a plain Mesh. The result
			// is stored under data.name, not under the requested file name.
			mesh = container != null ? container : new Mesh();
			mesh.createFromData(gl, data, generateTangents);
			meshList.put(data.name, mesh);
		}
		
		return mesh;
	}
	
	private synchronized void createFakeMesh(GL20 gl, String name)
	{
		// Super-lazy way of making one mesh. Just quickly make the data for a triangle to
		// forward on to the regular createFromData code. Result is an "empty" mesh you can render
		// and won't crash your program.
		float[] vertexList = new float[] { -1, 0, -1, 0, 0, 1.0f, 1.0f, 0, -1.0f };
		byte[] normalList = new byte[] { 127, 0, 0, 127, 0, 0, 127, 0, 0 };
		float[] tcList = new float[] { -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f };
		// The indices 0,1,2 and then 1,0,2 list the same triangle in both windings.
		short[] indexList = new short[] { 0, 1, 2, 1, 0, 2 };
		Mesh.Data data = new Mesh.Data(vertexList, normalList, tcList, null, indexList, 1);
		Mesh m = new Mesh();
		m.createFromData(gl, data, false);
		meshList.put(name, m);
	}

	public Mesh getMeshByName(GL20 gl, String name)
	{
		Mesh m;
		// Reference comparison: a hit needs the very String object that was last looked up.
		if(name == lastName)
		{
			m = lastMesh;
		}
		else
		{
			m = meshList.get(name);
			if(m == null)
			{
				SysLog.writeV("MeshManager: Couldn't find " + name + ", attempting to load...");
				// Loads on demand, using the placeholder mesh when no file can be opened, then
				// stores the result in the shortcut.
				createMeshFromFile(gl, name);
				m = meshList.get(name);
			}

			lastName = name;
			lastMesh = m;
		}

		return m;
	}
	
	public Mesh getMeshByName(String name)
	{
		Mesh m;
		if(name == lastName)
		{
			m = lastMesh;
		}
		else
		{
			m = meshList.get(name);
			if(m == null)
			{
				// Without a gl handle nothing can be loaded, and a miss is not stored in the
				// shortcut.
				SysLog.writeD("MeshManager: ERROR: Couldn't find " + name + ", cannot load on demand, returning null...");
			}
			else
			{
				lastName = name;
				lastMesh = m;
			}
		}

		return m;
	}

	public Mesh.Data readMeshData(String name)
	{
		InputStream stream;
		try
		{
			// Try reading from raw resources first.
			Resources r = context.getResources();
			// getIdentifier returns 0 when no raw resource has that name, which selects the asset
			// path with the ".model" extension.
			int resourceID = r.getIdentifier(name, "raw", MMPACKAGENAME);

			if(resourceID != 0)
				stream = r.openRawResource(resourceID);
			else
				stream = r.getAssets().open(name + MODEL_EXTENSION);
		}
		catch(Exception e)
		{
			// Any failure to open either source is logged and yields null, which
			// createMeshFromFile turns into a placeholder.
			SysLog.writeD("MeshManager: ERROR opening " + name);
			return null;
		}

		SysLog.writeV("MeshManager reading " + name);
		Mesh.Data data = Mesh.load(name, stream);

		try
		{
			// Close errors are ignored because the data has already been read.
			stream.close();
		}
		catch(IOException e)
		{
		}
		
		return data; 
	}
}
