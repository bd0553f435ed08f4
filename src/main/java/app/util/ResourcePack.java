/*
 * Loads resource files by name, from a loose file under res/ if one exists, or else by slicing it
 * out of a packed chunk file. An index file lists each chunk's entries. Chunks are read on first
 * use and kept in memory. Every returned file is decrypted when the context marks resources as
 * encrypted.
 */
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
	public String filePrefix = "";
	private GameContext context = null;

	public ResourcePack(GameContext context) {
		this.context = context;
		// For base path b, files live under "res/imgs_b/" with pack files named "b_..." and an
		// index named "b_filePacks.bin".
		this.dirPrefix = ("imgs_" + this.context.getBasePath() + "/");
		this.encrypted = this.context.isEncrypted();
		this.filePrefix = (this.context.getBasePath() + "_");
		loadIndex("res/" + this.dirPrefix + this.filePrefix + "filePacks.bin");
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
		// A missing index leaves the pack empty, and read errors are swallowed, keeping what was
		// read so far.
		DataInputStream stream = ResourceLoader.open(path);
		if (stream != null) {
			this.indexByName.clear();
			try {
				int chunkCount = stream.readShort();
				int entryCount = stream.readShort();
				this.entries = new int[entryCount * 3];
				this.fileSizes = new int[chunkCount];
				this.chunkData = new byte[chunkCount][];
				this.chunkLoaded = new boolean[chunkCount];
				int slot = 0;
				for (int chunk = 0; chunk < chunkCount; chunk++) {
					int chunkEntries = stream.readShort();
					int chunkSize = 0;
					for (int entry = 0; entry < chunkEntries; entry++) {
						String name = ResourceLoader.readString(stream);
						// slot moves three places per entry: offset, length, chunk.
						this.entries[(slot++)] = stream.readInt();
						this.entries[slot] = stream.readInt();
						chunkSize += this.entries[(slot++)];
						this.entries[(slot++)] = chunk;
						// An entry's number is the map size before insertion, which matches
						// reading order while names are distinct; loadFile finds it at
						// entries[number * 3].
						this.indexByName.put(name, new Short((short) this.indexByName.size()));
					}
					// Total bytes of all entries that live in this chunk.
					this.fileSizes[chunk] = chunkSize;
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
		byte[] data = ResourceLoader.readBytes("res/" + this.dirPrefix + name);
		if (data != null) {
			if (this.encrypted) {
				ResourceLoader.decrypt(data);
			}
		} else {
			Object index = this.indexByName.get(name);
			// Unknown names give -1 and so a null result.
			short entry = index != null ? ((Short) index).shortValue() : -1;
			if (entry < 0) {
				data = null;
			} else {
				// For example, entry 2 reads entries[6], entries[7] and entries[8].
				int offset = this.entries[(entry * 3 + 0)];
				int length = this.entries[(entry * 3 + 1)];
				int chunkIndex = this.entries[(entry * 3 + 2)];
				if (this.chunkData[chunkIndex] != null) {
					data = new byte[length];
					// The slice is copied before decrypting, so the cached chunk stays as stored
					// and can be sliced again.
					System.arraycopy(this.chunkData[chunkIndex], offset, data, 0, length);
					if (this.encrypted) {
						ResourceLoader.decrypt(data);
					}
				} else {
					// Chunk k of base b is "res/imgs_b/b_k.aep", and if it can't be read, null is
					// returned.
					byte[] chunk = ResourceLoader.readBytes("res/" + this.dirPrefix + this.filePrefix + chunkIndex + ".aep");
					if (chunk != null) {
						this.chunkData[chunkIndex] = chunk;
						data = new byte[length];
						System.arraycopy(chunk, offset, data, 0, length);
					}
					if (data != null) {
						if (this.encrypted) {
							ResourceLoader.decrypt(data);
						}
					}
				}
			}
		}
		return data;
	}

}
