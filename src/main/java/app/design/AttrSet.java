package app.design;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed element of a design: its name, attributes, text and child elements.
 */
public final class AttrSet {
    public final String name;
    public final Hashtable attributes = new Hashtable();
    public final Vector children = new Vector();
    public String text = "";

    public AttrSet(String name) {
        this.name = name;
    }

    public final AttrSet child(int index) {
        return (AttrSet) children.elementAt(index);
    }
}
