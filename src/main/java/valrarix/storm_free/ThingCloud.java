package valrarix.storm_free;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.ParticleSystem;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Thing;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

public class ThingCloud extends Thing
{
	private Vector4 flashIntensity = new Vector4(1, 1, 1, 1);// stores flash brightness in 'a' value
	public String texNameFlare = "";// flash texture if flash is used
	Vector3 lightDirection = new Vector3(0, 0, 0);// updated per frame, used for cloud lighting
	
	Thing.RenderAdditions flashRenderAdditions = null;
	
	public ParticleSystem rainParticles = null;// rain particles (one system per cloud)

	public ThingCloud()
	{
		super.shaderName = "cloud";
		super.renderAdditions = new Thing.RenderAdditions()
		{
			@Override
			public void renderAdditions(RenderManager renderManager, ShaderProgram shader)
			{
				// Uniform slots 37, 38 and 42 must match what the cloud shader reads.
				shader.setUniform(renderManager.gl, 37, IsolatedRenderer.currentLightColor);
				shader.setUniform(renderManager.gl, 38, IsolatedRenderer.currentLightningColor);
				shader.setUniform(renderManager.gl, 42, lightDirection);
			}
		};
		
		flashRenderAdditions = new Thing.RenderAdditions()
		{
			@Override
			public void renderAdditions(RenderManager renderManager, ShaderProgram shader)
			{
				// Same slots as the normal pass, but slot 37 carries flashIntensity, whose alpha
				// drives the flare.
				shader.setUniform(renderManager.gl, 37, ThingCloud.this.flashIntensity);
				shader.setUniform(renderManager.gl, 38, IsolatedRenderer.currentLightningColor);
				shader.setUniform(renderManager.gl, 42, ThingCloud.this.lightDirection);
			}
		};
	}
	
	@Override
	public void update(float delta)
	{
		super.update(delta);

		// wrap the cloud around once it leaves the horizontal range
		final float CLOUD_X_RANGE = calculateCloudRangeX();

		// wrap A
		if (super.origin.x > CLOUD_X_RANGE)
		{
			// Wrapping to the opposite edge keeps the cloud drifting in the same direction without
			// a gap.
			super.origin.x = -CLOUD_X_RANGE;
		}
		// wrap B
		else if (super.origin.x < -CLOUD_X_RANGE)
		{
			super.origin.x = CLOUD_X_RANGE;
		}

		if (flashIntensity.a > 0)
		{
			// Fading at 1.25 per second, a 0.5 flash lasts about 0.4 s.
			flashIntensity.a -= 1.25f * delta;// start fading out flashes
		}
		// flash rand
		else
		{
			// Chance per frame is delta/4.5, so about one flash every 4.5 s once the last one has
			// faded.
			if (GlobalRand.floatRange(0.0f, 4.5f) < delta)
			{
				flashIntensity.a = 0.5f;// start a new flash
			}
		}
		
		// update values used by lighting
		lightDirection.set(IsolatedRenderer.currentLightPosition);// set light direction based on light position
		// Direction runs from the cloud toward the light and must be normalized for shading.
		lightDirection.subtract(origin);
		lightDirection.normalize();
	}

	// cloud range is the distance from center beyond which the cloud wraps, in both X directions
	private float calculateCloudRangeX()
	{
		// Higher clouds (larger y, offset from -20) and wider FOV see more X, so the wrap edge
		// moves out.
		final float frustum_adjust = (super.origin.y - (-20)) * (IsolatedRenderer.horizontalFOV / 90.0f);
		// Wide clouds wrap further out so they leave the screen fully before jumping.
		final float width_adjust = Math.abs(super.scale.x * 6.0f);

		return 14.0f + frustum_adjust + width_adjust;
	}

	// return x cloud position for a new cloud starting within the render range
	public float randomWithinRangeX()
	{
		final float x = calculateCloudRangeX();
		return GlobalRand.floatRange(-x, x);
	}

	@Override
	public void render(RenderManager renderManager)
	{
		// premultiplied alpha
		renderManager.gl.glEnable(GL10.GL_BLEND);
		renderManager.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// render rain particles before the cloud mesh
		if (rainParticles != null)
		{
			// Rain is drawn first so the cloud mesh covers the top of the falling particles.
			renderParticles(renderManager, rainParticles, null);
		}
		
		if (!IsolatedRenderer.pref_minimalist)// if not minimalist
		{
			renderMesh(renderManager, meshName, texName, shaderName, anim, renderAdditions);
		}
		
		if (flashIntensity.a > 0)
		{
			// Additive SRC_ALPHA blending lets the flare only brighten the cloud.
			renderManager.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);// additive

			renderMesh(renderManager, meshName, texNameFlare, "tint", anim, flashRenderAdditions);
		}
	}
}
