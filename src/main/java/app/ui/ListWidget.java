package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.design.AttrSet;
import app.menu.AppCanvas;
import app.menu.Screen;

/**
 * The built-in "list": one row of item-height for each list-item, and the display="hover" entry
 * drawn on the hovered row ("sys.menu.hover"). In the default select mode a tap on a row selects
 * that entry; in "manuel" mode the owner does the selecting.
 */
public final class ListWidget extends Widget {
    private Vector rows = new Vector();
    private UiRenderer hover;
    private boolean hoverOnTop;
    private boolean manual;
    private int itemWidth;
    private int itemHeight;
    private int top;
    private int hoverY;

    public ListWidget() {
        super("list");
    }

    // The list-items of a list that are rows, in order: all but the display="hover" one.
    public static Vector entries(AttrSet list) {
        Vector entries = new Vector();
        for (int i = 0; i < list.children.size(); i++) {
            AttrSet entry = list.child(i);
            if (entry.name.equals("list-item") && !"hover".equals(AppCanvas.getAttr(entry, "display"))) {
                entries.addElement(entry);
            }
        }
        return entries;
    }

    /**
     * Publishes "sys.list.init" as each entry's index while that entry is shown, then resets the
     * hover to the first entry.
     */
    public final void show(int viewID, int index, AttrSet attrs, boolean reload) {
        super.show(viewID, index, attrs, reload);
        manual = "manuel".equals(AppCanvas.getAttr(attrs, "select-mode"));
        itemWidth = number(attrs, "item-width", width);
        itemHeight = number(attrs, "item-height", AppCanvas.getFont(null).getHeight() * 2);
        Vector entries = entries(attrs);
        AttrSet hoverEntry = null;
        for (int i = 0; i < attrs.children.size(); i++) {
            if ("hover".equals(AppCanvas.getAttr(attrs.child(i), "display"))) {
                hoverEntry = attrs.child(i);
            }
        }
        String valign = "" + AppCanvas.getAttr(attrs, "valign");
        top = y;
        if (valign.equals("bottom")) {
            top = y + height - entries.size() * itemHeight;
        } else if (valign.equals("center")) {
            top = y + (height - entries.size() * itemHeight) / 2;
        }
        rows.removeAllElements();
        for (int i = 0; i < entries.size(); i++) {
            AppCanvas.putString("sys.list.init", i + "", false);
            UiRenderer row = new UiRenderer();
            row.setBounds(x, top + i * itemHeight, itemWidth, itemHeight);
            row.show(viewID, i, (AttrSet) entries.elementAt(i), reload);
            rows.addElement(row);
        }
        hover = null;
        if (hoverEntry != null) {
            hover = new UiRenderer();
            hover.setBounds(x, top, itemWidth, itemHeight);
            hover.show(viewID, -1, hoverEntry, reload);
            hoverY = top;
            hoverOnTop = "top".equals(AppCanvas.getAttr(hoverEntry, "layer"));
        }
        AppCanvas.putString("sys.menu.hover", "0", false);
    }

    public final void paint(Graphics g) {
        if (hover != null) {
            int rowY = top + AppCanvas.getInt("sys.menu.hover", 0) * itemHeight;
            hover.move(0, rowY - hoverY);
            hoverY = rowY;
            if (!hoverOnTop) {
                hover.paint(g);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            ((Screen) rows.elementAt(i)).paint(g);
        }
        if (hover != null && hoverOnTop) {
            hover.paint(g);
        }
    }

    public final void move(int dx, int dy) {
        super.move(dx, dy);
        top += dy;
        UiRenderer.pass(rows, 5, dx, dy);
        if (hover != null) {
            hover.move(dx, dy);
            hoverY += dy;
        }
    }

    public final void tick() {
        UiRenderer.pass(rows, 6, 0, 0);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        UiRenderer.pass(rows, 0, keyCode, gameAction);
    }

    public final void keyReleased(int keyCode, int gameAction) {
        UiRenderer.pass(rows, 1, keyCode, gameAction);
    }

    public final void pointerPressed(int x, int y) {
        UiRenderer.pass(rows, 2, x, y);
    }

    // A release on a row, after the row's own widgets had it, selects that entry.
    public final void pointerReleased(int x, int y) {
        UiRenderer.pass(rows, 3, x, y);
        if (!manual && x >= this.x && x < this.x + itemWidth && y >= top && y < top + rows.size() * itemHeight) {
            AppCanvas.selectEntry((y - top) / itemHeight);
        }
    }

    public final void pointerDragged(int x, int y) {
        UiRenderer.pass(rows, 4, x, y);
    }
}
