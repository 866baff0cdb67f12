import static org.junit.Assert.assertEquals;

import app.menu.AppCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Player.start();
    }

    @Test
    public void splashGoesToMainByItself() throws Exception {
        assertEquals(Player.view("main"), AppCanvas.currentView());
        assertEquals(0, Player.view("splash"));
    }
}
