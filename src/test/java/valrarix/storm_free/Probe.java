/*
 * Gives tests a way to read private state and to wait on other threads. field searches the
 * object's class and then each superclass for a declared field, opening it by reflection. count
 * reads the manager's list through field while holding the manager's monitor. waitFor polls a
 * condition every 20 ms until it holds or a deadline passes, and of wraps a check that may throw
 * so that waitFor can take it.
 */
package valrarix.storm_free;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import valrarix._engine30.Thing;
import valrarix._engine30.ThingManager;

/** Test helpers: reads private state the way a debugger would, and waits for the render thread. */
final class Probe
{
	static Object field(Object owner, String name) throws Exception
	{
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	/** Counts the things of a class in the manager. */
	static int count(ThingManager manager, Class<? extends Thing> type) throws Exception
	{
		synchronized (manager)
		{
			int n = 0;
			for (Object t : (List<?>) field(manager, "things"))
				if (type.isInstance(t)) n++;
			return n;
		}
	}

	static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			// The condition is tested before the clock, so a condition that already holds returns
			// true even with a zero timeout.
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}

	interface Check
	{
		boolean get() throws Exception;
	}

	static BooleanSupplier of(Check check)
	{
		return () -> {
			try
			{
				return check.get();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		};
	}
}
