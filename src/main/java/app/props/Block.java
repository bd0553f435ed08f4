package app.props;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Block {

    public byte[] types; // Types of properties.
    public Vector items; // Properties of items in the block.
    PropertyTable table;

    public Block(PropertyTable table) {
        this.types = null;
        this.items = null;

        this.table = table;
    }

    /**
     * This reads only the types and creates empty items. Their values are read later by loadItems,
     * once every block exists. Counts are signed shorts.
     */
    public final void load(DataInputStream dis) throws IOException {

        // Read count of types.
        int typeCount = dis.readShort();
        this.types = new byte[typeCount]; // Count of types

        // Read types.
        for (int i = 0; i < this.types.length; i++) {
            this.types[i] = dis.readByte();
        }

        // Read count of items.
        int itCount = dis.readShort();
        // A count of zero or less leaves the block with no items.
        this.items = new Vector();

        // Add items to the this block.
        for (int i = 0; i < itCount; i++) {
            Item item = new Item(this);
            this.items.addElement(item);
        }
    }

    /**
     * Load items in this block, the types of the block must be loaded
     * before this method is called.
     *
     * @param dis where table is.
     */
    public final void loadItems(DataInputStream dis) throws IOException {

        // Read the items.
        for (int i = 0; i < items.size(); i++) {
            ((Item)items.elementAt(i)).load(dis);
        }
    }
}
