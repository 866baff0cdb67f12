import app.menu.AppCanvas;

import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode, in-process, and plays it as a player
 * would: keys, soft keys and taps go through the emulator's display.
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

    /** Starts the MIDlet, or ends it and starts it again on the same record store. */
    static void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        } else {
            if (AppCanvas.instance != null && AppCanvas.currentView() != AppCanvas.noView) {
                AppCanvas.setView(AppCanvas.noView);
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> AppCanvas.currentView() == view("main"), 10000);
    }

    static int view(String name) {
        return AppCanvas.getInt("view." + name, -9);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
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
}
