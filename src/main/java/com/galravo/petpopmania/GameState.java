package com.galravo.petpopmania;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * GameState - Base class for all game screens/states in the state machine.
 * 
 * Each screen (splash, menu, level select, gameplay) is a subclass.
 * GameApp keeps one current state and calls these hooks:
 * 
 * - enter() then start() when the state becomes current
 * - update(), then render() while active or renderInactive() otherwise, every frame
 * - renderBackground() and renderScreen() in the full-screen pass every frame
 * - leave() when another state takes over, release() one frame later
 * - onPause() / onResume() forwarded from the application
 * 
 * All hooks are empty here; input handlers return false.
 */
public class GameState implements InputProcessor
{
    // ========================================================================
    // PROTECTED FIELDS
    // ========================================================================
    
    /** Reference to app for accessing shared resources (assets, batch, etc.) */
    protected GameApp game = null;
    
    /** Full-screen background image drawn before game content */
    protected TextureRegion background;
    
    /** 
     * Whether state is active; selects render() or renderInactive().
     */
    protected boolean active;

    /**
     * Constructor - creates state but does NOT load assets.
     */
    public GameState(GameApp game)
    {
        // Stored without a null check; onAssetsLoaded() and subclasses reach shared resources
        // through it.
        this.game = game;
        // States start active, so GameApp calls render() rather than renderInactive() until a
        // subclass clears the flag; update() runs either way.
        active = true;
    }
    
    // ========================================================================
    // HELPER METHODS
    // ========================================================================
    
    /**
     * Calls finishLoading() on the app's asset manager.
     */
    public void onAssetsLoaded()
    {
        // Acts on the app's single shared manager, which every state and the cursor texture use,
        // not on a per-state one.
        game.getAssets().finishLoading();
    }
    
    /**
     * Get a texture from the asset manager and wrap it as a Y-flipped image.
     */
    public static TextureRegion loadSprite(AssetManager assets, String path)
    {
        // A new wrapper is built on every call, so two calls with the same path give two separate
        // objects.
        TextureRegion sprite = new TextureRegion(assets.get(path, Texture.class));
        // Flipped the same way as the cursor sprite in GameApp.create(), so images from either path
        // share one orientation.
        sprite.flip(false, true); 
        return sprite;
    }

    // ========================================================================
    // RENDER
    // ========================================================================
    
    /**
     * Draw the state in the scaled scene pass while it is active.
     */
    public void render() {}

    // ========================================================================
    // UPDATE
    // ========================================================================
    
    /**
     * Update state logic once per frame (before rendering).
     * @param delta Time elapsed since last frame
     */
    public void update(double delta) {}

    // ========================================================================
    // INPUT HANDLING
    // ========================================================================
    
    /**
     * @return true if event was handled
     */
    @Override
    public boolean keyTyped(char character) { return false; }
    
    /**
     * @return true if event was handled
     */
    @Override
    public boolean keyDown(int keycode) { return false; }
    
    /**
     * @return true if event was handled
     */
    @Override
    public boolean mouseMoved(int screenX, int screenY) { return false; }
    
    /**
     * @return true if event was handled
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }
    
    /**
     * @return true if event was handled
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }
    
    /**
     * Draw extra content in the full-screen pass, right after the background
     * and while blending is still disabled.
     */
    public void renderBackground() {}

    /**
     * @return true if event was handled
     */
    @Override
    public boolean keyUp(int keycode) { return false; }
    
    /**
     * @return true if event was handled
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }
    
    /**
     * Draw in the full-screen pass after blending is enabled again.
     */
    public void renderScreen() {}

    /**
     * @return true if event was handled
     */
    @Override
    public boolean scrolled(float amountX, float amountY) { return false; }

    /**
     * Draw the state in the scaled scene pass while it is not active.
     */
    public void renderInactive() {}

    // ========================================================================
    // TRANSITIONS
    // ========================================================================
    
    /**
     * Called on the current state before another state takes over.
     */
    public void leave() {}
    
    /**
     * Called when the state has become current, after enter().
     */
    public void start() {}

    /**
     * Called first when the state becomes current (before start()).
     */
    public void enter() {}

    /**
     * Called on the previous state one frame after a transition.
     */
    public void release() {}

    // ========================================================================
    // APPLICATION PAUSE/RESUME
    // ========================================================================
    
    /**
     * Forwarded from GameApp.pause().
     */
    public void onPause() {}
    
    /**
     * Forwarded from GameApp.resume().
     */
    public void onResume() {}
}
