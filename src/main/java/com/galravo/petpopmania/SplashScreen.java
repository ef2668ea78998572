/*
 * Shows a logo and a loading bar while queuing game assets on the shared AssetManager. The
 * constructor loads the logo atlas with finishLoading, so the splash images exist before the first
 * frame. enter() queues the rest, and update() pumps am.update() until done, then keeps counting
 * until 2 s have passed before changing to "StateMenu". The bar shows elapsed time over that
 * duration, not real loading progress. release() unloads only the logo atlas, so the other assets
 * stay loaded for later screens.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.TextureAtlasLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;

public class SplashScreen extends GameState {
    private TextureRegion splash;
    private TextureRegion loadingBg;
    private TextureRegion loadingFg;
    private Vector2 splashPos;
    private double loadTime;
    /**
     * Minimum splash time in seconds. loadTime, counted against it, is set to 0 only in the
     * constructor.
     */
    private double loadDuration;
    private SplashState state;

    public SplashScreen(GameApp game) {
        super(game);
        AssetManager am = game.getAssets();
        TextureAtlasLoader.TextureAtlasParameter param = new TextureAtlasLoader.TextureAtlasParameter();
        // flip = true makes the loader flip every region vertically; enter uses the same setting
        // for all its atlases.
        param.flip = true;
        am.load("logo.pak", TextureAtlas.class, param);
        // Blocks until everything queued so far is loaded, not just this atlas.
        am.finishLoading();

        TextureAtlas logoAtlas = am.get("logo.pak", TextureAtlas.class);
        splash = logoAtlas.findRegion("splash");
        loadingBg = logoAtlas.findRegion("loading_bg");
        loadingFg = logoAtlas.findRegion("loading_fg");
        // Centres the splash horizontally in a 640-wide view: a 400-px region gives x = 120.
        splashPos = new Vector2((640 - splash.getRegionWidth()) / 2, 200);
        loadTime = 0;
        loadDuration = 2;
        state = SplashState.Loading;
    }

    @Override
    public void enter() {
        AssetManager am = game.getAssets();
        TextureAtlasLoader.TextureAtlasParameter param = new TextureAtlasLoader.TextureAtlasParameter();
        param.flip = true;
        // Only queues loads; the actual loading happens in update's am.update() calls. These names
        // must match the ones other screens pass to am.get, such as all.pak, button.pak,
        // sounds/click.ogg and fonts/score1.fnt.
        am.load("icon.pak", TextureAtlas.class, param);
        am.load("all.pak", TextureAtlas.class, param);
        am.load("people.pak", TextureAtlas.class, param);

        am.load("sprite.pak", TextureAtlas.class, param);
        am.load("bug.pak", TextureAtlas.class, param);
        am.load("nest.pak", TextureAtlas.class, param);
        am.load("button.pak", TextureAtlas.class, param);
        am.load("gecko.pak", TextureAtlas.class, param);

        am.load("sounds/background.ogg", Music.class);
        am.load("sounds/background2.ogg", Music.class);
        am.load("sounds/menu_background.ogg", Music.class);
        am.load("sounds/match.ogg", Sound.class);
        am.load("sounds/dis.ogg", Sound.class);
        am.load("sounds/win.ogg", Sound.class);
        am.load("sounds/game_over.ogg", Sound.class);
        am.load("sounds/select.ogg", Sound.class);
        am.load("sounds/lowerTime.ogg", Sound.class);
        am.load("sounds/click.ogg", Sound.class);
        am.load("sounds/thunder.ogg", Sound.class);
        am.load("sounds/explosion.ogg", Sound.class);
        am.load("sounds/fall.ogg", Sound.class);
        am.load("sounds/complete.ogg", Sound.class);
        am.load("sounds/special.ogg", Sound.class);
        am.load("sounds/coin.ogg", Sound.class);
        am.load("sounds/screaming.ogg", Sound.class);
        am.load("sounds/screaming_die.ogg", Sound.class);
        am.load("sounds/let_go.ogg", Sound.class);
        am.load("sounds/yeah.ogg", Sound.class);
        am.load("sounds/break.ogg", Sound.class);

        // Loose textures get linear filtering both when shrunk and when enlarged.
        TextureLoader.TextureParameter textureParam = new TextureLoader.TextureParameter();
        textureParam.minFilter = Texture.TextureFilter.Linear;
        textureParam.magFilter = Texture.TextureFilter.Linear;
        am.load("background/dialog_bg.jpg", Texture.class, textureParam);
        am.load("background/dialog_bg.png", Texture.class, textureParam);
        am.load("background/instruction_bg.png", Texture.class, textureParam);
        am.load("background/home_bg.jpg", Texture.class, textureParam);
        am.load("background/level_bg.jpg", Texture.class, textureParam);
        am.load("background/play_bg.jpg", Texture.class, textureParam);
        am.load("background/dialog_top.png", Texture.class, textureParam);

        // Fonts are flipped like the atlases and filtered like the textures.
        BitmapFontLoader.BitmapFontParameter fontParam = new BitmapFontLoader.BitmapFontParameter();
        fontParam.flip = true;
        fontParam.minFilter = Texture.TextureFilter.Linear;
        fontParam.magFilter = Texture.TextureFilter.Linear;
        am.load("fonts/score1.fnt", BitmapFont.class, fontParam);
        am.load("fonts/score3.fnt", BitmapFont.class, fontParam);
        am.load("fonts/score4.fnt", BitmapFont.class, fontParam);
        am.load("fonts/score6.fnt", BitmapFont.class, fontParam);
        am.load("fonts/score7.fnt", BitmapFont.class, fontParam);
        am.load("fonts/score8.fnt", BitmapFont.class, fontParam);
        am.load("fonts/Type.fnt", BitmapFont.class, fontParam);
        am.load("fonts/mission.fnt", BitmapFont.class, fontParam);
        am.load("fonts/intruction.fnt", BitmapFont.class, fontParam);
        am.load("fonts/level.fnt", BitmapFont.class, fontParam);
        am.load("fonts/combo.fnt", BitmapFont.class, fontParam);
    }

    @Override
    public void release() {
        splash = null;
        loadingBg = null;
        loadingFg = null;
        AssetManager am = game.getAssets();
        // Only the logo atlas is unloaded; everything queued in enter stays in the manager.
        am.unload("logo.pak");
    }

    @Override
    public void onAssetsLoaded() {
        // Registers this screen for input even though all its handlers return false.
        Gdx.input.setInputProcessor(this);
    }

    @Override
    public void update(double delta) {
        if (state == SplashState.Loading) {
            AssetManager am = game.getAssets();
            loadTime += delta;
            if (loadTime >= loadDuration) {
                // Clamped so the progress in render never exceeds 1 and the bar never grows past
                // 390 px.
                loadTime = loadDuration;
            }
            // The state becomes Active as soon as loading completes, even before 2 s. If loading
            // finishes at 0.8 s, Active keeps counting and the menu is requested at 2.0 s. If
            // loading takes longer, loadTime is already clamped to 2 and the next Active update
            // requests it at once.
            if (am.update()) {
                onAssetsLoaded();
                state = SplashState.Active;
            }
        } else if (state == SplashState.Active) {
            loadTime += delta;
            if (loadTime >= loadDuration) {
                game.changeState("StateMenu");
            }
        }
    }

    @Override
    public void render() {
        SpriteBatch batch = game.getBatch();
        // White clear colour, unlike the black one HomeScreen sets.
        Gdx.gl.glClearColor(1, 1, 1, 1);
        if (state == SplashState.Loading) {
            batch.draw(splash, splashPos.x, splashPos.y);
            double progress = loadTime / loadDuration;
            batch.draw(loadingBg, 125, 600, 390, 26);
            // Crops the region to the drawn width, so the bar image is cut off rather than
            // stretched: progress 0.5 gives 195 px.
            loadingFg.setRegionWidth((int) (progress * 390));
            batch.draw(loadingFg, 125, 600, (int) (progress * 390), 26);
        } else {
            // After loading, only the logo stays; the bar disappears for the rest of the wait.
            batch.draw(splash, splashPos.x, splashPos.y);
        }
    }

    @Override
    public void start() {
        // Resets the state only; loadTime keeps whatever value it had.
        state = SplashState.Loading;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Key and touch events are all left unhandled by returning false.
        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        return false;
    }

    private enum SplashState {
        Loading, Active
    }
}
