package valrarix._engine30;

/**
 * An object in the scene: moves by its velocity each update and draws one mesh at its origin and
 * scale. Subclasses add behaviour and extra uniforms through RenderAdditions.
 */
public class Thing
{
	/** Called after the program, matrices and diffuse texture are set, just before the draw. */
	public interface RenderAdditions
	{
		void renderAdditions(RenderManager rm, ShaderProgram shader);
	}

	public Vector3 origin = new Vector3();
	public Vector3 scale = new Vector3(1f, 1f, 1f);
	public Vector3 velocity = new Vector3();
	public String meshName;
	public String texName;
	public String shaderName;
	public String targetName;
	public int anim = 0;
	public RenderAdditions renderAdditions;

	private boolean deleted = false;
	/**
	 * Reused by every particle draw so rendering allocates nothing; renderParticles overwrites it
	 * each call.
	 */
	private final Vector3 particlePosition = new Vector3();

	public void update(float delta)
	{
		// A plain step by velocity times delta: velocity 2 over delta 0.5 moves the origin by 1.
		origin.x += velocity.x * delta;
		origin.y += velocity.y * delta;
		origin.z += velocity.z * delta;
	}

	public void render(RenderManager rm)
	{
		renderMesh(rm, meshName, texName, shaderName, anim, renderAdditions);
	}

	/**
	 * Draws frame of the mesh at origin and scale. The texture goes to sampler 12 on unit 0, and
	 * only when texName is neither null nor empty.
	 */
	protected void renderMesh(RenderManager rm, String meshName, String texName, String shaderName, int frame,
			RenderAdditions additions)
	{
		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
		rm.bind(sp);

		// Reset on every draw so no earlier thing's transform carries over.
		rm.matModelIdentity();
		rm.matModelTranslate(origin.x, origin.y, origin.z);
		rm.matModelScale(scale.x, scale.y, scale.z);

		if (texName != null && texName.length() > 0)
		{
			sp.setSample(rm.gl, 12, 0);
			rm.texManager.bindTextureID(rm.gl, texName);
		}

		// The last step before the draw, so any uniform it sets is in place for this mesh.
		if (additions != null)
		{
			additions.renderAdditions(rm, sp);
		}

		rm.renderFrame(rm.meshManager.getMeshByName(rm.gl, meshName), frame);
	}

	/** Draws the particle system at origin, moved by offset when offset is not null. */
	protected void renderParticles(RenderManager rm, ParticleSystem ps, Vector3 offset)
	{
		particlePosition.set(origin);
		if (offset != null)
		{
			particlePosition.x += offset.x;
			particlePosition.y += offset.y;
			particlePosition.z += offset.z;
		}
		ps.render(rm, particlePosition);
	}

	/** ThingManager stops drawing it and drops it after the current update. */
	public void delete()
	{
		// This only sets a flag. The list changes in ThingManager.update, so a thing may delete
		// itself during an update without disturbing that loop.
		deleted = true;
	}

	public boolean isDeleted()
	{
		return deleted;
	}
}
