/*
 * Shows the pause menu: a panel that slides in, offers continue, retry and home, and has toggles
 * for sound effects and music. The owner calls drawBackground and render each frame and passes
 * touches to onTouch. A touch on continue, retry or home stores the pressed button. Render starts
 * the slide-out once that button is idle, and at the end of the slide it runs the chosen action on
 * the game screen or app. The toggles save their setting at once and leave the panel open.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class PauseDialog {

    /**
     * In eases the panel on, Active holds it, and Out eases it off to the right and then runs the
     * chosen action.
     */
    public enum PausePhase {
        In,
        Out,
        Active,
        Shop
    }

    private double animTime;
    private double animDuration;

    /**
     * Used only to build the Fail counter key for retries.
     */
    private int levelNumber;

    private GameApp game;
    private PetGameScreen gameScreen;

    private TextureAtlas allAtlas;
    private TextureAtlas peopleAtlas;

    private TextureRegion dialogBgTall;
    private TextureRegion dialogBg;
    private TextureRegion pauseLabel;
    private TextureRegion dialogHeader;
    private TextureRegion dialogLeft;
    private TextureRegion dialogRight;
    private TextureRegion dialogTop;

    private TextureRegion characterSprite;
    private SpriteAnimation bugActor;
    /**
     * Panel top-left corner, with col as x and row as y. It starts at 126, but the In phase
     * overwrites col from the first frame, starting near -640.
     */
    private Cell panelPos;
    private SpriteAnimation faceActor;

    private Sound selectSound;

    private NumberBadge continueButton;
    private NumberBadge retryButton;
    private NumberBadge homeButton;

    private TextureRegion soundOnIcon;
    private TextureRegion soundOffIcon;
    private NumberBadge soundButton;

    private TextureRegion musicOnIcon;
    private TextureRegion musicOffIcon;
    private NumberBadge musicButton;

    /**
     * The continue, retry or home button whose press is finishing. The toggles set it only briefly
     * inside onTouch.
     */
    private NumberBadge pressedButton;

    private Preferences prefs;
    /**
     * Cached Effect setting. It gates the select sound and picks the sound button icon.
     */
    private boolean effectsOn;

    private PausePhase phase;

    public PauseDialog(GameApp app, PetGameScreen screen, int levelNumber)
    {
        this.animTime = 0.0;
        this.animDuration = 0.5;

        this.levelNumber = levelNumber;

        this.game = app;
        this.gameScreen = screen;

        AssetManager assets = app.getAssets();
        this.allAtlas = assets.get("all.pak", TextureAtlas.class);
        this.peopleAtlas = assets.get("people.pak", TextureAtlas.class);

        this.dialogBgTall = PetGameScreen.loadSprite(assets, "background/dialog_bg.jpg");
        this.dialogBgTall.setRegion(0, 0, 512, 768);
        this.dialogBgTall.flip(false, true);

        this.dialogBg = PetGameScreen.loadSprite(assets, "background/dialog_bg.png");
        this.dialogBg.setRegion(0, 0, 383, 512);
        this.dialogBg.flip(false, true);

        this.pauseLabel = this.allAtlas.findRegion("pause");

        this.dialogHeader = this.allAtlas.findRegion("dialog_header");
        this.dialogLeft = this.allAtlas.findRegion("dialog_left");
        this.dialogRight = this.allAtlas.findRegion("dialog_right");
        this.dialogTop = PetGameScreen.loadSprite(assets, "background/dialog_top.png");
        this.dialogTop.setRegion(0, 0, 512, 208);
        this.dialogTop.flip(false, true);

        this.characterSprite = this.peopleAtlas.findRegion("people2");
        TextureAtlas bugAtlas = assets.get("bug.pak", TextureAtlas.class);
        this.bugActor = new SpriteAnimation(app, bugAtlas, "bug", 517, 775, 0.3f);
        this.panelPos = new Cell(126, 157);
        // The face is drawn at (213, 57) from the character sprite, which render places at panel
        // offset (-5, -155).
        this.faceActor = new SpriteAnimation(app, this.peopleAtlas, "face1", this.panelPos.col - 5 + 213, this.panelPos.row - 155 + 57, 0.2f);

        this.selectSound = assets.get("sounds/select.ogg", Sound.class);

        TextureAtlas.AtlasRegion continueReg = this.allAtlas.findRegion("btn_continue");
        this.continueButton = new NumberBadge(app, this.panelPos.col + 40, this.panelPos.row + 243, 0);
        this.continueButton.setRegion(continueReg);

        TextureAtlas.AtlasRegion retryReg = this.allAtlas.findRegion("btn_retry");
        this.retryButton = new NumberBadge(app, this.panelPos.col + 40, this.panelPos.row + 336, 0);
        this.retryButton.setRegion(retryReg);

        TextureAtlas.AtlasRegion homeReg = this.allAtlas.findRegion("btn_home2");
        this.homeButton = new NumberBadge(app, this.panelPos.col + 40, this.panelPos.row + 430, 0);
        this.homeButton.setRegion(homeReg);

        // The toggle icons come from a separate atlas and are shown at 89 by 89.
        TextureAtlas buttonAtlas = assets.get("button.pak", TextureAtlas.class);

        this.soundOnIcon = buttonAtlas.findRegion("btn_sound");
        this.soundOffIcon = buttonAtlas.findRegion("btn_sound_mute");

        this.soundButton = new NumberBadge(app, this.panelPos.col + 11, this.panelPos.row + 572, 0);

        this.musicOnIcon = buttonAtlas.findRegion("btn_music");
        this.musicOffIcon = buttonAtlas.findRegion("btn_music_mute");

        this.musicButton = new NumberBadge(app, this.panelPos.col + 296, this.panelPos.row + 572, 0);

        this.pressedButton = null;

        this.prefs = screen.settings;
        this.effectsOn = this.prefs.getBoolean("Effect", true);

        // Both icons start from the saved settings, and each shows as on when its setting is
        // unset.
        if (this.effectsOn) {
            this.soundButton.setRegion(this.soundOnIcon, 89, 89);
        } else {
            this.soundButton.setRegion(this.soundOffIcon, 89, 89);
        }

        boolean music = this.prefs.getBoolean("Music", true);

        if (music) {
            this.musicButton.setRegion(this.musicOnIcon, 89, 89);
        } else {
            this.musicButton.setRegion(this.musicOffIcon, 89, 89);
        }

        this.phase = PausePhase.In;
    }

    public void drawBackground(SpriteBatch batch)
	{
		batch.draw(this.dialogBgTall, 0, 0, 640, 960);    
	}

    /**
     * Keep these offsets the same as the constructor's, where the buttons are first built.
     */
    private void updatePositions()
    {
        this.continueButton.setPosition(this.panelPos.col + 40, this.panelPos.row + 243);
        this.retryButton.setPosition(this.panelPos.col + 40, this.panelPos.row + 336);
        this.homeButton.setPosition(this.panelPos.col + 40, this.panelPos.row + 430);

        this.soundButton.setPosition(this.panelPos.col + 11, this.panelPos.row + 572);
        this.musicButton.setPosition(this.panelPos.col + 296, this.panelPos.row + 572);

        this.faceActor.setPosition(this.panelPos.col - 5 + 213, this.panelPos.row - 155 + 57);
    }

    public void render(SpriteBatch batch)
	{
        // Same slide as the level dialog: the panel eases from -640 to 126 on the way in.
        if (this.phase == PausePhase.In) {
            this.animTime += Gdx.graphics.getDeltaTime();

            if (this.animTime > this.animDuration) {
                this.panelPos.col = 126;
                this.animTime = 0.0;
                this.phase = PausePhase.Active;
            } else {
                this.panelPos.col = (int)Easing.easeOutQuad(this.animTime, -640.0f, 766.0f, this.animDuration);
            }

            this.updatePositions();
        } else if (this.phase == PausePhase.Out) {
            this.animTime += Gdx.graphics.getDeltaTime();

            // When the slide-out ends, the stored button picks the action: retry shows an
            // interstitial and then restarts the level, home switches to the menu state, and
            // continue resumes. Clearing pressedButton makes the action run once.
            if (this.animTime > this.animDuration) {
                this.panelPos.col = -514;

                if (this.pressedButton == this.retryButton) {
                    this.game.showInterstitial();
                    this.gameScreen.startLevel();
                } else if (this.pressedButton == this.homeButton) {
                    this.game.changeState("StateMenu");
                } else if (this.pressedButton == this.continueButton) {
                    this.gameScreen.resumeGame();
                }
                this.pressedButton = null;
            } else {
                this.panelPos.col = (int)Easing.easeOutQuad(this.animTime, 126.0f, 640.0f, this.animDuration);
            }

            this.updatePositions();
        }

        batch.draw(this.dialogBg, this.panelPos.col, this.panelPos.row, 411, 580);
        batch.draw(this.dialogTop, 0, 0, 640, 260);
        batch.draw(this.dialogLeft, 0, 659);
        batch.draw(this.dialogRight, 373, 736);

        this.bugActor.update();

        batch.draw(this.dialogHeader, this.panelPos.col - 81, this.panelPos.row + 107);
        batch.draw(this.pauseLabel, this.panelPos.col + 130, this.panelPos.row + 146);
        batch.draw(this.characterSprite, this.panelPos.col - 5, this.panelPos.row - 155);
        this.faceActor.update();

        this.retryButton.draw();
        this.homeButton.draw();
        this.continueButton.draw();

        this.soundButton.draw();
        this.musicButton.draw();

        // Starts the slide-out once the pressed button reports idle. The phase check stops the Out
        // timer restarting each frame.
        if (this.pressedButton != null) {
            if (this.pressedButton.isIdle()) {
                if (this.phase != PausePhase.Out) {
                    this.animTime = 0.0;
                    this.phase = PausePhase.Out;
                }
            }
        }
	}

	/**
	 * Buttons are tested in the order retry, home, continue, sound, music, and only the first hit
	 * reacts.
	 */
	public void onTouch(int x, int y)
	{
        boolean music;

        // A repeat tap on retry skips this branch, so retry stays pressed and only the select
        // sound plays again.
        if (this.retryButton.hitTest(x, y) && this.pressedButton != this.retryButton) {
            this.pressedButton = this.retryButton;

            // Retry counts as a failed attempt for this level, recorded at the first touch before
            // the slide-out; further taps on the pressed button count nothing more.
            int fail = this.prefs.getInteger("Fail"+this.levelNumber, 0);
            ++fail;
            this.prefs.putInteger("Fail" + this.levelNumber, fail);
            this.prefs.flush();
        } else if (this.homeButton.hitTest(x, y)) {
            this.pressedButton = this.homeButton;
        } else if (this.continueButton.hitTest(x, y)) {
            this.pressedButton = this.continueButton;
        } else if (this.soundButton.hitTest(x, y)) {
            // Flips and saves the effects setting. The click below checks the new value, so
            // turning effects on clicks and turning them off is silent.
            this.effectsOn = !this.effectsOn;
            this.prefs.putBoolean("Effect", this.effectsOn);
            this.prefs.flush();

            if (this.effectsOn) {
                this.soundButton.setRegion(this.soundOnIcon, 89, 89);
            } else {
                this.soundButton.setRegion(this.soundOffIcon, 89, 89);
            }

            this.pressedButton = this.soundButton;
        } else if (this.musicButton.hitTest(x, y)) {
            // Reads the music setting fresh from preferences and writes its opposite. Only the
            // stored flag and the icon change here.
            music = this.prefs.getBoolean("Music", true);

            if (music) {
                this.prefs.putBoolean("Music", false);
                this.prefs.flush();

                this.musicButton.setRegion(this.musicOffIcon, 89, 89);
            } else {
                this.prefs.putBoolean("Music", true);
                this.prefs.flush();

                this.musicButton.setRegion(this.musicOnIcon, 89, 89);
            }

            this.pressedButton = this.musicButton;
        }

        if (this.pressedButton != null) {
            if (this.effectsOn) {
                this.selectSound.play();
            }
            
            // Toggle buttons do not close the dialog
            if (this.pressedButton == this.soundButton || this.pressedButton == this.musicButton) {
                this.pressedButton = null;
            }
        }
	}
}
