/*
 * Checks start-up and the main menu: the splash moving on to main by itself, menu rows, hover
 * wrap-around, the exact hit edges of the corner buttons, the notice shown for an unknown design
 * item, and layout sizes stored as strings in AppCanvas. Every test begins from home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.design.DesignParser;
import app.menu.AppCanvas;
import app.ui.UiRenderer;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Before
    public void home() throws Exception {
        Player.home();
    }

    @Test
    public void splashThenMainByItself() throws Exception {
        Player.start();
        assertEquals(Player.view("main"), AppCanvas.currentView());
    }

    @Test
    public void mainMenuHoverAndChoice() throws Exception {
        int x = AppCanvas.getInt("sz-menu-x", 0);
        int y = AppCanvas.getInt("sz-menu-y", 0);
        int rowHeight = AppCanvas.getInt("sz-menu-h", 0);
        // Rows are drawn one row height apart from the stored menu origin.
        for (int row = 0; row < 3; row++) {
            assertNotNull(Player.shown("/menu_bg.png@" + x + "," + (y + row * rowHeight)));
        }
        Player.press(Player.DOWN);
        assertEquals(1, AppCanvas.getInt("sys.menu.hover", -1));
        // Hover starts at 0, so DOWN gives 1, and UP from 0 wraps to the last index, 3.
        Player.press(Player.UP, Player.UP);
        assertEquals(3, AppCanvas.getInt("sys.menu.hover", -1));
        // DOWN from 3 wraps to 0, the row that opens the level view.
        Player.press(Player.DOWN, Player.FIRE);
        assertEquals(Player.view("level"), AppCanvas.currentView());
        AppCanvas.setView(Player.view("main"));
        // The point lies 10 pixels inside the third row (index 2), which opens settings.
        Player.tap(x + 10, y + 2 * rowHeight + 10);
        assertEquals(Player.view("settings"), AppCanvas.currentView());
    }

    @Test
    public void cornerButtons() throws Exception {
        Player.press(Player.FIRE);
        assertNotNull(Player.shown("/menu.png@240,320"));
        // The menu button spans the last 35 pixels across: x 204 misses it and x 205 hits it.
        Player.tap(240 - 36, 319);
        assertEquals(Player.view("level"), AppCanvas.currentView());
        Player.tap(240 - 35, 319);
        assertEquals(Player.view("main"), AppCanvas.currentView());
        assertNull(Player.shown("/menu.png"));
        assertNotNull(Player.shown("/exit.png@240,320"));
        // The exit button spans the last 17 pixels down: y 302 misses and y 303 closes the app.
        Player.tap(239, 320 - 18);
        assertEquals(Player.view("main"), AppCanvas.currentView());
        Player.tap(239, 320 - 17);
        Player.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
    }

    @Test
    public void unknownItemIsSaveNotice() {
        UiRenderer renderer = new UiRenderer();
        renderer.show(0, 0, new DesignParser().parse("<design><item class=\"no.such\"/></design>"), false);
        for (int tick = 0; tick < 60; tick++) {
            renderer.tick();
        }
        // After 60 ticks the fifth painted entry is the notice; one more tick paints nothing.
        assertEquals("[Game Saved!@120,3]", Player.paint(renderer::paint).subList(4, 5).toString());
        renderer.tick();
        assertEquals("[]", Player.paint(renderer::paint).toString());
    }

    @Test
    public void layoutSizesPlaceItems() throws Exception {
        // 30 percent of a 240-wide screen is 72.
        assertEquals("72", AppCanvas.getString("szw-30", null));
        assertEquals(AppCanvas.viewHeight, AppCanvas.getInt("szh-100", 0));
        assertEquals("232", AppCanvas.getString("sz-body-w", null));
        assertEquals("30", AppCanvas.getString("sz-menu-x", null));
        assertEquals(AppCanvas.viewHeight - 36, AppCanvas.getInt("sz-ad-y", 0));
        Player.press(Player.FIRE);
        assertNotNull(Player.shown("/menu_level.png@4,41"));
    }
}
