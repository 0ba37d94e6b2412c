package valrarix._engine30;

/**
 * Frame clock: updateTime() once a frame gives the seconds since the last frame and since the
 * first one. The static waves run on the time elapsed of the clock updated last.
 */
public class GlobalTime
{
	public float sTimeDelta = 0.0f;
	public float sTimeElapsed = 0.0f;

	private static float sharedTimeElapsed = 0.0f;
	private long lastNS = 0;

	public void updateTime()
	{
		long nowNS = System.nanoTime();
		// The first update only starts the clock, so it reports no time passed.
		sTimeDelta = (lastNS == 0) ? 0.0f : (nowNS - lastNS) * 1.0e-9f;
		lastNS = nowNS;
		// Elapsed time is a sum of deltas, so time skipped by resume() is never counted.
		sTimeElapsed += sTimeDelta;
		// The static waves read this value, so with several clocks the one updated last wins.
		sharedTimeElapsed = sTimeElapsed;
	}

	/**
	 * Restarts the clock after a pause, so the time spent paused does not reach the next frame.
	 */
	public void resume()
	{
		lastNS = System.nanoTime();
	}

	/**
	 * A sine wave around base, amplitude either way, from phase offset (radians), at speed cycles a
	 * second; with waveCos at the same speed it traces a circle.
	 */
	public static float waveSin(float base, float amplitude, float offset, float speed)
	{
		// At speed 0.5 one cycle takes 2 seconds. At 0.5 s with offset 0 the angle is pi/2, giving
		// base + amplitude.
		return base + amplitude * (float) Math.sin(offset + sharedTimeElapsed * speed * 2.0 * Math.PI);
	}

	public static float waveCos(float base, float amplitude, float offset, float speed)
	{
		return base + amplitude * (float) Math.cos(offset + sharedTimeElapsed * speed * 2.0 * Math.PI);
	}
}
