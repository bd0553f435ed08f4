package game.td.core.free;

import app.props.Item;

/**
 * One stage row from data table 2. The no-argument constructor leaves every field at its default.
 */
public final class StageData {
    byte stageId;
    byte pad;
    short startGold;
    int startLives;
    int waveCount;
    byte towerLimit;
    byte bossWave;
    byte rewardType;
    byte musicId;
    byte speed;
    byte unlockFlag;
    byte hintId;
    String name;
    String description;
    boolean unlocked;

    public StageData() {
        pad = 0;
        startGold = 0;
        startLives = 0;
        towerLimit = 0;
        bossWave = 0;
        rewardType = 0;
        musicId = 0;
        speed = 0;
        unlockFlag = 0;
        hintId = 0;
        name = null;
        description = null;
        unlocked = false;
    }

    public StageData(int sceneId) {
        pad = 0;
        startGold = 0;
        startLives = 0;
        towerLimit = 0;
        bossWave = 0;
        rewardType = 0;
        musicId = 0;
        speed = 0;
        unlockFlag = 0;
        hintId = 0;
        name = null;
        description = null;
        unlocked = false;

        // Requires MainMidlet.gameView to be set. Byte and short casts wrap, e.g. a sceneId of 200
        // is stored as -56.
        Item sceneItem = MainMidlet.gameView.dataTable.getItem(2, sceneId);
        stageId = (byte) sceneId;
        startGold = (short) sceneItem.getInt(0);
        pad = (byte) sceneItem.getInt(1);
        startLives = sceneItem.getInt(3);
        towerLimit = (byte) sceneItem.getInt(4);
        bossWave = (byte) sceneItem.getInt(5);
        rewardType = (byte) sceneItem.getInt(7);
        musicId = (byte) sceneItem.getInt(8);
        unlockFlag = (byte) sceneItem.getInt(9);
        hintId = (byte) sceneItem.getInt(10);
        speed = (byte) sceneItem.getInt(6);
        name = sceneItem.getString(11);
        description = sceneItem.getString(12);
        // Column 2 holds the wave count. Columns 11 and 12 hold the name and description.
        waveCount = sceneItem.getInt(2);
    }
}
