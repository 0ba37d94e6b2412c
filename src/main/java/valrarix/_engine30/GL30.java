package valrarix._engine30;

/**
 * GL20 plus the point primitive that MeshLights draws its light buckets with.
 */
public interface GL30 extends GL20
{
	/**
	 * GL ES defines GL_POINTS as 0. It is passed as the mode of glDrawArrays or glDrawElements.
	 */
	int GL_POINTS = 0x0000;
}
