/*
 * Stores one animation's packed arrays and answers per-sequence, per-frame queries by locating a
 * sequence's start in frameData through sequenceOffsets. Every frame accessor returns 0 when the
 * arrays are cleared or the sequence or frame is out of range. Users are counted with addUser and
 * removeUser, and the arrays are dropped once the count reaches zero.
 */
package af.anim;

final class AnimationData
{

	short tiles[];

	short tileRanges[];

	// two shorts per frame: tile, then packed flags (bits 7-9) and ticks (bits 0-6)
	private short frameData[];

	// two shorts per sequence: offset into frameData, frame count
	private short sequenceOffsets[];

	private short extraData[];

	private short linkData[];

	private byte flagData[];

	private short users;

	AnimManager owner;


	AnimationData(AnimManager owner, short tiles[], short tileRanges[], short frameData[], short sequenceOffsets[],
			short extraData[], short linkData[], byte flagData[])
	{
		users = 0;
		this.owner = owner;
		this.tiles = tiles;
		this.tileRanges = tileRanges;
		this.frameData = frameData;
		this.sequenceOffsets = sequenceOffsets;
		this.extraData = extraData;
		this.linkData = linkData;
		this.flagData = flagData;
	}


	public final int getSequenceCount()
	{
		return sequenceOffsets != null ? sequenceOffsets.length / 2 : 0;
	}


	public final int getFrameCount(int sequence)
	{
		// Frame count is the second short of the sequence pair; a released or cleared instance
		// reports 0 for every sequence.
		return sequenceOffsets != null && sequence >= 0 && sequence < getSequenceCount() ? sequenceOffsets[sequence * 2 + 1]
			: 0;
	}


	public final int getFrameTile(int sequence, int frame)
	{
		short data = 0;
		if (sequenceOffsets != null && frameData != null && sequence >= 0 && sequence < getSequenceCount() && frame >= 0
				&& frame < getFrameCount(sequence))
		{
			// The offset is a short index into frameData, so offset 10 and frame 3 read
			// frameData[16].
			int index = sequenceOffsets[sequence * 2];
			data = frameData[index + frame * 2];
		}
		return data;
	}


	public final byte getFrameFlags(int sequence, int frame)
	{
		byte data = 0;
		if (sequenceOffsets != null && frameData != null && sequence >= 0 && sequence < getSequenceCount() && frame >= 0
				&& frame < getFrameCount(sequence))
		{
			int i = sequenceOffsets[sequence * 2];
			// For a packed value of 0x0105, shifting by 7 gives 2, so flags are 2 while
			// getFrameTicks reads 5 from the low seven bits.
			data = (byte) (frameData[i + frame * 2 + 1] >> 7 & 7);
		}
		return data;
	}


	public final short[] getExtraData()
	{
		return extraData;
	}


	public final byte getFrameTicks(int sequence, int frame)
	{
		byte ticks = 0;
		if (sequenceOffsets != null && frameData != null && sequence >= 0 && sequence < getSequenceCount() && frame >= 0
				&& frame < getFrameCount(sequence))
		{
			int i = sequenceOffsets[sequence * 2];
			ticks = (byte) (frameData[i + frame * 2 + 1] & 0x7f);
		}
		return ticks;
	}


	public final short[] getLinkData()
	{
		return linkData;
	}


	public final void addUser()
	{
		users++;
	}


	/**
	 * Returns true both when this call drops the count to zero and when it was already zero, and
	 * clears the arrays in both cases, so later queries return 0.
	 */
	public final boolean removeUser()
	{
		if (users > 0)
		{
			users--;
		}
		boolean freed;
		if (users <= 0)
		{
			clearData();
			freed = true;
		}
		else
		{
			freed = false;
		}
		return freed;
	}


	public final void clearData()
	{
		tiles = null;
		tileRanges = null;
		frameData = null;
		sequenceOffsets = null;
		extraData = null;
		linkData = null;
	}
}
