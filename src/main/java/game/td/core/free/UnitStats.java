/*
 * Skill stats loaded from row id of the owner scene's data table 8. Most effect columns are
 * narrowed to a byte. cooldown and range are pairs whose two entries both start at the table
 * value. hasRange is true only when column 7 is positive, and Monster.paintClipped uses it to
 * choose between a held effect and a play-once effect.
 */
package game.td.core.free;

import app.props.Item;

public final class UnitStats {

    GameScene owner;

    byte typeId;
    byte cost;
    boolean hasRange;
    byte xpBoost;
    int[] cooldown;
    boolean coolingDown;
    int[] range;
    boolean running;
    byte pierceType;
    byte splashType;
    int[] attackBoost;
    byte slowType;
    byte poisonType;
    byte curseType;
    byte freezeType;
    byte goldBoost;

    public UnitStats(int id, GameScene owner) {
        typeId = 0;
        cost = 0;
        hasRange = false;
        xpBoost = 0;
        cooldown = new int[2];
        coolingDown = false;
        range = new int[2];
        running = false;
        pierceType = 0;
        splashType = 0;
        attackBoost = new int[2];
        slowType = 0;
        poisonType = 0;
        curseType = 0;
        freezeType = 0;
        goldBoost = 0;

        this.owner = owner;
        Item item = this.owner.dataTable.getItem(8, id);
        // cost comes from the row's Item.getIndex(), not from a column.
        cost = (byte) item.getIndex();
        this.typeId = (byte) item.getInt(0);
        // Both pair entries start equal, so a column value of 300 gives cooldown {300, 300}.
        cooldown[0] = item.getInt(10);
        cooldown[1] = cooldown[0];
        range[0] = item.getInt(7);
        range[1] = range[0];
        // A range of zero or less leaves hasRange false.
        if (range[0] > 0) {
            hasRange = true;
        }
        pierceType = (byte) item.getInt(1);
        slowType = (byte) item.getInt(3);
        // Only attackBoost[1] is loaded, so [0] stays 0.
        attackBoost[1] = item.getInt(2);
        splashType = (byte) item.getInt(4);
        poisonType = (byte) item.getInt(5);
        curseType = (byte) item.getInt(6);
        freezeType = (byte) item.getInt(9);
        goldBoost = (byte) item.getInt(8);
        coolingDown = false;
    }
}
