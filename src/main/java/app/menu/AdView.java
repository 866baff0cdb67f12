package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.Widget;

/**
 * The "pharo.ad" widget draws the current ad centred in its bounds. The static part fetches ad
 * images in the background from the "ad.url" value: state 1 loading, 2 ready, 3 failed.
 */
public final class AdView extends Widget {
    private static int state = 0;
    private static Image ad;

    public AdView() {
        super("pharo.ad");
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
        try {
            byte[] data = fetch(AppCanvas.getString("ad.url", ""));
            ad = Image.createImage(data, 0, data.length);
            state = 2;
        } catch (Exception ex) {
            state = 3;
        }
    }

    public final void paint(Graphics g) {
        if (ad != null) {
            g.drawImage(ad, x + width / 2, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
