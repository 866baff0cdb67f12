/*
 * Holds the frame counter and last-advance time of one timed effect.
 */
package app.game;

public final class Effect {
    long startTime;
    int maxFrames = 1;
    int frame;

    public Effect() {
    }
}
