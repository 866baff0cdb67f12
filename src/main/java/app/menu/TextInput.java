/*
 * Edits one stored value in place: show records the row index ListWidget published in
 * "sys.list.init" and the key attribute, paint draws the key's current value in a white box, and
 * FIRE on the matching hovered row or a tap inside the box opens a full-screen TextBox.
 * commandAction hands OK's text to the canvas's onSettingChanged and, for either command, shows
 * the canvas again.
 */
package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.design.AttrSet;
import app.ui.Widget;

/**
 * The "pharo.ex.textinput" widget shows the value of its key attribute. FIRE while hovered, or a
 * tap, opens a TextBox; OK passes the text to onSettingChanged, Cancel leaves the value.
 */
public final class TextInput extends Widget implements CommandListener {
    /**
     * Row of the list this widget was built in; FIRE opens the box only while "sys.menu.hover"
     * equals it.
     */
    private int hoverState;
    private String key;
    private TextBox box;
    /**
     * Kept as a field so commandAction can tell OK apart by identity; any other command just
     * returns to the canvas.
     */
    private Command ok = new Command("OK", Command.OK, 1);

    public TextInput() {
        super("pharo.ex.textinput");
    }

    public final void show(int viewID, int index, AttrSet attrs, boolean reload) {
        // Outside a list this is whatever row index was last published, or 0 when none was.
        hoverState = AppCanvas.getInt("sys.list.init", 0);
        key = AppCanvas.getAttr(attrs, "key");
    }

    private void open() {
        // The title is the layout text under the same key ("" when none), the start text is the
        // current value, and at most 32 characters of any kind can be typed.
        box = new TextBox(AppCanvas.getText(key), AppCanvas.getString(key, ""), 32, TextField.ANY);
        box.addCommand(ok);
        box.addCommand(new Command("Cancel", Command.CANCEL, 1));
        box.setCommandListener(this);
        Display.getDisplay(AppCanvas.host).setCurrent(box);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == ok) {
            AppCanvas.instance.onSettingChanged(key, box.getString());
        }
        Display.getDisplay(AppCanvas.host).setCurrent(AppCanvas.instance);
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        Font font = AppCanvas.getFont(null);
        g.setFont(font);
        // The value is centred vertically, e.g. a 30-pixel box and a 16-pixel font put the text 7
        // pixels down.
        g.drawString(AppCanvas.getString(key, ""), x + 4, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (AppCanvas.getInt("sys.menu.hover", 0) == hoverState && gameAction == Canvas.FIRE) {
            open();
        }
    }

    public final void pointerReleased(int px, int py) {
        // Bounds are half-open, so a tap on the right or bottom edge pixel just past the box does
        // not open it.
        if (px >= x && py >= y && px < x + width && py < y + height) {
            open();
        }
    }
}
