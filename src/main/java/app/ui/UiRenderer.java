/*
 * Turns a design tree into a flat list of widgets and passes every Screen call on to them. show
 * clears the list and walks the design. Each "item" child gets a widget from
 * AppCanvas.instance.createWidget, chosen by its class attribute. The widget is placed relative to
 * this renderer's origin, shown, and appended to the list. setBounds has to come before show,
 * because offsets and default sizes are read while the widgets are built. Input, movement and
 * lifecycle calls go out through pass with an event code, and paint draws the widgets in list
 * order.
 */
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
    /**
     * Widgets in design order, which is also the order they paint and receive events, so later
     * items paint over earlier ones.
     */
    private Vector widgets = new Vector();
    private int x, y, width, height;

    public UiRenderer() {
    }

    public final void show(int viewID, int index, AttrSet design, boolean reload) {
        // Clearing first keeps a repeated show from stacking the old widgets under the new ones.
        widgets.removeAllElements();
        add(viewID, index, design, reload);
    }

    // Nested design elements are flattened into the same widget list.
    private void add(int viewID, int index, AttrSet design, boolean reload) {
        // Children named anything other than "design" or "item" are skipped.
        for (int i = 0; i < design.children.size(); i++) {
            AttrSet item = design.child(i);
            if (item.name.equals("design")) {
                // A nested design has no offset of its own, so its items are placed against the
                // same x, y and size as the top level.
                add(viewID, index, item, reload);
            } else if (item.name.equals("item")) {
                Screen widget = AppCanvas.instance.createWidget(AppCanvas.getAttr(item, "class"));
                // A missing or non-numeric attribute falls back to the default. Example: renderer
                // at (10,20), size 240x300, item with x="5" and nothing else gives a widget at
                // (15,20), size 240x300.
                widget.setBounds(x + Widget.number(item, "x", 0), y + Widget.number(item, "y", 0),
                        Widget.number(item, "width", width), Widget.number(item, "height", height));
                // Each widget is shown before it joins the list.
                widget.show(viewID, index, item, reload);
                widgets.addElement(widget);
            }
        }
    }

    /**
     * Only stores the values; widgets already built keep their positions until the next show.
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Hands one call on to every screen of the vector: 0 keyPressed, 1 keyReleased, 2
     * pointerPressed, 3 pointerReleased, 4 pointerDragged, 5 move, 6 tick, 7 onShow, 8 onHide, 9
     * setActive (a != 0).
     */
    static void pass(Vector screens, int event, int a, int b) {
        for (int i = 0; i < screens.size(); i++) {
            Screen screen = (Screen) screens.elementAt(i);
            switch (event) {
            case 0:
                screen.keyPressed(a, b);
                break;
            case 1:
                screen.keyReleased(a, b);
                break;
            case 2:
                screen.pointerPressed(a, b);
                break;
            case 3:
                screen.pointerReleased(a, b);
                break;
            case 4:
                screen.pointerDragged(a, b);
                break;
            case 5:
                screen.move(a, b);
                break;
            case 6:
                screen.tick();
                break;
            case 7:
                screen.onShow();
                break;
            case 8:
                screen.onHide();
                break;
            default:
                // Code 9 and any other unlisted code land here, and any nonzero a counts as true.
                screen.setActive(a != 0);
            }
        }
    }

    /**
     * Shifting the origin makes a later show place new widgets at the moved spot; code 5 shifts
     * the existing widgets by the same amount.
     */
    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
        pass(widgets, 5, dx, dy);
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < widgets.size(); i++) {
            ((Screen) widgets.elementAt(i)).paint(g);
        }
    }

    public final void tick() {
        pass(widgets, 6, 0, 0);
    }

    public final void onShow() {
        pass(widgets, 7, 0, 0);
    }

    public final void onHide() {
        pass(widgets, 8, 0, 0);
    }

    public final void setActive(boolean active) {
        pass(widgets, 9, active ? 1 : 0, 0);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        pass(widgets, 0, keyCode, gameAction);
    }

    public final void keyReleased(int keyCode, int gameAction) {
        pass(widgets, 1, keyCode, gameAction);
    }

    /**
     * Coordinates are passed unchanged, and every widget receives every pointer event, whatever
     * its bounds.
     */
    public final void pointerPressed(int x, int y) {
        pass(widgets, 2, x, y);
    }

    public final void pointerReleased(int x, int y) {
        pass(widgets, 3, x, y);
    }

    public final void pointerDragged(int x, int y) {
        pass(widgets, 4, x, y);
    }
}
