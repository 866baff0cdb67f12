/*
 * Application canvas that wires the game's custom widgets, layout sizes, saved settings and an ad
 * interstitial into the AppCanvas framework. initLayout publishes screen-derived sizes, loads the
 * saved nickname and resume flag, then enables ads and requests the first ad. onAction then routes
 * navigation to the main view through the ad view. The lastScreen field carries that detour
 * between calls. paintForeground and onPointerPressed also read it to decide whether a
 * bottom-right menu or exit button is drawn and tapped.
 */
import app.menu.Actor;
import app.menu.AdView;
import app.menu.AppCanvas;
import app.menu.Screen;
import app.menu.TextInput;
import app.fallback.SaveNotice;
import app.game.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends AppCanvas
{
    /**
     * Holds the view to go to after an ad, or noView when no ad detour is pending.
     */
    private int lastScreen = noView;

    private static String highscoreTag = "paperplane";

    // ==========================================
    // Startup
    // ==========================================
    protected final void onAction( int viewID, int action )
    {
	// Entering the update view clears the stored score and hash before the dynamic view text is
	// rebuilt.
	if( viewID == getInt( "view.update-highscore", 0 ) )
	{
	    putString( "hs.score", "", true );
	    putString( "hs.hash", "", true );
	    putString( "dyn.view.update-highscore", getText( "view.update-highscore" ), true );
	}

	if( viewID == getInt( "view.submit-highscore", 0 ) )
	{
	    GameScreen.saveScore();
	    putString( "dyn.view.update-highscore", getText( "view.update-highscore" ), true );
	}

	// Overwrite the above viewID behavior if ads are enabled
	int orgViewID = viewID;
	// The ad detour has two steps. Selecting the main view remembers it in lastScreen and shows
	// the ad view instead. The next action, whatever its viewID, is redirected to the remembered
	// view and clears lastScreen. If the ad is not ready at that point, the home view is set
	// before super handles the action.
	if( getString( "adson", "" ).length() > 0 )
	{
	    if( lastScreen != noView )
	    {
		orgViewID = lastScreen;
		lastScreen = noView;

		if( AdView.isReady() == false )
		{
		    setView( homeView );
		}
	    }
	    else
	    {
		lastScreen = noView;

		// Request an ad if menu was selected
		if( viewID == getInt( "view.main", 0 ) )
		{
		    lastScreen = viewID;
		    putString( "dyn.view-after-ad", getText( "view.main" ), true );
		}
		if( lastScreen != noView )
		{
		    orgViewID = getInt( "view.ad", 0 );

		    // Request the ad
		    AdView.request();

		    // Unless AdView.getState() reports 2, the calling thread waits 2500 ms after the
		    // request before the ad view is handed to super.
		    if( AdView.getState() != 2 )
		    {
			try
			{
			    Thread.sleep( 2500 );
			}
			catch( Exception e )
			{
			}
		    }
		}
	    }
	}

	super.onAction( orgViewID, action );
    }

    public final Screen createWidget( String name )
    {
	Screen widget = null;

	// Both "app.result" and "app.game" create a GameScreen, and unknown names fall through to the
	// base factory.
	if( name.compareTo( "app.menu-item" ) == 0 )
	    widget = new MenuSelector();
	else if( name.compareTo( "app.menu-bg" ) == 0 )
	    widget = new MenuBackground();
	else if( name.compareTo( "pharo.ex.textinput" ) == 0 )
	    widget = new TextInput();
	else if( name.compareTo( "app.result" ) == 0 )
	    widget = new GameScreen();
	else if( name.compareTo( "app.game" ) == 0 )
	    widget = new GameScreen();
	else if( name.compareTo( "app.facebook" ) == 0 )
	    widget = new FacebookButton();
	else if( name.compareTo( "pharo.ad" ) == 0 )
	    widget = new AdView();
	else
	    widget = super.createWidget( name );

	// A SaveNotice is used whenever nothing matched, so callers never get null from this method.
	if( widget == null )
	    widget = new SaveNotice();

	return widget;
    }

    public final void initLayout()
    {
	super.initLayout();

	int w = screenWidth;
	int h = viewHeight;

	// Size list
	for( int i = 10; i <= 100; i += 10 )
	{
	    putString( "szw-" + i, (w * i / 100) + "", false );
	}
	for( int i = 10; i <= 100; i += 10 )
	{
	    putString( "szh-" + i, (h * i / 100) + "", false );
	}
	putString( "sz-full-h", screenHeight + "", false );

	// Header
	Image header = loadImage( "/top_header.png", true );
	putString( "sz-header-w", header.getWidth() + "", false );
	putString( "sz-header-h", header.getHeight() + "", false );

	// Body
	putString( "sz-body-x", "4", false );
	// Keys are written in dependency order: sz-body-x must exist before sz-body-w reads it. That
	// gives a 4 px margin on each side, so a 240 px screen yields 232.
	putString( "sz-body-w", (screenWidth - (getInt( "sz-body-x", 0 ) << 1)) + "", false );
	putString( "sz-body-y", (header.getHeight() + 1) + "", false );
	// Body height leaves one pixel below the header and one at the bottom of the view.
	putString( "sz-body-h", (viewHeight - getInt( "sz-body-y", 0 ) - 1) + "", false );

	// Menu
	putString( "sz-menu-y", (header.getHeight() + menuMargin()) + "", false );

	Image buttons = loadImage( "/menu_bg.png", true );
	putString( "sz-menu-x", ((screenWidth / 2) - (buttons.getWidth() / 2)) + "", false );
	putString( "sz-menu-w", (buttons.getWidth()) + "", false );
	putString( "sz-menu-h", (buttons.getHeight()) + "", false );
	putString( "sz-menubottom", (getInt( "sz-menu-h", 0 ) - 2) + "", false );

	putString( "sz-menufull-h", (viewHeight - getInt( "sz-menu-y", 0 ) - menuMargin()) + "", false );
	putString( "sz-menumain-y", menuMargin() + "", false );
	putString( "sz-menumainfull-h", (viewHeight - getInt( "sz-menumain-y", 0 ) - menuMargin()) + "", false );

	// Ads
	Image adimg = loadImage( "/menu_bg.png", false );
	putString( "sz-ad-x", 0 + "", false );
	putString( "sz-ad-h", adimg.getHeight() + "", false ); // Just reuse background image height
	putString( "sz-ad-w", screenWidth + "", false );
	// The ad strip sits at the bottom of the view, since szh-100 equals viewHeight. The highscore
	// area then gets the body height minus this strip.
	putString( "sz-ad-y", (getInt( "szh-100", 0 ) - getInt( "sz-ad-h", 0 )) + "", false );

	// Scores
	putString( "sz-hs-h", (getInt( "sz-body-h", 0 ) - getInt( "sz-ad-h", 0 )) + "", false );

	// Load the nickname
	byte[] data;
	// Record 1 of the settings store holds only the nickname as a UTF string, matching what
	// saveSettings writes. When the record is absent, an empty nickname is stored and written at
	// once so later reads find the record.
	data = readBytes( storeName + "_sett", 1 );
	if( data == null )
	{
	    // not saved, write name
	    putString( "hs.nickname", "", false );
	    saveSettings();
	}
	else
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream( data );
	    DataInputStream dis = new DataInputStream( bais );
	    try
	    {
		putString( "hs.nickname", dis.readUTF(), false );
	    }
	    catch( Exception e )
	    {
	    }
	}

	// check resume
	try
	{
	    data = readBytes( "game_cache", 1 );
	    if( data != null )
	    {
		putString( "game.resume", "true", true );
		putString( "game.no-resume", "", true );
	    }
	}
	catch( Exception e )
	{
	}

	putString( "hstag", highscoreTag, true );

	// Setting adson turns on the ad detour in onAction.
	putString( "adson", "true", true );

	// Request an ad
	AdView.request();
    }

    // ==========================================
    // Event handlers
    // ==========================================
    protected final void onSettingChanged( String key, String value )
    {
	// Vibration and sound changes are stored and mapped to item-select values: "1" for "on" and
	// "2" for anything else. Turning vibration on also vibrates for 1000 ms.
	if( key.compareTo( "sys.vibration" ) == 0 )
	{
	    putString( key, value, false );
	    saveSettings();

	    if( value.compareTo( "on" ) == 0 )
	    {
		putString( "vibration.item-select", "1", false );
		vibrate( 1000 );
	    }
	    else
		putString( "vibration.item-select", "2", false );
	}
	else if( key.compareTo( "sys.sound" ) == 0 )
	{
	    putString( key, value, false );
	    saveSettings();

	    if( value.compareTo( "on" ) == 0 )
		putString( "sound.item-select", "1", false );
	    else
		putString( "sound.item-select", "2", false );
	}
	else if( key.compareTo( "hs.nickname" ) == 0 )
	{
	    putString( key, value, false );
	    saveSettings();
	}

	super.onSettingChanged( key, value );
    }

    private static void saveSettings()
    {
	// flushStore runs before the record is rebuilt. Only the nickname is written, so the vibration
	// and sound paths persist just that field.
	flushStore();
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream( baos );
	try
	{
	    dos.writeUTF( getString( "hs.nickname", "" ) );

	    putBytes( storeName + "_sett", baos.toByteArray() );
	}
	catch( Exception e )
	{
	}
    }

    protected final void paintBackground( Graphics g )
    {
	// On a 320-wide screen at most 240 high, the background is skipped in the game view while the
	// current actor is not done. The level view never gets a background.
	if( screenWidth == 320 && screenHeight <= 240 )
	{
	    if( currentView() == getInt( "view.game", 0 ) )
	    {
		Actor actor = currentActor();
		if( actor != null && actor.isDone() == false )
		    return;
	    }
	}

	if( currentView() == getInt( "view.level", noView ) ) return;
	super.paintBackground( g );
    }

    /**
     * Draw the menu or exit button in the bottom right corner
     */
    protected final void paintForeground( Graphics g )
    {
	super.paintForeground( g );

	if( currentView() == getInt( "view.splash", 0 ) )
	    return;
	if( currentView() != getInt( "view.ad", 0 ) && currentView() != getInt( "view.main", 0 ) )
	{
	    g.drawImage( loadImage( "/menu.png", true ), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
	    return;
	}
	// The exit button is drawn in the main view only when lastScreen is neither the main view nor
	// homeView.
	if( (currentView() == getInt( "view.main", 0 )) && (lastScreen != getInt( "view.main", 0 ) && lastScreen != homeView) )
	{
	    g.drawImage( loadImage( "/exit.png", true ), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
	    return;
	}

    }

    protected final boolean onPointerPressed( int button, int x, int y )
    {
	boolean isHandled = false;
	if( currentView() == getInt( "view.splash", 0 ) )
	    return false;

	// Hit areas mirror paintForeground. A button-0 tap in the bottom-right rectangle the size of
	// menu.png opens the main view. In the main view, a tap in the exit.png rectangle sets noView.
	// Returns true only when the tap was consumed.
	if( currentView() != getInt( "view.ad", 0 ) && currentView() != getInt( "view.main", 0 ) )
	{
	    int imgXDim = loadImage( "/menu.png", true ).getWidth();
	    int imgYDim = loadImage( "/menu.png", true ).getHeight();

	    if( isHandled == false )
	    {
		if( button == 0 )
		{
		    if( x > (screenWidth - imgXDim) && y > (screenHeight - imgYDim) )
		    {
			setView( getInt( "view.main", 0 ) );
			vibrate( 20 );
			isHandled = true;
		    }
		}
	    }
	    return isHandled;
	}

	if( (currentView() == getInt( "view.main", 0 )) && (lastScreen != getInt( "view.main", 0 ) && lastScreen != homeView) )
	{
	    int imgXDim = loadImage( "/exit.png", true ).getWidth();
	    int imgYDim = loadImage( "/exit.png", true ).getHeight();

	    if( isHandled == false )
	    {
		if( button == 0 )
		{
		    if( x > (screenWidth - imgXDim) && y > (screenHeight - imgYDim) )
		    {
			setView( noView );
			vibrate( 20 );
			isHandled = true;
		    }
		}
	    }
	    return isHandled;
	}

	return false;
    }

}
