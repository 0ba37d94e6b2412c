package valrarix._engine30;

import android.util.Log;

/**
 * The engine's log: debug lines for what goes wrong, verbose lines for what it loads and does.
 */
public final class SysLog
{
	/**
	 * Every engine line goes under this one tag; the tests read the engine's logs back by it.
	 */
	private static final String TAG = "engine";

	public static void writeD(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void writeV(String msg)
	{
		Log.v(TAG, msg);
	}
}
