package app.props;

import app.platform.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Item {

    private Vector values; // Values of the properties.
    private int index;
    Block block;
    public String text;

    public Item(Block block) {
        this.index = -1;
        this.block = null;
        this.text = null;

        this.block = block;
    }

    /**
     * Read the values. Values can be int, Item or String.
     *
     * @param list the list the values are added to
     * @param dis table input stream
     * @param types the types of the values
     */
    private void readValues(Vector list, DataInputStream dis, byte[] types) throws IOException {

        if ((list == null) || (dis == null) || (types == null)) {
            // Don't read values if there is null parameters.
            return;
        }

        int valType, itType, value;
        short index = 0;
        int i = 0;

        while (i < types.length) {
            valType = types[i];
            if (!(valType < 5)) {
                // Types from 5 up link to an item of block (type - 6).
                itType = valType - 5;
                // Type 5 gives block -1, so getItem always returns null for it; type 7, for
                // example, reads from block 1.
                index = (short)(itType - 1);
                valType = 5;
            }

            // A negative type reads no bytes and adds no entry, so every later value sits one
            // index below its type.
            switch (valType) {
                case 0:
                case 2:
                case 3:
                case 4: {
                    value = dis.readInt();
                    list.addElement(new Integer(value));
                    break;
                }
                case 1: {
                    String text = ResourceLoader.readString(dis);
                    list.addElement(text);
                    break;
                }
                case 5: {
                    value = dis.readInt();
                    // This works for any block because every block creates its empty items before
                    // any item loads its values. The linked item may not have its own values yet.
                    Item item = block.table.getItem(index, value);
                    list.addElement(item);
                    break;
                }
                default:
                    break;
            }

            i++;
        }
    }

    /** 
     *  Returns the index of this item in its block.
     */
    public final int getIndex() {
        int index = -1;
        if (this.block != null) {
            // Item does not override equals, so indexOf finds this exact object.
            index = block.items.indexOf(this);
        }
        // this.index is only ever -1, so an item outside its block reports -1.
        return (index < 0) ? this.index : index; // Falls back to the stored index.
    }

    /**
     * Get wanted integer from the item.
     *
     * @param index the index of wanted integer.
     *
     * @return the value at the wanted index, if the index is wrong or entry
     * is not a integer in this index result will be -1.
     */
    public final int getInt(int index) {
        // A stored -1 looks the same as a failed lookup. Types 2 and 3 are stored as Integer but
        // still return -1 here.
        int result = -1;

        // Values and types share one index only while no negative type has been skipped.
        if ((values != null) && (index >= 0) && (index < values.size()) &&
            (block != null) &&
            ((block.types[index] == 0) ||
             (block.types[index] == 4))) {

            result = ((Integer)values.elementAt(index)).intValue();
        }

        return result;
    }

    /**
     * Get wanted item from the item.
     *
     * @param index the index of wanted item.
     *
     * @return the value at the wanted index, if there is no item return null.
     */
    public final Item getItem(int index) {
        Item result = null;

        if ((values != null) && (index >= 0) && (index < values.size()) &&
            (block != null) &&
            (block.types[index] >= 5)) {

            result = (Item)values.elementAt(index);
        }

        return result;
    }

    /**
     * Get wanted string from the item.
     *
     * @param index the index of wanted string.
     *
     * @return the string at the wanted index, if the index is wrong or entry
     * is not a string in this index result will be null.
     */
    public final String getString(int index) {
        String result = null;

        if ((values != null) && (index >= 0) && (index < values.size()) &&
            (block != null) &&
            (block.types[index] == 1)) {

            result = (String)values.elementAt(index);
        }

        return result;
    }

    /**
     * Load the item.
     *
     * @param dis the input stream where table is.
     */
    public final void load(DataInputStream dis) throws IOException {

        // The item's text comes before its values in the stream.
        text = ResourceLoader.readString(dis);

        // Create vector where the properties of this item will be.
        values = new Vector();

        // Read the values of this item, values can be int, string or item.
        readValues(values, dis, block.types);
    }

    /**
     * Clear all references.
     */
    public final void clear() {
        // Linked items are not cleared, only the references to them.
        block = null;

        if (values != null) {
            values.removeAllElements();
            values = null;
        }
        text = null;
    }
}
