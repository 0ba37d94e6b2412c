/*
 * Sets up a narrower, denser rain system: it spawns more often than ParticleRain across a 5-unit x
 * range, and its drops are smaller. It uses the same start velocity, and every particle gets one
 * fixed end velocity. Each frame after the base update, it tints the particles with the
 * time-of-day light color, and it draws with premultiplied-alpha blending.
 */
package valrarix.storm_free;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.ParticleSystem;
import valrarix._engine30.RenderManager;

public class ParticleRainSmall extends ParticleSystem
{
	public ParticleRainSmall()
	{
		super.spawnRate = 0.3f;
		super.spawnRateVariance = 0.1f;
		super.texName = "raindrop";
		super.meshName = "rain_small";
		super.spawnRangeX = 5.0f;
	}
	
	@Override
	public void particleSetup(Particle newParticle)
	{
		super.particleSetup(newParticle);//inherit setup from base class
		
		newParticle.lifetime = 2.0f;
		float size = GlobalRand.floatRange(1.25f, 1.65f);
		newParticle.startScale.set(size, size, size);
		newParticle.destScale.set(size, size, size);
		newParticle.startVelocity.set(8.0f, 0, -25.0f);
		// There is no random factor here, unlike ParticleRain, so every drop follows the same
		// velocity path.
		newParticle.destVelocity.set(10.8f, 0, -33.75f);

		setUsageFlags();
	}

	@Override
	public void update(float delta)
	{
		super.update(delta);
		// set start and dest colors based on current time of day color
		super.startColor.set(IsolatedRenderer.currentTodLightColor);
		// This runs after super.update, so the new color replaces the previous one for the coming
		// frame.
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
