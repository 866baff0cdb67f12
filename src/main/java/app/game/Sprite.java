package app.game;

/**
 * One balloon column: the upper balloon hangs from upperY, the lower one stands on lowerY, and
 * balloon picks the image of both.
 */
public final class Sprite {
    public int upperY;
    public int lowerY;
    public int balloon;
}
