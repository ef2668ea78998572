package com.galravo.petpopmania;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;

/**
 * GameApp - Root application listener for Pet Pop Mania.
 * 
 * Owns the shared asset manager, sprite batch and camera, keeps a map of
 * named game states and switches between them at the end of a frame.
 * 
 * The scene is laid out at 640x960 and scaled to fit the physical screen.
 * 
 * State transitions are requested through changeState(). The transition is
 * deferred until the end of the current frame.
 */
public class GameApp implements ApplicationListener
{

    /**
     * Target platform. On every platform except Android a hand cursor sprite is drawn.
     */
	public static Platform platform = Platform.Desktop;

    /**
     * Supported target platforms.
     */
	public static enum Platform {
		Desktop, 
		Android, 
		Web
	}


    /**
     * Screen width divided by screen height, computed in create().
     */
	public static float aspectRatio;
	
    // ========================================================================
    // SHARED CONSTANTS
    // ========================================================================
	public static String characterPrefix = "pikachu_";
	public static int startIndex = 1;
	public static int initialLives = 3;
    
    // ========================================================================
    // STATE MACHINE
    // ========================================================================
    
    /** Map of state name -> state instance for all registered game screens */
	private HashMap<String, GameState> states = null;
    /** Currently active game state */
	private GameState currentState = null;
    /** Queued state transition (applied at end of frame) */
	private GameState nextState = null;
    /** Previous state reference, released after the transition */
	private GameState previousState = null;

    // ========================================================================
    // SHARED RESOURCES
    // ========================================================================

    /** Asset manager for loading textures */
    private AssetManager assetManager = null;

    /** Sprite batch shared across all states */
    private SpriteBatch batch = null;
    
    /** Orthographic camera for the 640x960 scene */
    private OrthographicCamera camera = null;
    
    /** Hand cursor image (not used on Android) */
    private TextureRegion cursorSprite = null;
    
    /** Reusable touch point for coordinate unprojection */
	private Vector3 touchPoint = null;

    /**
     * Area of the physical screen that the 640x960 scene is mapped to.
     * Recomputed on every resize.
     */
    private Rectangle viewport = null;

    private Playfield host;
    /**
     * Stores the platform host used by the forwarding methods below.
     * States are created in create().
     */
    public GameApp(Playfield host)
    {
        this.host = host;
    }

    /**
     * Creates the asset manager, batch, camera and all game states,
     * then queues the splash state.
     */
    @Override
    public void create() {
        // Computed once from the size at creation; resize(int,int) does not update it.
        aspectRatio = (Gdx.graphics.getWidth() * 1.0f / Gdx.graphics.getHeight());
        touchPoint = new Vector3( );

        assetManager = new AssetManager();
        states = new HashMap<String, GameState>();

        GameSetup.init();

        // ====================================================================
        // CURSOR SETUP - every platform except Android uses a hand cursor
        // ====================================================================
        if (platform != Platform.Android) {
        	this.assetManager.load("handCursor.png", Texture.class);
        	this.assetManager.finishLoading();
        	
            cursorSprite = new TextureRegion(
            		this.assetManager.get("handCursor.png", Texture.class));
            cursorSprite.flip(false, true); // flip Y for screen coords
        }

        // ====================================================================
        // RENDERING SETUP
        // ====================================================================
        batch = new SpriteBatch();
        // 640x960 here must stay in step with the resize math and the background draw; changing
        // one alone misaligns the scene, touch mapping and cursor.
        camera = new OrthographicCamera(
        		640, 960);
        camera.setToOrtho(true, 640, 960);
        Gdx.input.setCatchMenuKey(true);

        // ====================================================================
        // STATE REGISTRATION
        // ====================================================================
        states.put("StateSplash",    new SplashScreen(this));    // Loading/splash
        // Every state is built here, before any is shown. Keys are the strings states pass to
        // changeState(); a mismatch makes changeState() return false.
        states.put("StateLevel",     new LevelSelectScreen(this));       // Level selection
        states.put("StateGame",      new PetGameScreen(this));         // Gameplay
        states.put("StateMenu",      new HomeScreen(this)); // Main menu

        // Show splash screen first
        changeState("StateSplash");
    }

    /**
     * Releases the asset manager and the sprite batch.
     */
    @Override
    public void dispose() {
        assetManager.dispose();
        batch.dispose();
    }

    /**
     * Forwards to the current state's onPause().
     */
    @Override
    public void pause() {
        // currentState stays null until the end of the first render(), because create() only queues the
        // splash state; a pause before that reaches no state.
        if (currentState != null)
        {
        	currentState.onPause();
        }
    }

    /**
     * Called every frame.
     * 
     * Rendering Pipeline:
     * 1. Clear the screen
     * 2. Full-screen pass: background (blending off), then the state's screen layer
     * 3. Scaled scene pass: update and draw the current state
     * 4. Draw the cursor
     * 5. Handle state transitions
     */
    @Override
    public void render() {
        // ====================================================================
        // Clear screen
        // ====================================================================
        Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glViewport(0, 0,
        		Gdx.graphics.getWidth(),
        		Gdx.graphics.getHeight());

        // ====================================================================
        // Background layer, drawn with blending disabled
        // ====================================================================
        batch.begin();
        batch.disableBlending();
        // A state with no background also gets no renderBackground() call.
        if ((currentState != null) && (currentState.background != null)) {
            // Draw background stretched to the 640x960 area
        	batch.draw(	currentState.background, 0, 0, 640, 960);
        	currentState.renderBackground();
        }
        batch.enableBlending();

        // ====================================================================
        // Screen layer, drawn with blending enabled
        // ====================================================================
        if (currentState != null) {
        	currentState.renderScreen();
        }
        batch.end();

        // ====================================================================
        // Game layer (scaled scene)
        // ====================================================================
        // Set viewport to match the calculated screen scaling
        Gdx.gl.glViewport(
                (int)(viewport.x), (int)(viewport.y),
                (int)(viewport.width), (int)(viewport.height));
        
        // Update camera and apply its matrix to the sprite batch
        camera.update();
        batch.setProjectionMatrix(camera.combined);

        batch.begin();

        // Update and render current game state
        if (currentState != null)
        {
        	// update() runs whether or not the state is active; only the choice of draw call
        	// depends on the flag.
        	currentState.update(	Gdx.graphics.getDeltaTime( ));
            if (currentState.active) {
            	currentState.render();
            }
            else
            	currentState.renderInactive();
        }

        // ====================================================================
        // Cursor
        // ====================================================================

        // Render hand cursor (not on Android)
        if (platform != Platform.Android) {
            // Get current touch coordinates from input
        	touchPoint.x = Gdx.input.getX();
        	touchPoint.y = Gdx.input.getY();

            // Convert screen coordinates to scene coordinates through the scene viewport
            unprojectTouch(touchPoint);

            // cursorSprite exists only when create() ran with a non-Android platform, so platform must
            // not switch away from Android after create().
            batch.draw(cursorSprite, touchPoint.x, touchPoint.y);
        }

        batch.end();

        // ====================================================================
        // Handle state transitions (end of frame)
        // ====================================================================
        disposePreviousState();
        swapState();        
    }
    
    /**
     * Calculates the viewport that keeps the 640x960 aspect ratio.
     */
    @Override
    public void resize(int width, int height) {
        // A height of 0 gives an infinite ratio and a zero-size viewport; 0x0 gives NaN, which
        // fails both comparisons and lands in the last branch with scale 0.
        float screenWidth = width;
        float screenHeight = height;

        // Calculate screen aspect ratio
        float screenRatio = screenWidth / screenHeight;

        // Viewport offset on the screen
        Vector2 viewportOffset = new Vector2(
                0.0f, 0.0f);
        float viewWidth;
        float viewHeight;
        // 0.67 sits just above 640/960 (0.6667). Example, 1920x1080 landscape: ratio 1.78, scale
        // 1.125, view 720x1080, x offset 600. An exact 2:3 screen takes the next branch with a y
        // offset of 0.
        if (screenRatio > 0.67f)  // Screen is wider than 2:3 (640:960)
        {
            // Fit height, center horizontally
            float scale = screenHeight / 960.0f;
            viewWidth = 640.0f * scale;
            viewHeight = 960.0f * scale;
            viewportOffset.x = ((screenWidth - viewWidth) / 2.0f);
         }
        else if (screenRatio < 0.67f)  // Screen is taller than 2:3
        {
            // Fit width, place the scene at the top of the screen
            float scale = screenWidth / 640.0f;
            viewWidth = 640.0f * scale;
            viewHeight = 960.0f * scale;
            // The offset goes on y as the full leftover height, which puts the scene at the top.
            // Example, 1080x1920: ratio 0.5625, scale 1.6875, view 1080x1620, y offset 300.
            viewportOffset.y = (screenHeight - viewHeight); 
        }
        else  // Aspect ratios match
        {
            float scale = screenWidth / 640.0f;
            viewWidth = 640.0f * scale;
            viewHeight = 960.0f * scale;
        }
        // Store viewport for rendering
        viewport = new Rectangle(
        		viewportOffset.x, viewportOffset.y, viewWidth, viewHeight);
    }

    /**
     * Forwards to the current state's onResume().
     */
    @Override
    public void resume() {
        if (currentState != null) currentState.onResume();
    }

    /**
     * Queue a transition to the named state (applied at end of current frame).
     * "StateQuit" also asks the application to exit.
     * @return true if a state with that name is registered
     */
    public boolean changeState(String name) {
        if (name.equals("StateQuit")) {
        	Gdx.app.exit();
        }
        // The last request in a frame wins. An unregistered name, "StateQuit" included, sets
        // nextState to null and cancels any transition already queued. name must not be null.
        nextState = states.get(name);
        return (nextState != null);
    }

    // ========================================================================
    // PUBLIC API - These are called by states to access shared resources
    // ========================================================================

    public AssetManager getAssets() { return assetManager; }
	public SpriteBatch getBatch() { return batch; }

    /**
     * Unproject screen/touch coordinates to scene coordinates
     * using the camera and the current viewport.
     */
    public void unprojectTouch(Vector3 touch) {
        // viewport is null until resize(int,int) has run at least once; this call and the scene pass in
        // render() read it without a check.
        camera.unproject(
                touch,
                viewport.x,
                viewport.y,
                viewport.width,
                viewport.height);
    }
    
    /**
     * Perform the queued state transition.
     */
    private void swapState()
    {
        // With nothing queued, the current state, input and previousState are left as they are.
        if (nextState == null) return;
        
        // Leave current state
        if (currentState != null)
        {
        	currentState.leave();
        }
        
        // Detach input while switching state
        Gdx.input.setInputProcessor(null);

        // Shift state references
        previousState = currentState;
        currentState = nextState;
        currentState.enter();
        // nextState is cleared after enter(), so a changeState() call made inside enter() is
        // dropped; one made in start() or later survives and is applied next frame.
        nextState = null;
        currentState.start();
        Gdx.input.setCatchBackKey(true);
    }

    /**
     * Release the previous state one frame after the transition.
     */
    private void disposePreviousState()
    {
        // A transition to the state that is already current leaves previousState equal to
        // currentState; releasing it then would release the live state, so that case is skipped.
        if ((previousState == null) || (previousState == currentState)) return ;

        previousState.release();
        previousState = null;
    }
    
    
    /**
     * These forwarders pass straight to host, which the constructor stores without a null check.
     */
    public void showBanner() {
    	host.setBannerVisible( true );
	}
    public void hideBanner() {
    	host.setBannerVisible( false );
	}
    
    public void showExitConfirm() {
    	host.showExitConfirm( );
	}
    public void showInterstitial() {
    	host.showInterstitial( );
	}
    public String getLevelText(int level) {
    	return host.getLevelText( level );
	}
    public void reportScore(int level, int resultValue, int bestScore, int failCount) {
    	host.reportScore( level, resultValue, bestScore, failCount );
	}
    public void sendEvent(int level, int resultValue) {
    	host.sendEvent( level, resultValue );
	}
    public void reportEventDetail(int score, int value, int level, int stars) {
    	host.reportEventDetail( score, value, level, stars );
	}
    public void showLeaderboard() {
    	host.showLeaderboard( );
	}
    public void shareScore() {
    	host.shareScore( );
	}
    public void rateApp() {
    	host.rateApp( );
	}
    public void showMoreGames() {
    	host.showMoreGames( );
	}
    public void openUrl() {
    	host.openUrl( );
	}
    public void reportProgress(int level) {
    	host.reportProgress( level );
	}
    public void closeApp() {
    	host.closeApp( );
	}
}
