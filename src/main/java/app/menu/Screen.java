package app.menu;

import javax.microedition.lcdui.Graphics;

import app.design.AttrSet;

/**
 * A widget of a view. The canvas sets its bounds, shows it with its layout attributes, ticks it
 * once a frame, paints it and hands it every key and pointer event.
 */
public interface Screen {
    void show(int viewID, int index, AttrSet attrs, boolean reload);

    void setBounds(int x, int y, int width, int height);

    void move(int dx, int dy);

    void paint(Graphics g);

    void tick();

    void onShow();

    void onHide();

    void setActive(boolean active);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void pointerPressed(int x, int y);

    void pointerReleased(int x, int y);

    void pointerDragged(int x, int y);
}
