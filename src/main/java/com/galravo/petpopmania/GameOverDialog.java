package com.galravo.petpopmania;

/**
 * Game-over panel. It slides in (In), counts the score up (IncreasePoint), waits for a button
 * (Active), then slides out (Out) and runs the pressed button's action.
 */
public class GameOverDialog {
	private static com.badlogic.gdx.graphics.g2d.d layout = new com.badlogic.gdx.graphics.g2d.d();
	
	private GameApp game;
	
	private int levelNumber;
	private LevelData level;
	private PetGameScreen host;
	
	private com.badlogic.gdx.graphics.g2d.l mainAtlas;
	private com.badlogic.gdx.graphics.g2d.l peopleAtlas;
	private com.badlogic.gdx.graphics.g2d.l iconAtlas;
	private com.badlogic.gdx.graphics.g2d.m backgroundJpg;
	private com.badlogic.gdx.graphics.g2d.m backgroundPng;
	private Cell position;
	private com.badlogic.gdx.graphics.g2d.b scoreFont;
	private com.badlogic.gdx.graphics.g2d.b levelFont;
	private com.badlogic.gdx.graphics.g2d.m headerRegion;
	private com.badlogic.gdx.graphics.g2d.m leftRegion;
	private com.badlogic.gdx.graphics.g2d.m rightRegion;
	private com.badlogic.gdx.graphics.g2d.m topBackground;
	private SpriteAnimation overlayAnimation;
	private com.badlogic.gdx.graphics.g2d.m blockRegion;
	private com.badlogic.gdx.graphics.g2d.m chainRegion;
	private Popup timeoutText;
	private com.badlogic.gdx.graphics.g2d.m peopleRegion;
	private SpriteAnimation faceAnimation;
	private com.badlogic.gdx.b.b gameOverSound;
	private com.badlogic.gdx.b.b selectSound;
	private NumberBadge homeButton;
	private NumberBadge retryButton;
	
	private Phase phase;
	
	private double elapsed = 0;
	private double duration = 0.5;
	
	private NumberBadge pressedButton;
	
	private com.badlogic.gdx.l prefs;
	private boolean soundOn;
	private int highScore;
	
	/**
	 * Building this dialog has side effects: it adds one to the Fail counter for the level and
	 * sends an event. Build it once per game over, or one loss is counted twice.
	 */
	public GameOverDialog(GameApp game, int level, LevelData levelData, PetGameScreen host) {
		this.game = game;
		this.levelNumber = level;
		this.level = levelData;
		this.host = host;
		
		com.badlogic.gdx.a.e assets = this.game.getAssets();
		this.mainAtlas = assets.a("all.pak", com.badlogic.gdx.graphics.g2d.l.class);
		this.mainAtlas = assets.a("all.pak", com.badlogic.gdx.graphics.g2d.l.class);
		this.peopleAtlas = assets.a("people.pak", com.badlogic.gdx.graphics.g2d.l.class);
		this.iconAtlas = assets.a("icon.pak", com.badlogic.gdx.graphics.g2d.l.class);
		this.backgroundJpg = PetGameScreen.loadTextureRegion(assets, "background/dialog_bg.jpg");
		this.backgroundJpg.a(0, 0, 512, 768);
		this.backgroundJpg.a(false, true);
		this.backgroundPng = PetGameScreen.loadTextureRegion(assets, "background/dialog_bg.png");
		this.backgroundPng.a(0, 0, 383, 512);
		this.backgroundPng.a(false, true);
		
		this.position = new Cell(126, 157);
		
		this.scoreFont = assets.a("fonts/score1.fnt", com.badlogic.gdx.graphics.g2d.b.class);
		this.levelFont = assets.a("fonts/score6.fnt", com.badlogic.gdx.graphics.g2d.b.class);
		this.headerRegion = mainAtlas.a("dialog_header");
		this.leftRegion = mainAtlas.a("dialog_left");
		this.rightRegion = mainAtlas.a("dialog_right");
		this.topBackground = PetGameScreen.loadTextureRegion(assets, "background/dialog_top.png");
		this.topBackground.a(0, 0, 512, 208);
		this.topBackground.a(false, true);
		this.overlayAnimation = new SpriteAnimation(game, iconAtlas, "type1over", 403, 756, 0.5f);
		this.overlayAnimation.setOffset(98, 109);
		this.blockRegion = iconAtlas.a("Type5_block");
		this.chainRegion = iconAtlas.a("chain1");
		// Timed Score levels show the out-of-time text. Every other mode, and Score levels with no
		// time limit, show the out-of-moves text.
		if (this.level.mode == LevelData.LevelMode.Score && this.level.timeLimit > 0) {
			this.timeoutText = new Popup(game, mainAtlas.a("txt_outoftime"), position.col + 198, position.row + 295, Popup.PopupStyle.ZoomInOut);
		} else {
			this.timeoutText = new Popup(game, mainAtlas.a("txt_outofmove"), position.col + 198, position.row + 295, Popup.PopupStyle.ZoomInOut);
		}
		this.peopleRegion = peopleAtlas.a("people7");
		this.faceAnimation = new SpriteAnimation(game, peopleAtlas, "face4", position.col + 173, position.row - 54, 0.2f);
		this.gameOverSound = assets.a("sounds/game_over.ogg", com.badlogic.gdx.b.b.class);
		this.selectSound = assets.a("sounds/select.ogg", com.badlogic.gdx.b.b.class);
		
		com.badlogic.gdx.graphics.g2d.l buttonAtlas = assets.a("button.pak", com.badlogic.gdx.graphics.g2d.l.class);
		com.badlogic.gdx.graphics.g2d.l.a buttonRegion;
		
		buttonRegion = buttonAtlas.a("btn_home");
		this.homeButton = new NumberBadge(game, position.col + 11, position.row + 572, 0);
		this.homeButton.setRegion(buttonRegion, 89, 89);
		
		buttonRegion = buttonAtlas.a("btn_retry2");
		this.retryButton = new NumberBadge(game, position.col + 155, position.row + 572, 0);
		this.retryButton.setRegion(buttonRegion, 89, 89);
		
		this.pressedButton = null;
		
		this.prefs = host.settings;
		this.soundOn = prefs.b("Effect", true);
		this.highScore = prefs.b("Score" + this.level.level, 0);
		
		// L is the stored Fail value for this level plus one, written back under the same key.
		int L = prefs.b("Fail" + this.level.level, 0) + 1;
		prefs.a("Fail" + this.level.level, L);
		prefs.a();
		
		game.sendEvent(this.level.level, this.level.pendingStars);
		
		this.phase = Phase.In;
	}
	
	public void drawBackground(com.badlogic.gdx.graphics.g2d.k batch) {
		batch.a(backgroundJpg, 0, 0, 640, 960);
	}
	
	/**
	 * Keeps the buttons, the timeout text and the face tied to position. Call it after every
	 * change to position, or they stay behind while the panel moves.
	 */
	private void repositionButtons() {
		homeButton.setPosition(position.col + 11, position.row + 572);
		retryButton.setPosition(position.col + 155, position.row + 572);
		timeoutText.setPosition(position.col + 198, position.row + 295);
		faceAnimation.setOrigin(position.col + 173, position.row - 54);
	}
	
	/**
	 * Advances the phase timers as well as drawing, so it must run once per frame for the panel to
	 * move.
	 */
	public void render(com.badlogic.gdx.graphics.g2d.k batch) {
		if (this.phase == Phase.In) {
			elapsed = elapsed + com.badlogic.gdx.f.b.d();
			if (elapsed > duration) {
				position.col = 126;
				elapsed = 0;
				phase = Phase.IncreasePoint;
				if (prefs.b("Music", true)) gameOverSound.a();
			} else {
				// The start and change values move the panel from column -640 to 126. 126 is the
				// column it is snapped to when the phase ends.
				position.col = (int)Easing.easeOutQuad(elapsed, -640, 640 + 126, duration);
				repositionButtons();
			}
			repositionButtons();
		} else if (this.phase == Phase.Out) {
			elapsed = elapsed + com.badlogic.gdx.f.b.d();
			if (elapsed > duration) {
				// pressedButton is cleared right after its action runs. Later frames in this
				// branch therefore never restart the level or change state a second time.
				position.col = -514;
				
				// Handling retry and home button
				if (pressedButton == retryButton) {
					host.startLevel();
				} else if (pressedButton == homeButton) {
					game.changeState("StateMenu");
				}
				
				pressedButton = null;
			} else {
				// Eases from the resting column 126 towards 766, which is off the right edge.
				position.col = (int)Easing.easeOutQuad(elapsed, 126, 640, duration);
			}
			repositionButtons();
		}
		
		batch.a(backgroundPng, position.col, position.row, 411, 580);
		batch.a(topBackground, 0, 0, 640, 260);
		batch.a(leftRegion, 0, 659);
		batch.a(rightRegion, 373, 736);
		
		overlayAnimation.update();
		
		batch.a(blockRegion, 15, 649, 98, 109);
		batch.a(chainRegion, 15, 645, 98, 109);
		batch.a(peopleRegion, position.col + 55, position.row - 157);
		batch.a(headerRegion, position.col - 81, position.row + 107);
		faceAnimation.update();
		
		int score = 0;
		// levelNumber holds the score being counted up to. For example, with 1000, elapsed 0.25
		// and duration 0.5, the shown score is 500.
		if (phase == Phase.IncreasePoint) {
			elapsed = elapsed + com.badlogic.gdx.f.b.d();
			if (elapsed > duration) {
				score = this.levelNumber;
				// The phases share one timer, so it is reset at every phase change.
				elapsed = 0;
				phase = Phase.Active;
			} else {
				score = (int)Math.round(elapsed * this.levelNumber / duration);
			}
		} else if (phase == Phase.In) {
			score = 0;
		} else {
			score = this.levelNumber;
		}
		
		timeoutText.draw();
		
		layout.a(levelFont, "Level " + level.level);
		// Centres the label in a 421-wide area. If layout.b_3 is 121, x is col + 150.
		levelFont.a(batch, "Level " + level.level, position.col + (421 - layout.b_3) / 2, position.row + 168 - 32);
		scoreFont.a(batch, "High score: " + highScore, position.col + 59, position.row + 353);
		scoreFont.a(batch, "Current score: " + score, position.col + 59, position.row + 405);
		retryButton.draw();
		homeButton.draw();
		
		// Waits until the pressed button is idle, so its press finishes before the slide-out.
		// Checking the phase stops elapsed being reset every frame.
		if (pressedButton != null && pressedButton.isIdle() && phase != Phase.Out) {
			elapsed = 0;
			phase = Phase.Out;
		}
		
		// Restore the batch colour to opaque white
		batch.a(new com.badlogic.gdx.graphics.b(1f, 1f, 1f, 1f));
	}
	
	public void handleTouch(int px, int py) {
		// If a touch hits both buttons, retry wins. Only retry calls stopHost.
		if (retryButton.hitTest(px, py)) {
			pressedButton = retryButton;
			game.stopHost();
		} else if (homeButton.hitTest(px, py)) pressedButton = homeButton;
		
		if (pressedButton != null) {
			if (soundOn) selectSound.a();
		}
	}
	
	/**
	 * The phases render moves through are In, IncreasePoint, Active and Out.
	 */
	public enum Phase {
		Transition, IncreasePoint, Active, In, Out
	}
}
