package af.anim;

import app.props.PropertyTable;
import app.script.ScriptBank;
import app.util.ResourcePack;

public final class GameContext
{

	boolean loaded;

	String basePath;

	public AnimManager map;

	public TextBank sprites;

	public PropertyTable cache;

	public ScriptBank tiles;

	public ResourcePack renderer;


	public GameContext(String inst, boolean usegz)
	{
		this.loaded = false;
		// The extension is stripped: "data/level1.bin" gives "data/level1". A name without '.'
		// throws StringIndexOutOfBoundsException.
		this.basePath = inst.substring(0, inst.lastIndexOf('.'));
		// Each subsystem receives this context before the constructor finishes.
		this.map = new AnimManager(this);
		this.sprites = new TextBank(this, usegz);
		this.cache = new PropertyTable(this);
		this.tiles = new ScriptBank(this);
		this.renderer = new ResourcePack(this);
	}


	public final boolean isLoaded()
	{
		return loaded;
	}


	public final String getBasePath()
	{
		return basePath;
	}
}
