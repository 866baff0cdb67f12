/*
 * Static menu backdrop. show loads the background images and records the hover value from
 * "sys.list.init". setBounds and move position the backdrop, and paint draws the background image
 * with its top-left corner at that point. All input and lifecycle callbacks do nothing.
 */
import app.design.AttrSet;
import app.menu.AppCanvas;
import app.menu.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBackground implements Screen
{
    private int hoverState;
    private Image image;
    private Image hoverImage;

    private int x, y;

    public final void show( int viewID, int index, AttrSet attrSet, boolean reload )
    {
	hoverState = AppCanvas.getInt( "sys.list.init", 0 );

	image = AppCanvas.loadImage( "/menu_bg.png", false );
	hoverImage = AppCanvas.loadImage( "/menu_bg_on.png", false );
    }

    /**
     * Only the position is kept; the width and height passed in are dropped, so the image's own
     * size decides the painted area.
     */
    public final void setBounds( int x, int y, int w, int h )
    {
	this.x = x;
	this.y = y;
    }

    public final void pointerPressed( int x, int y )
    {
    }

    public final void pointerReleased( int x, int y )
    {
    }

    public final void onHide()
    {
    }

    public final void onShow()
    {
    }

    public final void setActive( boolean focusIn )
    {
    }

    public final void move( int dx, int dy )
    {
	x += dx;
	y += dy;
    }

    public final void paint( Graphics g )
    {
	g.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );

	if( AppCanvas.getInt( "sys.menu.hover", 0 ) == hoverState )
	{
	    // No hover highlight is drawn
	}
    }

    public final void keyPressed( int keyCode, int gameAction )
    {
    }

    public final void keyReleased( int keyCode, int gameAction )
    {
    }

    public final void pointerDragged( int x, int y )
    {
    }

    public final void tick()
    {
    }
}
