package game.td.core.free;

/**
 * Save slots use -1 to mean none, in slotIds, lastSlot and selectedSlot. level starts at 1.
 */
public final class SaveData {
    byte level;
    int coins;
    int score;
    int bestScore;
    int stars;
    byte lives;
    int playTime;
    String saveName;
    byte unlockedCount;
    boolean isMusicOn;
    byte lastSlot;
    boolean isOpen;
    boolean isDirty;
    byte selectedSlot;
    StageData[] towers;
    byte[] slotIds;

    public SaveData() {
        isOpen = false;
        level = 1;
        coins = 0;
        score = 0;
        bestScore = 0;
        stars = 0;
        lives = 0;
        playTime = 0;
        unlockedCount = 0;
        isMusicOn = false;
        lastSlot = -1;
        isDirty = false;
        selectedSlot = -1;
        towers = new StageData[4];
        slotIds = new byte[4];

        // The three locals all alias slotIds, so all four slots end up as -1.
        byte[] slots = slotIds;
        byte[] slots1 = slotIds;
        byte[] slots2 = slotIds;
        slotIds[3] = -1;
        slots2[2] = -1;
        slots1[1] = -1;
        slots[0] = -1;
        saveName = null;
    }
}
