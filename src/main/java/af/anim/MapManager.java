/*
 * Loads one map from binary resources: its tile layers, placed tiles, the data of one chosen
 * variant and the list of images its style uses. It then keeps a view rectangle clamped to the map
 * and a tile-aligned buffer area around it. All state is static and shared, so the order of calls
 * matters. loadMap sets the tile size, grid size and layers that the other methods read. initView
 * must come after it, because it sizes the buffer from those values. unload drops the map and the
 * images and clears the sizing flag, so the next loadMap and initView start again.
 */
package af.anim;

import app.platform.Bitmap2;
import app.platform.GameView;
import app.platform.Graphics;
import app.platform.ResourceLoader;
import app.util.ResourcePack;
import app.util.ScratchBuffer;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MapManager {
    /**
     * Selects buffer setup in initView: 1 or 2 creates the buffer bitmap, 2 also creates the
     * visited grid and its bitmap. reset sets it to 0, so neither is created.
     */
    private static int mode = 1;
    /**
     * markVisited returns false unless this is true and mode is 2.
     */
    private static boolean active = false;
    private static int mapVersion;
    private static short mapId;
    /**
     * One short per tile, stored column by column, so tile (c, r) is at c * mapRows + r, which is
     * the index tileAt uses.
     */
    private static short[] baseLayer;
    private static short[] overlayLayer;
    private static short[] topLayer;
    /**
     * The image dictionary is read only while this is null, so it survives between maps until
     * unload clears it.
     */
    private static ResourceEntry[] mapImages;
    private static short[] styleEntries;
    /**
     * Maps each dictionary image index to a replacement index for the chosen variant, or to -1
     * when there is none.
     */
    private static short[] imageRemap;
    private static byte flags;
    public static int mapCols;
    public static int mapRows;
    public static short tileWidth;
    public static short tileHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static int viewX;
    private static int viewY;
    private static int prevX;
    private static int prevY;
    /**
     * Added to the view position when computing the tile-aligned buffer area in markVisited and
     * overlapsView.
     */
    private static int offsetX;
    private static int offsetY;
    private static Bitmap2 bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Starts at the screen width; initView lowers it to the map's pixel width when the map is
     * narrower, so clampView can pin the view at 0.
     */
    private static int viewWidth = GameView.viewWidth;
    private static int viewHeight = GameView.viewHeight;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Indexed [buffer column][buffer row] relative to the buffer's first tile; markVisited sets
     * entries and initView reallocates it.
     */
    private static boolean[][] visited;
    /**
     * Makes initView size the buffer only once per map; unload clears it.
     */
    private static boolean sized = false;
    private static boolean needsRedraw = true;
    private static int bufferCols;
    private static int bufferRows;
    private static Bitmap2 visitImage;
    private static Graphics visitGraphics;
    private static int pendingIndex = 0;
    public static int cellScale = 8;
    public static int pageLimit = 20;
    public static int chunkSize = 16;

    public static void reset() {
        mode = 0;
    }

    /**
     * Does nothing unless all three vectors are non-null. An error in any of the three files is
     * printed, and loading goes on with whatever was read before it, so fields can keep values
     * from an earlier map.
     */
    public static void loadMap(final int mapIndex, final int variant, final Vector bgTiles, final Vector objTiles, final Vector subTiles, final ResourcePack resources) {
        if (bgTiles != null && objTiles != null && subTiles != null) {
            bgTiles.removeAllElements();
            objTiles.removeAllElements();
            subTiles.removeAllElements();
            DataInputStream istream = null;
            // True on the first load and after unload, which nulls the dictionary.
            if (MapManager.mapImages == null) {
                try {
                    istream = ResourceLoader.open("res/ks/mapImgsDic.bin");
                    final int imgCount = istream.readShort();
                    MapManager.mapImages = new ResourceEntry[imgCount];
                    for (int k = 0; k < imgCount; ++k) {
                        MapManager.mapImages[k] = new ResourceEntry();
                        MapManager.mapImages[k].read(istream);
                    }
                    // ScratchBuffer.reset runs on both the success and the failure path of every
                    // file read here.
                    ScratchBuffer.reset();
                }
                catch (Exception ex) {
                    ScratchBuffer.reset();
                    ex.printStackTrace();
                }
                finally {
                    if (istream != null) {
                        try {
                            istream.close();
                        }
                        catch (IOException ex2) {}
                        istream = null;
                    }
                }
            }
            final String filename = "res/ks/map_" + mapIndex + ".bin";
            try {
                istream = ResourceLoader.open(filename);
                MapManager.mapVersion = istream.readInt();
                MapManager.mapId = istream.readShort();
                MapManager.tileWidth = istream.readShort();
                MapManager.tileHeight = istream.readShort();
                MapManager.mapCols = istream.readShort();
                MapManager.mapRows = istream.readShort();
                // Pixel size is tiles times tile size; for example, 20 columns of 16 px give 320.
                MapManager.mapPixelWidth = MapManager.mapCols * MapManager.tileWidth;
                MapManager.mapPixelHeight = MapManager.mapRows * MapManager.tileHeight;
                MapManager.flags = istream.readByte();
                short[][] replaceImgs = null;
                // Flag bits: 0x1 base layer, 0x2 overlay, 0x4 top layer, 0x8 background tiles,
                // 0x10 object tiles, 0x20 per-variant tile data. A layer whose bit is clear is not
                // reassigned here.
                if ((MapManager.flags & 0x1) != 0x0) {
                    MapManager.baseLayer = new short[MapManager.mapCols * MapManager.mapRows];
                    int layerIdx = 0;
                    // The outer loop runs over columns to match the column-major index used by
                    // tileAt.
                    for (int column = 0; column < MapManager.mapCols; ++column) {
                        for (int row = 0; row < MapManager.mapRows; ++row) {
                            MapManager.baseLayer[layerIdx++] = istream.readShort();
                        }
                    }
                }
                if ((MapManager.flags & 0x2) != 0x0) {
                    MapManager.overlayLayer = new short[MapManager.mapCols * MapManager.mapRows];
                    int layerIdx = 0;
                    for (int column = 0; column < MapManager.mapCols; ++column) {
                        for (int row = 0; row < MapManager.mapRows; ++row) {
                            MapManager.overlayLayer[layerIdx++] = istream.readShort();
                        }
                    }
                }
                if ((MapManager.flags & 0x4) != 0x0) {
                    MapManager.topLayer = new short[MapManager.mapCols * MapManager.mapRows];
                    int layerIdx = 0;
                    for (int column = 0; column < MapManager.mapCols; ++column) {
                        for (int row = 0; row < MapManager.mapRows; ++row) {
                            MapManager.topLayer[layerIdx++] = istream.readShort();
                        }
                    }
                }
                if ((MapManager.flags & 0x8) != 0x0) {
                    final int bgTileCount = istream.readShort();
                    for (int k = 0; k < bgTileCount; ++k) {
                        readTile(bgTiles, istream);
                    }
                }
                if ((MapManager.flags & 0x10) != 0x0) {
                    final int objTileCount = istream.readShort();
                    for (int k = 0; k < objTileCount; ++k) {
                        readTile(objTiles, istream);
                    }
                }
                // Only the data of the requested variant is kept; the others are skipped.
                final int condCount = istream.readShort();
                // The count is read whatever flag 0x20 says, because the image-replacement section
                // below has one block per variant too.
                if ((MapManager.flags & 0x20) != 0x0) {
                    for (int j = 0; j < condCount; ++j) {
                        final TileInfo condInfo = new TileInfo();
                        // Each variant block holds a byte count of ids, those ids, a short tile
                        // count and then the tiles. Other variants skip the ids with skip(count *
                        // 2) but must parse their tiles through readTile(null), because a tile's
                        // length depends on its fields.
                        final int condTileCount = istream.readByte() & 0xFF;
                        // For the chosen variant, subTiles first gets a TileInfo holding only
                        // subIds, then that variant's tiles. A variant outside 0..condCount-1 adds
                        // nothing.
                        if (j == variant) {
                            condInfo.subIds = new short[condTileCount];
                            for (int k = 0; k < condTileCount; ++k) {
                                condInfo.subIds[k] = istream.readShort();
                            }
                            subTiles.addElement(condInfo);
                        }
                        else {
                            istream.skip(condTileCount * 2);
                        }
                        final int condSubCount = istream.readShort();
                        for (int k = 0; k < condSubCount; ++k) {
                            if (j == variant) {
                                readTile(subTiles, istream);
                            }
                            else {
                                readTile(null, istream);
                            }
                        }
                    }
                }
                // Each variant has a short pair count and then 4 bytes per pair, source image then
                // target image; only the chosen variant's pairs are kept.
                for (int j = 0; j < condCount; ++j) {
                    final int replaceCount = istream.readShort();
                    if (j == variant) {
                        replaceImgs = new short[replaceCount][2];
                        for (int k = 0; k < replaceCount; ++k) {
                            replaceImgs[k][0] = istream.readShort();
                            replaceImgs[k][1] = istream.readShort();
                        }
                    }
                    else {
                        istream.skip(replaceCount * 4);
                    }
                }
                MapManager.imageRemap = new short[MapManager.mapImages.length];
                // Every entry starts at -1. A pair is applied only when both indexes fall inside
                // the dictionary, and a later pair with the same source wins; for example, (3, 7)
                // sets imageRemap[3] to 7.
                for (int i = 0; i < MapManager.imageRemap.length; ++i) {
                    MapManager.imageRemap[i] = -1;
                }
                for (int i = 0; replaceImgs != null && i < replaceImgs.length; ++i) {
                    final short srcIdx = replaceImgs[i][0];
                    final short dstIdx = replaceImgs[i][1];
                    if (srcIdx >= 0 && srcIdx < MapManager.imageRemap.length && dstIdx >= 0 && dstIdx < MapManager.imageRemap.length) {
                        MapManager.imageRemap[srcIdx] = dstIdx;
                    }
                }
                ScratchBuffer.reset();
            }
            catch (Exception ex) {
                ScratchBuffer.reset();
                ex.printStackTrace();
            }
            finally {
                if (istream != null) {
                    try {
                        istream.close();
                    }
                    catch (IOException ex3) {}
                    istream = null;
                }
            }
            // The style file is named from the mapId read out of the map file, not from mapIndex.
            final String styleFile = "res/ks/mapStyle_" + MapManager.mapId + ".bin";
            short[] styleImages = null;
            try {
                istream = ResourceLoader.open(styleFile);
                final int styleCount = istream.readShort();
                // Each style entry is five shorts followed by an unsigned byte.
                MapManager.styleEntries = new short[styleCount * 6];
                int entryIdx = 0;
                for (int styleIdx = 0; styleIdx < styleCount; ++styleIdx) {
                    MapManager.styleEntries[entryIdx + 0] = istream.readShort();
                    MapManager.styleEntries[entryIdx + 1] = istream.readShort();
                    MapManager.styleEntries[entryIdx + 2] = istream.readShort();
                    MapManager.styleEntries[entryIdx + 3] = istream.readShort();
                    MapManager.styleEntries[entryIdx + 4] = istream.readShort();
                    // The sixth value is an unsigned byte, masked so it reads 0..255 instead of a
                    // negative short.
                    MapManager.styleEntries[entryIdx + 5] = (short)(istream.readByte() & 0xFF);
                    entryIdx += 6;
                }
                final int replaceMapCount = istream.readShort();
                // The dictionary indexes of the images this style draws with.
                styleImages = new short[replaceMapCount];
                for (int styleIdx = 0; styleIdx < replaceMapCount; ++styleIdx) {
                    styleImages[styleIdx] = istream.readShort();
                }
                ScratchBuffer.reset();
            }
            catch (Exception ex4) {
                ScratchBuffer.reset();
                ex4.printStackTrace();
            }
            finally {
                if (istream != null) {
                    try {
                        istream.close();
                    }
                    catch (IOException ex5) {}
                }
            }
            // For each remapped image, only the first matching entry in styleImages is replaced.
            // For example, {3, 5, 3} with imageRemap[3] = 7 becomes {7, 5, 3}. Images are visited
            // in ascending index, so a target written here can be matched again by a later source
            // index.
            for (int i = 0; MapManager.imageRemap != null && styleImages != null && i < MapManager.imageRemap.length; ++i) {
                if (MapManager.imageRemap[i] >= 0) {
                    for (int j = 0; j < styleImages.length; ++j) {
                        if (styleImages[j] == i) {
                            styleImages[j] = MapManager.imageRemap[i];
                            break;
                        }
                    }
                }
            }
            if (MapManager.mapImages != null && styleImages != null) {
                for (int i = 0; i < styleImages.length; ++i) {
                    final short imgId = styleImages[i];
                    // An image is loaded only when its index is in range, its entry exists and it
                    // has no image yet, so images shared between maps are not loaded twice.
                    if (MapManager.mapImages == null || imgId < 0 || imgId >= MapManager.mapImages.length || MapManager.mapImages[imgId] == null || MapManager.mapImages[imgId].getImage() != null) {
                        ScratchBuffer.reset();
                    }
                    else {
                        MapManager.mapImages[imgId].load(resources);
                    }
                }
            }
        }
    }

    /**
     * Reads one placed-tile record: unsigned byte column and row, variant, four frame shorts and
     * an alpha byte, then, only when variant > 0, a byte count of sub ids. With dest null the
     * record is just consumed, which keeps the stream aligned.
     */
    private static void readTile(final Vector dest, final DataInputStream istream) throws IOException {
        final TileInfo info = new TileInfo();
        info.col = (istream.readByte() & 0xFF);
        info.row = (istream.readByte() & 0xFF);
        info.variant = istream.readShort();
        info.frameX = istream.readShort();
        info.frameY = istream.readShort();
        info.frameW = istream.readShort();
        info.frameH = istream.readShort();
        info.alpha = istream.readByte();
        // Convert the tile position to the pixel centre of that tile.
        info.col = (short) (info.col * MapManager.tileWidth + MapManager.tileWidth / 2);
        info.row = (short) (info.row * MapManager.tileHeight + MapManager.tileHeight / 2);
        if (info.variant > 0) {
            final int subCount = istream.readByte() & 0xFF;
            // A count of zero leaves subIds null rather than an empty array.
            if (subCount > 0) {
                info.subIds = new short[subCount];
                for (int i = 0; i < subCount; ++i) {
                    info.subIds[i] = istream.readShort();
                }
            }
        }
        if (dest != null) {
            dest.addElement(info);
        }
    }

    /**
     * Returns whether the view really moved after clamping. For example, a request past the right
     * edge is clamped back to the same place and returns false.
     */
    public static boolean moveView(final int x, final int y) {
        MapManager.prevX = MapManager.viewX;
        MapManager.prevY = MapManager.viewY;
        MapManager.viewX = x;
        MapManager.viewY = y;
        clampView();
        return MapManager.prevX != MapManager.viewX || MapManager.prevY != MapManager.viewY;
    }

    /**
     * Takes a map-pixel rectangle. The buffer area starts at the view corner rounded down to a
     * tile and spans the buffer size rounded up. For example, with 16 px tiles, view left 37 gives
     * 32, and a buffer width of 336 gives right (336 + 32 + 15) / 16 * 16 = 368. The bounds are
     * inclusive, so a rectangle that only touches the area still returns true.
     */
    static boolean markVisited(final int left, final int top, final int right, final int bottom) {
        if (!MapManager.active || MapManager.mode != 2) {
            return false;
        }
        final int viewL = MapManager.viewX + MapManager.offsetX;
        final int viewT = MapManager.viewY + MapManager.offsetY;
        final int visL = viewL / MapManager.tileWidth * MapManager.tileWidth;
        final int visT = viewT / MapManager.tileHeight * MapManager.tileHeight;
        final int visR = (MapManager.bufferWidth + visL + MapManager.tileWidth - 1) / MapManager.tileWidth * MapManager.tileWidth;
        final int visB = (MapManager.bufferHeight + visT + MapManager.tileHeight - 1) / MapManager.tileHeight * MapManager.tileHeight;
        if (right < visL || left > visR || top > visB || bottom < visT) {
            return false;
        }
        final int ol = Math.max(visL, left);
        final int or2 = Math.min(visR, right);
        final int ot = Math.max(visT, top);
        final int ob = Math.min(visB, bottom);
        final int col0 = visL / MapManager.tileWidth;
        final int row0 = visT / MapManager.tileHeight;
        final int col2 = ol / MapManager.tileWidth;
        final int col3 = or2 / MapManager.tileWidth;
        // Cells are made relative to the buffer's first tile. A rectangle edge lying exactly on
        // visR or visB maps to one cell past the grid, and the range check drops it.
        for (int col4 = col2; col4 <= col3; ++col4) {
            final int row2 = ot / MapManager.tileHeight;
            final int row3 = ob / MapManager.tileHeight;
            for (int row4 = row2; row4 <= row3; ++row4) {
                final int ci = col4 - col0;
                final int ri = row4 - row0;
                if (ci >= 0 && ci < MapManager.bufferCols && ri >= 0 && ri < MapManager.bufferRows) {
                    MapManager.visited[ci][ri] = true;
                }
            }
        }
        return true;
    }

    /**
     * Sprite x and y are fixed point with 8 fraction bits, so >> 8 gives pixels. Unlike
     * markVisited, the comparisons are strict, so a sprite that only touches the buffer area does
     * not count.
     */
    public static boolean overlapsView(final Sprite s) {
        final int sl = (s.x >> 8) + s.boundLeft;
        final int st = (s.y >> 8) + s.boundTop;
        final int sr = (s.x >> 8) + s.boundRight;
        final int sb = (s.y >> 8) + s.boundBottom;
        final int vl = MapManager.viewX + MapManager.offsetX;
        final int vt = MapManager.viewY + MapManager.offsetY;
        final int bl = vl / MapManager.tileWidth * MapManager.tileWidth;
        final int bt = vt / MapManager.tileHeight * MapManager.tileHeight;
        final int br = (MapManager.bufferWidth + bl + MapManager.tileWidth - 1) / MapManager.tileWidth * MapManager.tileWidth;
        final int bb2 = (MapManager.bufferHeight + bt + MapManager.tileHeight - 1) / MapManager.tileHeight * MapManager.tileHeight;
        return sr > bl && sl < br && st < bb2 && sb > bt;
    }

    /**
     * x and y are in 1/256 pixel units, so col and row hold pixel coordinates, not tile indexes.
     * For example, x = 0x2800 is 40 px, which is tile column 2 with 16 px tiles. Positions outside
     * the map give -1, and baseLayer must be loaded.
     */
    public static short tileAt(final int x, final int y) {
        final int col = x >> 8;
        final int row = y >> 8;
        if (col >= 0 && col < MapManager.mapPixelWidth && row >= 0 && row < MapManager.mapPixelHeight) {
            return MapManager.baseLayer[col / MapManager.tileWidth * MapManager.mapRows + row / MapManager.tileHeight];
        }
        return -1;
    }

    public static void initView() {
        // Asking for a negative position makes clampView put the view at the map origin.
        MapManager.viewX = 0 - MapManager.viewWidth / 2;
        MapManager.viewY = 0 - MapManager.viewHeight / 2;
        clampView();
        MapManager.prevX = MapManager.viewX;
        MapManager.prevY = MapManager.viewY;
        MapManager.needsRedraw = true;
        if (MapManager.sized) {
            return;
        }
        MapManager.sized = true;
        // When the map is narrower than the screen, the buffer covers the whole map and the view
        // width shrinks to match, which keeps viewX at 0.
        if (GameView.viewWidth > MapManager.tileWidth * MapManager.mapCols) {
            MapManager.bufferCols = MapManager.mapCols;
            MapManager.viewWidth = MapManager.tileWidth * MapManager.mapCols;
        }
        else {
            // One spare column when the screen is an exact number of tiles wide, two otherwise, so
            // a view at any sub-tile offset is still covered. For example, with 16 px tiles a
            // width of 240 gives 16 columns and a width of 250 gives 17.
            MapManager.bufferCols = GameView.viewWidth / MapManager.tileWidth + ((GameView.viewWidth % MapManager.tileWidth == 0) ? 1 : 2);
            MapManager.viewWidth = GameView.viewWidth;
        }
        MapManager.bufferWidth = MapManager.tileWidth * MapManager.bufferCols;
        if (GameView.viewHeight > MapManager.tileHeight * MapManager.mapRows) {
            MapManager.bufferRows = MapManager.mapRows;
            MapManager.viewHeight = MapManager.tileHeight * MapManager.mapRows;
        }
        else {
            MapManager.bufferRows = GameView.viewHeight / MapManager.tileHeight + ((GameView.viewHeight % MapManager.tileHeight == 0) ? 1 : 2);
            MapManager.viewHeight = GameView.viewHeight;
        }
        MapManager.bufferHeight = MapManager.tileHeight * MapManager.bufferRows;
        // Clamped again because viewWidth and viewHeight may have just shrunk.
        clampView();
        if (MapManager.mode == 2 || MapManager.mode == 1) {
            // An existing bitmap is reused and only its Graphics is fetched again; unload nulls
            // the bitmaps, so the next map gets new ones at its own size.
            if (MapManager.bufferImage == null) {
                MapManager.bufferImage = Bitmap2.create(MapManager.bufferWidth, MapManager.bufferHeight);
            }
            MapManager.bufferGraphics = MapManager.bufferImage.getGraphics();
        }
        if (MapManager.mode == 2) {
            MapManager.visited = new boolean[MapManager.bufferCols][MapManager.bufferRows];
            if (MapManager.visitImage == null) {
                MapManager.visitImage = Bitmap2.create(MapManager.bufferWidth, MapManager.bufferHeight);
            }
            MapManager.visitGraphics = MapManager.visitImage.getGraphics();
        }
    }

    /**
     * Tile size, grid size and view position are kept. Clearing sized and the dictionary makes the
     * next loadMap and initView rebuild everything else.
     */
    public static void unload() {
        MapManager.baseLayer = null;
        MapManager.overlayLayer = null;
        MapManager.topLayer = null;
        MapManager.bufferImage = null;
        MapManager.bufferGraphics = null;
        MapManager.visitImage = null;
        MapManager.visitGraphics = null;
        if (MapManager.mapImages != null) {
            for (int i = 0; i < MapManager.mapImages.length; ++i) {
                if (MapManager.mapImages[i] != null) {
                    MapManager.mapImages[i].clear();
                }
                MapManager.mapImages[i] = null;
            }
            MapManager.mapImages = null;
        }
        MapManager.styleEntries = null;
        MapManager.imageRemap = null;
        MapManager.needsRedraw = true;
        MapManager.sized = false;
    }

    /**
     * The upper bound is applied after the lower one, so a map smaller than the view would give a
     * negative position. initView avoids this by shrinking the view to the map.
     */
    private static void clampView() {
        if (MapManager.viewX < 0) {
            MapManager.viewX = 0;
        }
        if (MapManager.viewX > MapManager.mapPixelWidth - MapManager.viewWidth) {
            MapManager.viewX = MapManager.mapPixelWidth - MapManager.viewWidth;
        }
        if (MapManager.viewY < 0) {
            MapManager.viewY = 0;
        }
        if (MapManager.viewY > MapManager.mapPixelHeight - MapManager.viewHeight) {
            MapManager.viewY = MapManager.mapPixelHeight - MapManager.viewHeight;
        }
    }

}
