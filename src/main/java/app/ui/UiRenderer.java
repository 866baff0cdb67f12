package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.design.AttrSet;
import app.menu.AppCanvas;
import app.menu.Screen;

/**
 * Shows a design: every item element becomes a widget made by the canvas's createWidget, placed
 * relative to the renderer's bounds, and every Screen call is passed on to those widgets.
 */
public final class UiRenderer implements Screen {
    private Vector widgets = new Vector();
    private int x, y, width, height;

    public UiRenderer() {
    }

    public final void show(int viewID, int index, AttrSet design, boolean reload) {
        widgets.removeAllElements();
        add(viewID, index, design, reload);
    }

    // Nested design elements are flattened into the same widget list.
    private void add(int viewID, int index, AttrSet design, boolean reload) {
        for (int i = 0; i < design.children.size(); i++) {
            AttrSet item = design.child(i);
            if (item.name.equals("design")) {
                add(viewID, index, item, reload);
            } else if (item.name.equals("item")) {
                Screen widget = AppCanvas.instance.createWidget(AppCanvas.getAttr(item, "class"));
                widget.setBounds(x + Widget.number(item, "x", 0), y + Widget.number(item, "y", 0),
                        Widget.number(item, "width", width), Widget.number(item, "height", height));
                widget.show(viewID, index, item, reload);
                widgets.addElement(widget);
            }
        }
    }

    private Screen widget(int index) {
        return (Screen) widgets.elementAt(index);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).move(dx, dy);
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).paint(g);
        }
    }

    public final void tick() {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).tick();
        }
    }

    public final void onShow() {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).onShow();
        }
    }

    public final void onHide() {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).onHide();
        }
    }

    public final void setActive(boolean active) {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).setActive(active);
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).keyPressed(keyCode, gameAction);
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).keyReleased(keyCode, gameAction);
        }
    }

    public final void pointerPressed(int x, int y) {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).pointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).pointerReleased(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        for (int i = 0; i < widgets.size(); i++) {
            widget(i).pointerDragged(x, y);
        }
    }
}
