/*
 * Option picker that cycles through four images named after the widget's "group" attribute and
 * publishes the chosen position, 1-based, as "input.<group>". Keys change the choice only while
 * the shared "sys.menu.hover" value matches the one captured in show. Taps are turned into
 * LEFT/RIGHT key presses. pointerPressed, pointerDragged and pointerReleased share drag state, so
 * a vertical drag does not count as a tap. tick animates the arrows beside the image.
 */
import app.design.AttrSet;
import app.menu.AppCanvas;
import app.menu.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuSelector implements Screen
{
    private int hoverState;
    private Image[] images;
    private Image titleImage;
    private Image bottomImage;
    private Image leftArrow;
    private Image rightArrow;
    private int x, y, width, height;
    private String group;
    private int index;

    public final void show( int viewID, int index, AttrSet attrSet, boolean reload )
    {
	hoverState = AppCanvas.getInt( "sys.list.init", 0 );
	group = AppCanvas.getAttr( attrSet, "group" );

	images = new Image[4];
	images[0] = AppCanvas.loadImage( "/" + group + "_1.png", false );
	images[1] = AppCanvas.loadImage( "/" + group + "_2.png", false );
	images[2] = AppCanvas.loadImage( "/" + group + "_3.png", false );
	images[3] = AppCanvas.loadImage( "/" + group + "_4.png", false );
	titleImage = AppCanvas.loadImage( "/menu_" + group + ".png", false );
	bottomImage = AppCanvas.loadImage( "/menu_bottom.png", false );

	leftArrow = AppCanvas.loadImage( "/select_left.png", false );
	rightArrow = AppCanvas.loadImage( "/select_right.png", false );

	index = 0;
	// Each show resets to the first image and publishes "1", so an earlier choice is not kept
	// across a reload.
	AppCanvas.putString( "input." + group, (index + 1) + "", true );
    }

    public final void setBounds( int x, int y, int width, int height )
    {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    public final void pointerPressed( int x, int y )
    {
	dragX = -1;
	dragY = -1;
	dragging = false;

	// A press inside the bounds records the drag start. A press outside leaves both values at -1,
	// which pointerDragged treats as not tracking.
	if( x > this.x && x < this.x + this.width && y > this.y && y < this.y + this.height )
	{
	    dragX = x;
	    dragY = y;
	}
    }

    public final void pointerReleased( int x, int y )
    {
	// The tap area reaches menuMargin() beyond each side. The left half steps back and the right
	// half steps forward, and keyPressed still applies its hover check.
	if( dragging == false && y >= this.y && y <= this.y + this.height )
	    if( x >= (this.x - AppCanvas.menuMargin()) && x <= (this.x + this.width + AppCanvas.menuMargin()) )
	    {
		if( x < this.x + (this.width >> 1) )
		{
		    AppCanvas.vibrate( 20 );
		    keyPressed( Canvas.KEY_NUM4, Canvas.LEFT );
		}
		else
		{
		    AppCanvas.vibrate( 20 );
		    keyPressed( Canvas.KEY_NUM6, Canvas.RIGHT );
		}
	    }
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
    private boolean pulseUp;
    private int arrowOffset;

    public final void tick()
    {
	// Pulsate the arrow offset
	if( pulseUp )
	{
	    if( ++arrowOffset > 3 )
		pulseUp = false;
	}
	else
	{
	    arrowOffset--;
	    if( arrowOffset <= 0 )
		pulseUp = true;
	}
    }

    public final void paint( Graphics g )
    {
	g.drawImage( titleImage, x, y, Graphics.TOP | Graphics.LEFT );
	g.drawImage( bottomImage, x, y + titleImage.getHeight(), Graphics.TOP | Graphics.LEFT );

	g.drawImage( images[index], x + (width >> 1), y + titleImage.getHeight(), Graphics.TOP | Graphics.HCENTER );

	int imageWidth = images[index].getWidth();

	int arrowY = y + titleImage.getHeight();
	// Arrows sit 4 px outside the centered image and are pushed further out by arrowOffset. For
	// example, width 200 and an image 100 wide put the left arrow's right edge at
	// x+46-arrowOffset.
	int arrowXLeft = x + (width >> 1) - (imageWidth >> 1) - 4;
	int arrowXRight = x + (width >> 1) + (imageWidth >> 1) + 4;

	g.drawImage( leftArrow, arrowXLeft - arrowOffset, arrowY, Graphics.TOP | Graphics.RIGHT );
	g.drawImage( rightArrow, arrowXRight + arrowOffset, arrowY, Graphics.TOP | Graphics.LEFT );
    }

    public final void keyPressed( int keyCode, int gameAction )
    {
	if( AppCanvas.getInt( "sys.menu.hover", 0 ) == hoverState )
	{
	    if( gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE )
	    {
		// The index wraps around: from the fourth image (index 3), RIGHT or FIRE goes to index 0
		// and publishes "1", and LEFT from index 0 goes to 3.
		if( ++index >= images.length )
		    index = 0;
		AppCanvas.putString( "input." + group, (index + 1) + "", true );
	    }
	    if( gameAction == Canvas.LEFT )
	    {
		if( --index < 0 )
		    index = images.length - 1;
		AppCanvas.putString( "input." + group, (index + 1) + "", true );
	    }
	}

    }
    private boolean dragging = false;
    private int dragX, dragY;

    public final void keyReleased( int keyCode, int gameAction )
    {
    }

    public final void pointerDragged( int x, int y )
    {
	if( dragX == -1 && dragY == -1 )
	    return;

	if( dragging == false )
	{
	    int delta = y - dragY;

	    if( delta < 0 )
		delta = -delta;
	    // Only vertical movement of more than 22 px marks a drag. A drag suppresses the tap on
	    // release until the next press resets it.
	    if( delta > 22 )
		dragging = true;
	}
    }
}
