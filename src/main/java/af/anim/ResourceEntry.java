/*
 * Describes one image resource by name, type, path and flags read from a stream, and creates its
 * bitmap on demand from a resource pack. A reference count decides when the bitmap is disposed.
 * The expected order is read, then load, then paired addRef and release calls, with clear wiping
 * everything.
 */
package af.anim;

import app.platform.Bitmap2;
import app.platform.ResourceLoader;
import app.util.ResourcePack;
import java.io.DataInputStream;
import java.io.IOException;

final class ResourceEntry
{

	private String name;

	private String type;

	private String path;

	private short flags;

	private int width;

	private int height;

	private Bitmap2 image;

	private boolean loading;

	private boolean ready;

	private short refCount;


	public ResourceEntry()
	{
		loading = false;
		ready = false;
		refCount = 0;
		setImage(null);
	}


	/**
	 * Disposes the held bitmap when a different one replaces it, and keeps width and height
	 * matching the held bitmap or 0 when there is none.
	 */
	private void setImage(Bitmap2 image)
	{
		if (this.image != null)
		{
			if (!this.image.equals(image))
			{
				this.image.dispose();
				this.image = null;
			}
		}
		if (image != null)
		{
			this.image = image;
			width = image.getWidth();
			height = image.getHeight();
		}
		else
		{
			width = 0;
			height = 0;
		}
	}


	public final void addRef()
	{
		refCount++;
	}


	/**
	 * Only creates the bitmap once; later calls keep the existing image until release or clear
	 * disposes it.
	 */
	public final void load(ResourcePack pack)
	{
		if (image == null)
		{
			setImage(Bitmap2.create(name, type, path, flags, pack));
			loading = false;
		}
	}


	public final void read(DataInputStream stream) throws IOException
	{
		name = ResourceLoader.readString(stream);
		type = ResourceLoader.readString(stream);
		path = ResourceLoader.readString(stream);
		// The byte is masked so flags range over 0 to 255 rather than going negative.
		flags = (short) (stream.readByte() & 0xff);
	}


	/**
	 * Returns true once the count is zero, including when it already was; the bitmap is then
	 * disposed unless the entry is marked ready.
	 */
	public final boolean release()
	{
		if (refCount > 0)
		{
			refCount--;
		}

		boolean recycled;
		if (refCount <= 0)
		{
			if (!ready && image != null)
			{
				image.dispose();
				image = null;
			}
			recycled = true;
		}
		else
		{
			recycled = false;
		}
		return recycled;
	}


	public final void clear()
	{
		name = null;
		type = null;
		path = null;
		if (image != null)
		{
			image.dispose();
			image = null;
		}
	}


	public final Bitmap2 getImage()
	{
		return image;
	}
}
