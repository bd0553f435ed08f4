/*
 * Animated, positioned object bound to shared animation data through the context's AnimManager.
 * advance moves the sequence and frame forward one tick at a time, or setSequence and setFrame set
 * them directly. On each frame change the link data is applied and the dirty area is marked before
 * and after the new bounds. Positions are 24.8 fixed point and shifted to pixels before reaching
 * the map or collision code. release hands resources back and disconnects the sprite, after which
 * most calls do nothing.
 */
package af.anim;

import app.platform.Graphics;
import app.platform.Platform;
import app.props.Item;

public class Sprite
{

	protected boolean visible;

	private Item owner;

	public byte layer;

	// position in 24.8 fixed point
	protected int x;

	protected int y;

	private GameContext context;

	protected short spriteId;

	protected short sequence;

	protected short frame;

	protected short frameTicks;

	public boolean active;

	public short tileId;

	AnimationData animation;

	IndexMap indexMap;

	private short[] frameTable;

	protected short boundLeft;

	protected short boundTop;

	protected short boundRight;

	protected short boundBottom;


	/**
	 * Looks the sprite id up through the manager's index table; a negative index or a missing
	 * table leaves the id at -1, so no animation is loaded.
	 */
	public Sprite(GameContext context, int index)
	{
		this.visible = true;
		this.owner = null;
		this.layer = -1;
		this.x = 0;
		this.y = 0;
		this.context = null;
		this.spriteId = -1;
		this.sequence = 0;
		this.frame = 0;
		this.frameTicks = 0;
		this.active = true;
		this.tileId = -1;
		this.animation = null;
		this.indexMap = null;
		this.frameTable = null;
		this.boundLeft = 0;
		this.boundTop = 0;
		this.boundRight = 0;
		this.boundBottom = 0;
		
		this.context = context;
		if (index >= 0)
		{
			indexMap = context.animManager.getAnimation(index);
		}
		if (indexMap != null)
		{
			spriteId = indexMap.id;
		}
		attach();
	}


	/**
	 * Takes the sprite id directly; Java picks this overload only for an argument of type short.
	 */
	public Sprite(GameContext context, short spriteId)
	{
		this.visible = true;
		this.owner = null;
		this.layer = -1;
		this.x = 0;
		this.y = 0;
		this.context = null;
		this.spriteId = -1;
		this.sequence = 0;
		this.frame = 0;
		this.frameTicks = 0;
		this.active = true;
		this.tileId = -1;
		this.animation = null;
		this.indexMap = null;
		this.frameTable = null;
		this.boundLeft = 0;
		this.boundTop = 0;
		this.boundRight = 0;
		this.boundBottom = 0;
		
		this.context = context;
		this.spriteId = spriteId;
		attach();
	}


	private void attach()
	{
		if (context != null && context.animManager != null && spriteId >= 0)
		{
			animation = context.animManager.loadFrame(spriteId);
			frameTable = animation.getExtraData();
		}
		if (context != null && context.animManager != null)
		{
			context.animManager.prepareImages(this);
		}
	}


	private void applyFrameLink()
	{
		if (!context.animManager.hasNames || animation == null)
		{
			return;
		}
		// link data is stored as groups of four: sequence, frame, name index, value
		short data[] = animation.getLinkData();
		// Only the first group matching the current sequence and frame is applied.
		for (int i = 0; i < data.length; i += 4)
		{
			if (data[i] == sequence && data[i + 1] == frame)
			{
				final short j = data[i + 2];
				final short k = data[i + 3];
				Platform.apply(context.animManager.names[j], k);
				return;
			}
		}
	}


	private void refresh()
	{
		// Marks the area at the current bounds, lets getKeyFrameBounds run for the new frame, then
		// marks again with the bounds as they then stand, so both the old and any updated area are
		// covered.
		MapManager.markVisited((x >> 8) + boundLeft, (y >> 8) + boundTop, (x >> 8) + boundRight, (y >> 8) + boundBottom);
		context.animManager.getKeyFrameBounds(this, sequence, frame);
		MapManager.markVisited((x >> 8) + boundLeft, (y >> 8) + boundTop, (x >> 8) + boundRight, (y >> 8) + boundBottom);
	}


	public final int collide(int boxes[], int type)
	{
		// Shifting by 8 turns fixed point into pixels, so x = 4736 (18.5) passes 18; a released
		// sprite returns -1.
		return context != null ? context.animManager.getLogicBox(boxes, spriteId, type, x >> 8, y >> 8) : -1;
	}


	/**
	 * releaseImages and releaseFrame must run before context is cleared. Afterwards paint draws
	 * nothing and advance does nothing.
	 */
	public final void release()
	{
		if (context != null && context.animManager != null)
		{
			context.animManager.releaseImages(this);
		}
		if (context != null && context.animManager != null)
		{
			context.animManager.releaseFrame(spriteId);
		}
		animation = null;
		indexMap = null;
		frameTable = null;
		context = null;
		owner = null;
	}


	public final void setPosition(int x, int y)
	{
		// Unmoved sprites skip marking; a move marks both the area left and the area entered.
		if (this.x != x || this.y != y)
		{
			MapManager.markVisited((this.x >> 8) + boundLeft, (this.y >> 8) + boundTop, (this.x >> 8) + boundRight,
					(this.y >> 8) + boundBottom);
			this.x = x;
			this.y = y;
			MapManager.markVisited((this.x >> 8) + boundLeft, (this.y >> 8) + boundTop, (this.x >> 8) + boundRight,
					(this.y >> 8) + boundBottom);
		}
	}


	public final short currentFrame()
	{
		return frame;
	}


	public final void paint(Graphics g, int x, int y)
	{
		paintClipped(g, x, y, false, null);
	}


	public void paintClipped(Graphics g, int x, int y, boolean clipEnable, short clipRect[])
	{
		if (visible && context != null)
		{
			context.animManager.drawKeyFrame(g, this, x, y, clipEnable, clipRect);
		}
	}


	public final boolean setSequenceIfChanged(int sequence)
	{
		return sequence == this.sequence ? false : setSequence(sequence);
	}


	public final boolean advance(boolean looping)
	{
		boolean ended = false;
		if (animation != null && context != null)
		{
			short oldFrame = frame;
			frameTicks++;
			// A frame lasting 3 ticks advances on the third call, because frameTicks counts 1, 2,
			// 3 before reaching it.
			int currentTicks = animation.getFrameTicks(sequence, frame);
			if (frameTicks >= currentTicks)
			{
				frameTicks = 0;
				frame++;
				final int numFrames = animation.getFrameCount(sequence);
				if (frame >= numFrames)
				{
					if (looping)
					{
						frame = 0;
					}
					else
					{
						// Without looping the sprite stays on the last frame one tick short of its
						// end, so each later call crosses the end again and returns true.
						frame--;
						frameTicks = (short) (currentTicks - 1);
					}
					ended = true;
				}
			}
			if (oldFrame != frame)
			{
				applyFrameLink();
				refresh();
			}
		}
		return ended;
	}


	public final void setActive(boolean active)
	{
		// Only a real change of visibility on a live sprite marks the area.
		if (visible != active && context != null)
		{
			refresh();
		}
		visible = active;
	}


	public final boolean setSequence(int sequence)
	{
		boolean exists = false;
		if (animation != null && sequence >= 0 && sequence < animation.getSequenceCount())
		{
			// The frame and tick count reset even when the sequence is unchanged;
			// setSequenceIfChanged avoids that.
			this.sequence = (short) sequence;
			frameTicks = 0;
			frame = 0;
			applyFrameLink();
			refresh();
			exists = true;
		}
		return exists;
	}


	final short[] getFrameTable()
	{
		return frameTable;
	}


	public final boolean isLastFrame()
	{
		final int numFrames = animation.getFrameCount(sequence);
		return frame >= numFrames - 1;
	}


	public final boolean setFrame(int frame)
	{
		boolean exists = false;
		if (context != null && animation != null && frame >= 0 && frame < animation.getFrameCount(sequence))
		{
			// The tick count resets even if the frame is the same, but link data and marking run
			// only on a real change.
			frameTicks = 0;
			if (frame != this.frame)
			{
				this.frame = (short) frame;
				applyFrameLink();
				refresh();
			}
			exists = true;
		}
		return exists;
	}


	public final int getSequence()
	{
		return sequence;
	}


	public final int getFrameTicksLeft()
	{
		if (animation == null)
		{
			return -1;
		}
		else
		{
			// With a 5-tick frame and 2 ticks counted, 3 are left.
			return animation.getFrameTicks(sequence, frame) - frameTicks;
		}
	}


	public final int getX()
	{
		return x;
	}


	public final int getY()
	{
		return y;
	}
}
