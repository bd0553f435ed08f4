package game.td.core.free;

public final class Cell {
    int startX;
    int startY;
    int endX;
    int moveSpeed;
    int tickCount;
    boolean isPressed;
    boolean isDragging;
    boolean isHeld;
    byte direction;

    /**
     * moveSpeed defaults to 5. Everything else starts at zero or false.
     */
    public Cell() {
        startX = 0;
        startY = 0;
        endX = 0;
        moveSpeed = 5;
        tickCount = 0;
        isPressed = false;
        isDragging = false;
        isHeld = false;
        direction = 0;
    }
}
