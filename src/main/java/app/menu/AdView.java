package app.menu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.design.AttrSet;

/**
 * The "pharo.ad" widget draws the current ad centred in its bounds. The static part fetches ad
 * images in the background from the "ad.url" value: state 1 loading, 2 ready, 3 failed.
 */
public final class AdView implements Screen, Runnable {
    private static int state = 0;
    private static Image ad;
    private int x, y, width, height;

    public AdView() {
    }

    // Fetches an ad unless one is loading or ready.
    public static void request() {
        if (state != 1 && state != 2) {
            refresh();
        }
    }

    // Fetches a new ad unless one is loading.
    public static void refresh() {
        if (state != 1) {
            state = 1;
            new Thread(new AdView()).start();
        }
    }

    public static int getState() {
        return state;
    }

    public static boolean isReady() {
        return state == 2;
    }

    public final void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(AppCanvas.getString("ad.url", ""));
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            byte[] data = out.toByteArray();
            ad = Image.createImage(data, 0, data.length);
            state = 2;
        } catch (Exception ex) {
            state = 3;
        }
        try {
            connection.close();
        } catch (Exception ex) {
        }
    }

    public final void show(int viewID, int index, AttrSet attrs, boolean reload) {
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
    }

    public final void paint(Graphics g) {
        if (ad != null) {
            g.drawImage(ad, x + width / 2, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void tick() {
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void setActive(boolean active) {
    }

    public final void keyPressed(int keyCode, int gameAction) {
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
