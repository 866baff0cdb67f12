/*
 * Drives the settings view through simulated key presses and taps on the running app, checking
 * that the sound and vibration entry cycles and takes effect, that a sound-off setting stops a
 * game view from printing its sound, and that a nickname typed into a text box survives restarts.
 * The @Before method settings() is also called inside tests to get back to the settings view,
 * since it starts again from home each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.menu.AppCanvas;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest {
    @Before
    public void settings() throws Exception {
        Player.home();
        // From the main menu, the third row (two DOWNs) is the one that opens settings.
        Player.press(Player.DOWN, Player.DOWN, Player.FIRE);
        assertEquals(Player.view("settings"), AppCanvas.currentView());
    }

    @Test
    public void soundAndVibrationEntries() throws Exception {
        assertNotNull(Player.shown("Sound on, vibration on@"));
        // Three DOWNs then FIRE toggle the entry from vibration on to vibration off.
        Player.press(Player.DOWN, Player.DOWN, Player.DOWN, Player.FIRE);
        assertNotNull(Player.shown("Sound on, vibration off@"));
        Player.vibrations.clear();
        // The bottom-right corner tap leaves settings for the main view, and with vibration off it
        // must record no vibration.
        Player.tap(239, 319);
        assertEquals(Player.view("main"), AppCanvas.currentView());
        assertTrue(Player.vibrations.isEmpty());
        Player.press(Player.DOWN, Player.DOWN, Player.FIRE);
        Player.press(Player.DOWN, Player.DOWN, Player.FIRE);
        // Across both trips back into settings exactly one vibration, of length 1000, is recorded.
        assertEquals(Arrays.asList(1000), Player.vibrations);
        // Each UP, FIRE pair moves the entry on one step, so the text shows the setting just
        // chosen.
        Player.press(Player.UP, Player.FIRE);
        assertNotNull(Player.shown("Sound off, vibration on@"));
        Player.press(Player.UP, Player.FIRE);
        assertNotNull(Player.shown("Sound on, vibration on@"));
    }

    private static boolean gamePlaysItsSound() throws Exception {
        Player.tap(239, 319);
        // Returns whether printed output, captured while FIRE, DOWN, FIRE run from the main view,
        // contains the sound marker.
        return Player.printed(() -> Player.press(Player.FIRE, Player.DOWN, Player.FIRE)).contains("PLAYING SOUND");
    }

    @Test
    public void viewsPlayTheirSoundUnlessSoundIsOff() throws Exception {
        assertTrue(gamePlaysItsSound());
        settings();
        // DOWN then FIRE turns sound off, and FIRE on the first row turns it back on below.
        Player.press(Player.DOWN, Player.FIRE);
        assertFalse(gamePlaysItsSound());
        settings();
        Player.press(Player.FIRE);
        assertTrue(gamePlaysItsSound());
    }

    private static TextBox textBox() throws Exception {
        // Polls until the display's current screen is a TextBox, with a 5000 limit, so the cast
        // below cannot fail on the canvas.
        Player.waitFor(() -> Player.display().getCurrent() instanceof TextBox, 5000);
        return (TextBox) Player.display().getCurrent();
    }

    @Test
    public void nicknameIsKeptAcrossRestarts() throws Exception {
        Player.press(Player.DOWN, Player.DOWN, Player.DOWN, Player.DOWN, Player.FIRE);
        textBox().setString("ann");
        Player.command("OK");
        Player.waitFor(() -> Player.display().getCurrent() == AppCanvas.instance, 5000);
        // The accepted nickname is drawn at x 48.
        assertNotNull(Player.shown("ann@48,"));
        Player.start();
        assertEquals("ann", AppCanvas.getString("hs.nickname", null));
        settings();
        Player.press(Player.DOWN, Player.DOWN, Player.DOWN, Player.DOWN, Player.FIRE);
        textBox().setString("");
        Player.command("OK");
        // The hover is still on the nickname entry, so FIRE reopens the box, and Cancel must drop
        // "bob" and leave the stored empty string.
        Player.press(Player.FIRE);
        textBox().setString("bob");
        Player.command("Cancel");
        Player.start();
        assertEquals("", AppCanvas.getString("hs.nickname", null));
    }
}
