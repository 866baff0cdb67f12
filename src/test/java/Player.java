import app.menu.AppCanvas;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode, in-process, plays it as a player would
 * (keys, soft keys and taps through the emulator's display) and reads what the canvas paints.
 */
final class Player {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    private static boolean started;
    private static Map<String, String> art;

    /** Starts the MIDlet, or ends it and starts it again on the same record store; waits for the splash, then the main view. */
    static void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        } else {
            if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
                AppCanvas.setView(AppCanvas.noView);
                waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> AppCanvas.currentView() == view("splash"), 10000);
        waitFor(() -> AppCanvas.currentView() == view("main"), 10000);
    }

    /** Makes sure the MIDlet runs and shows the main view. */
    static void home() throws Exception {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            start();
        }
        AppCanvas.setView(view("main"));
    }

    static int view(String name) {
        return AppCanvas.getInt("view." + name, -9);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
            settle();
        }
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    /** Waits until the emulator has handed on every event so far. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Paints the canvas once and lists what it drew: "text@x,y" for each string and
     * "/image.png@x,y" for each image, named by the art file it matches.
     */
    static List<String> screen() {
        return paint(g -> display().paint(g));
    }

    static List<String> paint(Consumer<Graphics> painter) {
        if (art == null) {
            art = new HashMap<>();
            for (String name : new File("src/main/resources").list()) {
                if (name.endsWith(".png")) {
                    art.put(key(AppCanvas.loadImage("/" + name, false)), "/" + name);
                }
            }
        }
        List<String> drawn = new ArrayList<>();
        painter.accept(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text + "@" + x + "," + y);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.add(art.get(key(image)) + "@" + x + "," + y);
            }

            public void setColor(int rgb) {
            }

            public void setColor(int r, int g, int b) {
            }

            public void setFont(Font font) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void translate(int x, int y) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
            }

            public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
            }
        });
        return drawn;
    }

    private static String key(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return image.getWidth() + "x" + image.getHeight() + "#" + pixel[0];
    }

    /** The first thing on the screen that starts with the prefix, or null. */
    static String shown(String prefix) {
        for (String drawn : screen()) {
            if (drawn.startsWith(prefix)) {
                return drawn;
            }
        }
        return null;
    }
}
