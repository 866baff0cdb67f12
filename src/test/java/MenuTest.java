/*
 * Checks the menu chrome drawn by the running MIDlet. The bottom bar's soft-key and status labels
 * must sit at the right places. The options menu must overlay the view, fire an entry and close.
 * MenuScreen panels must be laid out against their rows. The right soft key must go back through
 * the ad view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.menu.AppCanvas;
import app.menu.MenuScreen;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void home() throws Exception {
        Player.home();
    }

    private static long count(String prefix) {
        // A count of 2 means the text is drawn twice, once in the view and once in an open menu
        // panel.
        return Player.screen().stream().filter(d -> d.startsWith(prefix)).count();
    }

    private static int panelY(String text) {
        // Skips entries drawn at x 120, taking the first remaining row with this text as the
        // panel's.
        String row = Player.screen().stream().filter(d -> d.startsWith(text + "@") && !d.startsWith(text + "@120,")).findFirst().get();
        return Integer.parseInt(row.split(",")[1]);
    }

    @Test
    public void bottomBarShowsSoftKeysAndStatus() throws Exception {
        // Soft-key labels sit 2 pixels below the view: left at x 2, the status in the middle at
        // 120, right at 238.
        int textY = AppCanvas.viewHeight + 2;
        assertNotNull(Player.shown("Options@2," + textY));
        Player.press(Player.UP);
        assertNotNull(Player.shown("Facebook@120," + textY));
        AppCanvas.setView(Player.view("ad"));
        assertNotNull(Player.shown("Continue@238," + textY));
    }

    @Test
    public void optionsMenuHoversFiresAndCloses() throws Exception {
        Player.press(Player.LEFT_SOFT);
        assertNotNull(AppCanvas.currentActor());
        // With the options panel open, Play is drawn both in the view and in the panel.
        assertEquals(2, count("Play@"));
        Player.press(Player.DOWN, Player.FIRE);
        assertNull(AppCanvas.currentActor());
        assertEquals(Player.view("update-highscore"), AppCanvas.currentView());
        Player.press(Player.LEFT_SOFT);
        assertEquals(Player.view("settings"), AppCanvas.currentView());
        // A tap on the bottom-right pixel leaves settings; then the left soft key opens the menu
        // and the right one closes it.
        Player.tap(239, 319);
        Player.press(Player.LEFT_SOFT, Player.RIGHT_SOFT);
        assertNull(AppCanvas.currentActor());
        assertEquals(1, count("Play@"));
    }

    @Test
    public void panelFollowsItsRows() throws Exception {
        Player.press(Player.LEFT_SOFT);
        int fontHeight = AppCanvas.getFont(null).getHeight();
        int playY = panelY("Play");
        assertEquals(2, count("Options@"));
        AppCanvas.putString("sys.sound", "off", false);
        Player.waitFor(() -> count("Options@") == 1, 2000);
        // With sound off, Play must move down by two rows of 1.5 font heights: for example, a
        // 12-pixel font gives 2 x 18 = 36.
        assertEquals(playY + ((fontHeight + fontHeight / 2) << 1), panelY("Play"));
        AppCanvas.putString("sys.sound", "on", false);
        int[] lastY = new int[2];
        for (int rows : new int[] { 2, 10 }) {
            MenuScreen menu = new MenuScreen();
            for (int i = 0; i < rows; i++) {
                menu.addItem(0, "Row" + i);
            }
            menu.show();
            // lastY[0] holds the last row's y for 2 rows and lastY[1] for 10 rows; with 10 rows
            // the last row must sit 10 pixels higher.
            lastY[rows / 10] = panelY("Row" + (rows - 1));
        }
        assertEquals(10, lastY[0] - lastY[1]);
        int[] frameY = new int[2];
        for (int kind : new int[] { 0, 2 }) {
            MenuScreen menu = new MenuScreen();
            menu.addItem(0, "Row0");
            menu.addItem(kind, "Row1");
            menu.show();
            // A second row of kind 0 or kind 2 must leave the filled frame at the same y.
            frameY[kind / 2] = panelY("frame");
        }
        assertEquals(frameY[0], frameY[1]);
    }

    @Test
    public void rightSoftKeyGoesBackThroughTheAd() throws Exception {
        // From main, DOWN, DOWN, FIRE and then the right soft key must reach the ad view, and FIRE
        // goes on to main.
        Player.press(Player.DOWN, Player.DOWN, Player.FIRE, Player.RIGHT_SOFT);
        assertEquals(Player.view("ad"), AppCanvas.currentView());
        Player.press(Player.FIRE);
        assertEquals(Player.view("main"), AppCanvas.currentView());
    }
}
