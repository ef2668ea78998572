/*
 * Shows the end-of-level result panel and saves the level's outcome. The constructor loads art,
 * fonts and sounds. It then writes the result into the shared Preferences: it unlocks the next
 * level and updates the best score, best star count, fail count and coin total, flushing once
 * before reporting to the game. render runs each frame and moves through the states In,
 * IncreasePoint, DrawStar and Active, sliding the panel by changing dialogPosition.col and
 * repositioning every child through layoutElements. handleTouch only records the pressed button;
 * render slides the panel Out once that button is idle and then restarts, advances or returns to
 * the menu.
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

import java.util.ArrayList;
import java.util.List;

public class LevelResultDialog {
  public enum DialogState {
    Transition,
    IncreasePoint,
    DrawStar,
    Active,
    In,
    Out
  }

  /**
   * Guards the share reward so that at most one extra coin is saved per dialog, whichever of the
   * two share branches in handleTouch fires first.
   */
  private boolean coinClaimed = false;
  private boolean showingShareDialog = false;
  /**
   * Seconds spent in the current state; it is reset to 0 on each state change. In, IncreasePoint
   * and Out last stateDuration, while DrawStar uses a fixed 1.2 s.
   */
  private double stateTime = 0;
  private double stateDuration = 0.5;
  private DialogState state;
  private GameApp game;
  private int score;
  private LevelData levelInfo;
  private TextureRegion background;
  private PetGameScreen gameScreen;

  private NumberBadge nextButton;
  private NumberBadge retryButton;

  private TextureRegion dialogPanel;
  private Popup highScoreBadge;
  /**
   * Top-left anchor of the panel. Only col changes (during the In and Out slides), and every child
   * position is an offset from it.
   */
  private Cell dialogPosition;
  private BitmapFont bodyFont;
  private BitmapFont titleFont;
  private BitmapFont missionFont;
  private TextureRegion topTexture;
  private TextureRegion coinTexture;
  private TextureRegion winStar1Active;
  private TextureRegion winStar2;
  private TextureRegion winStar2Active;
  private TextureRegion winStar3;
  private TextureRegion winStar3Active;
  private TextureRegion headerTexture;
  private TextureRegion leftTexture;
  private TextureRegion rightTexture;
  private TextureRegion starBackground;
  private SpriteAnimation personAnimation;
  private SpriteAnimation faceAnimation;
  private SpriteAnimation nestAnimation;
  private TextureRegion personSprite1;
  private TextureRegion personSprite3;

  private Sound winSound;
  private Sound selectSound;
  private Sound coinSound;

  private int starCount;
  /**
   * Coin total on screen. It starts at the saved value from before this level's reward and rises
   * by one per coin popup, so the display catches up with the total already saved.
   */
  private int coins;
  private int bestScore;
  private boolean newHighScore;
  private List<Popup> floatingPopups;
  /**
   * One static layout instance is shared by all dialogs and is used only to measure text width
   * before centring.
   */
  private static GlyphLayout layout = new GlyphLayout();

  // All Popups
  private Popup firstStar;
  private Popup secondStar;
  private Popup thirdStar;
  private Popup firstCoin = null;
  private Popup secondCoin = null;
  private Popup thirdCoin = null;
  /**
   * Index of the next star popup to create in DrawStar (1 to 3); 4 means all three are created.
   */
  private int starStep = 1;
  /**
   * Number of coin popups created so far in Active (0 to 3).
   */
  private int coinStep = 0;

  private Preferences preferences;
  private NumberBadge homeButton;
  private NumberBadge shareButton;
  /**
   * Set by handleTouch and acted on by render once the button is idle; null means nothing is
   * pending.
   */
  private NumberBadge pressedButton;
  private boolean effectsEnabled;

  public LevelResultDialog(GameApp game, int score, LevelData levelInfo, PetGameScreen gameScreen) {
    this.game = game;
    this.score = score;
    this.levelInfo = levelInfo;
    this.gameScreen = gameScreen;

    AssetManager assets = game.getAssets();
    TextureAtlas allAtlas = assets.get("all.pak", TextureAtlas.class);
    TextureAtlas peopleAtlas = assets.get("people.pak", TextureAtlas.class);
    TextureAtlas buttonAtlas = assets.get("button.pak", TextureAtlas.class);

    // flip(false, true) mirrors the image vertically, matching the layout below where row grows
    // downward (header at row + 107, buttons at row + 572).
    background = PetGameScreen.loadSprite(assets, "background/dialog_bg.jpg");
    background.setRegion(0, 0, 512, 768);
    background.flip(false, true);

    dialogPanel = PetGameScreen.loadSprite(assets, "background/dialog_bg.png");
    dialogPanel.setRegion(0, 0, 383, 512);
    dialogPanel.flip(false, true);

    // Resting position of the panel; the In slide starts col at -640 and ends it back at 126.
    dialogPosition = new Cell(126, 157);
   
    bodyFont = assets.get("fonts/score1.fnt", BitmapFont.class);
    titleFont = assets.get("fonts/score6.fnt", BitmapFont.class);
    missionFont = assets.get("fonts/mission.fnt", BitmapFont.class);

    winStar1Active = allAtlas.findRegion("starwin1_active");
    winStar2 = allAtlas.findRegion("starwin2");
    winStar2Active = allAtlas.findRegion("starwin2_active");
    winStar3 = allAtlas.findRegion("starwin3");
    winStar3Active = allAtlas.findRegion("starwin3_active");
    coinTexture = allAtlas.findRegion("coin");

    starBackground = allAtlas.findRegion("star_bg");
    headerTexture = allAtlas.findRegion("dialog_header"); 
    leftTexture = allAtlas.findRegion("dialog_left"); 
    rightTexture = allAtlas.findRegion("dialog_right"); 
    
    topTexture = PetGameScreen.loadSprite(assets, "background/dialog_top.png");
    topTexture.setRegion(0, 0, 512, 208);
    topTexture.flip(false, true);

    highScoreBadge = new Popup(game, allAtlas.findRegion("high_score"), dialogPosition.col + 198, dialogPosition.row + 310, Popup.PopupStyle.ZoomInOut);
    personSprite3 = peopleAtlas.findRegion("people3");
    personSprite1 = peopleAtlas.findRegion("people1");

    TextureAtlas nestAtlas = assets.get("nest.pak", TextureAtlas.class);
    nestAnimation = new SpriteAnimation(game, nestAtlas, "nest", 524, 739, 0.2f);
    personAnimation = new SpriteAnimation(game, peopleAtlas, "people4", dialogPosition.col + 141, dialogPosition.row - 29, 0.1f);
    faceAnimation = new SpriteAnimation(game, peopleAtlas, "face2", dialogPosition.col + 145, dialogPosition.row - 156, 0.2f);

    winSound = assets.get("sounds/win.ogg", Sound.class);
    selectSound = assets.get("sounds/select.ogg", Sound.class);
    coinSound = assets.get("sounds/coin.ogg", Sound.class);
    
    TextureAtlas.AtlasRegion homeRegion = buttonAtlas.findRegion("btn_home");
    // The three buttons share row + 572 and are spaced 144 px apart (11, 155, 299).
    homeButton = new NumberBadge(game, dialogPosition.col + 11, dialogPosition.row + 572, 0);
    homeButton.setRegion(homeRegion, 89, 89);  
    
    TextureAtlas.AtlasRegion retryRegion = buttonAtlas.findRegion("btn_retry2");
    retryButton = new NumberBadge(game, dialogPosition.col + 155, dialogPosition.row + 572, 0);
    retryButton.setRegion(retryRegion, 89, 89);    
    
    TextureAtlas.AtlasRegion nextRegion = buttonAtlas.findRegion("btn_next");
    nextButton = new NumberBadge(game, dialogPosition.col + 299, dialogPosition.row + 572, 0);
    nextButton.setRegion(nextRegion, 89, 89);

    // Level 120 has no next level, so the button is parked off-screen and layoutElements skips it
    // too.
    if (levelInfo.level == 120) {
      // Hide next icon if reach latest level
      nextButton.setPosition(-100, -100);
    }

    pressedButton = null;

    preferences = gameScreen.settings;
    
    effectsEnabled = preferences.getBoolean("Effect", true);  
    
    // The unlock for the next level, like every put below, reaches storage only at the flush
    // further down.
    if (levelInfo.level < 120) {
      preferences.putBoolean("Active" + (levelInfo.level + 1), true);    
      
    }

    // Update high score
    this.bestScore = preferences.getInteger("Score" + levelInfo.level, 0);
    this.newHighScore = false;
    if (score > bestScore) {
      this.newHighScore = true;
      this.bestScore = score;
      preferences.putInteger("Score" + levelInfo.level, score);      

      // Create share button
      TextureAtlas.AtlasRegion shareRegion = allAtlas.findRegion("btn_share2");
      // Created off-screen and only when there is a new high score; layoutElements moves it into
      // place, and every later use checks newHighScore, showingShareDialog or null first.
      shareButton = new NumberBadge(game, -640, -960, 0);
      shareButton.setRegion(shareRegion, 80, 75);

    }
    
    // Update current star count
    this.starCount = 1;
    // Tiers: with star2Score 2000 and star3Score 3000, a score of 2500 gives 2 stars and
    // 1500 still gives 1. The saved star count only ever rises.
    if (score >= levelInfo.star3Score) {
      this.starCount = 3;
    } else if (score >= levelInfo.star2Score) {
      this.starCount = 2;
    } 
    if (preferences.getInteger("Star" + levelInfo.level, 0) < starCount)
      preferences.putInteger("Star" + levelInfo.level, starCount);
    
    // Read and reset fail count 
    int failCount = preferences.getInteger("Fail" + levelInfo.level, 0);
    preferences.putInteger("Fail" + levelInfo.level, 0);

    // Coin
    this.coins = preferences.getInteger("Coin", 0);
    preferences.putInteger("Coin", this.coins + starCount);

    // Share_Win has no level in its key, so the instruction overlay appears once across all
    // levels, on the first new high score after the flag is unset.
    if (!preferences.getBoolean("Share_Win", false) && this.newHighScore) {
      preferences.putBoolean("Share_Win", true);
      showingShareDialog = true;
      
      // Create instruction share dialog
      instructionBackground = PetGameScreen.loadSprite(assets, "background/instruction_bg.png");
      instructionBackground.setRegion(0, 0, 512, 187);
      instructionBackground.flip(false, true);
      blurBackground = allAtlas.findRegion("blur");
      instructionFont = assets.get("fonts/intruction.fnt", BitmapFont.class);

    }

    // One flush persists every put made above, including the share flag.
    preferences.flush();

    // Report score
    game.reportScore(levelInfo.level, levelInfo.resultValue, bestScore, failCount);
    // Report progress
    game.reportProgress(this.levelInfo.level);

    if (this.starCount == 3) {
      game.closeApp();
    }

    // Every dialog starts with the slide-in; floatingPopups must exist before the first render.
    this.state = DialogState.In;
    floatingPopups = new ArrayList<Popup>();
  }

  public void drawBackground(SpriteBatch batch) {
    batch.draw(background, 0, 0, 640, 960);
  }

  /**
   * Recomputes every child position from dialogPosition so that it moves with the panel; render
   * calls it each frame only during In and Out. Stars and coins are repositioned only once their
   * popups exist.
   */
  private void layoutElements() {
    homeButton.setPosition(dialogPosition.col + 11, dialogPosition.row + 572);
    retryButton.setPosition(dialogPosition.col + 155, dialogPosition.row + 572);

    if (this.newHighScore) {
      highScoreBadge.setPosition(dialogPosition.col + 198, dialogPosition.row + 310);
      shareButton.setPosition(dialogPosition.col + 298, dialogPosition.row + 222);  
    }

    if (levelInfo.level != 120)
      nextButton.setPosition(dialogPosition.col + 299, dialogPosition.row + 572);   

    personAnimation.setPosition(dialogPosition.col + 135, dialogPosition.row - 154 + 127);
    faceAnimation.setPosition(dialogPosition.col + 135 + 36, dialogPosition.row - 154 + 77);

    if (firstStar != null) firstStar.setPosition(dialogPosition.col + 90 + 28, dialogPosition.row + 133 + 28);
    if (secondStar != null) secondStar.setPosition(dialogPosition.col + 162 + 44, dialogPosition.row + 117 + 42);
    if (thirdStar != null) thirdStar.setPosition(dialogPosition.col + 264 + 28, dialogPosition.row + 135 + 28);

    // Centres the coin row on col + 230 with 70 px spacing; with col 126 and 2 stars this gives
    // 126 + 230 - 70 = 286, so the coins sit at 286 and 356.
    int startPosition = (int) (dialogPosition.col + 230 - 0.5 * starCount * 70);
    if (firstCoin != null) firstCoin.setPosition(startPosition, dialogPosition.row + 517);
    if (secondCoin != null) secondCoin.setPosition(startPosition + 70, dialogPosition.row + 517);
    if (thirdCoin != null) thirdCoin.setPosition(startPosition + 140, dialogPosition.row + 517);
  }

  /**
   * Draws one frame and advances the state machine. In and Out are handled first, and
   * IncreasePoint, DrawStar and Active are handled further down, so at most one state step happens
   * per call.
   */
  public void render(SpriteBatch batch) {
    if (this.state == DialogState.In) {
      // Dialog animates in
      stateTime += Gdx.graphics.getDeltaTime();
      if (stateTime > stateDuration) {
        // Snaps to exactly 126 because the eased value is truncated to int during the slide.
        dialogPosition.col = 126;
        stateTime = 0.0;
        this.state = DialogState.IncreasePoint;
        if (effectsEnabled)
          winSound.play();
      } else {
        // The arguments -640 and 640 + 126 make the slide start off-screen left and end at the
        // resting col 126.
        dialogPosition.col = (int) Easing.easeOutQuad(stateTime, -640, 640 + 126, stateDuration);
      } 
      layoutElements();
    } else if (this.state == DialogState.Out) {
      stateTime += Gdx.graphics.getDeltaTime();
      if (stateTime > stateDuration) {
        // Parks the panel off-screen left. The state stays Out, so this branch repeats every
        // frame, but clearing pressedButton below makes the button action run only once.
        dialogPosition.col = -514;
        if (pressedButton == nextButton) {
          if (levelInfo.level == 120) {
            game.changeState("StateMenu");
          } else {
            // Start new level
            preferences.putInteger("CurrentLevel", levelInfo.level + 1);
            preferences.flush();
  
            gameScreen.startLevel();  
          }
        } else if (pressedButton == retryButton) {
          gameScreen.startLevel();
        } else if (pressedButton == homeButton) {
          game.changeState("StateMenu");
        }

        // If transitioning is finished
        pressedButton = null;
      } else {
        // Slides from 126 to 766 (126 + 640), past the right edge, before the snap above.
        dialogPosition.col = (int) Easing.easeOutQuad(stateTime, 126, 640, stateDuration);
      }
      layoutElements();
    }

    // Draw bottom
    batch.draw(dialogPanel, dialogPosition.col, dialogPosition.row, 411, 580);

    // Draw background
    batch.draw(topTexture, 0, 0, 640, 260);
    batch.draw(leftTexture, 0, 659);
    batch.draw(rightTexture, 373, 736);
    
    batch.draw(personSprite3, dialogPosition.col + 135, dialogPosition.row - 154);
    personAnimation.update();

    batch.draw(headerTexture, dialogPosition.col - 81, dialogPosition.row + 107);

    // Fade in while the dialog animates in
    if (this.state == DialogState.In) {
      // Alpha goes from 0 to 1 as stateTime reaches stateDuration. The colour is reset to opaque
      // afterwards so that later draws in the batch are not faded.
      batch.setColor(new Color(1, 1, 1, (float)(stateTime / stateDuration)));
      batch.draw(personSprite1, 0, 544);
      batch.setColor(new Color(1, 1, 1, 1));
    } else {
      batch.draw(personSprite1, 0, 544);
    }

    nestAnimation.update();
    faceAnimation.update();

    int point = 0;
    // Counts the score up linearly during IncreasePoint; for example, score 3000 at 0.25 s of 0.5
    // s shows 1500. After that state the full score is shown, and during In it shows 0.
    if (this.state == DialogState.IncreasePoint) {
      stateTime += Gdx.graphics.getDeltaTime();
      if (stateTime > stateDuration) {
        point = score;
        stateTime = 0.0;
        this.state = DialogState.DrawStar;
      } else {
        point = (int)Math.round(stateTime * score / stateDuration);
      }
    } else if(this.state == DialogState.In) {
      point = 0;
    } else {
      point = score;
    }

    // Print level
    layout.setText(titleFont, "Level " + levelInfo.level);
    if (newHighScore) {
      titleFont.draw(batch, "Level " + levelInfo.level, dialogPosition.col + 65, dialogPosition.row + 215);
    } else {
      titleFont.draw(batch, "Level " + levelInfo.level, dialogPosition.col + (415 - layout.width) / 2, dialogPosition.row + 255);
    }

    bodyFont.draw(batch, "High score: " + this.bestScore, dialogPosition.col + 59, dialogPosition.row + 348);
    bodyFont.draw(batch, "Current score: " + point, dialogPosition.col + 59, dialogPosition.row + 400);
    bodyFont.draw(batch, "Reward:", dialogPosition.col + 59, dialogPosition.row + 452);

    // The badge appears only once the score has finished counting.
    if (newHighScore && (this.state == DialogState.DrawStar || this.state == DialogState.Active)) {
      highScoreBadge.draw();  
    }
    // Draw popups in list
    for (int i = 0, n = floatingPopups.size(); i < n; i++) {
      // Finished popups are removed while iterating by index; decrementing i and n keeps the next
      // element from being skipped and the bound correct.
      if (floatingPopups.get(i).isFinished()) {
        floatingPopups.remove(i);

        i--;
        n--;
      } else {
        floatingPopups.get(i).draw();
      }
    }

    // Popup stars one by one
    if (this.state == DialogState.DrawStar) {
      // Over 1.2 s the stars pop at 0, 0.4 and 0.8 s; starStep ensures each is created once even
      // though this runs every frame.
      stateTime += Gdx.graphics.getDeltaTime();
      if (stateTime >= 1.2f) {
        stateTime = 0.0;
        this.state= DialogState.Active;
      } else {
        if (starStep == 1) {
          if (starCount >= 1) firstStar = new Popup(game, winStar1Active, dialogPosition.col + 90 + 28, dialogPosition.row + 133 + 28, Popup.PopupStyle.ZoomStar);
          else firstStar = new Popup(game, winStar1Active, dialogPosition.col + 90 + 28, dialogPosition.row + 133 + 28, Popup.PopupStyle.ZoomStar);
          floatingPopups.add(firstStar);

          starStep += 1;
        }
        if (starStep == 2 && stateTime >= 0.4f) {
          // Earned stars use the _active texture and unearned ones the plain texture, so all three
          // stars always appear.
          if (starCount >= 2) secondStar = new Popup(game, winStar2Active, dialogPosition.col + 162 + 44, dialogPosition.row + 117 + 42, Popup.PopupStyle.ZoomStar);
          else secondStar = new Popup(game, winStar2, dialogPosition.col + 162 + 44, dialogPosition.row + 117 + 42, Popup.PopupStyle.ZoomStar);
          floatingPopups.add(secondStar);

          starStep += 1;
        }
        if (starStep == 3 && stateTime >= 0.8f) {
          if (starCount >= 3) thirdStar = new Popup(game, winStar3Active, dialogPosition.col + 264 + 28, dialogPosition.row + 135 + 28, Popup.PopupStyle.ZoomStar);
          else thirdStar = new Popup(game, winStar3, dialogPosition.col + 264 + 28, dialogPosition.row + 135 + 28, Popup.PopupStyle.ZoomStar);
          floatingPopups.add(thirdStar);

          starStep += 1;
        }
      }
    }

    if (this.state == DialogState.Active) {
      // stateTime keeps growing in Active. Coins pop at 0.3, 0.6 and 0.9 s, one per earned star,
      // and each one raises the shown total to match the reward already saved.
      stateTime += Gdx.graphics.getDeltaTime();
      int startPosition = (int) (dialogPosition.col + 230 - 0.5 * starCount * 70);
      if (coinStep == 0 && stateTime > 0.3f) {
        // Popup first coin
        firstCoin = new Popup(game, coinTexture, startPosition, dialogPosition.row + 517, Popup.PopupStyle.ZoomStar);
        floatingPopups.add(firstCoin);

        coinStep += 1;        
        coins += 1;
        if (effectsEnabled) coinSound.play();
      }
      if (starCount >= 2 && coinStep == 1 && stateTime > 0.6f) {
        // Popup second coin
        secondCoin = new Popup(game, coinTexture, startPosition + 70, dialogPosition.row + 517, Popup.PopupStyle.ZoomStar);
        floatingPopups.add(secondCoin);

        coinStep += 1;
        coins += 1;
        if (effectsEnabled) coinSound.play();
      }
      if (starCount >= 3 && coinStep == 2 && stateTime > 0.9f) {
        // Popup third coin
        thirdCoin = new Popup(game, coinTexture, startPosition + 140, dialogPosition.row + 517, Popup.PopupStyle.ZoomStar);
        floatingPopups.add(thirdCoin);

        coinStep += 1;
        coins += 1;
        if (effectsEnabled) coinSound.play();
      }
    }

    batch.draw(starBackground, dialogPosition.col - 20, dialogPosition.row - 98);
    batch.draw(coinTexture, dialogPosition.col - 54, dialogPosition.row - 101);
    // The counter reflects the animated coins value, not the stored total.
    missionFont.draw(batch, "" + coins, dialogPosition.col + 9, dialogPosition.row - 91);

    nextButton.draw();
    retryButton.draw();
    homeButton.draw();
    if (this.newHighScore) shareButton.draw();

    // If is idle and not transitioning/transition is not triggerd yet, start making transition
    if (pressedButton != null && pressedButton.isIdle() && this.state != DialogState.Out) {
      // Trigger transition
      if (pressedButton == shareButton) {
        // Report the share event
        game.reportEventDetail(this.score, 1, this.levelInfo.level, this.starCount);      
        pressedButton = null;
      } else {
        stateTime = 0;
        this.state = DialogState.Out;      
      }
    }

    // The overlay is drawn last so that it covers the panel, and the coin popups are redrawn on
    // top of the blur.
    if (showingShareDialog && state == DialogState.Active) {
      int startY = dialogPosition.row - 92;
      batch.draw(blurBackground, 0, 0, 640, 960);
     
      batch.draw(instructionBackground, 10, startY, 624, 228);
      batch.draw(coinTexture, 64, startY + 74, 70, 73);
      
      // The font comes from the AssetManager and may be shared, so the scale is restored to 1
      // right after drawing.
      instructionFont.getData().setScale(0.88f);
      instructionFont.draw(batch, "Earn 1 coin every time", 222, startY + 80);
      instructionFont.draw(batch, "you shares your score to Facebook.", 222, startY + 115);
      instructionFont.getData().setScale(1f);

      layout.setText(bodyFont, "Tap to continue");
      bodyFont.draw(batch, "Tap to continue", (640 - layout.width) / 2, 810);

      // Draw share button   
      shareButton.draw();

      // Draw coins
      if (firstCoin != null) firstCoin.draw();
      if (secondCoin != null) secondCoin.draw();
      if (thirdCoin != null) thirdCoin.draw();
    }
  }

  /**
   * These are assigned only when the constructor sets showingShareDialog.
   */
  private TextureRegion instructionBackground;
  private BitmapFont instructionFont;
  private TextureRegion blurBackground;

  public void handleTouch(int x, int y) {
    // While the overlay shows, any tap dismisses it and only a tap on the share button registers.
    // Otherwise the first hit wins, in the order next, retry, home, share.
    if (showingShareDialog) {
      if (shareButton.hitTest(x, y)) {
        pressedButton = shareButton;
        if (!coinClaimed) {
          coinClaimed = true;
          // The share reward is saved and flushed immediately, and the on-screen total is raised
          // by one.
          preferences.putInteger("Coin", preferences.getInteger("Coin", 0) + 1);
          preferences.flush();
          coins += 1;
        }
      }
      showingShareDialog = false;
    } else {

      if (nextButton.hitTest(x, y)) {
        pressedButton = nextButton;
        game.showInterstitial();
      } else if (retryButton.hitTest(x, y)) {
        pressedButton = retryButton;
        game.showInterstitial();  
      } else if (homeButton.hitTest(x, y)) {
        pressedButton = homeButton;
      } else if (shareButton != null && shareButton.hitTest(x, y)) {
        pressedButton = shareButton;
  
        if (!coinClaimed) {
          coinClaimed = true;
          preferences.putInteger("Coin", preferences.getInteger("Coin", 0) + 1);
          preferences.flush();
          coins += 1;
        }
  
      }
    }
    // The click sound plays only when a tap registered a button.
    if (pressedButton != null && effectsEnabled) selectSound.play();
  }
}
