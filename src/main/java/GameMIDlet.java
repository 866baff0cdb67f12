import app.menu.AppCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the application canvas once and shows it. The canvas's frame loop reads the
 * layout and enters the home view.
 */
public class GameMIDlet extends MIDlet
{
    private MIDletEntry canvas;

    protected void startApp()
    {
	AppCanvas.host = this;
	if( canvas == null )
	    canvas = new MIDletEntry();
	Display.getDisplay( this ).setCurrent( canvas );
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean unconditional )
    {
	AppCanvas.flushStore();
    }
}
