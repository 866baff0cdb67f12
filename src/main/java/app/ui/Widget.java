/*
 * Draws one design item as a rectangle, an image or text, chosen by the kind string given at
 * construction; any other kind paints as text. show stores the item's attributes, which paint
 * reads again on every call, so show must come before paint. A text item with src starts a thread
 * that fetches the URL once. Until the fetch ends, paint shows the expanded element text; after
 * it, the response, or the error attribute if the request fails. Position is absolute, set by
 * setBounds and shifted by move, while key, pointer and lifecycle calls do nothing.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.design.AttrSet;
import app.menu.AppCanvas;
import app.menu.Screen;

/**
 * The built-in widgets "rect" (color, round, fill), "image" (src) and "text" (color, font, halign,
 * valign and ${key} text; with src, the text that URL answers). Bounds are absolute.
 */
public class Widget implements Screen, Runnable {
    /**
     * Absolute pixel position and size; UiRenderer has already added its own offset.
     */
    protected int x, y, width, height;
    protected AttrSet attrs;
    private String kind;
    /**
     * Written by the fetch thread and read by paint; null until the fetch ends.
     */
    private String fetched;

    public Widget(String kind) {
        this.kind = kind;
    }

    /**
     * Surrounding spaces are trimmed, so " 12 " gives 12; any exception while reading or parsing,
     * such as "abc", returns def.
     */
    public static int number(AttrSet attrs, String name, int def) {
        try {
            return Integer.parseInt(AppCanvas.getAttr(attrs, name).trim());
        } catch (Exception ex) {
            return def;
        }
    }

    // Colours are "#rrggbb" or a decimal number.
    public static int color(AttrSet attrs) {
        // "#ff8000" is parsed as hex to 0xFF8000; anything else goes through number, where a
        // missing or bad value gives white, 0xFFFFFF.
        String value = AppCanvas.getAttr(attrs, "color");
        if (value != null && value.startsWith("#")) {
            return Integer.parseInt(value.substring(1), 16);
        }
        return number(attrs, "color", 0xFFFFFF);
    }

    public void show(int viewID, int index, AttrSet attrs, boolean reload) {
        this.attrs = attrs;
        // Only text widgets fetch, and each show of an item with src starts a new thread.
        if (kind.equals("text") && attrs.attributes.get("src") != null) {
            new Thread(this).start();
        }
    }

    /**
     * Fetches the src URL; the values put into its query are URL-encoded. A failed request shows
     * the error attribute.
     */
    public void run() {
        try {
            // The response bytes are decoded as UTF-8.
            fetched = new String(fetch(AppCanvas.expand((String) attrs.attributes.get("src"), true)), "UTF-8");
        } catch (Exception ex) {
            // Any exception, from opening, reading or decoding, shows the error attribute instead.
            fetched = AppCanvas.getAttr(attrs, "error");
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // Reads byte by byte until the end of the stream, then closes it.
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    // The body of an HTTP GET.
    public static byte[] fetch(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            return read(connection.openInputStream());
        } finally {
            connection.close();
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void paint(Graphics g) {
        g.setColor(color(attrs));
        if (kind.equals("rect")) {
            int round = number(attrs, "round", 0);
            // Only the exact value "false" draws an outline; a missing or other value fills.
            if ("false".equals(AppCanvas.getAttr(attrs, "fill"))) {
                // MIDP outlines cover one pixel more than their width and height, so subtracting 1
                // covers the same area as the fill.
                g.drawRoundRect(x, y, width - 1, height - 1, round, round);
            } else {
                g.fillRoundRect(x, y, width, height, round, round);
            }
        } else if (kind.equals("image")) {
            Image image = AppCanvas.loadImage(AppCanvas.getAttr(attrs, "src"), true);
            // An image that loadImage cannot supply is simply not drawn.
            if (image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Once the fetch has set fetched, it replaces the element text.
            String text = fetched != null ? fetched : AppCanvas.expand(attrs.text, false);
            Font font = AppCanvas.getFont(AppCanvas.getAttr(attrs, "font"));
            g.setFont(font);
            // Concatenating with "" turns a missing attribute into the string "null", so the
            // equals checks below never see null and fall back to top and left.
            String halign = "" + AppCanvas.getAttr(attrs, "halign");
            String valign = "" + AppCanvas.getAttr(attrs, "valign");
            int lines = 1;
            // Counts newlines plus one, so "a\nb\n" gives 3 lines, the last one empty.
            for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
                lines++;
            }
            int top = y;
            if (valign.equals("center")) {
                // Example: height 40, 2 lines, font height 12 gives top = y + (40 - 24) / 2 = y +
                // 8. Text taller than the box gives a negative offset and starts above y.
                top += (height - lines * font.getHeight()) / 2;
            } else if (valign.equals("bottom")) {
                top += height - lines * font.getHeight();
            }
            int left = x;
            int anchor = Graphics.LEFT;
            if (halign.equals("center")) {
                // With HCENTER the x given to drawString is the middle of the box; with RIGHT it
                // is the right edge.
                left += width / 2;
                anchor = Graphics.HCENTER;
            } else if (halign.equals("right")) {
                left += width;
                anchor = Graphics.RIGHT;
            }
            // Draws one line per pass, moving down one font height each time until no newline
            // remains.
            while (text != null) {
                int end = text.indexOf('\n');
                g.drawString(end < 0 ? text : text.substring(0, end), left, top, Graphics.TOP | anchor);
                text = end < 0 ? null : text.substring(end + 1);
                top += font.getHeight();
            }
        }
    }

    public void tick() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void setActive(boolean active) {
    }

    public void keyPressed(int keyCode, int gameAction) {
    }

    public void keyReleased(int keyCode, int gameAction) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }
}
