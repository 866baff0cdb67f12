package app.menu;

import java.util.Vector;

/**
 * Something that opens over the current view, such as the options menu. Each item is a kind and a
 * text; the actor is done once the canvas no longer holds it open.
 */
public abstract class Actor {
    protected Vector items = new Vector();

    public final void addItem(int kind, String text) {
        items.addElement(new Object[] { new Integer(kind), text });
    }

    public final int kindOf(int index) {
        return ((Integer) ((Object[]) items.elementAt(index))[0]).intValue();
    }

    public final String textAt(int index) {
        return (String) ((Object[]) items.elementAt(index))[1];
    }

    public void show() {
        AppCanvas.actor = this;
    }

    public final boolean isDone() {
        return AppCanvas.actor != this;
    }
}
