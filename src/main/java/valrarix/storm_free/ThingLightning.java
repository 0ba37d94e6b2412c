/*
 * Sets up one lightning bolt. It picks a random bolt mesh, with a "t" variant for touch bolts, and
 * draws it additively using separate glow and core textures tinted by the given color. Each update
 * fades the glow at twice the rate of the bolt and deletes the thing once the bolt alpha reaches
 * zero. Both alphas start at 1, so the glow is gone after 0.25 seconds and the bolt after 0.5
 * seconds.
 */
package valrarix.storm_free;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Thing;
import valrarix._engine30.Vector4;

public class ThingLightning extends Thing
{
	static final int NUM_LIGHTNING_MODELS = 3;
	private Vector4 boltColor;
	private Vector4 glowColor;

	public ThingLightning(float red, float green, float blue, boolean isTouchBolt)
	{
		String modelName;
		if (isTouchBolt)
		{
			// The name is "lightning", then a number from GlobalRand.intRange, then "t", and it
			// must match a loaded mesh name.
			modelName = "lightning" + GlobalRand.intRange(1, NUM_LIGHTNING_MODELS+1) + "t";
		}
		else
		{
			modelName = "lightning" + GlobalRand.intRange(1, NUM_LIGHTNING_MODELS+1);
		}

		super.meshName = modelName;
		super.shaderName = "lightning";

		boltColor = new Vector4(red, green, blue, 1.0f);
		glowColor = new Vector4(red, green, blue, 1.0f);
		
		// blending & texture setup
		super.renderAdditions = new Thing.RenderAdditions()
		{
			@Override
			public void renderAdditions(RenderManager renderManager, ShaderProgram shader)
			{
				renderManager.gl.glEnable(GL10.GL_BLEND);
				// This is additive blending, so overlapping glow and core add up brighter and
				// never hide what is behind.
				renderManager.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

				shader.setSample(renderManager.gl, 12, 0);
				renderManager.texManager.bindTextureID(renderManager.gl, "lightning_pieces_glow");
				
				shader.setSample(renderManager.gl, 17, 1);
				renderManager.texManager.bindTextureID(renderManager.gl, "lightning_pieces_core");

				shader.setUniform(renderManager.gl, 37, glowColor);
				shader.setUniform(renderManager.gl, 38, boltColor);
			}
		};
	}

	@Override
	public void update(float delta)
	{
		super.update(delta);

		if (glowColor.a > 0.0f)
		{
			// The glow loses 4 alpha per second.
			glowColor.a -= 4.0f * delta;
		}
		else
		{
			// This clamps the glow alpha at zero once it has overshot below, so the uniform never
			// holds a negative alpha.
			glowColor.a = 0.0f;
		}
		boltColor.a -= 2.0f * delta;
		if (boltColor.a <= 0.0f)
		{
			// The thing is deleted only once the bolt is gone; the glow reached zero earlier.
			super.delete();
		}
	}
}
