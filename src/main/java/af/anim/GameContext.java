/*
 * Builds and holds one game's subsystems, handing each the same context so they can reach one
 * another and the base path. The animation manager is created first, before texts, properties,
 * scripts and the resource pack.
 */
package af.anim;

import app.props.PropertyTable;
import app.script.ScriptBank;
import app.util.ResourcePack;

public final class GameContext
{

	boolean encrypted;

	String basePath;

	public AnimManager animManager;

	public TextBank texts;

	public PropertyTable properties;

	public ScriptBank scripts;

	public ResourcePack resourcePack;


	public GameContext(String path, boolean preloadTexts)
	{
		this.encrypted = false;
		// The path is cut before its last dot, so "data/game.pak" becomes "data/game"; a path with
		// no dot makes substring throw.
		this.basePath = path.substring(0, path.lastIndexOf('.'));
		this.animManager = new AnimManager(this);
		this.texts = new TextBank(this, preloadTexts);
		this.properties = new PropertyTable(this);
		this.scripts = new ScriptBank(this);
		this.resourcePack = new ResourcePack(this);
	}


	public final boolean isEncrypted()
	{
		return encrypted;
	}


	public final String getBasePath()
	{
		return basePath;
	}
}
