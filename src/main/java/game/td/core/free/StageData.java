/*
 * Item record. The int constructor copies one row of table 2 from MainMidlet.gameView's menuTable
 * into typed fields, narrowing most columns to byte or short. The no-argument constructor leaves
 * every field at zero, null or false.
 */
package game.td.core.free;

import app.props.Item;

public final class StageData {
    byte slot;
    byte category;
    short itemId;
    int price;
    int value;
    byte attackBonus;
    byte defenseBonus;
    byte speedBonus;
    byte rangeBonus;
    byte requiredLevel;
    byte critBonus;
    byte iconId;
    String title;
    String description;
    boolean owned;
    // GameScene reads these for items in card slots 2 and 3 (columns 13, 14 and 15; auraId is a
    // row of the battle's table 6).
    byte charm;
    byte training;
    byte auraId;

    /**
     * slot, value, charm, training and auraId are not assigned and keep the Java default of 0.
     */
    public StageData() {
        category = 0;
        itemId = 0;
        price = 0;
        attackBonus = 0;
        defenseBonus = 0;
        speedBonus = 0;
        rangeBonus = 0;
        requiredLevel = 0;
        critBonus = 0;
        iconId = 0;
        title = null;
        description = null;
        owned = false;
    }

    /**
     * Needs MainMidlet.gameView and its menuTable to be loaded. sceneId serves as both the table
     * row and the stored slot. A byte cast keeps only the low 8 bits, so a column value of 300 is
     * stored as 44.
     */
    public StageData(int sceneId) {
        category = 0;
        itemId = 0;
        price = 0;
        attackBonus = 0;
        defenseBonus = 0;
        speedBonus = 0;
        rangeBonus = 0;
        requiredLevel = 0;
        critBonus = 0;
        iconId = 0;
        title = null;
        description = null;
        owned = false;

        // Column map: 0 item id, 1 category, 2 value, 3 price, 4 attack, 5 defense, 6 required
        // level, 7 speed, 8 range, 9 crit, 10 icon, and 11 and 12 the title and description.
        Item sceneItem = MainMidlet.gameView.menuTable.getItem(2, sceneId);
        slot = (byte) sceneId;
        itemId = (short) sceneItem.getInt(0);
        category = (byte) sceneItem.getInt(1);
        price = sceneItem.getInt(3);
        attackBonus = (byte) sceneItem.getInt(4);
        defenseBonus = (byte) sceneItem.getInt(5);
        speedBonus = (byte) sceneItem.getInt(7);
        rangeBonus = (byte) sceneItem.getInt(8);
        critBonus = (byte) sceneItem.getInt(9);
        iconId = (byte) sceneItem.getInt(10);
        requiredLevel = (byte) sceneItem.getInt(6);
        title = sceneItem.getString(11);
        description = sceneItem.getString(12);
        charm = (byte) sceneItem.getInt(13);
        training = (byte) sceneItem.getInt(14);
        auraId = (byte) sceneItem.getInt(15);
        value = sceneItem.getInt(2);
    }
}
