/*
 * Shows the out-of-time or out-of-moves dialog. It slides in from the left and counts the shown
 * score up to the final score. It then waits for Retry or Home, slides back out, and either
 * restarts the level or switches to the menu state. render drives all of this through phase, with
 * one elapsed timer that is reset at each phase change. handleTouch only records the pressed
 * button, and render starts the slide-out once that button is idle. The constructor also raises
 * the level's stored fail count and sends the level's result event.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class GameOverDialog {
	/**
	 * Shared by every dialog instance and used only to measure the level label's width before it
	 * is drawn.
	 */
	private static GlyphLayout layout = new GlyphLayout();
	
	private GameApp game;
	
	private int finalScore;
	private LevelData level;
	private PetGameScreen gameScreen;
	
	private TextureAtlas mainAtlas;
	private TextureAtlas peopleAtlas;
	private TextureAtlas iconAtlas;
	private TextureRegion backgroundJpg;
	private TextureRegion backgroundPng;
	/**
	 * Top-left of the dialog panel: col and row act as x and y, and every moving element is drawn
	 * at a fixed offset from it, so changing col slides the whole dialog.
	 */
	private Cell position;
	private BitmapFont scoreFont;
	private BitmapFont levelFont;
	private TextureRegion headerRegion;
	private TextureRegion leftRegion;
	private TextureRegion rightRegion;
	private TextureRegion topBackground;
	private SpriteAnimation overlayAnimation;
	private TextureRegion blockRegion;
	private TextureRegion chainRegion;
	private Popup timeoutText;
	private TextureRegion peopleRegion;
	private SpriteAnimation faceAnimation;
	private Sound gameOverSound;
	private Sound selectSound;
	private NumberBadge homeButton;
	private NumberBadge retryButton;
	
	private Phase phase;
	
	/**
	 * Seconds spent in the current timed phase; the moves to IncreasePoint, Active and Out each
	 * reset it to 0, so In, the count-up and the slide-out share it without overlap.
	 */
	private double elapsed = 0;
	private double duration = 0.5;
	
	/**
	 * Set by handleTouch and read by render; null means no button has been chosen yet.
	 */
	private NumberBadge pressedButton;
	
	private Preferences prefs;
	private boolean soundOn;
	private int highScore;
	
	public GameOverDialog(GameApp game, int score, LevelData levelData, PetGameScreen gameScreen) {
		this.game = game;
		this.finalScore = score;
		this.level = levelData;
		this.gameScreen = gameScreen;
		
		AssetManager assets = this.game.getAssets();
		this.mainAtlas = assets.get("all.pak", TextureAtlas.class);
		this.peopleAtlas = assets.get("people.pak", TextureAtlas.class);
		this.iconAtlas = assets.get("icon.pak", TextureAtlas.class);
		this.backgroundJpg = PetGameScreen.loadSprite(assets, "background/dialog_bg.jpg");
		// Each background is cropped to its used pixel area and flipped vertically before being
		// drawn.
		this.backgroundJpg.setRegion(0, 0, 512, 768);
		this.backgroundJpg.flip(false, true);
		this.backgroundPng = PetGameScreen.loadSprite(assets, "background/dialog_bg.png");
		this.backgroundPng.setRegion(0, 0, 383, 512);
		this.backgroundPng.flip(false, true);
		
		this.position = new Cell(126, 157);
		
		this.scoreFont = assets.get("fonts/score1.fnt", BitmapFont.class);
		this.levelFont = assets.get("fonts/score6.fnt", BitmapFont.class);
		this.headerRegion = mainAtlas.findRegion("dialog_header");
		this.leftRegion = mainAtlas.findRegion("dialog_left");
		this.rightRegion = mainAtlas.findRegion("dialog_right");
		this.topBackground = PetGameScreen.loadSprite(assets, "background/dialog_top.png");
		this.topBackground.setRegion(0, 0, 512, 208);
		this.topBackground.flip(false, true);
		this.overlayAnimation = new SpriteAnimation(game, iconAtlas, "type1over", 403, 756, 0.5f);
		this.overlayAnimation.setSize(98, 109);
		this.blockRegion = iconAtlas.findRegion("Type5_block");
		this.chainRegion = iconAtlas.findRegion("chain1");
		// Score levels with a positive time limit get the out-of-time text; all other levels get
		// out-of-moves.
		if (this.level.mode == LevelData.LevelMode.Score && this.level.timeLimit > 0) {
			this.timeoutText = new Popup(game, mainAtlas.findRegion("txt_outoftime"), position.col + 198, position.row + 295, Popup.PopupStyle.ZoomInOut);
		} else {
			this.timeoutText = new Popup(game, mainAtlas.findRegion("txt_outofmove"), position.col + 198, position.row + 295, Popup.PopupStyle.ZoomInOut);
		}
		this.peopleRegion = peopleAtlas.findRegion("people7");
		this.faceAnimation = new SpriteAnimation(game, peopleAtlas, "face4", position.col + 173, position.row - 54, 0.2f);
		this.gameOverSound = assets.get("sounds/game_over.ogg", Sound.class);
		this.selectSound = assets.get("sounds/select.ogg", Sound.class);
		
		TextureAtlas buttonAtlas = assets.get("button.pak", TextureAtlas.class);
		TextureAtlas.AtlasRegion buttonRegion;
		
		buttonRegion = buttonAtlas.findRegion("btn_home");
		// These offsets must match repositionButtons, which reapplies the same ones while the
		// dialog moves.
		this.homeButton = new NumberBadge(game, position.col + 11, position.row + 572, 0);
		this.homeButton.setRegion(buttonRegion, 89, 89);
		
		buttonRegion = buttonAtlas.findRegion("btn_retry2");
		this.retryButton = new NumberBadge(game, position.col + 155, position.row + 572, 0);
		this.retryButton.setRegion(buttonRegion, 89, 89);
		
		this.pressedButton = null;
		
		this.prefs = gameScreen.settings;
		this.soundOn = prefs.getBoolean("Effect", true);
		this.highScore = prefs.getInteger("Score" + this.level.level, 0);
		
		// failCount is the stored Fail value for this level plus one, written back under the same key.
		int failCount = prefs.getInteger("Fail" + this.level.level, 0) + 1;
		prefs.putInteger("Fail" + this.level.level, failCount);
		// Flushes now, so the raised fail count is persisted before the event is sent.
		prefs.flush();
		
		game.sendEvent(this.level.level, this.level.resultValue);
		
		this.phase = Phase.In;
	}
	
	public void drawBackground(SpriteBatch batch) {
		batch.draw(backgroundJpg, 0, 0, 640, 960);
	}
	
	/**
	 * Keeps the buttons, popup and face in step with position; the panel and the other parts read
	 * position directly in render.
	 */
	private void repositionButtons() {
		homeButton.setPosition(position.col + 11, position.row + 572);
		retryButton.setPosition(position.col + 155, position.row + 572);
		timeoutText.setPosition(position.col + 198, position.row + 295);
		faceAnimation.setPosition(position.col + 173, position.row - 54);
	}
	
	public void render(SpriteBatch batch) {
		if (this.phase == Phase.In) {
			// Slide-in eases col from -640 with a change of 766. Once the duration passes, col is
			// snapped to exactly 126, the count-up begins and the game-over sound plays if effects
			// are on.
			elapsed = elapsed + Gdx.graphics.getDeltaTime();
			if (elapsed > duration) {
				position.col = 126;
				elapsed = 0;
				phase = Phase.IncreasePoint;
				if (soundOn) gameOverSound.play();
			} else {
				position.col = (int)Easing.easeOutQuad(elapsed, -640, 640 + 126, duration);
				repositionButtons();
			}
			repositionButtons();
		} else if (this.phase == Phase.Out) {
			elapsed = elapsed + Gdx.graphics.getDeltaTime();
			if (elapsed > duration) {
				// After the slide-out, col is parked at -514 and the chosen button acts once:
				// retry restarts the level and home switches to the menu state. Clearing
				// pressedButton stops this from repeating on later frames.
				position.col = -514;
				
				// Handling retry and home button
				if (pressedButton == retryButton) {
					gameScreen.startLevel();
				} else if (pressedButton == homeButton) {
					game.changeState("StateMenu");
				}
				
				pressedButton = null;
			} else {
				// Slide-out eases col from 126 with a change of 640, moving the panel off to the
				// right.
				position.col = (int)Easing.easeOutQuad(elapsed, 126, 640, duration);
			}
			repositionButtons();
		}
		
		batch.draw(backgroundPng, position.col, position.row, 411, 580);
		batch.draw(topBackground, 0, 0, 640, 260);
		batch.draw(leftRegion, 0, 659);
		batch.draw(rightRegion, 373, 736);
		
		// SpriteAnimation.update both advances and draws its frame, so this call is also its draw
		// step in the layering.
		overlayAnimation.update();
		
		batch.draw(blockRegion, 15, 649, 98, 109);
		batch.draw(chainRegion, 15, 645, 98, 109);
		batch.draw(peopleRegion, position.col + 55, position.row - 157);
		batch.draw(headerRegion, position.col - 81, position.row + 107);
		faceAnimation.update();
		
		int score = 0;
		// finalScore holds the score being counted up to. For example, with 1000, elapsed 0.25
		// and duration 0.5, the shown score is 500.
		if (phase == Phase.IncreasePoint) {
			elapsed = elapsed + Gdx.graphics.getDeltaTime();
			if (elapsed > duration) {
				score = this.finalScore;
				elapsed = 0;
				phase = Phase.Active;
			} else {
				score = (int)Math.round(elapsed * this.finalScore / duration);
			}
		} else if (phase == Phase.In) {
			score = 0;
		} else {
			score = this.finalScore;
		}
		
		timeoutText.draw();
		
		layout.setText(levelFont, "Level " + level.level);
		// Centres the label in a 421-wide area. If layout.width is 121, x is col + 150.
		levelFont.draw(batch, "Level " + level.level, position.col + (421 - layout.width) / 2, position.row + 168 - 32);
		scoreFont.draw(batch, "High score: " + highScore, position.col + 59, position.row + 353);
		scoreFont.draw(batch, "Current score: " + score, position.col + 59, position.row + 405);
		retryButton.draw();
		homeButton.draw();
		
		// The slide-out waits until the pressed button reports idle, and the phase check stops
		// elapsed from being reset every frame once Out has begun. A button pressed in any earlier
		// phase, even mid slide-in, also leads to Out.
		if (pressedButton != null && pressedButton.isIdle() && phase != Phase.Out) {
			elapsed = 0;
			phase = Phase.Out;
		}
		
		// Restore the batch colour to opaque white
		batch.setColor(new Color(1f, 1f, 1f, 1f));
	}
	
	public void handleTouch(int px, int py) {
		// If a touch hits both buttons, retry wins. Only retry calls showInterstitial.
		if (retryButton.hitTest(px, py)) {
			pressedButton = retryButton;
			game.showInterstitial();
		} else if (homeButton.hitTest(px, py)) pressedButton = homeButton;
		
		// A miss does not clear pressedButton, so after a button is chosen any later touch also
		// plays the select sound.
		if (pressedButton != null) {
			if (soundOn) selectSound.play();
		}
	}
	
	/**
	 * render checks In, IncreasePoint and Out explicitly; any other value draws the final score
	 * with no motion.
	 */
	public enum Phase {
		Transition, IncreasePoint, Active, In, Out
	}
}
