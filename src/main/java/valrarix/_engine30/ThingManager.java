package valrarix._engine30;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Holds the scene's things and updates and draws them in list order. The main thread adds, sorts
 * and clears while the render thread updates and draws, so every method holds this object's lock.
 */
public class ThingManager
{
	/** Farthest first: a larger origin.y comes earlier, so nearer things draw over it. */
	public static class CustomSortByY implements Comparator<Thing>
	{
		@Override
		public int compare(Thing a, Thing b)
		{
			// b before a reverses the usual order: y values 1, 9 and 5 sort to 9, 5, 1.
			return Float.compare(b.origin.y, a.origin.y);
		}
	}

	private final ArrayList<Thing> things = new ArrayList<Thing>();

	public synchronized void add(Thing t)
	{
		things.add(t);
	}

	public synchronized void sort(Comparator<Thing> comparator)
	{
		Collections.sort(things, comparator);
	}

	/** Updates every thing, then drops those deleted, including any that deleted themselves. */
	public synchronized void update(float delta)
	{
		// This loop indexes the list instead of iterating it. Locks are reentrant, so a thing that
		// adds another during update does not throw, and the new one is updated in the same pass.
		for (int i = 0; i < things.size(); i++)
		{
			things.get(i).update(delta);
		}

		// Removal is a second pass, so the update loop's indices never shift.
		Iterator<Thing> it = things.iterator();
		while (it.hasNext())
		{
			if (it.next().isDeleted())
			{
				it.remove();
			}
		}
	}

	public synchronized void render(RenderManager rm)
	{
		for (int i = 0; i < things.size(); i++)
		{
			Thing t = things.get(i);
			if (!t.isDeleted())
			{
				t.render(rm);
			}
		}
	}

	public synchronized int countByTargetname(String name)
	{
		int count = 0;
		for (int i = 0; i < things.size(); i++)
		{
			// name.equals, so a thing without a target name never matches; name must not be null.
			if (name.equals(things.get(i).targetName))
			{
				count++;
			}
		}
		return count;
	}

	/** Removes every thing with that target name at once. */
	public synchronized void clearByTargetname(String name)
	{
		Iterator<Thing> it = things.iterator();
		while (it.hasNext())
		{
			if (name.equals(it.next().targetName))
			{
				it.remove();
			}
		}
	}
}
