package valrarix._engine30;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A stream of particles that each live for a set time and blend their scale, velocity and colour
 * from start to dest over that time (amount = age / lifetime). Positions are relative to the
 * origin passed to render, so one system can be updated once and drawn at several places.
 * <p>
 * A new particle comes each time the spawn timer runs out, then the timer is wound up by
 * spawnRate plus or minus spawnRateVariance. At most one spawns per update, so a long stall (a
 * paused wallpaper) gives one particle rather than a burst.
 */
public class ParticleSystem
{
	public static class Particle
	{
		public final Vector3 position = new Vector3();
		public float lifetime;
		public float age;
		public final Vector3 startScale = new Vector3();
		public final Vector3 destScale = new Vector3();
		public final Vector3 startVelocity = new Vector3();
		public final Vector3 destVelocity = new Vector3();
		// False when start and dest are equal, so the blend is skipped and start is used.
		boolean useScale = true;
		boolean useVelocity = true;
	}

	/** Seconds between spawns, and how far either way each interval may vary. */
	protected float spawnRate = 1f;
	protected float spawnRateVariance = 0f;
	protected String texName;
	protected String meshName;
	/** Full widths of the box, centred on the origin, where particles start. */
	protected float spawnRangeX = 0f;
	protected float spawnRangeY = 0f;
	protected float spawnRangeZ = 0f;
	protected final Vector4 startColor = new Vector4(1f, 1f, 1f, 1f);
	protected final Vector4 destColor = new Vector4(1f, 1f, 1f, 1f);

	private final ArrayList<Particle> particles = new ArrayList<Particle>();
	private float spawnTimer = 0f;
	/**
	 * This is the particle being set up. setUsageFlags takes no argument and reads it from here.
	 */
	private Particle setupParticle;
	private boolean useColor = true;
	private final Vector4 color = new Vector4();

	public void update(float delta)
	{
		Iterator<Particle> it = particles.iterator();
		while (it.hasNext())
		{
			Particle p = it.next();
			p.age += delta;
			// An expired particle is dropped before it moves, so render always sees age below
			// lifetime.
			if (p.age >= p.lifetime)
			{
				// Removing through the iterator avoids a ConcurrentModificationException.
				it.remove();
				continue;
			}

			Vector3 v = p.startVelocity;
			if (p.useVelocity)
			{
				// For example, lifetime 2 s at age 0.5 s gives t = 0.25 of the way from start to
				// dest velocity.
				float t = p.age / p.lifetime;
				Vector3 d = p.destVelocity;
				p.position.x += lerp(v.x, d.x, t) * delta;
				p.position.y += lerp(v.y, d.y, t) * delta;
				p.position.z += lerp(v.z, d.z, t) * delta;
			}
			else
			{
				p.position.x += v.x * delta;
				p.position.y += v.y * delta;
				p.position.z += v.z * delta;
			}
		}

		spawnTimer -= delta;
		if (spawnTimer <= 0f)
		{
			Particle p = new Particle();
			// This must be set before particleSetup, so a subclass calling setUsageFlags marks
			// this particle.
			setupParticle = p;
			particleSetup(p);
			particles.add(p);
			// The overshoot counts against the next interval, but never below zero.
			float interval = GlobalRand.floatRange(spawnRate - spawnRateVariance, spawnRate + spawnRateVariance);
			// For example, rate 1 and variance 0 with a 1.3 s stall: -1.3 + 1 = -0.3, clamped to
			// 0, so the next update spawns again.
			spawnTimer = Math.max(spawnTimer + interval, 0f);
		}
	}

	/**
	 * Sets up a new particle: a random place in the spawn box, age 0, a 1 second life, unit scales
	 * and no velocity. Subclasses call super first, set their own values, then setUsageFlags().
	 */
	public void particleSetup(Particle p)
	{
		// Each axis spans half the range either way. A range of 2 gives -1 to 1.
		p.position.set(GlobalRand.floatRange(-0.5f, 0.5f) * spawnRangeX, GlobalRand.floatRange(-0.5f, 0.5f) * spawnRangeY,
				GlobalRand.floatRange(-0.5f, 0.5f) * spawnRangeZ);
		p.age = 0f;
		p.lifetime = 1f;
		p.startScale.set(1f);
		p.destScale.set(1f);
		p.startVelocity.set(0f);
		p.destVelocity.set(0f);
	}

	/**
	 * Marks which blends are needed: scale and velocity of the particle being set up, and the
	 * system's colours as they are now. A blend whose start and dest are equal is skipped.
	 */
	protected void setUsageFlags()
	{
		Particle p = setupParticle;
		p.useScale = !same(p.startScale, p.destScale);
		p.useVelocity = !same(p.startVelocity, p.destVelocity);
		// useColor belongs to the whole system and reflects the colours at the last setup. Colours
		// changed later keep the old flag until the next call.
		useColor = startColor.x != destColor.x || startColor.y != destColor.y || startColor.z != destColor.z
				|| startColor.a != destColor.a;
	}

	/** Draws every particle with program "p_basic", the colour going to argument 37. */
	public void render(RenderManager rm, Vector3 origin)
	{
		renderStart(rm);

		ShaderProgram sp = rm.shaderManager.getProgram("p_basic");
		rm.bind(sp);
		// s_diffuse (12) is set to unit 0, which is also made active, so the texture bound next
		// goes there.
		sp.setSample(rm.gl, 12, 0);
		rm.texManager.bindTextureID(rm.gl, texName);
		Mesh mesh = rm.meshManager.getMeshByName(rm.gl, meshName);

		for (int i = 0; i < particles.size(); i++)
		{
			Particle p = particles.get(i);
			float t = p.age / p.lifetime;

			// Resets the model matrix for each particle so transforms do not build up.
			rm.matModelIdentity();
			// Translate comes before scale. With post-multiplying, the scale acts on vertices
			// first and so does not stretch the offset.
			rm.matModelTranslate(origin.x + p.position.x, origin.y + p.position.y, origin.z + p.position.z);
			Vector3 s = p.startScale;
			if (p.useScale)
			{
				Vector3 d = p.destScale;
				rm.matModelScale(lerp(s.x, d.x, t), lerp(s.y, d.y, t), lerp(s.z, d.z, t));
			}
			else
			{
				rm.matModelScale(s.x, s.y, s.z);
			}

			if (useColor)
			{
				Vector4.mix(color, startColor, destColor, t);
				// 37 is u_color_0.
				sp.setUniform(rm.gl, 37, color);
			}
			else
			{
				sp.setUniform(rm.gl, 37, startColor);
			}

			// Particles always draw mesh frame 0.
			rm.renderFrame(mesh, 0);
		}

		renderEnd(rm);
	}

	/** Before drawing; subclasses set their blending here. */
	public void renderStart(RenderManager rm)
	{
	}

	/** After drawing; subclasses restore state here. */
	public void renderEnd(RenderManager rm)
	{
	}

	private static float lerp(float from, float to, float t)
	{
		return from + (to - from) * t;
	}

	private static boolean same(Vector3 a, Vector3 b)
	{
		// Exact float compare. Only identical values skip the blend.
		return a.x == b.x && a.y == b.y && a.z == b.z;
	}
}
