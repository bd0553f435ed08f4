package game.td.core.free;

public final class Cell {
    int x;
    int y;
    int dx;
    int dy;
    int sway;
    boolean swayingLeft;
    boolean swayingRight;
    boolean mirrored;
    byte scaleIndex;

    /**
     * dy defaults to 5. Everything else starts at zero or false.
     */
    public Cell() {
        x = 0;
        y = 0;
        dx = 0;
        dy = 5;
        sway = 0;
        swayingLeft = false;
        swayingRight = false;
        mirrored = false;
        scaleIndex = 0;
    }
}
