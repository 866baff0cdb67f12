/*
 * Plays the game through the running MIDlet and checks what the canvas draws. Player.screen
 * reports each drawing as "name@x,y", and y reads the number after the last comma. The tests cover
 * the level selector's stepping and wrapping, lifting the plane by holding FIRE, the time and
 * score stored on a crash, and the game-over view with its replay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import app.menu.AppCanvas;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    @Before
    public void home() throws Exception {
        Player.home();
    }

    private static int y(String drawn) {
        // "/plane_u4.png@60,87" gives 87.
        return Integer.parseInt(drawn.substring(drawn.lastIndexOf(',') + 1));
    }

    @Test
    public void levelSelectorStepsAndWraps() throws Exception {
        // FIRE on main opens the level selector at level 1.
        Player.press(Player.FIRE);
        assertEquals("1", AppCanvas.getString("input.level", null));
        assertNotNull(Player.shown("/level_1.png@"));
        Player.press(Player.RIGHT);
        assertNotNull(Player.shown("/level_2.png@"));
        // LEFT twice from 2 goes to 1, then wraps to 4.
        Player.press(Player.LEFT, Player.LEFT);
        assertEquals("4", AppCanvas.getString("input.level", null));
        // FIRE here also steps forward, wrapping 4 back to 1.
        Player.press(Player.FIRE);
        assertEquals("1", AppCanvas.getString("input.level", null));
        // A tap on the right side steps up and one on the left steps down.
        Player.tap(200, 60);
        assertEquals("2", AppCanvas.getString("input.level", null));
        Player.tap(20, 60);
        assertEquals("1", AppCanvas.getString("input.level", null));
        // A press dragged 23 pixels before release does not change the level.
        Player.display().pointerPressed(200, 60);
        Player.display().pointerDragged(200, 83);
        Player.display().pointerReleased(200, 83);
        Player.settle();
        assertEquals("1", AppCanvas.getString("input.level", null));
        Player.press(Player.DOWN, Player.FIRE);
        assertEquals(Player.view("game"), AppCanvas.currentView());
    }

    @Test
    public void holdingFireLiftsThePlaneUntilBalloonsScrollIn() throws Exception {
        Player.press(Player.FIRE, Player.DOWN, Player.FIRE);
        Player.display().keyPressed(Player.FIRE);
        Player.waitShown("/plane_u4.png@60,");
        assertTrue(y(Player.shown("/plane")) < 100);
        Player.display().keyReleased(Player.FIRE);
        Player.waitShown("/plane_d");
        // The clock is drawn at (120,2) as two digits, colon, two digits, colon, digits.
        assertTrue(Player.screen().stream().anyMatch(d -> d.matches("\\d\\d:\\d\\d:\\d+@120,2")));
        boolean held = false;
        long end = System.currentTimeMillis() + 20000;
        // Keeps the plane airborne until frame 0 of a balloon is drawn with x 0 to 239 and y 0 to
        // 299, failing after 20 seconds.
        while (Player.screen().stream().noneMatch(d -> d.matches("/balloon\\d_0.png@(\\d|\\d\\d|1\\d\\d|2[0-3]\\d),(\\d|\\d\\d|[12]\\d\\d)"))) {
            assertTrue(System.currentTimeMillis() < end);
            int y = y(Player.shown("/plane"));
            // FIRE is held while the plane is below y 140 and released above it; a key event is
            // sent only when that wish differs from the current state.
            if (y > 140 != held) {
                held = !held;
                if (held) {
                    Player.display().keyPressed(Player.FIRE);
                } else {
                    Player.display().keyReleased(Player.FIRE);
                }
            }
            Thread.sleep(20);
        }
        Player.display().keyReleased(Player.FIRE);
    }

    @Test
    public void crashIntoTheGroundStoresTheTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The crash runs under a non-default time zone, restored in finally, so the stored time
        // must still agree with the score below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Player.press(Player.FIRE, Player.DOWN, Player.FIRE);
            Player.waitShown("/plane_coll_point.png@60,");
        } finally {
            TimeZone.setDefault(zone);
        }
        String[] time = AppCanvas.getString("hs.strtime", "").split(":");
        // "01:02:345" gives 60000 + 2000 + 345 = 62345, so the score must be 62395.
        int elapsed = Integer.parseInt(time[0]) * 60000 + Integer.parseInt(time[1]) * 1000 + Integer.parseInt(time[2]);
        assertEquals(elapsed + 50, AppCanvas.getInt("hs.score", 0));
        Player.waitFor(() -> AppCanvas.currentView() == Player.view("gameover"), 5000);
    }

    @Test
    public void gameOverShowsTheTimeOverTheBackdropAndPlaysAgain() throws Exception {
        Player.playToGameOver();
        assertNotNull(Player.shown(AppCanvas.getString("hs.strtime", null) + "@"));
        assertNotNull(Player.shown("/gamebg.png@0,0"));
        assertNull(Player.shown("/plane"));
        String bird = Player.shown("/bird");
        // The bird's drawn entry must change within 2 seconds, so it keeps moving on the game-over
        // view.
        Player.waitFor(() -> !Player.shown("/bird").equals(bird), 2000);
        Player.press(Player.FIRE);
        assertEquals(Player.view("game"), AppCanvas.currentView());
        assertNotNull(Player.shown("/plane"));
    }
}
