/*
 * Shows a timed "Game Saved!" banner as a Screen. show() restarts the counter and makes the banner
 * visible. Each tick() counts up, and paint() draws the message centred at the top with a black
 * outline while it is visible. Every other Screen method does nothing.
 */
package app.fallback;

import app.menu.AppCanvas;
import app.menu.Screen;
import app.design.AttrSet;

import javax.microedition.lcdui.Graphics;

public final class SaveNotice implements Screen {
    private int timer = 0;
    private int textY;
    private String message;
    private boolean visible = false;

    public SaveNotice() {
        this.message = "Game Saved!";
        this.textY = 3;
    }

    public final void setActive(boolean active) {
    }

    public final void tick() {
        // After show, 60 ticks keep the banner visible and the 61st hides it, because the check
        // runs before the increment.
        if (this.timer >= 60) {
            this.timer = 0;
            this.visible = false;
        }
        this.timer++;
    }

    /**
     * All arguments are ignored; each call restarts the full 60-tick display.
     */
    public final void show(int viewID, int index, AttrSet attrs, boolean reload) {
        this.timer = 0;
        this.visible = true;
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void keyPressed(int keyCode, int gameAction) {
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    public final void move(int dx, int dy) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void setBounds(int x, int y, int width, int height) {
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            g.setFont(AppCanvas.getFont("$header"));
            g.setColor(0);
            // Four black copies offset one pixel diagonally outline the centred text.
            g.drawString(this.message, (AppCanvas.screenWidth >> 1) - 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.message, (AppCanvas.screenWidth >> 1) + 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.message, (AppCanvas.screenWidth >> 1) - 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.message, (AppCanvas.screenWidth >> 1) + 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
            // Low-detail mode draws the top copy in light grey instead of white.
            if (AppCanvas.isLowDetail()) {
                g.setColor(196, 196, 196);
            } else {
                g.setColor(-1);
            }
            g.drawString(this.message, AppCanvas.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);

        }
    }
}
