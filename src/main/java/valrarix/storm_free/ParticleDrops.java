/*
 * Sets up a dust-like particle system for a given spawn rate. Each particle starts still, grey and
 * small, and heads toward a downward velocity and a shape stretched along z. It is drawn with a
 * blend that brightens the pixels behind it.
 */
package valrarix.storm_free;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.ParticleSystem;
import valrarix._engine30.RenderManager;

public class ParticleDrops extends ParticleSystem
{
	public ParticleDrops(float rate)
	{
		super.spawnRate = rate;
		// The variance is a third of the rate, so a rate of 0.3 gives a variance of 0.099.
		super.spawnRateVariance = rate * 0.33f;
		super.texName = "drop";
		super.meshName = "plane_16x16";

		super.startColor.set(0.33f, 0.33f, 0.33f, 1.0f);
		super.destColor.set(0.0f, 0.0f, 0.0f, 1.0f);
		super.spawnRangeX = 12.0f;
		super.spawnRangeZ = 12.0f;
	}
	
	@Override
	public void particleSetup(Particle newParticle)
	{
		super.particleSetup(newParticle);//inherit setup from base class
		
		newParticle.lifetime = 7.0f;
		float size = GlobalRand.floatRange(0.075f, 0.125f);
		newParticle.startScale.set(size);
		// Only z doubles, so a size of 0.1 ends as 0.1 by 0.1 by 0.2.
		newParticle.destScale.set(size, size, 2 * size);
		float tinyVariance = GlobalRand.floatRange(0.95f, 1.05f);
		newParticle.startVelocity.set(0, 0, 0);
		newParticle.destVelocity.set(0, 0, -3.0f * tinyVariance);

		setUsageFlags();
	}

	@Override
	public void renderStart(RenderManager renderManager)
	{
		renderManager.gl.glEnable(GL10.GL_BLEND);
		// The result is dst times (1 + src), so drops lighten the scene and never darken it.
		renderManager.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ONE);
	}

	@Override
	public void renderEnd(RenderManager renderManager)
	{
		// Puts back the premultiplied-alpha blend that the rain systems and clouds use, so later
		// draws are not left lightening.
		renderManager.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
}
