/*
 * Sprite that tints the attack area around a tile before drawing its own frames. The tint is blue
 * when GameScene.canPlaceSoldier is true and red otherwise. Its size comes from range[1] and the
 * scene's static tile size, and its shape comes from attackShape.
 */
package game.td.core.free;

import af.anim.GameContext;
import af.anim.Sprite;
import app.platform.Graphics;

public final class FogOverlay extends Sprite {
    public int[] range;
    public byte attackShape;

    public FogOverlay(GameContext context, short frameIndex) {
        super(context, frameIndex);
        range = new int[2];
        attackShape = 0;
    }

    @Override
    public final void paintClipped(Graphics g, int centerX, int centerY, boolean flip, short[] path) {
        int color;
        // Both colours carry alpha 0x66, so the tiles underneath stay visible through the tint.
        if (GameScene.canPlaceSoldier) {
            color = 0x660000ff;
        } else {
            color = 0x66ff0000;
        }
        // Radius in pixels is a tile count times tileWidth, e.g. 2 * 40 = 80. Only range[1]
        // is read.
        int radius = range[1] * GameScene.tileWidth;
        // attackShape 0 draws rectangle strips around the tile. Any other value draws a full
        // 360-degree arc.
        if (attackShape == 0) {
            // Draws a plus shape: left and right strips of width radius at tile height, and a
            // vertical strip of tile width that reaches radius above and below the tile. With a
            // 40x40 tile and radius 80, each bar spans 80 + 40 + 80 = 200 pixels.
            Graphics.fillRect(g, centerX - GameScene.tileWidth / 2 - radius, centerY - GameScene.tileHeight / 2, radius, GameScene.tileHeight, color);
            Graphics.fillRect(g, centerX + GameScene.tileWidth / 2, centerY - GameScene.tileHeight / 2, radius, GameScene.tileHeight, color);
            Graphics.fillRect(g, centerX - GameScene.tileWidth / 2, centerY - GameScene.tileHeight / 2 - radius, GameScene.tileWidth, radius * 2 + GameScene.tileHeight, color);
        } else {
            // The ellipse's bounding box is the tile grown by radius on every side, so its
            // diameter is 2 * radius plus the tile size, e.g. 200 for radius 80 and a 40-pixel
            // tile.
            Graphics.fillArc(g, centerX - radius - GameScene.tileWidth / 2, centerY - radius - GameScene.tileHeight / 2, radius * 2 + GameScene.tileWidth, radius * 2 + GameScene.tileHeight, 0, 360, color);
        }
        // Resets the shared Graphics colour to opaque black, the value the other sprites restore
        // after alpha drawing, before the sprite's frames are painted over the tint.
        Graphics.setColor(0xff000000);
        super.paintClipped(g, centerX, centerY, flip, path);
    }
}
