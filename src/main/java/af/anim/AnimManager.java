/*
 * Keeps the animation tables of one resource set. The constructor parses res/ks/<basePath>.bin
 * into image entries, optional names, a clip table of five shorts per clip, per-entry byte lengths
 * and index maps. Each AnimationData is read later by loadFrame, either from one shared _ads.bin
 * or from a per-entry _ad_<n>.bin. loadFrame adds a user that releaseFrame removes, and
 * prepareImages adds image references that releaseImages drops. drawKeyFrame and getKeyFrameBounds
 * walk the same tile records of a sprite's current keyframe, mirror and swap each offset by the
 * frame flags, and then either draw each clip or merge its box into the sprite bounds; getLogicBox
 * reads only the clip type band those two skip.
 */
package af.anim;

import app.platform.Graphics;
import app.platform.ResourceLoader;
import app.platform.TextPainter;
import app.util.ScratchBuffer;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads keyframe animation data from the {@code res/ks/} binaries and draws or measures its clips.
 */
public final class AnimManager {
    /**
     * Number of five-short records in clipData; every drawing and measuring loop rejects a tile
     * whose clip index is at or above it.
     */
    private short clipCount = 0;
    /**
     * Five shorts per clip: type, two fields passed to drawRegion for image clips or packed
     * into a color for the other kinds, then width and height.
     */
    private short[] clipData = null;
    /**
     * One slot per entry counted in the header, null until loadFrame parses that entry; the whole
     * array stays null when the header count is zero, so loadFrame then returns null and
     * getLogicBox returns -1 for every index.
     */
    private AnimationData[] frames = null;
    /**
     * Used only when compactOffsets is false: loadFrame skips this many bytes of _ads.bin for each
     * entry it does not need, so each value acts as the byte length of that entry's record rather
     * than as an absolute position.
     */
    private int[] frameOffsets = null;

    /**
     * Strings read from the header when {@link #hasNames} is set.
     */
    String[] names = null;
    /**
     * Image entries in header order; drawKeyFrame indexes it by the remapped clip type, and
     * prepareImages loads an entry's image from the source's resource pack the first time it is
     * needed.
     */
    private ResourceEntry[] images = null;
    /**
     * Index maps read at the end of the header; getAnimation hands them out by position.
     */
    private IndexMap[] animations = null;
    /**
     * Also decides whether each record parsed by loadFrame carries a four-short link table after
     * its entries.
     */
    boolean hasNames = false;
    boolean headerFlag = false;
    /**
     * Zero when the header's optional flag is clear, otherwise the following byte plus one;
     * loadFrame reserves that many bytes after every entry pair and reads them for the values 1 to
     * 3.
     */
    byte extraBytesPerEntry = 0;
    /**
     * True when each entry is stored in its own res/ks/<base>_ad_<n>.bin and the header holds no
     * length table; false when all entries sit back to back in res/ks/<base>_ads.bin.
     */
    private boolean compactOffsets = false;
    private ResourceEntry[][] multiImages = null;
    /**
     * Supplies basePath, resourcePack and texts, and receives the encrypted flag read from the
     * header.
     */
    private GameContext source;

    /**
     * Parses the header at once. The boolean returned by load is not checked, so after a failed
     * read the tables filled before the failure stay set and the later ones stay null.
     */
    AnimManager(GameContext source) {
        this.source = source;
        this.load();
    }

    /**
     * Half of the clip extent along x for the combined transform; mirrored orientations round up.
     */
    private static int anchorX(byte transform, byte orientation, int width, int height) {
        // Only the second argument decides the rounding; the first enters only through the
        // combined transform. Example: width 7, a combined transform with bit 4 clear and
        // orientation 2 give (1 + 7) / 2 = 4, while orientation 0 gives 7 / 2 = 3.
        return (((orientation == 2 || orientation == 5 || orientation == 3 || orientation == 7)
            ? 1
            : 0)
            + ((Graphics.combineTransform(transform, orientation) & 4) == 0 ? width : height)) / 2;
    }

    /**
     * Half of the clip extent along y for the combined transform; mirrored orientations round up.
     */
    private static int anchorY(byte transform, byte orientation, int width, int height) {
        // Same rule on the other axis with orientations 1, 6, 3 and 7: height 5, combined bit 4
        // clear and orientation 6 give (1 + 5) / 2 = 3. The chosen extent matches the one
        // drawKeyFrame and getKeyFrameBounds place along y.
        return (((orientation == 1 || orientation == 6 || orientation == 3 || orientation == 7)
            ? 1
            : 0)
            + ((Graphics.combineTransform(transform, orientation) & 4) == 0 ? height : width)) / 2;
    }

    /**
     * Parses the active {@code res/ks/<base>.bin} source into this manager's tables.
     */
    private boolean load() {
        DataInputStream stream = null;
        boolean result = true;
        // The same base name also forms the _ads.bin and _ad_<n>.bin paths that loadFrame opens.
        String path = "res/ks/" + this.source.basePath + ".bin";

        // Fields are read in a fixed order: four header booleans with an optional byte, the offset
        // mode, images, names, clips, the entry count with its lengths, then index maps. Any
        // change to the file layout must keep this order in step.
        try {
            stream = ResourceLoader.open(path);
            // The first flag is stored on the source, not on this manager.
            this.source.encrypted = ResourceLoader.readBoolean(stream);
            this.hasNames = ResourceLoader.readBoolean(stream);
            this.headerFlag = ResourceLoader.readBoolean(stream);
            if (ResourceLoader.readBoolean(stream)) {
                // A stored 0 means one extra byte per entry, so the value starts at 1; the byte is
                // present only when the preceding flag is true.
                this.extraBytesPerEntry = (byte)(stream.readByte() + 1);
            }

            this.compactOffsets = ResourceLoader.readBoolean(stream);
            short imageTotal = stream.readShort();
            // A zero or negative count leaves images null, which prepareImages and releaseImages
            // test before indexing.
            if (imageTotal > 0) {
                if (this.images == null) {
                    this.images = new ResourceEntry[imageTotal];
                }

                for (short imageIdx = 0; imageIdx < imageTotal; imageIdx++) {
                    this.images[imageIdx] = new ResourceEntry();
                    this.images[imageIdx].read(stream);
                }
            }

            // Names exist only when the flag is set; a zero count leaves names null.
            if (this.hasNames) {
                short nameTotal = stream.readShort();
                if (nameTotal > 0) {
                    this.names = new String[nameTotal];

                    for (short nameIdx = 0; nameIdx < nameTotal; nameIdx++) {
                        this.names[nameIdx] = ResourceLoader.readString(stream);
                    }
                }
            }

            // Cleared first so that a zero clip count leaves clipData null, which makes
            // getLogicBox and getKeyFrameBounds report an error instead of measuring.
            this.clipData = null;
            this.clipCount = stream.readShort();
            if (this.clipCount > 0) {
                // Record i occupies indices 5*i to 5*i+4: type, two fields, width, height.
                // Example: three clips take fifteen shorts.
                this.clipData = new short[this.clipCount * 5];
                int clipIdx = 0;

                for (short clipSlot = 0; clipSlot < this.clipCount; clipSlot++) {
                    this.clipData[clipIdx++] = stream.readShort();
                    this.clipData[clipIdx++] = stream.readShort();
                    this.clipData[clipIdx++] = stream.readShort();
                    this.clipData[clipIdx++] = stream.readShort();
                    this.clipData[clipIdx++] = stream.readShort();
                }
            }

            short frameTotal = stream.readShort();
            // Slots are only reserved here; their contents are parsed on demand by loadFrame.
            if (frameTotal > 0 && this.frames == null) {
                this.frames = new AnimationData[frameTotal];
            }

            // The length table exists only in the shared-file layout; in the per-file layout
            // frameOffsets stays null.
            if (!this.compactOffsets) {
                this.frameOffsets = new int[frameTotal];

                for (short frameIdx = 0; frameIdx < frameTotal; frameIdx++) {
                    this.frameOffsets[frameIdx] = stream.readInt();
                }
            }

            short animationTotal = stream.readShort();
            this.animations = new IndexMap[animationTotal];

            for (int animationIdx = 0; animationIdx < animationTotal; animationIdx++) {
                // Each IndexMap reads its own record from the stream, so the length of that record
                // is defined by IndexMap.
                this.animations[animationIdx] = new IndexMap(stream);
            }
        } catch (Exception e) {
            // Any exception, including a truncated file, is printed and turns the result to false;
            // the stream is closed in finally either way.
            System.out.println("[loadAnimManager: " + path + " error " + e + "]");
            e.printStackTrace();
            result = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Maps a remapped clip index to one of the private clip type ordinals.
     */
    private static short mapType(int clipType) {
        // Every int falls into one band: below 6409 is kind 0 (image from the image table),
        // exactly 6409 kind 3 (outlined rectangle), 6410 to 6665 kind 4 (skipped when drawing and
        // measuring), 6666 kind 1 (filled rectangle), and 6667 and above kind 2 (text whose index
        // is the type minus 6667, so 6670 names text 3).
        short kind = -1;
        if (clipType < 6409) {
            kind = 0;
        } else if (clipType < 6410) {
            kind = 3;
        } else if (clipType <= 6665) {
            kind = 4;
        } else if (clipType == 6666) {
            kind = 1;
        } else if (clipType >= 6667) {
            kind = 2;
        } else {
            ScratchBuffer.reset();
        }

        return kind;
    }

    /**
     * Writes the logic boxes of an action's first keyframe into {@code destination} as
     * left, top, width, height quadruples offset by the origin.
     * Returns the number of boxes written, or {@code -1} on invalid animation state, or {@code -2}
     * when {@code destination} is too small for the boxes.
     */
    public final int getLogicBox(
        int[] destination,
        int frameIndex,
        int animationIndex,
        int originX,
        int originY
    ) {
        // Only slots already filled by loadFrame count; this method never loads an entry itself.
        if (this.frames != null && frameIndex < this.frames.length && frameIndex >= 0) {
            AnimationData frame = this.frames[frameIndex];
            int boxCount = 0;
            // A null destination is reported as -1 before the entry and the clip table are
            // checked.
            if (destination == null) {
                boxCount = -1;
            } else if (frame != null && this.clipData != null) {
                // Index 0 passes even when the entry has no sequences; any other index must be
                // below getSequenceCount.
                if (animationIndex < 0 || animationIndex > 0 && animationIndex >= frame.getSequenceCount()) {
                    System.out.println("actionId or frameId - Array index out of bounds");
                    boxCount = -1;
                } else {
                    // Only the first keyframe of the action is boxed; its tile value selects a
                    // start and count pair in tileRanges.
                    int sequence = frame.getFrameTile(animationIndex, 0);
                    byte frameFlags = frame.getFrameFlags(animationIndex, 0);
                    // tileRanges holds a start and count per tile record, with the start already
                    // scaled to a position in tiles, so clip k of the record sits at tiles[start +
                    // 4*k] to tiles[start + 4*k + 3].
                    short clipStart = frame.tileRanges[sequence * 2];
                    short clipTotal = frame.tileRanges[sequence * 2 + 1];

                    for (int clipPass = 0; clipPass < clipTotal; clipPass++) {
                        short clipIndex = frame.tiles[clipPass * 4 + clipStart];
                        int instanceX = frame.tiles[clipPass * 4 + clipStart + 1];
                        int instanceY = frame.tiles[clipPass * 4 + clipStart + 2];
                        byte instanceFlags = (byte)frame.tiles[clipPass * 4 + clipStart + 3];
                        if (clipIndex >= this.clipCount) {
                            System.out.println("clipID - Array index out of bounds");
                            continue;
                        }

                        int clipBase = clipIndex * 5;
                        int clipType = this.clipData[clipBase + 0];
                        short width = this.clipData[clipBase + 3];
                        short height = this.clipData[clipBase + 4];
                        // Only the band that mapType treats as kind 4 can produce a box, and after
                        // subtracting 6410 only stored type 6414 is kept, so image, rectangle and
                        // text clips never appear here.
                        if (clipType < 6410 || clipType > 6665) {
                            continue;
                        }

                        clipType -= 6410;
                        if (clipType != 4) {
                            continue;
                        }

                        // Bit 2 of the frame flags negates x, bit 1 negates y, and a clear bit 4
                        // exchanges the two offsets; drawKeyFrame and getKeyFrameBounds take the
                        // same steps.
                        if ((frameFlags & 2) != 0) {
                            instanceX = -instanceX;
                        }
                        if ((frameFlags & 1) != 0) {
                            instanceY = -instanceY;
                        }
                        if ((frameFlags & 4) == 0) {
                            int swapTmp = instanceY;
                            instanceY = instanceX;
                            instanceX = swapTmp;
                        }

                        // Width and height trade places when the combined transform's bit 4 is
                        // clear, in step with the offset swap above.
                        boolean swapXY = (Graphics.combineTransform(instanceFlags, frameFlags) & 4) != 0;
                        if (!swapXY) {
                            short swapTmp = height;
                            height = width;
                            width = swapTmp;
                        }

                        // Example with origin (0, 0), tile offsets (10, 20), frame flags 0, a clip
                        // 8 wide and 6 high and a combined transform with bit 4 clear: the offsets
                        // swap to instanceY 10 and instanceX 20 and the sizes to height 8 and
                        // width 6, so left is 10 - 4 = 6 and top is 20 - 3 = 17. Half sizes here
                        // round down whatever the orientation.
                        int left = instanceY - height / 2 + originX;
                        int top = instanceX - width / 2 + originY;
                        // Capacity is checked before each write; on overflow the boxes already
                        // written stay in destination, but the return value becomes -2, so their
                        // count is not reported.
                        if (destination.length < boxCount * 4 + 4) {
                            boxCount = -2;
                            break;
                        }

                        // Each box is left, top, then the swapped extents: in the example above
                        // the third slot gets 8 and the fourth 6.
                        destination[boxCount * 4 + 0] = left;
                        destination[boxCount * 4 + 1] = top;
                        destination[boxCount * 4 + 2] = height;
                        destination[boxCount * 4 + 3] = width;
                        boxCount++;
                    }
                }
            } else {
                // Reached when the entry slot has not been loaded or the clip table is empty.
                System.out.println("null pointer in drawKeyFrame");
                boxCount = -1;
            }

            return boxCount;
        } else {
            System.out.println("null pointer or Array index out of bounds in getLogicBox");
            return -1;
        }
    }

    /**
     * Loads a compact animation data entry when it is not already present.
     */
    final AnimationData loadFrame(int frameIndex) {
        // An out-of-range index or a missing slot table returns null without adding a user.
        if (this.frames != null && frameIndex >= 0 && frameIndex < this.frames.length) {
            if (this.frames[frameIndex] == null) {
                // The wanted list holds just the requested index; the loop below still walks every
                // slot so that, in the shared file, it can step past earlier records in order.
                int[] wanted = new int[]{frameIndex};
                if (this.frames != null) {
                    DataInputStream stream = null;

                    try {
                        // In the shared-file layout one stream is opened here and read forward
                        // through all records; the per-file layout opens a stream inside the loop
                        // only for the wanted slot.
                        if (!this.compactOffsets) {
                            stream = ResourceLoader.open("res/ks/" + this.source.basePath + "_ads.bin");
                        }

                        for (int frameSlot = 0; frameSlot < this.frames.length; frameSlot++) {
                            boolean needed = true;
                            boolean found = false;

                            for (int neededIndex = 0; neededIndex < wanted.length; neededIndex++) {
                                if (wanted[neededIndex] == frameSlot) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                needed = false;
                            }

                            if (this.compactOffsets) {
                                if (!needed) {
                                    continue;
                                }

                                stream = ResourceLoader.open("res/ks/" + this.source.basePath + "_ad_" + frameSlot + ".bin");
                            } else if (!needed) {
                                // Skipping uses the entry's stored byte length, so the stream
                                // lands on the next record only when that length equals what the
                                // parser below would have consumed.
                                stream.skip(this.frameOffsets[frameSlot]);
                                continue;
                            }

                            // A missing stream fails on the first read below and ends loading through the catch.
                            if (stream == null) {
                                System.out.println("error dataIn is null");
                            }

                            short[] tiles = null;
                            short[] sequenceTileRanges = null;
                            short[] entries = null;
                            short[] sequenceEntryRanges = null;
                            short[] links = null;
                            byte[] additionalBytes = null;
                            // Tile section: a record count, then a flag that selects byte-sized x
                            // and y offsets when nonzero, then a tile count per record, then four
                            // values per tile.
                            short tileRecordCount = stream.readShort();
                            byte useByteTileIndices = stream.readByte();
                            if (tileRecordCount > 0) {
                                sequenceTileRanges = new short[tileRecordCount * 2];
                                short rangeEnd = 0;
                                short rangeStart = 0;

                                for (short rangeIndex = 0; rangeIndex < tileRecordCount; rangeIndex++) {
                                    short tileCount = stream.readShort();
                                    // Each record stores its start as a position in tiles (tiles
                                    // so far times four) and then its tile count. Example: counts
                                    // 2 and 3 give ranges [0, 2, 8, 3] and a tiles array of 20
                                    // shorts.
                                    sequenceTileRanges[rangeStart++] = (short)(rangeEnd * 4);
                                    sequenceTileRanges[rangeStart++] = tileCount;
                                    rangeEnd = (short)(rangeEnd + tileCount);
                                }

                                tiles = new short[rangeEnd * 4];
                                int tileEntry = 0;

                                for (short tileIndex = 0; tileIndex < rangeEnd; tileIndex++) {
                                    tiles[tileEntry++] = stream.readShort();
                                    if (useByteTileIndices == 0) {
                                        tiles[tileEntry++] = stream.readShort();
                                        tiles[tileEntry++] = stream.readShort();
                                    } else {
                                        // Byte offsets are sign-extended by readByte, so they
                                        // cover -128 to 127.
                                        tiles[tileEntry++] = stream.readByte();
                                        tiles[tileEntry++] = stream.readByte();
                                    }

                                    // Flags are kept unsigned, 0 to 255; the draw code narrows
                                    // them back to a byte.
                                    tiles[tileEntry++] = (short)(stream.readByte() & 255);
                                }
                            }

                            // Entry section: the same start and count layout with two shorts per
                            // entry, so a record's start is the entries so far times two.
                            short frameRecordCount = stream.readShort();
                            if (frameRecordCount > 0) {
                                sequenceEntryRanges = new short[frameRecordCount * 2];
                                short rangeEnd = 0;
                                short rangeStart = 0;

                                for (short rangeIndex = 0; rangeIndex < frameRecordCount; rangeIndex++) {
                                    short entryCount = stream.readShort();
                                    sequenceEntryRanges[rangeStart++] = (short)(rangeEnd * 2);
                                    sequenceEntryRanges[rangeStart++] = entryCount;
                                    rangeEnd = (short)(rangeEnd + entryCount);
                                }

                                entries = new short[rangeEnd * 2];
                                // With no extra bytes declared, additionalBytes stays null for the
                                // AnimationData.
                                if (this.extraBytesPerEntry != 0) {
                                    additionalBytes = new byte[this.extraBytesPerEntry * rangeEnd];
                                }

                                int entryIndex = 0;
                                int additionalIndex = 0;

                                for (short entry = 0; entry < rangeEnd; entry++) {
                                    entries[entryIndex++] = stream.readShort();
                                    entries[entryIndex++] = stream.readShort();
                                    if (this.extraBytesPerEntry != 0) {
                                        switch (this.extraBytesPerEntry) {
                                            case 1:
                                                additionalBytes[additionalIndex++] = stream.readByte();
                                                break;
                                            case 2:
                                                additionalBytes[additionalIndex++] = stream.readByte();
                                                additionalBytes[additionalIndex++] = stream.readByte();
                                                break;
                                            case 3:
                                                additionalBytes[additionalIndex++] = stream.readByte();
                                                additionalBytes[additionalIndex++] = stream.readByte();
                                                additionalBytes[additionalIndex++] = stream.readByte();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                // The link table is read only when the header flag is set and at
                                // least one entry record exists.
                                if (this.hasNames) {
                                    short linkRecordCount = stream.readShort();
                                    links = new short[linkRecordCount * 4];
                                    int linkIndex = 0;

                                    for (short rangeIndex = 0; rangeIndex < linkRecordCount; rangeIndex++) {
                                        links[linkIndex++] = stream.readShort();
                                        links[linkIndex++] = stream.readShort();
                                        links[linkIndex++] = stream.readShort();
                                        links[linkIndex++] = stream.readShort();
                                    }
                                }
                            } else {
                                // An empty entry section also leaves entries null, so the check
                                // further down skips building this slot.
                                additionalBytes = null;
                            }

                            // The trailing short list is read even when no AnimationData is built,
                            // which keeps the shared stream positioned on the next record.
                            short extraCount = stream.readShort();
                            short[] extras = new short[extraCount];

                            for (short extraIndex = 0; extraIndex < extraCount; extraIndex++) {
                                extras[extraIndex] = stream.readShort();
                            }

                            // A slot is built only when both the tile and the entry sections are
                            // nonempty, and an already-filled slot is never replaced.
                            if (tiles != null && entries != null && this.frames[frameSlot] == null) {
                                this.frames[frameSlot] = new AnimationData(
                                    this,
                                    tiles,
                                    sequenceTileRanges,
                                    entries,
                                    sequenceEntryRanges,
                                    extras,
                                    links,
                                    additionalBytes
                                );
                            }
                        }

                        // In the per-file layout the stream is closed here once the loop ends; the
                        // shared stream is closed in finally.
                        if (this.compactOffsets && stream != null) {
                            stream.close();
                            stream = null;
                        }
                    } catch (Exception e) {
                        // Parse errors are printed and swallowed; the slot stays null and the
                        // method returns null for it.
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }

            // Every call that finds or builds the entry adds one user, including repeat calls on
            // an already loaded slot, and releaseFrame removes one per call.
            if (this.frames[frameIndex] != null) {
                this.frames[frameIndex].addUser();
            }

            return this.frames[frameIndex];
        } else {
            return null;
        }
    }

    /**
     * Releases every loaded image, animation table, and text entry.
     */
    public final void dispose() {
        // Afterwards loadFrame and getAnimation return null and getLogicBox returns -1, since they
        // test the arrays nulled here.
        this.clipData = null;
        int frameIndex;
        if (this.frames != null) {
            for (frameIndex = 0; frameIndex < this.frames.length; frameIndex++) {
                if (this.frames[frameIndex] != null) {
                    // Each entry's data is cleared before its slot is dropped, whatever its user
                    // count.
                    this.frames[frameIndex].clearData();
                    this.frames[frameIndex] = null;
                }
            }
        }

        this.frames = null;
        this.frameOffsets = null;
        if (this.names != null) {
            for (frameIndex = 0; frameIndex < this.names.length; frameIndex++) {
                this.names[frameIndex] = null;
            }
        }

        this.names = null;
        if (this.animations != null) {
            for (frameIndex = 0; frameIndex < this.animations.length; frameIndex++) {
                if (this.animations[frameIndex] != null) {
                    this.animations[frameIndex].reset();
                }
                this.animations[frameIndex] = null;
            }
        }

        this.animations = null;
        if (this.images != null) {
            for (frameIndex = 0; frameIndex < this.images.length; frameIndex++) {
                if (this.images[frameIndex] != null) {
                    // Images are cleared regardless of references still held through
                    // prepareImages.
                    this.images[frameIndex].clear();
                    this.images[frameIndex] = null;
                }
            }

            this.images = null;
        }

        if (this.multiImages != null) {
            for (frameIndex = 0; frameIndex < this.multiImages.length; frameIndex++) {
                if (this.multiImages[frameIndex] != null) {
                    for (int imageIndex = 0; imageIndex < this.multiImages[frameIndex].length; imageIndex++) {
                        this.multiImages[frameIndex][imageIndex].clear();
                        this.multiImages[frameIndex][imageIndex] = null;
                    }

                    this.multiImages[frameIndex] = null;
                }
            }

            this.multiImages = null;
        }
    }

    /**
     * Loads any image referenced by a sprite's current frame and adds one reference.
     */
    final void prepareImages(Sprite sprite) {
        // Each frameTable entry adds one reference, duplicates included, to match the releases in
        // releaseImages.
        if (sprite != null) {
            // The table holds image indexes before remapping; with an IndexMap each one is
            // translated first, exactly as releaseImages does, so both touch the same entries.
            short[] frameTable = sprite.getFrameTable();
            if (frameTable != null) {
                IndexMap remap = sprite.indexMap;

                for (int idx = 0; idx < frameTable.length; idx++) {
                    short imageIndex = frameTable[idx];
                    if (remap != null) {
                        imageIndex = remap.remapIndex(imageIndex);
                    }

                    // Indexes that fall outside the image table after remapping are skipped and
                    // take no reference.
                    if (this.images != null && imageIndex >= 0 && imageIndex < this.images.length) {
                        // An entry whose image is still null is loaded here; drawKeyFrame calls
                        // getImage without loading, so this must run before the frame is drawn.
                        if (this.images[imageIndex] != null && this.images[imageIndex].getImage() == null) {
                            this.images[imageIndex].load(this.source.resourcePack);
                        }

                        if (this.images[imageIndex] != null) {
                            this.images[imageIndex].addRef();
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the visible logical bounds for a keyframe and stores them on the sprite.
     */
    final void getKeyFrameBounds(Sprite sprite, int actionId, int frameId) {
        // Works on the sprite's loaded entry, so loadFrame must have filled it; the bounds are
        // relative to the sprite origin, with no screen position added.
        AnimationData actorData = sprite.animation;
        if (actorData != null && this.clipData != null && actorData.tiles != null) {
            // Index 0 is accepted even with no sequences or frames; any other action or frame
            // index must be in range.
            if (actionId < 0 || actionId > 0 && actionId >= actorData.getSequenceCount()) {
                System.out.println("actionId or frameId - Array index out of bounds");
                return;
            }

            if (frameId < 0 || frameId > 0 && frameId >= actorData.getFrameCount(actionId)) {
                System.out.println("actionId or frameId - Array index out of bounds");
                return;
            }

            boolean hasBounds = false;
            // -32768 marks the absence of bounds; it stays in all four fields when every clip is
            // skipped or out of range.
            sprite.boundLeft = -32768;
            sprite.boundTop = -32768;
            sprite.boundRight = -32768;
            sprite.boundBottom = -32768;
            int sequence = actorData.getFrameTile(actionId, frameId);
            byte frameFlags = actorData.getFrameFlags(actionId, frameId);
            short clipStart = actorData.tileRanges[sequence * 2];
            short clipTotal = actorData.tileRanges[sequence * 2 + 1];

            for (int clipPass = 0; clipPass < clipTotal; clipPass++) {
                short clipIndex = actorData.tiles[clipPass * 4 + clipStart];
                int instanceX = actorData.tiles[clipPass * 4 + clipStart + 1];
                int instanceY = actorData.tiles[clipPass * 4 + clipStart + 2];
                byte instanceFlags = (byte)actorData.tiles[clipPass * 4 + clipStart + 3];
                if (clipIndex >= this.clipCount) {
                    System.out.println("clipID - Array index out of bounds");
                    continue;
                }

                int clipBase = clipIndex * 5;
                int clipType = this.clipData[clipBase + 0];
                short width = this.clipData[clipBase + 3];
                short height = this.clipData[clipBase + 4];
                // Kind 4 clips, which getLogicBox boxes, add nothing to the visible bounds. The
                // sprite's IndexMap is not applied, since only the clip table's sizes are used
                // here.
                short clipKind = mapType(clipType);
                if (clipKind == 4) {
                    continue;
                }

                if (clipKind == 2) {
                    // Text clips drop their own transform flags even when the lookup fails, in
                    // which case the clip table's width and height are kept.
                    instanceFlags = 0;
                    TextBank messages = this.source.texts;
                    clipType -= 6667;
                    String text = messages.getText(clipType);
                    if (text != null) {
                        // Text size comes from the current font, not from the clip table.
                        width = (short)TextPainter.stringWidth(text);
                        height = (short)TextPainter.lineHeightValue();
                        instanceFlags = 0;
                    }
                }

                if ((frameFlags & 2) != 0) {
                    instanceX = -instanceX;
                }
                if ((frameFlags & 1) != 0) {
                    instanceY = -instanceY;
                }
                if ((frameFlags & 4) == 0) {
                    int swapTmp = instanceY;
                    instanceY = instanceX;
                    instanceX = swapTmp;
                }

                boolean swapXY = (Graphics.combineTransform(instanceFlags, frameFlags) & 4) != 0;
                short logicWidth;
                short logicHeight;
                if (swapXY) {
                    logicWidth = width;
                    logicHeight = height;
                } else {
                    logicWidth = height;
                    logicHeight = width;
                }

                // Here the half extents come from anchorX and anchorY, so odd sizes round up for
                // mirrored orientations and the box lines up with where drawKeyFrame places the
                // clip.
                int anchorX = anchorX(instanceFlags, frameFlags, width, height);
                int anchorY = anchorY(instanceFlags, frameFlags, width, height);
                int left = instanceY - anchorX;
                int top = instanceX - anchorY;
                // right adds the extent along x (logicHeight) and bottom the extent along y
                // (logicWidth). Example: left 6, top 17, logicHeight 8 and logicWidth 6 give right
                // 14 and bottom 23.
                int right = left + logicHeight;
                int bottom = top + logicWidth;
                // The first counted clip sets all four edges and later clips only widen them,
                // giving the union of all clip boxes.
                if (!hasBounds) {
                    hasBounds = true;
                    // Casting to short wraps any value outside -32768 to 32767.
                    sprite.boundLeft = (short)left;
                    sprite.boundTop = (short)top;
                    sprite.boundRight = (short)right;
                    sprite.boundBottom = (short)bottom;
                } else {
                    if (left < sprite.boundLeft) {
                        sprite.boundLeft = (short)left;
                    }
                    if (top < sprite.boundTop) {
                        sprite.boundTop = (short)top;
                    }
                    if (right > sprite.boundRight) {
                        sprite.boundRight = (short)right;
                    }
                    if (bottom > sprite.boundBottom) {
                        sprite.boundBottom = (short)bottom;
                    }
                }
            }
        } else {
            System.out.println("null pointer in getKeyFrameBounds");
        }
    }

    /**
     * Draws a sprite's current keyframe at ({@code x}, {@code y}). Image clips are drawn from the
     * image table; the other clip kinds from {@link #mapType} go to {@link Graphics} rectangle calls
     * or to {@link TextPainter}.
     * <p>
     * {@code flipped} combines transform 2 into the frame flags; {@code colors} is passed to every
     * draw call.
     */
    public final void drawKeyFrame(Graphics graphics, Sprite sprite, int x, int y, boolean flipped, short[] colors) {
        if (sprite != null) {
            // The keyframe shown is taken from the sprite's current sequence and frame.
            short actionId = sprite.sequence;
            short frameId = sprite.frame;
            if (sprite != null) {
                AnimationData actorData = sprite.animation;
                IndexMap remap = sprite.indexMap;
                if (actorData != null && actorData.tiles != null && actorData.tileRanges != null) {
                    if (actionId < 0 || actionId > 0 && actionId >= actorData.getSequenceCount()) {
                        System.out.println("==[actionId or frameId - Array index out of bounds]==");
                        return;
                    }

                    if (frameId < 0 || frameId > 0 && frameId >= actorData.getFrameCount(actionId)) {
                        System.out.println("==[actionId or frameId - Array index out of bounds]==");
                        return;
                    }

                    int sequence = actorData.getFrameTile(actionId, frameId);
                    byte frameFlags = actorData.getFrameFlags(actionId, frameId);
                    // The flip is folded into the frame flags before the offsets are adjusted, so
                    // it affects both the offset mirroring below and each clip's combined
                    // transform.
                    if (flipped) {
                        frameFlags = Graphics.combineTransform(frameFlags, (byte)2);
                    }

                    short clipStart = actorData.tileRanges[sequence * 2];
                    int clipTotal = actorData.tileRanges[sequence * 2 + 1];
                    // The loop then runs up to this value inclusive, which visits the same clips
                    // as a less-than loop over the count; a zero count draws nothing.
                    clipTotal--;

                    ResourceEntry spriteImage = null;

                    for (int clipPass = 0; clipPass <= clipTotal; clipPass++) {
                        short clipIndex = actorData.tiles[clipPass * 4 + clipStart];
                        short instanceX = actorData.tiles[clipPass * 4 + clipStart + 1];
                        short instanceY = actorData.tiles[clipPass * 4 + clipStart + 2];
                        byte instanceFlags = (byte)actorData.tiles[clipPass * 4 + clipStart + 3];
                        if (clipIndex >= this.clipCount) {
                            System.out.println("clipID - Array index out of bounds");
                            continue;
                        }

                        int clipBase = clipIndex * 5;
                        short clipType = this.clipData[clipBase + 0];
                        short rectWidth = this.clipData[clipBase + 1];
                        short rectHeight = this.clipData[clipBase + 2];
                        short width = this.clipData[clipBase + 3];
                        short height = this.clipData[clipBase + 4];
                        int packedColor = 0;
                        short clipKind = mapType(clipType);
                        if (clipKind == 4) {
                            continue;
                        }

                        if (clipKind == 1 || clipKind == 2 || clipKind == 3) {
                            // The two clip fields pack into one 32-bit color, the first as the
                            // high half and the second as the low half; the mask on the second
                            // stops sign extension. Example: fields 0x12 and -1 give 0x0012FFFF.
                            packedColor = (rectWidth << 16 & -65536) + (65535 & rectHeight);
                            if (clipKind == 2) {
                                // The text is measured only to size the anchor; drawing fetches
                                // the same string again below.
                                String text = this.source.texts.getText(clipType - 6667);
                                width = (short)TextPainter.stringWidth(text);
                                height = (short)TextPainter.lineHeightValue();
                                instanceFlags = 0;
                            }
                        } else {
                            // Only image clips go through the sprite's IndexMap, so one clip table
                            // can point at different images per sprite.
                            if (remap != null) {
                                clipType = remap.remapIndex((short)clipType);
                            }

                            spriteImage = null;
                            if (clipType >= 0 && clipType < this.images.length) {
                                spriteImage = this.images[clipType];
                            }

                            // A missing image returns from the whole method, so the clips after it
                            // in this keyframe are not drawn either.
                            if (spriteImage == null) {
                                System.out.println("kImg is null in drawKeyFrame");
                                return;
                            }
                        }

                        int adjustedX;
                        if ((frameFlags & 2) != 0) {
                            adjustedX = -instanceX;
                        } else {
                            adjustedX = instanceX;
                        }

                        int adjustedY;
                        if ((frameFlags & 1) != 0) {
                            adjustedY = -instanceY;
                        } else {
                            adjustedY = instanceY;
                        }

                        if ((frameFlags & 4) == 0) {
                            int swapTmp = adjustedY;
                            adjustedY = adjustedX;
                            adjustedX = swapTmp;
                        }

                        byte finalFlags = Graphics.combineTransform(instanceFlags, frameFlags);
                        short logicWidth;
                        short logicHeight;
                        if ((finalFlags & 4) != 0) {
                            logicWidth = width;
                            logicHeight = height;
                        } else {
                            logicWidth = height;
                            logicHeight = width;
                        }

                        int anchorX = anchorX(instanceFlags, frameFlags, width, height);
                        int anchorY = anchorY(instanceFlags, frameFlags, width, height);
                        // The swapped y offset moves along screen x and the swapped x offset along
                        // y, each pulled back by half the clip extent. Example: position (100,
                        // 50), adjustedX 20, adjustedY 10, anchorX 4 and anchorY 3 give (106, 67).
                        int finalX = x + (adjustedY - anchorX);
                        int finalY = y + (adjustedX - anchorY);
                        if (clipKind == 0) {
                            // Fields 1 and 2 go to drawRegion together with the clip's width,
                            // height and the combined transform.
                            Graphics.drawRegion(graphics, spriteImage.getImage(), finalX, finalY, rectWidth, rectHeight, width, height, finalFlags, colors);
                        } else if (clipKind == 1) {
                            // Rectangles have no transform of their own, so they take the
                            // transformed extents: logicHeight across and logicWidth down.
                            Graphics.fillRect(graphics, finalX, finalY, logicHeight, logicWidth, packedColor, colors);
                        } else if (clipKind == 3) {
                            Graphics.drawRect(graphics, finalX, finalY, logicHeight, logicWidth, packedColor, colors);
                        } else if (clipKind == 2) {
                            String text = this.source.texts.getText(clipType - 6667);
                            // Text is drawn at the anchored corner without any transform.
                            TextPainter.drawTextClipped(graphics, text, finalX, finalY, packedColor, colors);
                        }
                    }
                } else {
                    System.out.println("==[actorData is null in drawKeyFrame]==");
                }
            }
        }
    }

    /**
     * Drops one animation reference and clears the slot when no users remain.
     */
    final void releaseFrame(int index) {
        // Pairs with loadFrame: removeUser decides when no users remain, and only then is the slot
        // dropped, so a later loadFrame parses it from the file again.
        if (this.frames != null && index >= 0 && index < this.frames.length && this.frames[index] != null) {
            boolean removed = this.frames[index].removeUser();
            if (removed) {
                this.frames[index] = null;
            }
        }
    }

    /**
     * Drops image references used by a sprite's current frame.
     */
    final void releaseImages(Sprite sprite) {
        if (sprite != null) {
            short[] frameTable = sprite.getFrameTable();
            IndexMap remap = sprite.indexMap;
            // The frame table must match the one prepareImages saw; otherwise references are
            // dropped from entries that never received them.
            if (this.images != null && frameTable != null) {
                for (int idx = 0; idx < frameTable.length; idx++) {
                    short imageIndex = frameTable[idx];
                    if (remap != null) {
                        imageIndex = remap.remapIndex(imageIndex);
                    }

                    if (imageIndex < this.images.length && imageIndex >= 0) {
                        this.images[imageIndex].release();
                    }
                }
            }
        }
    }

    /**
     * Returns an indexed animation map from this resource.
     */
    public final IndexMap getAnimation(int index) {
        // Returns null when the table is missing, which includes after dispose, or when the index
        // is out of range.
        return this.animations != null && index >= 0 && index < this.animations.length ? this.animations[index]
            : null;
    }
}
