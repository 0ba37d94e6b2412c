package valrarix._engine30;

import java.util.Random;

/**
 * One random source shared by the whole engine.
 */
public final class GlobalRand
{
	private static final Random random = new Random();

	/**
	 * A float from min up to, not including, max. An empty range (min == max) gives min.
	 */
	public static float floatRange(float min, float max)
	{
		// nextFloat is in [0, 1), so max is never reached. With min > max the result falls in
		// (max, min].
		return min + random.nextFloat() * (max - min);
	}

	/**
	 * An int from min up to, not including, max, so intRange(0, n) is an index into n things.
	 */
	public static int intRange(int min, int max)
	{
		// nextInt throws IllegalArgumentException when max <= min, so unlike floatRange an empty
		// range fails.
		return min + random.nextInt(max - min);
	}

	public static boolean flipCoin()
	{
		return random.nextBoolean();
	}
}
