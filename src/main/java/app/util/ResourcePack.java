package app.util;

import af.anim.GameContext;
import app.platform.ResourceLoader;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class ResourcePack {
	private Hashtable indexByName = new Hashtable();
	private int[] entries = null;
	private int[] fileSizes = null;
	private byte[][] chunkData = null;
	private boolean[] chunkLoaded = null;
	private String dirPrefix = null;
	private boolean encrypted = false;
	public String fileSuffix = "";
	private GameContext config = null;

	public ResourcePack(GameContext context) {
		this.config = context;
		// Every path, loose or packed, is read from under res/ plus this prefix.
		this.dirPrefix = ("imgs_" + this.config.getBasePath() + "/");
		this.encrypted = this.config.isLoaded();
		this.fileSuffix = (this.config.getBasePath() + "_");
		// The index has to be read before clearLoadedFlags. If the index is missing, the tables
		// stay null, the name map stays empty, and packed lookups return null.
		loadIndex("res/" + this.dirPrefix + this.fileSuffix + "filePacks.bin");
		clearLoadedFlags();
	}

	private void clearLoadedFlags() {
		if (this.chunkLoaded != null) {
			for (int i = 0; i < this.chunkLoaded.length; i++) {
				this.chunkLoaded[i] = false;
			}
		}
	}

	// Each entry holds three ints: offset in its chunk, length and chunk number.
	private void loadIndex(String path) {
		DataInputStream stream = ResourceLoader.open(path);
		if (stream != null) {
			this.indexByName.clear();
			try {
				// The header gives the chunk count, then the total entry count, as signed shorts.
				int i = stream.readShort();
				int j = stream.readShort();
				this.entries = new int[j * 3];
				this.fileSizes = new int[i];
				this.chunkData = new byte[i][];
				this.chunkLoaded = new boolean[i];
				int k = 0;
				for (int m = 0; m < i; m++) {
					int n = stream.readShort();
					int i1 = 0;
					for (int i2 = 0; i2 < n; i2++) {
						String str = ResourceLoader.readString(stream);
						// k moves three slots per entry: offset, length, chunk.
						this.entries[(k++)] = stream.readInt();
						this.entries[k] = stream.readInt();
						i1 += this.entries[(k++)];
						this.entries[(k++)] = m;
						// The value is the number of names seen so far. It matches the entry slot
						// only while names are distinct and stay under 32768.
						this.indexByName.put(str, new Short((short) this.indexByName.size()));
					}
					// Total bytes of all entries that live in chunk m.
					this.fileSizes[m] = i1;
				}
			} catch (Exception e) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public final String getDirPrefix() {
		return this.dirPrefix;
	}

	// Reads the file from res/ directly, or else out of its packed chunk.
	public final byte[] loadFile(String name) {
		// A loose file in the directory wins over its packed copy.
		byte[] data = ResourceLoader.readBytes("res/" + this.dirPrefix + name);
		if (data != null) {
			if (this.encrypted) {
				ResourceLoader.decrypt(data);
			}
		} else {
			Object index = this.indexByName.get(name);
			// Unknown names map to -1, so the method returns null.
			short s = index != null ? ((Short) index).shortValue() : -1;
			if (s < 0) {
				data = null;
			} else {
				int i = this.entries[(s * 3 + 0)];
				int j = this.entries[(s * 3 + 1)];
				int k = this.entries[(s * 3 + 2)];
				// Cached chunks are reused. Each call copies the range, so decrypting the copy
				// leaves the cached chunk as it was read.
				if (this.chunkData[k] != null) {
					data = new byte[j];
					System.arraycopy(this.chunkData[k], i, data, 0, j);
					if (this.encrypted) {
						ResourceLoader.decrypt(data);
					}
				} else {
					// For example, base path b and chunk 2 give res/imgs_b/b_2.aep.
					byte[] chunk = ResourceLoader.readBytes("res/" + this.dirPrefix + this.fileSuffix + k + ".aep");
					if (chunk != null) {
						this.chunkData[k] = chunk;
						data = new byte[j];
						System.arraycopy(chunk, i, data, 0, j);
					}
					if (data != null) {
						if (this.encrypted) {
							ResourceLoader.decrypt(data);
						}
					} else {
						if ((k >= 0) && (k < this.chunkLoaded.length)) {
							boolean[] loaded = this.chunkLoaded;
						}
						if (data != null) {
							boolean isEncrypted = this.encrypted;
						}
					}
				}
			}
		}
		return data;
	}

}
