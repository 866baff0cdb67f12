/*
 * Abstract game scene keeping an ordered sprite list, timed effects, a holding flag and a digit
 * image cache shared by all scenes. tick hands the oldest sprite, or null, to onTick. drawEffects
 * calls onPaint and then steps each effect. Fire keys and pointer input set and clear holding,
 * which subclasses read through isHolding. Input is ignored while lockCount is positive, and
 * loadDigits clears it.
 */
package app.game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.menu.AppCanvas;

/**
 * Base scene holding sprites, timed effects and a holding flag driven by input.
 */
public abstract class Scene {
    /**
     * Set by the owning screen when it is shown without reload.
     */
    protected boolean backdrop = false;
    private boolean holding;
    /**
     * Both caches are static, so loading digits in one scene changes the images every scene sees.
     */
    private static Hashtable imageCache = new Hashtable();
    private static Image[] digitImages = null;
    private Vector effects = new Vector();
    private Vector sprites = new Vector();
    /**
     * While positive, every input handler returns without changing holding. loadDigits resets it
     * to 0.
     */
    private int lockCount;

    public Scene() {
        lockCount = 0;
    }

    protected void onTick(Sprite first) {
    }

    protected void onShow(int lives) {
    }

    protected void onPaint(Graphics drawContext) {
    }

    /**
     * Appends at the end, so index 0 is always the oldest sprite; tick and removeFirstSprite act
     * on it.
     */
    protected final void addSprite(int upperY, int lowerY, int balloon) {
        Sprite sprite = new Sprite();
        sprite.balloon = balloon;
        sprite.lowerY = lowerY;
        sprite.upperY = upperY;
        sprites.addElement(sprite);
    }

    public final int getSpriteCount() {
        return sprites.size();
    }

    public final Sprite getSprite(int index) {
        return (Sprite) sprites.elementAt(index);
    }

    /**
     * Does nothing on an empty list.
     */
    protected final void removeFirstSprite() {
        if (sprites.size() > 0) {
            sprites.removeElementAt(0);
        }
    }

    protected final boolean isHolding() {
        return holding;
    }

    public final void show() {
        onShow(1);
    }

    // Loads the digit images once and caches them.
    public final void loadDigits() {
        String prefix = "num";
        Image[] images = (Image[]) imageCache.get(prefix);
        // All ten images num_0 to num_9 must load. If any returns null, nothing is cached and
        // digitImages becomes null, so the next call tries again.
        if (images == null) {
            Image[] newImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                newImages[i] = AppCanvas.loadImage("/" + prefix + "_" + i + ".png", false);
                if (newImages[i] == null) {
                    newImages = null;
                    break;
                }
            }
            if (newImages != null) {
                imageCache.put(prefix, newImages);
                digitImages = newImages;
            } else {
                digitImages = null;
            }
        } else {
            digitImages = images;
        }
        lockCount = 0;
    }

    /**
     * An effect is dropped once frame reaches maxFrames - 1; otherwise it advances one frame
     * whenever the clock has passed startTime. Example: with maxFrames 3, frames go 0, 1, 2 over
     * paints and the effect is removed on the next paint. With maxFrames 1 it is removed on the
     * first paint.
     */
    public final void drawEffects(Graphics drawContext) {
        onPaint(drawContext);
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = (Effect) effects.elementAt(i);
            if (effect.frame >= effect.maxFrames - 1 && System.currentTimeMillis() > 0L) {
                effects.removeElementAt(i);
                // Steps back so the element shifted into slot i is not skipped.
                i--;
            } else if (System.currentTimeMillis() > effect.startTime) {
                effect.frame++;
                effect.startTime = System.currentTimeMillis();
            }
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (lockCount > 0) {
            return;
        }
        // Either the mapped fire key or the fire action counts.
        if (keyCode == AppCanvas.fireKey || gameAction == Canvas.FIRE) {
            holding = true;
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
        if (lockCount > 0) {
            return;
        }
        if (keyCode == AppCanvas.fireKey || gameAction == Canvas.FIRE) {
            holding = false;
        }
    }

    /**
     * Pointer counterpart of the fire key: press sets holding and release clears it, both subject
     * to the same lock.
     */
    public final void press() {
        if (lockCount > 0) {
            return;
        }
        holding = true;
    }

    public final void release() {
        if (lockCount > 0) {
            return;
        }
        holding = false;
    }

    /**
     * Passes null when there are no sprites, so onTick must handle that case.
     */
    public final void tick() {
        onTick(sprites.size() > 0 ? (Sprite) sprites.elementAt(0) : null);
    }
}
