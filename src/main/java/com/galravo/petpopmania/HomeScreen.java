/*
 * Runs the main menu through a small state machine. enter() picks the background, atlas regions
 * and animations. update() polls the AssetManager until loading finishes, then calls
 * onAssetsLoaded(), which resets timers and fetches sounds, preferences and button images. The
 * three title words then slide in one after another before the screen reaches Active. Every frame,
 * update() also advances three independent timers (icon3 bounce, icon4 blink, spin), which
 * renderScreen() and render() read to place and rotate icons. touchUp() saves the music and effect
 * toggles to preferences at once, but a button press is only recorded in pressed; render() acts on
 * it later.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

public class HomeScreen extends GameState {
    /**
     * Shared by every instance and used only to measure "Tap to continue" so it can be centred.
     */
    private static GlyphLayout layout = new GlyphLayout();
    /**
     * Set only in onAssetsLoaded, and cleared by the next left-button touch-up, which that touch
     * uses up.
     */
    private boolean showInstruction = false;
    /**
     * start() puts the screen back to Loading, so each entry replays asset polling and the
     * slide-in.
     */
    private HomeState state = HomeState.Loading;
    private TextureRegion homeBackground;
    private TextureRegion popSprite;
    private TextureRegion petSprite;
    private TextureRegion maniaSprite;
    private TextureRegion icon1;
    private TextureRegion icon3;
    private TextureRegion icon4;
    private TextureRegion icon5;
    private TextureRegion people8;
    private TextureRegion homeShadow;

    private TextureRegion blurSprite;
    private TextureRegion instructionBg;
    private TextureRegion coinSprite;
    private BitmapFont instructionFont;
    private BitmapFont scoreFont;

    /**
     * The button and toggle images are attached only in onAssetsLoaded and detached again in release.
     */
    private NumberBadge campaignButton = new NumberBadge(game, 270, 350, 0);
    private NumberBadge achieveButton = new NumberBadge(game, 289, 555, 0);
    /**
     * Button chosen by the last touch; while it is non-null touchUp ignores every touch, and
     * render clears it after acting on it.
     */
    private NumberBadge pressed = null;

    private TextureRegion btnMusic;
    private TextureRegion btnSound;
    private TextureRegion btnMusicMute;
    private TextureRegion btnSoundMute;

    private TextureAtlas allAtlas;
    private SpriteAnimation face6;
    private SpriteAnimation type1Home;

    private Music bgMusic;
    private Sound clickSound;
    /**
     * Toggle images follow the stored Music and Effect preferences and are swapped in touchUp
     * whenever the setting flips.
     */
    private NumberBadge musicToggle = new NumberBadge(game, 307, 803, 0);
    private NumberBadge effectToggle = new NumberBadge(game, 193, 803, 0);

    /**
     * True during the bounce phase and false during the rest phase; bounceTime counts time within
     * whichever phase is current.
     */
    private boolean bounceUp;
    /**
     * Same two-phase scheme as bounceUp, driven by blinkTime.
     */
    private boolean blinkOn;
    // touch position, converted to world coordinates by the game
    private Vector3 touchPos = new Vector3();
    /**
     * Time spent in the current slide-in phase, reset to 0 at each phase change.
     */
    private double stateTime = 0;
    /**
     * Each of the three slide-ins lasts 0.5 s, so the title is complete 1.5 s after loading ends.
     */
    private double transitionTime = .5f;
    private double bounceTime;
    /**
     * Icon3 rests for bounceRest (3 s) and then bounces for bounceDuration (1.3 s), a 4.3 s
     * cycle.
     */
    private double bounceDuration = 1.3f;
    private double bounceRest = 3.f;
    private double blinkTime;
    /**
     * Icon4 rests for blinkRest (2 s) and then moves for blinkDuration (0.7 s).
     */
    private double blinkDuration = .7f;
    private double blinkRest = 2.f;
    /**
     * spinTime wraps to 0 every 2.5 s, and icon1 and icon5 are both eased from it, so they restart
     * together.
     */
    private double spinDuration = 2.5f;
    private double spinTime;
    private boolean effectOn;
    private Preferences prefs;
    /**
     * X positions of the title words: onAssetsLoaded puts them left of the view, and each slide-in
     * phase snaps its word to start plus change at the end.
     */
    private int popX;
    private int petX;
    private int maniaX;

    public HomeScreen(GameApp game) {
        super(game);
    }

    @Override
    public void enter() {
        AssetManager am = game.getAssets();
        homeBackground = loadSprite(am, "background/home_bg.jpg");
        // Crops the region to the 512x768 top-left of the texture and flips it vertically before
        // it becomes the inherited background.
        homeBackground.setRegion(0, 0, 512, 768);
        homeBackground.flip(false, true);
        background = homeBackground;

        // AssetManager.get throws if the asset is not loaded yet, so these atlases must already be
        // loaded when enter runs.
        allAtlas = am.get("all.pak", TextureAtlas.class);
        TextureAtlas peopleAtlas = am.get("people.pak", TextureAtlas.class);
        people8 = peopleAtlas.findRegion("people8");
        face6 = new SpriteAnimation(game, peopleAtlas, "face6", 0, 644, 0.2f);
        icon1 = allAtlas.findRegion("icon1");
        icon3 = allAtlas.findRegion("icon3");
        icon4 = allAtlas.findRegion("icon4");
        icon5 = allAtlas.findRegion("icon5");
        homeShadow = allAtlas.findRegion("home_pet_shadow");

        TextureAtlas iconAtlas = am.get("icon.pak", TextureAtlas.class);
        type1Home = new SpriteAnimation(game, iconAtlas, "type1home", 113, 218, .4f);
        type1Home.setSize(105, 116);
    }

    @Override
    public void release() {
        // Drops every object onAssetsLoaded fetched; the next onAssetsLoaded fetches them all
        // again.
        clickSound = null;
        bgMusic = null;
        btnMusic = null;
        btnMusicMute = null;
        btnSound = null;
        btnSoundMute = null;
        prefs = null;

        effectToggle.setRegion(null);
        musicToggle.setRegion(null);
        campaignButton.setRegion(null);
        achieveButton.setRegion(null);
    }

    @Override
    public void onAssetsLoaded() {
        // Resets all timers and title positions, so each load replays the intro from scratch.
        stateTime = 0;
        bounceTime = 0;
        blinkTime = 0;
        spinTime = 0;
        blinkOn = false;
        bounceUp = false;
        pressed = null;
        popX = -251;
        petX = -253;
        maniaX = -398;

        AssetManager am = game.getAssets();
        clickSound = am.get("sounds/click.ogg", Sound.class);
        bgMusic = am.get("sounds/menu_background.ogg", Music.class);

        // The "Settings" preferences hold Music, Effect, LaunchCount and Home_Bonus_Share; Music
        // and Effect default to true when absent.
        prefs = Gdx.app.getPreferences("Settings");
        TextureAtlas buttonAtlas = am.get("button.pak", TextureAtlas.class);
        btnMusic = buttonAtlas.findRegion("btn_music");
        btnSound = buttonAtlas.findRegion("btn_sound");
        btnMusicMute = buttonAtlas.findRegion("btn_music_mute");
        btnSoundMute = buttonAtlas.findRegion("btn_sound_mute");

        petSprite = allAtlas.findRegion("txt_pet");
        popSprite = allAtlas.findRegion("txt_pop");
        maniaSprite = allAtlas.findRegion("txt_mania");

        campaignButton.setRegion(allAtlas.findRegion("btn_campain"));
        campaignButton.refresh();

        achieveButton.setRegion(allAtlas.findRegion("btn_achieve"), 150, 115);

        TextureRegion btnShare = buttonAtlas.findRegion("btn_share");

        // Playback only starts when the track is not already playing, so a running track just
        // continues.
        if (prefs.getBoolean("Music", true)) {
            musicToggle.setRegion(btnMusic, 92, 92);
            if (!bgMusic.isPlaying()) {
                bgMusic.setLooping(true);
                bgMusic.play();
            }

        } else {
            musicToggle.setRegion(btnMusicMute, 92, 92);
            if (bgMusic.isPlaying()) {
                bgMusic.pause();
            }
        }
        effectOn = prefs.getBoolean("Effect", true);
        if (effectOn) {
            effectToggle.setRegion(btnSound, 92, 92);
        } else {
            effectToggle.setRegion(btnSoundMute, 92, 92);
        }
        int launchCount = prefs.getInteger("LaunchCount", 0);
        // The overlay shows only when the launch count is exactly 3 and the share bonus flag is
        // false. Its textures and fonts are fetched only then, and render reads them only while
        // showInstruction is true.
        if (launchCount == 3 && !prefs.getBoolean("Home_Bonus_Share", false)) {
            showInstruction = true;

            instructionBg = loadSprite(am, "background/instruction_bg.png");
            instructionBg.setRegion(0, 0, 512, 187);
            instructionBg.flip(false, true);

            blurSprite = allAtlas.findRegion("blur");
            coinSprite = allAtlas.findRegion("coin");
            instructionFont = am.get("fonts/intruction.fnt", BitmapFont.class);
            scoreFont = am.get("fonts/score1.fnt", BitmapFont.class);
        }
        // Input is registered only here, after the toggles, sounds and prefs that touchUp uses
        // have been set.
        Gdx.input.setInputProcessor(this);
        game.showBanner();
    }

    @Override
    public void renderScreen() {
        SpriteBatch batch = game.getBatch();
        batch.draw(people8, 0, 520);
        face6.update();

        type1Home.update();

        double icon3Y = 585;
        if (bounceUp) {
            // Called with start 585 and change -255 over bounceDuration. At rest icon3 stays at
            // 585.
            icon3Y = Easing.easeOutInQuad(bounceTime, 585, -255, bounceDuration);
        }

        batch.draw(homeShadow, 502, 631);
        batch.draw(icon3, 546, (int) icon3Y);

        // icon4 rests at y 620, and during each 0.7 s blink it is eased from 620 with a change of
        // -60.
        double icon4Y = 620;
        if (blinkOn) {
            icon4Y = Easing.easeOutInQuad(blinkTime, 620, -60, blinkDuration);
        }

        batch.draw(homeShadow, 177, 701);
        batch.draw(icon4, 210, (int) icon4Y);

        // icon5 swings from -30 with a change of 60 over the spin cycle, rotating about point (57,
        // 109) within its 114x109 region.
        float icon5Angle = Easing.easeOutInQuad(spinTime, -30, 60, spinDuration);
        batch.draw(homeShadow, 387, 714);
        batch.draw(icon5, 409, 634, 57, 109, 114, 109, 1, 1, icon5Angle);
    }

    @Override
    public void update(double delta) {
        if (state == HomeState.Loading) {
            AssetManager am = game.getAssets();
            // am.update() loads one step and returns true once the queue is empty. The return
            // below skips the timers, so no animation advances while loading.
            if (am.update()) {
                onAssetsLoaded();
                stateTime = 0;
                state = HomeState.TransitionIn;
            }
            return;
        } else if (state == HomeState.TransitionIn) {
            // the title words slide in one after another
            stateTime += delta;
            if (stateTime >= transitionTime) {
                // The easing is sampled only before the end time, so the final position is set
                // directly: -251 + 589 = 338.
                popX = 589 - 251;
                stateTime = 0;
                state = HomeState.TransitionIn2;
            } else {
                // Eases popX from -251 by a change of 589 over 0.5 s; the pet and mania phases
                // follow the same pattern with their own start and change.
                popX = (int) Easing.easeOutQuad(stateTime, -251, 589, transitionTime);
            }
        } else if (state == HomeState.TransitionIn2) {
            stateTime += delta;
            if (stateTime >= transitionTime) {
                petX = 295 - 253;
                stateTime = 0;
                state = HomeState.TransitionIn3;
            } else {
                petX = (int) Easing.easeOutQuad(stateTime, -253, 295, transitionTime);
            }
        } else if (state == HomeState.TransitionIn3) {
            stateTime += delta;
            if (stateTime >= transitionTime) {
                maniaX = 612 - 398;
                stateTime = 0;
                state = HomeState.Active;
            } else {
                maniaX = (int) Easing.easeOutQuad(stateTime, -398, 612, transitionTime);
            }
        } else if (state == HomeState.Active) {
        } else if (state == HomeState.RateGame) {
        }

        // One timer serves both phases and restarts at 0 on every switch. Time past the threshold
        // is discarded, so each phase lasts at least its nominal length.
        if (bounceUp) {
            bounceTime += delta;
            if (bounceTime >= bounceDuration) {
                bounceUp = false;
                bounceTime = 0;
            }
        } else {
            bounceTime += delta;
            if (bounceTime >= bounceRest) {
                bounceUp = true;
                bounceTime = 0;
            }
        }

        if (blinkOn) {
            blinkTime += delta;
            if (blinkTime >= blinkDuration) {
                blinkOn = false;
                blinkTime = 0;
            }
        } else {
            blinkTime += delta;
            if (blinkTime >= blinkRest) {
                blinkOn = true;
                blinkTime = 0;
            }
        }

        // The spin timer restarts at 0 rather than reversing, so both rotating icons restart their
        // swing every 2.5 s.
        spinTime += delta;
        if (spinTime >= spinDuration) {
            spinTime = 0;
        }
    }

    @Override
    public void render() {
        SpriteBatch batch = game.getBatch();
        // The clear color is set every frame, Loading included, and takes effect at GameApp's next
        // glClear. Only this layer is skipped while Loading; the background and renderScreen draw.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        if (state == HomeState.Loading) {
            return;
        }
        // Before its phase runs, each word keeps the negative x from onAssetsLoaded.
        batch.draw(petSprite, petX, 88);
        batch.draw(popSprite, popX, 88);
        batch.draw(maniaSprite, maniaX, 200);

        // icon1 swings from -20 with a change of 50, rotating about (51, 100) within its 102x100
        // region.
        float angle = Easing.easeOutInQuad(spinTime, -20, 50, spinDuration);
        batch.draw(icon1, 500, 13, 51, 100, 102, 100, 1, 1, angle);

        campaignButton.draw();
        achieveButton.draw();
        effectToggle.draw();
        musicToggle.draw();
        // Drawn after the buttons so the stretched blur covers them and the rest of the 640x960
        // area.
        if (showInstruction) {
            batch.draw(blurSprite, 0, 0, 640, 960);
            batch.draw(instructionBg, 10, 400, 624, 228);
            batch.draw(coinSprite, 64, 474, 70, 73);

            instructionFont.getData().setScale(.9f);
            instructionFont.draw(batch, "Earn 10 coins now", 222, 480);
            instructionFont.draw(batch, "by sharing this game to Facebook", 222, 515);
            // Restores scale 1 so the next user of this font object does not draw at 0.9.
            instructionFont.getData().setScale(1);

            String msg = "Tap to continue";
            layout.setText(scoreFont, msg);
            // Centres the text: a measured width of 300 gives x = (640 - 300) / 2 = 170.
            scoreFont.draw(batch, msg, (640 - layout.width) / 2, 710);
        }
        // The action waits until the badge's isIdle returns true, and pressed is cleared
        // afterwards so the action fires only once.
        if (pressed != null && pressed.isIdle()) {
            if (pressed == campaignButton) {
                game.changeState("StateLevel");
            } else if (pressed == achieveButton) {
                game.showLeaderboard();
            }
            pressed = null;
        }
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        // Only the left button is handled; any other button returns before the hit tests.
        if (button == Input.Buttons.LEFT) {
            touchPos.x = x;
            touchPos.y = y;
            game.unprojectTouch(touchPos);
        } else {
            return false;
        }
        // While a press is still pending, every touch is ignored.
        if (pressed != null) {
            return false;
        }
        // Dismissing the overlay uses up the touch, and the toggles are tested before the buttons,
        // so a toggle wins wherever the areas overlap.
        if (showInstruction) {
            showInstruction = false;
        } else if (musicToggle.hitTest((int) touchPos.x, (int) touchPos.y)) {
            // The new setting comes from whether the track is playing, not from the stored
            // preference.
            if (bgMusic.isPlaying()) {
                prefs.putBoolean("Music", false);
                prefs.flush();
                musicToggle.setRegion(btnMusicMute, 92, 92);
                bgMusic.pause();
            } else {
                prefs.putBoolean("Music", true);
                prefs.flush();
                musicToggle.setRegion(btnMusic, 92, 92);
                bgMusic.setLooping(true);
                bgMusic.play();
            }
        } else if (effectToggle.hitTest((int) touchPos.x, (int) touchPos.y)) {
            effectOn = !effectOn;
            prefs.putBoolean("Effect", effectOn);
            prefs.flush();
            if (effectOn) {
                effectToggle.setRegion(btnSound, 92, 92);
            } else {
                effectToggle.setRegion(btnSoundMute, 92, 92);
            }
        } else if (campaignButton.hitTest((int) touchPos.x, (int) touchPos.y)) {
            pressed = campaignButton;
        }  else if (achieveButton.hitTest((int) touchPos.x, (int) touchPos.y)) {
            pressed = achieveButton;
        }
        // pressed can be non-null here only if this touch set it, so toggles stay silent and only
        // button presses click when effects are on.
        if (pressed != null && effectOn) {
            clickSound.play();
        }
        return false;
    }

    private boolean confirmExit() {
        game.showExitConfirm();
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK) {
            // In Help, back returns to the home view. In every other state it calls confirmExit.
            if (state != HomeState.Help) {
                confirmExit();
            } else {
                showHome();
            }
        }
        return false;
    }

    @Override
    public void start() {
        state = HomeState.Loading;
        // Prefs is null before the first onAssetsLoaded and after release, and bgMusic is set and
        // cleared together with it. So this resumes music only on a later start.
        if (prefs != null && prefs.getBoolean("Music", true) && !bgMusic.isPlaying()) {
            bgMusic.setLooping(true);
            bgMusic.play();
        }
    }

    @Override
    public void leave() {
        // Music.pause keeps the playback position, so a later play() in start or onAssetsLoaded
        // resumes the track.
        if (bgMusic.isPlaying()) {
            bgMusic.pause();
        }
    }

    /**
     * Jumps straight to Active, skipping the slide-in phases.
     */
    public void showHome() {
        state = HomeState.Active;
        game.showBanner();
    }

    public enum HomeState {

        Loading, TransitionIn, TransitionIn2, TransitionIn3, Active, RateGame, Help,
    }
}
