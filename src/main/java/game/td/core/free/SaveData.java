/*
 * Plain record of one unit's saved level, stats, experience, name, unlock state and deck,
 * deployment and slot flags, with four item slots.
 */
package game.td.core.free;

public final class SaveData {
    byte level;
    int attack;
    int health;
    int range;
    int cost;
    byte speed;
    int experience;
    String name;
    byte growth;
    boolean unlocked;
    byte id;
    boolean inDeck;
    boolean deployed;
    byte slot;
    StageData[] items;
    byte[] itemIds;

    public SaveData() {
        inDeck = false;
        level = 1;
        attack = 0;
        health = 0;
        range = 0;
        cost = 0;
        speed = 0;
        experience = 0;
        growth = 0;
        unlocked = false;
        id = -1;
        deployed = false;
        slot = -1;
        // items starts as four null StageData references.
        items = new StageData[4];
        itemIds = new byte[4];

        // All three locals alias itemIds, so the four writes below set every entry to -1.
        byte[] slots = itemIds;
        byte[] slots1 = itemIds;
        byte[] slots2 = itemIds;
        itemIds[3] = -1;
        slots2[2] = -1;
        slots1[1] = -1;
        slots[0] = -1;
        name = null;
    }
}
