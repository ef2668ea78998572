/*
 * Shows the pre-level dialog: a panel slides in from the left with the level number, the stars
 * already earned, the mission text for the level's mode and the coin count, and the player can buy
 * boosters before starting. The owner calls drawBackground and render each frame and passes
 * touches to onTouch. Touches set state that render acts on: the selected play button, the booster
 * counts and the coin popups. When the play button goes idle, render starts the slide-out and
 * saves the coins. When the slide-out ends, it passes the three booster counts to the game screen.
 */
package com.galravo.petpopmania;

import java.util.ArrayList;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class LevelDialog {

    /**
     * Slide state that render drives: In eases the panel onto the screen, Active holds it still,
     * and Out eases it off to the right.
     */
    public enum LevelPhase {
        In,
        Out,
        Active
    }

    /**
     * Shared across dialogs and reused to measure text, so centring needs no new layout each
     * frame.
     */
    private static GlyphLayout layout = new GlyphLayout();

    /**
     * Price of one booster in coins. The "-6" popup text and the help text repeat this number, so
     * change them together. Render takes it off the shown coins as each popup ends.
     */
    private final int boosterCost = 6;
    /**
     * Set to true for levels above 2 in the constructor. When it is false, the booster buttons
     * stay off-screen and the mission booster image is not drawn.
     */
    private boolean boostersEnabled = false;
    /**
     * True only when a booster level opens while the help is still pending. The first tap during
     * Active clears it, and nothing sets it again.
     */
    private boolean showInstruction = false;

    /**
     * Seconds elapsed in the current In or Out slide. Both slides last animDuration seconds.
     */
    private double animTime = 0.0;
    private double animDuration = 0.5;

    private LevelData level;
    private GameApp game;
    private PetGameScreen gameScreen;
    private Preferences prefs;

    private boolean effectsOn;
    private int starCount;
    /**
     * Coins left after this dialog's purchases. It drops as soon as a booster is bought, and it is
     * the value written back under Coin.
     */
    private int savedCoins;
    /**
     * Coin figure drawn on the panel. It falls by boosterCost as each purchase popup finishes, so
     * it trails savedCoins: with 20 coins, two buys set savedCoins to 8 at once, while the shown
     * figure goes 20, 14, 8.
     */
    private int coins;

    /**
     * Live purchase popups. Render draws them and removes the finished ones.
     */
    private ArrayList<Popup> floatingTexts;

    private TextureAtlas allAtlas;
    private TextureAtlas peopleAtlas;
    private TextureAtlas iconAtlas;

    private TextureRegion instructionBg;

    private TextureRegion blurRegion;

    private BitmapFont scoreFont;
    private BitmapFont instructionFont;

    private TextureRegion dialogBgTall;
    private TextureRegion dialogBg;
    /**
     * Top-left corner of the panel, with col used as x and row as y. Every panel element is placed
     * at an offset from it, so changing col moves the whole panel.
     */
    private Cell panelPos;
    private Sound selectSound;
    private Sound coinSound;
    private NumberBadge playButton;
    private BitmapFont buttonFont;
    private NumberBadge boosterButtonLeft;
    private NumberBadge boosterButtonMid;
    private NumberBadge boosterButtonRight;

    private TextureRegion dialogHeader;
    private TextureRegion dialogLeft;
    private TextureRegion dialogRight;
    private TextureRegion dialogTop;

    private TextureRegion missionBooster;

    private TextureRegion starEmpty1;
    private TextureRegion starFull1;
    private TextureRegion starEmpty2;
    private TextureRegion starFull2;
    private TextureRegion starEmpty3;
    private TextureRegion starFull3;

    private TextureRegion coinIcon;
    private TextureRegion starBg;

    private TextureRegion characterSprite;
    private SpriteAnimation geckoActor;
    private SpriteAnimation faceActor;

    /**
     * Only a touch on the play button sets this. Render watches it to start the slide-out and then
     * the level.
     */
    private NumberBadge selectedButton;

    private BitmapFont levelFont;
    private BitmapFont missionFont;
    private BitmapFont typeFont;

    private LevelPhase phase;

    public LevelDialog(GameApp app, PetGameScreen screen, LevelData levelData)
    {
        this.level = levelData;
        this.game = app;
        this.gameScreen = screen;

        this.prefs = screen.settings;
        this.effectsOn = this.prefs.getBoolean("Effect", true);

        // Best stars earned on this level, stored per level under Star plus the level number; 0 if
        // none are stored.
        this.starCount = this.prefs.getInteger("Star" + this.level.level, 0);
        this.coins = this.prefs.getInteger("Coin", 0);
        this.savedCoins = this.coins;

        // Boosters are offered only from level 3 on.
        if (this.level.level > 2){
            this.boostersEnabled = true;
            this.showInstruction = this.prefs.getBoolean("BoosterHelp", true);

            // With 6 coins or fewer while the help is still pending, both the boosters and the
            // help are turned off, and the help flag is not written, so the help is offered again
            // on a later visit. Once the help has been shown, boosters are offered whatever the
            // balance.
            if (this.savedCoins <= this.boosterCost && this.showInstruction) {
                this.boostersEnabled = false;
                this.showInstruction = false;
            }

            // The help is recorded as seen straight away, so it appears at most once even if the
            // player leaves without tapping.
            if (this.showInstruction) {
                this.prefs.putBoolean("BoosterHelp", false);
                this.prefs.flush();
            }
        }

        this.floatingTexts = new ArrayList<Popup>();

        AssetManager assets = app.getAssets();
        this.allAtlas = assets.get("all.pak", TextureAtlas.class);
        this.peopleAtlas = assets.get("people.pak", TextureAtlas.class);
        this.iconAtlas = assets.get("icon.pak", TextureAtlas.class);

        // Help-only assets are loaded only here. Render uses them only while showInstruction is
        // true, and it never turns back on.
        if (this.showInstruction) {
            this.instructionBg = PetGameScreen.loadSprite(assets, "background/instruction_bg.png");
            this.instructionBg.setRegion(0, 0, 512, 187);
            this.instructionBg.flip(false, true);

            this.blurRegion = this.allAtlas.findRegion("blur");
            this.scoreFont = assets.get("fonts/score1.fnt", BitmapFont.class);
            this.instructionFont = assets.get("fonts/intruction.fnt", BitmapFont.class);
        }

        this.dialogBgTall = PetGameScreen.loadSprite(assets, "background/dialog_bg.jpg");
        this.dialogBgTall.setRegion(0, 0, 512, 768);
        this.dialogBgTall.flip(false, true);

        this.dialogBg = PetGameScreen.loadSprite(assets, "background/dialog_bg.png");
        this.dialogBg.setRegion(0, 0, 383, 512);
        this.dialogBg.flip(false, true);
        // The panel starts at x -640, fully off the left edge, which is also the first value of
        // the In slide.
        this.panelPos = new Cell(-640, 157);
        this.selectSound = assets.get("sounds/select.ogg", Sound.class);
        this.coinSound = assets.get("sounds/coin.ogg", Sound.class);

        TextureAtlas.AtlasRegion playReg = this.allAtlas.findRegion("btn_play");
        // Buttons are built at their panel offsets here, and updatePositions repeats the same
        // offsets, so change both together.
        this.playButton = new NumberBadge(app, this.panelPos.col + 78, this.panelPos.row + 487, 0);
        this.playButton.setRegion(playReg);
        this.buttonFont = assets.get("fonts/score7.fnt", BitmapFont.class);

        TextureAtlas.AtlasRegion boosterReg = this.allAtlas.findRegion("btn_plus");
        this.boosterButtonLeft = new NumberBadge(app, this.panelPos.col + 85, this.panelPos.row + 442, 0);
        this.boosterButtonLeft.setRegion(boosterReg);
        this.boosterButtonLeft.setFont(this.buttonFont);
        this.boosterButtonLeft.setTextOffset(25);

        this.boosterButtonMid = new NumberBadge(app, this.panelPos.col + 209, this.panelPos.row + 442, 0);
        this.boosterButtonMid.setRegion(boosterReg);
        this.boosterButtonMid.setFont(this.buttonFont);
        this.boosterButtonMid.setTextOffset(25);

        this.boosterButtonRight = new NumberBadge(app, this.panelPos.col + 335, this.panelPos.row + 442, 0);
        this.boosterButtonRight.setRegion(boosterReg);
        this.boosterButtonRight.setFont(this.buttonFont);
        this.boosterButtonRight.setTextOffset(25);

        // Disabled boosters are parked off-screen here. updatePositions skips them, so they stay
        // there for the life of the dialog.
        if (!this.boostersEnabled) {
            this.boosterButtonLeft.setPosition(-640, -960);
            this.boosterButtonMid.setPosition(-640, -960);
            this.boosterButtonRight.setPosition(-640, -960);
        }

        this.dialogHeader = this.allAtlas.findRegion("dialog_header");
        this.dialogLeft = this.allAtlas.findRegion("dialog_left");
        this.dialogRight = this.allAtlas.findRegion("dialog_right");
        this.dialogTop = PetGameScreen.loadSprite(assets, "background/dialog_top.png");
        this.dialogTop.setRegion(0, 0, 512, 208);
        this.dialogTop.flip(false, true);

        this.missionBooster = this.allAtlas.findRegion("mission_booster");
        this.starEmpty1 = this.allAtlas.findRegion("starwin1");
        this.starFull1 = this.allAtlas.findRegion("starwin1_active");
        this.starEmpty2 = this.allAtlas.findRegion("starwin2");
        this.starFull2 = this.allAtlas.findRegion("starwin2_active");
        this.starEmpty3 = this.allAtlas.findRegion("starwin3");
        this.starFull3 = this.allAtlas.findRegion("starwin3_active");
        this.coinIcon = this.allAtlas.findRegion("coin");
        this.starBg = this.allAtlas.findRegion("star_bg");

        this.characterSprite = this.peopleAtlas.findRegion("people5");

        TextureAtlas geckoAtlas = assets.get("gecko.pak", TextureAtlas.class);
        this.geckoActor = new SpriteAnimation(app, geckoAtlas, "gecko", 355, 733, 0.6f);

        // The face sits at (113, 82) from the character sprite, which render draws at panel offset
        // (63, -148).
        this.faceActor = new SpriteAnimation(app, this.peopleAtlas, "face5", this.panelPos.col + 63 + 113, this.panelPos.row - 148 + 82, 0.2f);

        this.selectedButton = null;
        this.levelFont = assets.get("fonts/score6.fnt", BitmapFont.class);
        this.missionFont = assets.get("fonts/mission.fnt", BitmapFont.class);
        this.typeFont = assets.get("fonts/Type.fnt", BitmapFont.class);

        this.animTime = 0.0;
        // Constructing the dialog starts the slide-in, and render advances it.
        this.phase = LevelPhase.In;
    }

    /**
     * Covers the whole 640 by 960 screen. Call it before render so the panel draws on top.
     */
    public void drawBackground(SpriteBatch batch)
	{
		batch.draw(this.dialogBgTall, 0, 0, 640, 960);    
	}

    /**
     * Re-places every panel-relative widget from panelPos after a slide step. The character,
     * header and texts need no update here because render draws them from panelPos directly.
     */
    private void updatePositions()
    {
        this.playButton.setPosition(this.panelPos.col + 78, this.panelPos.row + 487);

        if (this.boostersEnabled) {
            this.boosterButtonLeft.setPosition(this.panelPos.col + 85, this.panelPos.row + 442);
            this.boosterButtonMid.setPosition(this.panelPos.col + 209, this.panelPos.row + 442);
            this.boosterButtonRight.setPosition(this.panelPos.col + 335, this.panelPos.row + 442);
        }

        this.faceActor.setPosition(this.panelPos.col + 63 + 113, this.panelPos.row - 148 + 82);
    }

    /**
     * Advances the slide, draws the panel, handles a finished play press and the purchase popups,
     * then draws the help overlay. Draw order sets the layering, so the overlay must stay last.
     */
    public void render(SpriteBatch batch)
	{
        int i;
        int y;
        
        if (this.phase == LevelPhase.In) {
            this.animTime += Gdx.graphics.getDeltaTime();
            // Once past the duration, the panel snaps to x 126 and Active begins.
            if (this.animTime > this.animDuration) {
                this.panelPos.col = 126;
                this.animTime = 0.0;
                this.phase = LevelPhase.Active;
            } else {
                // Eases from -640 by 766, ending at 126, the same x the snap uses. At animTime 0
                // the panel is at -640.
                this.panelPos.col = (int)Easing.easeOutQuad(this.animTime, -640.0f, 766.0f, this.animDuration);
            }

            this.updatePositions();
        } else if (this.phase == LevelPhase.Out) {
            this.animTime += Gdx.graphics.getDeltaTime();
            // At the end the panel snaps to x -514. The game starts only if play was pressed, and
            // it gets the left, middle and right booster counts in that order.
            if (this.animTime > this.animDuration) {
                this.panelPos.col = -514;
                if (this.selectedButton == this.playButton) {
                    this.gameScreen.startWithBoosters(this.boosterButtonLeft.getCount(), this.boosterButtonMid.getCount(), this.boosterButtonRight.getCount());
                }
                this.selectedButton = null;
            } else {
                // Eases from 126 by 640, toward 766, past the right edge.
                this.panelPos.col = (int)Easing.easeOutQuad(this.animTime, 126.0f, 640.0f, this.animDuration);
            }

            this.updatePositions();
        }

        batch.draw(this.dialogBg, this.panelPos.col, this.panelPos.row, 411, 580);
        batch.draw(this.dialogTop, 0, 0, 640, 260);
        batch.draw(this.dialogLeft, 0, 659);
        batch.draw(this.dialogRight, 373, 736);

        this.geckoActor.update();
        batch.draw(this.characterSprite, this.panelPos.col + 63, this.panelPos.row - 148);
        this.faceActor.update();

        batch.draw(this.dialogHeader, this.panelPos.col - 81, this.panelPos.row + 107);
        layout.setText(this.levelFont, "Level "+this.level.level);
        // Centres the title within a 421-pixel width: a title 121 pixels wide is drawn at col +
        // 150.
        this.levelFont.draw(batch, "Level "+this.level.level, this.panelPos.col + (421 - layout.width) / 2.0f, this.panelPos.row + 136);

        if (this.boostersEnabled) {
            batch.draw(this.missionBooster, this.panelPos.col + 4, this.panelPos.row + 339);
        }

        // A star is full when starCount exceeds its index: starCount 2 gives stars one and two
        // full and star three empty.
        if (this.starCount > 0) {
            batch.draw(this.starFull1, this.panelPos.col + 85, this.panelPos.row + 224);
        } else {
            batch.draw(this.starEmpty1, this.panelPos.col + 85, this.panelPos.row + 224);
        }

        if (this.starCount > 1) {
            batch.draw(this.starFull2, this.panelPos.col + 155, this.panelPos.row + 207);
        } else {
            batch.draw(this.starEmpty2, this.panelPos.col + 155, this.panelPos.row + 207);
        }

        if (this.starCount > 2) {
            batch.draw(this.starFull3, this.panelPos.col + 259, this.panelPos.row + 224);
        } else {
            batch.draw(this.starEmpty3, this.panelPos.col + 259, this.panelPos.row + 224);
        }

        // Second mission line for modes with a move limit. Score mode uses it only when there is
        // no time limit.
        String moveStr = "You have " + this.level.moveLimit + " moves!";

        if (this.level.mode == LevelData.LevelMode.Score) {
            String scoreStr = "Get " + this.level.star1Score + " points!";
            String timeStr;
            
            if (this.level.timeLimit > 0) {
                timeStr = "You have " + this.level.timeLimit + " seconds!";
            } else {
                timeStr = moveStr;
            }
            
            this.missionFont.draw(batch, scoreStr, this.panelPos.col + 116, this.panelPos.row + 294);
            this.missionFont.draw(batch, timeStr, this.panelPos.col + 116, this.panelPos.row + 332);

            batch.draw(this.allAtlas.findRegion("starwin2_active"), this.panelPos.col + 22, this.panelPos.row + 290);
        } else if (this.level.mode == LevelData.LevelMode.Brew) {
            String brewStr = "Destroy " + this.level.brewTarget + " witch's brew!";
            this.missionFont.draw(batch, brewStr, this.panelPos.col + 96, this.panelPos.row + 289);
            this.missionFont.draw(batch, moveStr, this.panelPos.col + 96, this.panelPos.row + 327);

            batch.draw(this.iconAtlas.findRegion("Type3"), this.panelPos.col + 15, this.panelPos.row + 290);
            batch.draw(this.iconAtlas.findRegion("brew_full"), this.panelPos.col + 15 + 5, this.panelPos.row + 290 + 22);
        } else if (this.level.mode == LevelData.LevelMode.CellType) {
            String cellStr = "Clear all " + this.level.cellTypeTarget + " gray cells!";
            this.missionFont.draw(batch, cellStr, this.panelPos.col + 100, this.panelPos.row + 292);
            this.missionFont.draw(batch, moveStr, this.panelPos.col + 100, this.panelPos.row + 330);

            batch.draw(this.iconAtlas.findRegion("celltype1"), this.panelPos.col + 29, this.panelPos.row + 295, 60, 67);
        } else if (this.level.mode == LevelData.LevelMode.Fall) {
            // Fall mode shows both goals in three tighter lines when brushes and wands are both
            // set, and otherwise one goal with a larger icon. With neither count set, no mission
            // text is drawn.
            if (this.level.boatCount > 0 && this.level.keyCount > 0) {
                String brushStr = "Collect " + this.level.boatCount + " magic brushes!";
                String wandStr = "Collect " + this.level.keyCount + " magic wands!";

                this.missionFont.draw(batch, brushStr, this.panelPos.col + 75, this.panelPos.row + 285);

                batch.draw(this.iconAtlas.findRegion("fall2"), this.panelPos.col + 30, this.panelPos.row + 275, 40, 45);
                batch.draw(this.iconAtlas.findRegion("fall1"), this.panelPos.col + 30, this.panelPos.row + 315, 40, 45);

                this.missionFont.draw(batch, wandStr, this.panelPos.col + 75, this.panelPos.row + 315);

                this.missionFont.draw(batch, moveStr, this.panelPos.col + 75, this.panelPos.row + 345);
            } else if (this.level.boatCount > 0) {
                String brushStr = "Collect " + this.level.boatCount + " magic brushes!";
                this.missionFont.draw(batch, brushStr, this.panelPos.col + 81, this.panelPos.row + 292);
                this.missionFont.draw(batch, moveStr, this.panelPos.col + 81, this.panelPos.row + 330);

                batch.draw(this.iconAtlas.findRegion("fall2"), this.panelPos.col + 18, this.panelPos.row + 295, 80, 89);
            } else if (this.level.keyCount > 0) {
                String wandStr = "Collect " + this.level.keyCount + " magic wands!";
                this.missionFont.draw(batch, wandStr, this.panelPos.col + 95, this.panelPos.row + 292);
                this.missionFont.draw(batch, moveStr, this.panelPos.col + 95, this.panelPos.row + 330);

                batch.draw(this.iconAtlas.findRegion("fall1"), this.panelPos.col + 16, this.panelPos.row + 295, 80, 89);
            }
        } else if (this.level.mode == LevelData.LevelMode.Kill) {
            String witchStr = "Kill all " + this.level.monsterTarget + " witches!";
            this.missionFont.draw(batch, witchStr, this.panelPos.col + 96, this.panelPos.row + 299);
            this.missionFont.draw(batch, moveStr, this.panelPos.col + 96, this.panelPos.row + 337);

            batch.draw(this.iconAtlas.findRegion("monster1"), this.panelPos.col + 18, this.panelPos.row + 294);
            batch.draw(this.iconAtlas.findRegion("blood2"), this.panelPos.col + 18 + 38, this.panelPos.row + 294 + 48);
        } else if (this.level.mode == LevelData.LevelMode.Block) {
            String cageStr = "Destroy all " + this.level.blockTarget + " cages!";
            this.missionFont.draw(batch, cageStr, this.panelPos.col + 105, this.panelPos.row + 299);
            this.missionFont.draw(batch, moveStr, this.panelPos.col + 105, this.panelPos.row + 337);

            batch.draw(this.iconAtlas.findRegion("Type5_block"), this.panelPos.col + 25, this.panelPos.row + 307, 70, 78);
            batch.draw(this.iconAtlas.findRegion("chain1"), this.panelPos.col + 25, this.panelPos.row + 305, 70, 78);
        }

        this.playButton.draw();
        this.boosterButtonLeft.draw();
        this.boosterButtonMid.draw();
        this.boosterButtonRight.draw();

        batch.draw(this.starBg, this.panelPos.col - 20, this.panelPos.row - 98);
        batch.draw(this.coinIcon, this.panelPos.col - 54, this.panelPos.row - 101);
        this.missionFont.draw(batch, "" + this.coins, this.panelPos.col + 9, this.panelPos.row - 84);

        // Only play sets selectedButton, so this starts the slide-out once the play press
        // finishes, and the phase check stops it restarting the Out timer every frame. savedCoins
        // is saved only here, so purchases are kept only when play is pressed.
        if (this.selectedButton != null && this.selectedButton.isIdle()) {
            if (this.phase != LevelPhase.Out) {
                if (this.selectedButton == this.playButton) {
                    this.animTime = 0.0;
                    this.phase = LevelPhase.Out;

                    this.prefs.putInteger("Coin", this.savedCoins);
                    this.prefs.flush();
                }
            }
        }

        // Resets the batch tint to opaque white before the popups are drawn.
        batch.setColor(new Color(1, 1, 1, 1));
        int size = this.floatingTexts.size();

        // A finished "-6" popup takes its cost off the displayed coin count
        for (i = 0; i < size; ++i) {
            if (this.floatingTexts.get(i).isFinished()) {
                if (this.floatingTexts.get(i).type == 1) {
                    this.coins -= this.boosterCost;
                }
                // Removing shifts the next popup into slot i, so i and size step back to avoid
                // skipping it.
                this.floatingTexts.remove(i);
                i--;
                size--;
            } else {
                this.floatingTexts.get(i).draw();
            }
        }

        // The help overlay waits until the slide-in ends. It blurs the screen, then redraws the
        // booster image and the coin counter above the blur so they stay visible beside the help
        // text.
        if (this.showInstruction && this.phase == LevelPhase.Active) {
            y = this.panelPos.row + 92;
            batch.draw(this.blurRegion, 0, 0, 640, 960);

            batch.draw(this.instructionBg, 10, y, 624, 228);

            batch.draw(this.coinIcon, 64, y + 74, 70, 73);
            
            // The scale is set for the three help lines and restored to 1, because the asset
            // manager hands out this same font object.
            this.instructionFont.getData().setScale(0.78f);
            this.instructionFont.draw(batch, "Now, you can use coin to buy boosters.", 222, y + 60);
            this.instructionFont.draw(batch, "With boosters you can pass level easily.", 222, y + 95);
            this.instructionFont.draw(batch, "Each booster cost 6 coins.", 222, y + 130);
            this.instructionFont.getData().setScale(1);

            batch.draw(this.missionBooster, this.panelPos.col + 4, this.panelPos.row + 339);

            layout.setText(this.scoreFont, "Tap to continue");
            this.scoreFont.draw(batch, "Tap to continue", (640 - layout.width) / 2.0f, 710);

            batch.draw(this.starBg, this.panelPos.col - 20, this.panelPos.row - 98);
            batch.draw(this.coinIcon, this.panelPos.col - 54, this.panelPos.row - 101);
            this.missionFont.draw(batch, "" + this.coins, this.panelPos.col + 9, this.panelPos.row - 91);
        }
	}

	/**
	 * While the help is shown, any tap only dismisses it. Otherwise at most one button reacts,
	 * tested in the order play, left, middle, right.
	 */
	public void onTouch(int x, int y)
	{
        if (this.showInstruction && this.phase == LevelPhase.Active) {
            this.showInstruction = false;
        } else if (this.playButton.hitTest(x, y)) {
            this.selectedButton = this.playButton;
        } else if (this.boosterButtonLeft.hitTest(x, y)) {
            // A booster is bought only when savedCoins covers boosterCost; with 5 coins left, the
            // tap just plays the select sound. The counter and popup record the purchase, and the
            // shown coins catch up later in render.
            if (this.savedCoins >= this.boosterCost) {
                this.savedCoins -= this.boosterCost;

                if (this.effectsOn) {
                    this.coinSound.play();
                }

                this.boosterButtonLeft.increaseCount();

                // The popup gets the button's position, a point beside the coin counter, and type
                // 1, which render counts as a purchase when the popup finishes.
                this.floatingTexts.add(new Popup(this.game, this.typeFont, "-6", this.panelPos.col + 85, this.panelPos.row + 442, this.panelPos.col + 9, this.panelPos.row - 76, 1));
            } else {
                if (this.effectsOn) {
                    this.selectSound.play();
                }
            }
        } else if (this.boosterButtonMid.hitTest(x, y)) {
            if (this.savedCoins >= this.boosterCost) {
                this.savedCoins -= this.boosterCost;

                if (this.effectsOn) {
                    this.coinSound.play();
                }

                this.boosterButtonMid.increaseCount();

                this.floatingTexts.add(new Popup(this.game, this.typeFont, "-6", this.panelPos.col + 209, this.panelPos.row + 442, this.panelPos.col + 9, this.panelPos.row - 76, 1));
            } else {
                if (this.effectsOn) {
                    this.selectSound.play();
                }
            }
        } else if (this.boosterButtonRight.hitTest(x, y)) {
            if (this.savedCoins >= this.boosterCost) {
                this.savedCoins -= this.boosterCost;

                if (this.effectsOn) {
                    this.coinSound.play();
                }

                this.boosterButtonRight.increaseCount();

                this.floatingTexts.add(new Popup(this.game, this.typeFont, "-6", this.panelPos.col + 335, this.panelPos.row + 442, this.panelPos.col + 9, this.panelPos.row - 76, 1));
            } else {
                if (this.effectsOn) {
                    this.selectSound.play();
                }
            }
        }

        // Plays the select sound on the play press, and on any later touch while play stays
        // selected.
        if (this.selectedButton != null) {
            if (this.effectsOn) {
                this.selectSound.play();
            }
        }
	}
}
