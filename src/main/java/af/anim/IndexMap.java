/*
 * Reads an id and a table of short-to-short index pairs from a stream, then maps indexes through
 * that table. Only pairs with both values non-negative are kept, and an index with no entry passes
 * through unchanged.
 */
package af.anim;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class IndexMap
{

	public short id;

	private Hashtable remap;


	public IndexMap(DataInputStream stream)
	{
		this.id = 0;
		this.remap = null;
		
		try
		{
			id = stream.readShort();
			short remapCount = stream.readShort();
			// A negative count makes this allocation throw, which the catch below handles, leaving
			// the map unset.
			short pairs[][] = new short[remapCount][2];
			for (int i = 0; i < remapCount; i++)
			{
				pairs[i][0] = stream.readShort();
				pairs[i][1] = stream.readShort();
			}

			remap = new Hashtable();
			boolean hasMap = false;
			for (int i = 0; i < pairs.length; i++)
			{
				final short from = pairs[i][0];
				final short to = pairs[i][1];
				if (from >= 0 && to >= 0)
				{
					// A repeated source index overwrites the earlier target.
					remap.put(new Short(from), new Short(to));
					hasMap = true;
				}
			}

			// no valid pairs: keep the map unset so lookups pass through
			if (!hasMap)
			{
				remap = null;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return;
		}
	}


	/**
	 * With pairs (3,7) and (-1,4), only 3 maps to 7, so 3 returns 7 while 4 and every negative
	 * index return unchanged.
	 */
	public final short remapIndex(short index)
	{
		if (remap != null && index >= 0)
		{
			Object mapped = remap.get(new Short(index));
			if (mapped != null)
			{
				index = ((Short) mapped).shortValue();
			}
		}
		return index;
	}


	final void reset()
	{
		id = 0;
		if (remap != null)
		{
			remap.clear();
		}
		remap = null;
	}
}
