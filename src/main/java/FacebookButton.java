/*
 * Draws a centered icon that opens a web address when it is tapped inside its bounds, or when the
 * fire key is pressed while it is hovered. show picks one of two icon/URL pairs from the "mode"
 * attribute and a stored flag, and sets an optional light grey fill. setBounds and move give the
 * rectangle that paint and pointerReleased use. Hover is shared global state: the button counts as
 * hovered when "sys.menu.hover" equals the "sys.list.init" value captured in show.
 */
import app.design.AttrSet;
import app.menu.AppCanvas;
import app.menu.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FacebookButton implements Screen
{
    private int x, y, width, height;
    private int hoverState;
    private Image icon;
    private String url;
    private boolean connected;
    private boolean fill;
    private int pulse;
    private boolean pulseUp;

    public final void show( int viewID, int index, AttrSet attrSet, boolean reload )
    {
	fill = false;

	hoverState = AppCanvas.getInt( "sys.list.init", 0 );

	String mode;
	// connected means the connect variant is shown. It needs a mode containing "connect" and a
	// stored "bravo.facebook.connected" value that does not contain "true"; once that flag reads
	// "true", the plain variant is used.
	if( (mode = AppCanvas.getAttr( attrSet, "mode" )) != null && mode.indexOf( "connect" ) > -1 )
	{
	    connected = true;

	    if( AppCanvas.getString( "bravo.facebook.connected", "false" ).indexOf( "true" ) > -1 )
		connected = false;
	}
	else
	    connected = false;

	if( connected )
	{
	    icon = AppCanvas.loadImage( "/facebook_connect.png", false );
	    url = AppCanvas.getText( "bravo.facebook.connect.url" );
	}
	else
	{
	    icon = AppCanvas.loadImage( "/facebook.png", false );
	    url = AppCanvas.getText( "bravo.facebook.url" );
	}

	if( (mode = AppCanvas.getAttr( attrSet, "fill" )) != null && mode.indexOf( "true" ) > -1 )
	{
	    fill = true;
	}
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
	// NA
    }

    public final void pointerReleased( int px, int py )
    {
	// Strict comparisons leave the border out, so with x=10 and width=50 only px from 11 to 59
	// triggers.
	if( px > x && py > y && px < x + width && py < y + height )
	{
	    AppCanvas.vibrate( 20 );
	    activate();
	}
    }

    public final void onHide()
    {
    }

    public final void onShow()
    {
    }

    public final void move( int dx, int dy )
    {
	x += dx;
	y += dy;
    }

    private boolean isHovered()
    {
	return (AppCanvas.getInt( "sys.menu.hover", 0 ) == hoverState);
    }

    public final void paint( Graphics g )
    {
	if( fill )
	{
	    g.setColor( 0xEDEDED );
	    g.fillRect( x, y, width, height );
	}

	g.drawImage( icon, x + width / 2, y + height / 2, Graphics.VCENTER | Graphics.HCENTER );

	if( isHovered() )
	{
	    // The label is shown only when there is no status text, so it never replaces a message
	    // already on screen.
	    if( AppCanvas.getStatusText().length() == 0 )
	    {
		if( connected )
		    AppCanvas.showLabel( "Connect", false );
		else
		    AppCanvas.showLabel( "Facebook", false );
	    }
	}
    }

    public final void keyPressed( int keyCode, int gameAction )
    {
	if( isHovered() )
	{
	    // Accepts either the canvas fire key code or the FIRE game action.
	    if( keyCode == AppCanvas.fireKey || gameAction == Canvas.FIRE )
	    {
		activate();
	    }
	}
    }

    public final void keyReleased( int keyCode, int gameAction )
    {
    }

    private void activate()
    {
	AppCanvas.openUrl( url );
    }

    public final void setActive( boolean focused )
    {
    }

    public final void tick()
    {
	if( pulseUp )
	{
	    if( ++pulse > 3 )
		pulseUp = false;
	}
	else
	{
	    pulse--;
	    if( pulse <= 0 )
		pulseUp = true;
	}
    }

    public final void pointerDragged( int x, int y )
    {
    }

}
