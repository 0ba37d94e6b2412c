/*
 * Sets up the wide rain-streak particle system: fast, slanted drops spread 35 units in x and 15 in
 * y. After each base update, it copies the current time-of-day light color into both the start and
 * end particle colors, so the rain follows scene lighting. It draws with premultiplied-alpha
 * blending.
 */
package valrarix.storm_free;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.ParticleSystem;
import valrarix._engine30.RenderManager;

public class ParticleRain extends ParticleSystem
{
	public ParticleRain()
	{
		super.spawnRate = 0.1f;
		super.spawnRateVariance = 0.05f;
		super.texName = "raindrop";
		super.meshName = "rain";
		super.spawnRangeX = 35.0f;
		super.spawnRangeY = 15.0f;
	}
	
	@Override
	public void particleSetup(Particle newParticle)
	{
		super.particleSetup(newParticle);//inherit setup from base class
		
		newParticle.lifetime = 2.0f;
		float size = GlobalRand.floatRange(1.5f, 2.5f);
		newParticle.startScale.set(size, size, size);
		newParticle.destScale.set(size, size, size);
		float tinyVariance = GlobalRand.floatRange(0.95f, 1.05f);
		newParticle.startVelocity.set(8.0f, 0, -25.0f);
		// tinyVariance scales only the end velocity by up to 5 percent, so 1.05 gives (9.9225, 0,
		// -35.4375).
		newParticle.destVelocity.set(9.45f * tinyVariance, 0, -33.75f * tinyVariance);

		setUsageFlags();
	}

	@Override
	public void update(float delta)
	{
		super.update(delta);
		// set start and dest colors based on current time of day color
		super.startColor.set(IsolatedRenderer.currentTodLightColor);
		// Start and end are set to the same color, so a particle does not change color over its
		// life.
		super.destColor.set(IsolatedRenderer.currentTodLightColor);
	}

	@Override
	public void renderStart(RenderManager renderManager)
	{
		renderManager.gl.glEnable(GL10.GL_BLEND);
		renderManager.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void renderEnd(RenderManager renderManager)
	{
	}
}
