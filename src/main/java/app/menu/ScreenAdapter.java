package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.design.AttrSet;

/**
 * The Screen of a MenuScreen: builds its design on show and again when the soft-key texts or the
 * sound setting change, moves the hover over its rows and does the chosen row's action.
 */
final class ScreenAdapter implements Screen {
    private MenuScreen menu;
    // The view's hover, given back when the menu closes.
    private String viewHover;

    ScreenAdapter(MenuScreen menu) {
        this.menu = menu;
    }

    public final void show(int viewID, int index, AttrSet attrs, boolean reload) {
        viewHover = AppCanvas.getString("sys.menu.hover", "0");
        menu.loadTexts();
        menu.buildDesign();
    }

    public final void setBounds(int x, int y, int width, int height) {
    }

    public final void move(int dx, int dy) {
    }

    public final void paint(Graphics g) {
        menu.renderer.paint(g);
    }

    private static boolean changed(String before, String now) {
        return before == null ? now != null : !before.equals(now);
    }

    public final void tick() {
        if (menu.muted == AppCanvas.isSoundEnabled() || changed(menu.primaryText, AppCanvas.primaryText())
                || changed(menu.secondaryText, AppCanvas.secondaryText())) {
            menu.needsRedraw = true;
        }
        if (menu.needsRedraw) {
            menu.loadTexts();
            menu.buildDesign();
            menu.needsRedraw = false;
        }
        menu.renderer.tick();
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void setActive(boolean active) {
    }

    /**
     * UP and DOWN move the hover, FIRE closes the menu and does the row's action, the right soft
     * key closes it.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        int rows = menu.itemIndices.size();
        if (AppCanvas.moveHover(gameAction, rows)) {
            return;
        }
        if (rows > 0 && gameAction == Canvas.FIRE) {
            int item = ((Integer) menu.itemIndices.elementAt(AppCanvas.getInt("sys.menu.hover", 0))).intValue();
            close();
            if (menu.kindOf(item) == 0) {
                AppCanvas.selectEntry(item);
            } else {
                AppCanvas.instance.onAction(menu.kindOf(item) == 2 ? AppCanvas.primaryState() : AppCanvas.secondaryState(), 0);
            }
        } else if (keyCode == -7) {
            close();
        }
    }

    private void close() {
        menu.hide();
        AppCanvas.actor = null;
        AppCanvas.putString("sys.menu.hover", viewHover, true);
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }
}
