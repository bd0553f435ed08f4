package app.props;

import af.anim.GameContext;
import app.platform.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * PropertyTable is structure where data is stored in blocks and items.
 *
 * Method getItem() returns item from table. From this one can read values
 * like integers, references to other items or string (text).
 */
public final class PropertyTable {

    private GameContext   source;   // Context giving the base path of the file.
    private Block[]       blocks;   // Blocks of properties.

    /**
     * Creates a new property table.
     *
     * @param context the game context
     */
    public PropertyTable(GameContext context) {
        this.blocks = null;  // Blocks

        this.source = context;

        // Loading happens in the constructor. Any failure is only printed, which can leave blocks
        // null or partly filled.
        this.load();
    }

    /**
     * Loads the property file.
     */
    private void load() {
        DataInputStream dis = null;

        String path = "res/ks/" + source.getBasePath() + "_prop.bin";
        try {
            dis = ResourceLoader.open(path);

            // Block count.
            this.blocks = new Block[dis.readShort()];

            // First pass: every block gets its types and empty items. Item links can then point to
            // any block, even a later one.
            for (int i = 0; i < blocks.length; i++) {
                blocks[i] = new Block(this);
                blocks[i].load(dis);
            }

            // Second pass: item values are read in block order, matching the file layout.
            for (int i = 0; i < blocks.length; i++) {
                blocks[i].loadItems(dis);
            }

        } catch (Exception e) {

            // Something went wrong.
            e.printStackTrace();
        } finally {

            // Close the input stream if it is left open.
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ioe) {
                // Ignored.
            }
        }
    }

    /**
     * If wanted item can not be found method returns null.
     *
     * @param block the block number.
     * @param item the item number.
     *
     * @return the wanted item from the block at the wanted index.
     */
    public final Item getItem(int block, int item) {
        Item it = null;
        // Out-of-range block or item numbers give null and never throw.
        if ((block >= 0) && (block < blocks.length)) {

            Block b = blocks[block];

            if ((item >= 0) && (item < b.items.size())) {

                it = (Item)b.items.elementAt(item);

            }
        }

        return it;
    }

    /**
     * Release blocks to prepare further loading
     */
    public final void release() {
        // Calling this again after a release does nothing.
        if (blocks == null) {
            return;
        }

        for (int i = 0; i < blocks.length; i++) {
            Block b = blocks[i];
            b.types = null;
            if (b.items != null) {
                // Clear items
                for (int j = 0; j < b.items.size(); j++) {
                    ((Item)b.items.elementAt(j)).clear();
                }
            }
            // Each item is cleared before its block is dropped, so links between items are broken.
            blocks[i] = null;
        }

        blocks = null;
    }
}
