import app.menu.AppCanvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;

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
    static final List<Integer> vibrations = new ArrayList<>();

    /** The emulator's own device, noting each vibration it is asked for. */
    public static class Device extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    /** Starts the MIDlet, or ends it and starts it again on the same record store; waits for the splash, then the main view. */
    static void start() throws Exception {
        if (!started) {
            started = true;
            StubServer.start(8642);
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            Common common = (Common) emulator.get(new Headless());
            common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMIDlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
            common.initMIDlet(true);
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
        DisplayAccess display = display();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        settle(display);
    }

    /** Waits until the emulator has handed on every event so far. */
    static void settle() throws Exception {
        settle(display());
    }

    private static void settle(DisplayAccess display) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Plays from the main view until the plane hits the ground and the game-over view shows. */
    static void playToGameOver() throws Exception {
        press(FIRE, DOWN, FIRE);
        waitFor(() -> AppCanvas.currentView() == view("gameover"), 20000);
    }

    /** Chooses the command of the shown screen that has this label, as its soft key does. */
    static void command(String label) throws Exception {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, display().getCurrent());
            }
        }
        settle();
    }

    /** What the program prints while the action runs, and shortly after. */
    interface Action {
        void run() throws Exception;
    }

    static String printed(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
            Thread.sleep(300);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static String waitShown(String prefix) throws Exception {
        waitFor(() -> shown(prefix) != null, 10000);
        return shown(prefix);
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
     * "/image.png@x,y" for each image, named by the art file it matches, and "frame@x,y" for
     * each filled round rect.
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
                drawn.add(art.getOrDefault(key(image), "image") + "@" + x + "," + y);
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
                drawn.add("frame@" + x + "," + y);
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
