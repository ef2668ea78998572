/*
 * Runs one level of a connect-the-pets puzzle on a libGDX screen: update() is a per-frame state
 * machine over GameState, render() draws the header, board, tutorial overlay, footer and effects,
 * and the touch handlers build the player's chain. Dragging adds adjacent same-kind cells to
 * selectedCells through selectCellAt(), which also rebuilds a preview of every cell the chain's
 * specials would hit, in cellsTouched and matchSets; outside tutorials, touchUp commits a chain of
 * three or more cells and hands control to the DisappearingGems phases. Cleared cells queue
 * effects in effectList, and render() adds their points to score when they finish, so the score
 * only moves while frames are drawn. After gravity and refill, nextTurn() chooses between more
 * play, the mission-complete bonus rounds, game over and finish, each of which ends in a dialog
 * held in a field. The phases share stateTimer, which each transition zeroes or preloads, and
 * startLevel() relies on the sounds that onAssetsLoaded() assigns.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Within the class body the simple name GameState means the nested enum declared at the end, not
 * the superclass named in the extends clause, so every state field and comparison below uses the
 * enum.
 */
public class PetGameScreen extends GameState {
    // Top-left corner of the board on screen.
    public static final Vector2 position = new Vector2(640.0F, 70.0F);
    // Vertical bobbing offsets for monster cells.
    private static final int[] shakeOffsets = {0, 2, 0, -2};
    /**
     * One layout, shared by every instance, measures text so that numbers can be centred by
     * drawing at centreX minus width / 2.
     */
    private static GlyphLayout glyphLayout = new GlyphLayout();
    /**
     * Seconds spent in Wait since the last touch on the board. The hint appears when this reaches
     * hintDelay and is dropped 3.6 s later, when the timer restarts at 0.
     */
    private double hintTimer;
    private double effectTimer;
    /**
     * Seconds AutoMove waits before each round of converting leftover moves; set back to 0.2 by
     * every round and by startLevel().
     */
    private double autoMoveDelay;
    /**
     * Length of one fall step in seconds. FallingCell eases falling tiles over it and starts
     * another step while slides remain possible.
     */
    private double fallDuration;
    /**
     * Phase of the red pulse on the moves or time counter. It advances only while the warning
     * applies and wraps by subtracting warnDuration, so leftover time carries into the next pulse.
     */
    private double warnTimer;
    private double star1Timer;
    private double star2Timer;
    private double star3Timer;
    /**
     * One clock for both legs of the bonus point flight; DisappearingGems and launchPointEffects()
     * zero it when a leg starts.
     */
    private double moveTimer;
    /**
     * First leg of the bonus point flight, 0.3 s; moveDurationShort on the next line is the second
     * leg, 0.2 s. Both are set in resetState().
     */
    private double moveDurationLong;
    private double moveDurationShort;
    /**
     * Real score. render() raises it when a points-carrying effect finishes; displayScore on the
     * next line trails it for the footer counter, the header bar and the stars.
     */
    private int score;
    private int displayScore;
    /**
     * True when the level has a time limit. Only then does updateTimer() count timeLeft down, and
     * nextTurn() skips its out-of-moves game over.
     */
    private boolean timed;
    private boolean musicOn;
    /**
     * Set once checkLevelGoal() passes. After that nextTurn() leads to the bonus rounds or
     * BeforeFinish without checking the goal again, and the warning pulse, praise popups and "5
     * moves left" stop.
     */
    private boolean missionDone;
    private double shineTimer;
    private Sound matchSound;
    private Sound disappearSound;
    private Sound selectSound;
    private Sound lowTimeSound;
    private Sound fallSound;
    private Sound explosionSound;
    private Sound thunderSound;
    private Sound specialSound;
    private Sound completeSound;
    private Sound coinSound;
    private Sound screamSound;
    private Sound dieSound;
    private Sound letGoSound;
    private Sound yeahSound;
    private Sound breakSound;
    private Music backgroundMusic;
    /**
     * Played instead of backgroundMusic on Kill levels; setMusic() picks the track by
     * levelData.mode.
     */
    private Music backgroundMusic2;
    private ParticleEffect witchEffect;
    private LevelResultDialog finishScreen;
    private TextureRegion playBackground;
    private TextureRegion instructionBackground;
    private TextureRegion people8;
    private TextureRegion people9;
    private TextureRegion star2;
    private TextureRegion playHeader;
    private TextureRegion moveIcon;
    private TextureRegion timeText;
    private TextureRegion coinIcon;
    private TextureRegion starActive;
    private TextureRegion starBackground;
    private TextureRegion starBackgroundActive;
    private TextureRegion playFooter;
    private TextureRegion blurImage;
    /**
     * Makes the "Magic Time!" popup and the SplashTime phase happen once per level; later bonus
     * rounds go straight to AutoMove.
     */
    private boolean bonusShown;
    private BitmapFont scoreFont;
    private BitmapFont missionFont;
    private BitmapFont instructionFont;
    private BitmapFont score4Font;
    private BitmapFont score8Font;
    private BitmapFont comboFont;
    private BitmapFont score3Font;
    /**
     * Seconds left on a timed level. It only drops during Wait and SelectedCell, so removal and
     * fall animations cost no time.
     */
    private double timeLeft;
    private PauseDialog pauseScreen;
    private GameOverDialog gameOverScreen;
    private LevelDialog introScreen;
    private TextureAtlas iconPak;
    private TextureAtlas allPak;
    private TextureAtlas spritePak;
    /**
     * Index in selectedCells of the next cell DisappearingGems1 removes. hitCell() compares it
     * with the last index to tell whether it is scoring the chain's final cell.
     */
    private int removeIndex;
    /**
     * First leg of the bonus point flight, from a chain cell out to a random screen offset. When
     * it ends, launchPointEffects() sets pointsLeaving instead.
     */
    private boolean pointsAnimating;
    /**
     * Second leg of the bonus point flight, from the first leg's end point to a board cell that
     * then becomes a special.
     */
    private boolean pointsLeaving;
    /**
     * True while a spell flies from witchSource to witchCell; no monster starts a new spell until
     * it lands.
     */
    private boolean witchActive;
    private Cell witchCell;
    private Cell witchSource;
    /**
     * Age of the current spell in seconds: it rests on the monster for 0.2 s, flies for 0.6 s and
     * lands at 0.8 s. witchCount counts the casts this level.
     */
    private double witchTimer;
    private int witchCount;
    /**
     * Drawn on the last chain cell while the preview holds any hit; spellEffect on the next line
     * is the flying spell sprite.
     */
    private SpriteAnimation boomEffect;
    private SpriteAnimation spellEffect;
    /**
     * Which triggers the current chain will fire from its last cell. selectCellAt() recomputes all
     * three on every chain change, and DisappearingGems1 fires and clears them.
     */
    private boolean thunderHorizontal;
    private boolean thunderVertical;
    private boolean boomPending;
    /**
     * Frames of the arrow drawn between consecutive chain cells; connectFrame picks the frame and
     * update() advances it every connectDelay.
     */
    private Array<Sprite> connectAnimation;
    /**
     * Moves left. Each committed chain costs one; after the goal is reached AutoMove spends one
     * per cell it turns into a special.
     */
    public int moves;
    public Preferences settings;
    /**
     * State saved by pauseGame() and restored by resumeGame().
     */
    private GameState previousState;
    /**
     * The chain in drag order: index 0 is the first cell touched, and the last entry is where the
     * chain's triggers fire.
     */
    private Pattern selectedCells;
    /**
     * Cells highlighted as a hint, or the path a tutorial step requires. findHint() sets it to
     * null when the board has no group.
     */
    private Pattern hintCells;
    /**
     * Shared by every timed phase. Transitions either zero it, preload it with shortDelay so the
     * next phase acts at once, or set it negative to add a pause.
     */
    private double stateTimer;
    /**
     * Delays set in resetState(): shortDelay 0.3 s for the removal, collection and refill steps
     * and for BeforeGameOver, finishDelay 1 s for the board slide and the finish fall,
     * refreshDelay 0.7 s for each half of a shuffle, hintDelay 5 s.
     */
    private double shortDelay;
    private double finishDelay;
    private double refreshDelay;
    /**
     * Wraps every sparkDuration (1 s) and drives the bounce of hinted cells.
     */
    private double sparkTimer;
    private double hintDelay;
    public final int cellWidth;
    public final int cellHeight;
    private double goalPulseTimer;
    /**
     * Chain cells removed so far in this move; every three raise the per-cell points in hitCell().
     */
    private int comboCount;
    /**
     * Regions from the icon atlas keyed by name. render() builds keys from typeName() plus
     * suffixes such as "_ice", "_block", "_open", "2" or a level number.
     */
    Hashtable<String, TextureRegion> sprites;
    /**
     * Cleared in enter() and not filled by any code here.
     */
    Hashtable<String, ParticleEffect> effects;
    Hashtable<String, BitmapFont> fonts;
    private final int maxStreak;
    /**
     * Reused vector for unprojected pointer positions; update() and each touch handler overwrite
     * it before reading.
     */
    private Vector3 touchPosition;
    private int connectFrame;
    private double connectTimer;
    /**
     * Seconds per arrow frame, 0.07.
     */
    private double connectDelay;
    /**
     * Points credited since the current move was committed. FallingCell turns it into a praise
     * popup once the board settles and then resets it with comboCount.
     */
    private int comboScore;
    private GameState state;
    /**
     * Bonus points in flight from the chain, in either leg.
     */
    private List<SpriteAnimation> pointEffects;
    /**
     * Markers over every sixth chain cell while dragging; touchUp clears them.
     */
    private List<SpriteAnimation> specialEffects;
    /**
     * Effects still playing. Finished ones may credit points (tag 6) in render(); PetChain and
     * RippleEffect entries hold up effectsFinished().
     */
    private List<Animatable> effectList;
    private double shineDuration;
    private double sparkDuration;
    private double pulseDuration;
    private double progressTimer;
    /**
     * Length of one shake cycle of a monster that survived a hit; the next fields set the bob step
     * for healthy monsters.
     */
    private double cellShakeDuration;
    private double shakeTimer;
    private int shakeIndex;
    private double shakeInterval;
    /**
     * SplashTime length before AutoMove starts; warnDuration below is the period of the warning
     * pulse.
     */
    private double splashDuration;
    private double warnDuration;
    /**
     * Read from the "Coin" preference at start, resume and booster start, and shown in the header.
     */
    private int coins;
    /**
     * Sits at (572, 3); its region is set in onAssetsLoaded() and touchDown() hit-tests it.
     */
    private NumberBadge pauseButton;
    private Board gameBoard;
    /**
     * Popups, dropped by removeFinishedPopups() once finished.
     */
    private ArrayList<Popup> infoTexts;
    /**
     * Particle effects updated and drawn every frame until complete.
     */
    private ArrayList<ParticleEffect> floatingEffects;
    /**
     * Updated only while floatingEffects is empty, and drawn over the finish dialog in
     * renderInactive().
     */
    private ArrayList<ParticleEffect> overlayEffects;
    private boolean soundOn;
    public LevelData levelData;
    /**
     * True while the low-time loop plays, so checkLowTime() starts it once and stops it once.
     */
    private boolean lowTimeRunning;
    /**
     * Cells the current chain's triggers would hit. render() tints them with "color2" during
     * selection, and the tutorial overlay redraws them.
     */
    private Pattern cellsTouched;
    /**
     * Trigger list: each CellCount pairs a cell with a kind, 2 for a row thunder, 3 for a column
     * thunder and 4 for a boom. selectCellAt() fills it for the preview and AutoMovePoint1 for the
     * bonus; hitCell() looks entries up by cell.
     */
    private List<CellCount> matchSets;

    /**
     * Sets cell sizes and durations and creates the collections and the board. No asset is touched
     * here, so every sound, font and region stays null until onAssetsLoaded().
     */
    public PetGameScreen(GameApp app) {
        super(app);
        // Board cell size in pixels, used for drawing, hit testing and effect placement.
        cellWidth = 80;
        cellHeight = 89;
        // Starts above pulseDuration (1.0) so the first goal event passes the "goalPulseTimer >
        // pulseDuration" checks and restarts it at 0. update() only advances it while it is below
        // pulseDuration.
        goalPulseTimer = 999.0;
        comboCount = 0;
        sprites = new Hashtable<>();
        effects = new Hashtable<>();
        fonts = new Hashtable<>();
        maxStreak = 10;
        touchPosition = null;
        connectFrame = 0;
        connectTimer = 0.0;
        connectDelay = 0.07F;
        comboScore = 0;
        state = GameState.Loading;
        pointEffects = new ArrayList<>();
        specialEffects = new ArrayList<>();
        effectList = new ArrayList<>();
        shineDuration = 1.2F;
        sparkDuration = 1.0;
        pulseDuration = 1.0;
        progressTimer = 0.0;
        cellShakeDuration = 0.3F;
        shakeTimer = 0.0;
        shakeIndex = 0;
        shakeInterval = 0.3F;
        splashDuration = 1.5;
        warnDuration = 1.5;
        coins = 0;
        pauseButton = new NumberBadge(game, 572, 3, 0);
        pauseButton.setPadding(5);
        // Created once; startLevel() reloads it for each level.
        gameBoard = new Board(this);
        infoTexts = new ArrayList<>();
        touchPosition = new Vector3();
        floatingEffects = new ArrayList<>();
        overlayEffects = new ArrayList<>();
        soundOn = true;
        levelData = new LevelData();
        lowTimeRunning = false;
        cellsTouched = new Pattern();
        matchSets = new ArrayList<>();
        // Creates selectedCells. startLevel() clears it later, so this must run before any load.
        resetState();
    }

    /**
     * Takes regions and atlases from the asset manager, so those assets must already be loaded; it
     * empties the name caches, which onAssetsLoaded() refills.
     */
    @Override
    public void enter() {
        AssetManager assets = game.getAssets();
        // Cropped to 512 by 768 and flipped on y, in line with render()'s layout where y grows
        // downward (header at 0, footer at 773).
        playBackground = loadSprite(assets, "background/play_bg.jpg");
        playBackground.setRegion(0, 0, 512, 768);
        playBackground.flip(false, true);
        background = playBackground;
        instructionBackground = loadSprite(assets, "background/instruction_bg.png");
        instructionBackground.setRegion(0, 0, 512, 187);
        instructionBackground.flip(false, true);
        iconPak = assets.get("icon.pak", TextureAtlas.class);
        allPak = assets.get("all.pak", TextureAtlas.class);
        spritePak = assets.get("sprite.pak", TextureAtlas.class);
        TextureAtlas peoplePak = assets.get("people.pak", TextureAtlas.class);
        people8 = peoplePak.findRegion("people8");
        people9 = peoplePak.findRegion("people9");
        // createSprites returns one Sprite per atlas region named "connect", in index order, which
        // become the arrow frames.
        connectAnimation = allPak.createSprites("connect");
        sprites.clear();
        effects.clear();
        fonts.clear();
    }

    /**
     * Drops references to settings, fonts, sounds, music, dialogs and the pause button's region
     * without disposing of anything; the assets remain with the asset manager that supplied them.
     */
    @Override
    public void release() {
        settings = null;
        scoreFont = null;
        matchSound = null;
        disappearSound = null;
        selectSound = null;
        lowTimeSound = null;
        backgroundMusic = null;
        blurImage = null;
        pauseButton.setRegion(null);
        pauseScreen = null;
        gameOverScreen = null;
        introScreen = null;
        finishScreen = null;
    }

    /**
     * Fills every asset field and cache, then starts the level and routes input here. update()
     * calls it once loading finishes, so it runs before the first frame of play.
     */
    @Override
    public void onAssetsLoaded() {
        super.onAssetsLoaded();
        shineTimer = 0.0;
        sparkTimer = 0.0;
        AssetManager assets = game.getAssets();
        scoreFont = assets.get("fonts/score1.fnt", BitmapFont.class);
        missionFont = assets.get("fonts/mission.fnt", BitmapFont.class);
        instructionFont = assets.get("fonts/intruction.fnt", BitmapFont.class);
        score4Font = assets.get("fonts/score4.fnt", BitmapFont.class);
        score8Font = assets.get("fonts/score8.fnt", BitmapFont.class);
        score3Font = assets.get("fonts/score3.fnt", BitmapFont.class);
        comboFont = assets.get("fonts/combo.fnt", BitmapFont.class);
        // Names the board, header and tutorial draw by. Hashtable rejects null values, so each
        // name must exist in icon.pak or put() throws.
        String[] names = new String[]{"Type1", "Type12", "Type1_block", "Type1_ice", "Type1_open", "Type2", "Type22",
                "Type2_block", "Type2_ice", "Type2_open", "Type3", "Type32", "Type3_block", "Type3_ice", "Type3_open",
                "Type4", "Type42", "Type4_block", "Type4_ice", "Type4_open", "Type5", "Type52", "Type5_block",
                "Type5_ice", "Type5_open", "grass1", "grass2", "grass3", "celltype1", "celltype2", "chain1", "chain2",
                "locker1", "locker2", "icon_ice1", "icon_ice2", "monster1", "monster2", "monster3", "fall1", "fall2",
                "brew_empty", "brew_full", "blood1", "blood2", "blood3", "btn_boom", "btn_thunderh", "btn_thunderv"};
        for (String name : names) {
            sprites.put(name, iconPak.findRegion(name));
        }
        // The only font in the map; getFont() returns it for every score popup.
        fonts.put("Type", assets.get("fonts/Type.fnt", BitmapFont.class));
        witchEffect = new ParticleEffect();
        // Loads the landing particle template with images from all.pak; each landing plays its own
        // copy.
        witchEffect.load(Gdx.files.internal("effects/fade.p"), allPak);
        // Both animations start off screen at (-200, -200) until a spell or a chain preview moves
        // them.
        spellEffect = new SpriteAnimation(game, allPak, "point2", -200, -200, 0.3F);
        boomEffect = new SpriteAnimation(game, allPak, "boom", -200, -200, 0.2F);
        moveIcon = allPak.findRegion("move");
        timeText = allPak.findRegion("txt_time");
        starActive = allPak.findRegion("star2_active");
        star2 = allPak.findRegion("star2");
        playHeader = allPak.findRegion("play_header");
        coinIcon = allPak.findRegion("coin");
        starBackground = allPak.findRegion("star_bg");
        starBackgroundActive = allPak.findRegion("star_bg_active");
        playFooter = allPak.findRegion("play_footer");
        pauseButton.setRegion(allPak.findRegion("btn_pause"));
        blurImage = allPak.findRegion("blur");
        backgroundMusic = assets.get("sounds/background.ogg", Music.class);
        backgroundMusic2 = assets.get("sounds/background2.ogg", Music.class);
        matchSound = assets.get("sounds/match.ogg", Sound.class);
        disappearSound = assets.get("sounds/dis.ogg", Sound.class);
        selectSound = assets.get("sounds/select.ogg", Sound.class);
        lowTimeSound = assets.get("sounds/lowerTime.ogg", Sound.class);
        fallSound = assets.get("sounds/fall.ogg", Sound.class);
        explosionSound = assets.get("sounds/explosion.ogg", Sound.class);
        thunderSound = assets.get("sounds/thunder.ogg", Sound.class);
        specialSound = assets.get("sounds/special.ogg", Sound.class);
        completeSound = assets.get("sounds/complete.ogg", Sound.class);
        coinSound = assets.get("sounds/coin.ogg", Sound.class);
        screamSound = assets.get("sounds/screaming.ogg", Sound.class);
        dieSound = assets.get("sounds/screaming_die.ogg", Sound.class);
        letGoSound = assets.get("sounds/let_go.ogg", Sound.class);
        yeahSound = assets.get("sounds/yeah.ogg", Sound.class);
        breakSound = assets.get("sounds/break.ogg", Sound.class);
        // Must come after every sound and sprite above is assigned, because startLevel() calls
        // lowTimeSound and setMusic().
        startLevel();
        Gdx.input.setInputProcessor(this);
    }

    /**
     * Per-frame driver: polls loading, advances particles and the clock, runs the phase that state
     * names, then advances the shared animation timers, bonus point flights, monster shakes and
     * spells. Several phase checks are separate ifs, so one frame can pass through more than one
     * phase, for example DisappearingGems2 straight into DisappearingEffect and FallingCell.
     */
    @Override
    public void update(double delta) {
        // Pointer position is refreshed every frame; the touch handlers repeat this for their own
        // events.
        touchPosition.x = Gdx.input.getX();
        touchPosition.y = Gdx.input.getY();
        game.unprojectTouch(touchPosition);
        // AssetManager.update() loads a step and returns true once every queued asset is loaded;
        // until then the rest of update() does not run.
        if (state == GameState.Loading) {
            if (game.getAssets().update()) {
                onAssetsLoaded();
                // onAssetsLoaded() has already set Intro and inactive through startLevel(); these
                // lines leave the same result.
                active = false;
                state = GameState.Intro;
            }
            return;
        }
        // Particles advance by the raw frame time from Gdx.graphics rather than delta, and overlay
        // particles only while no floating particle is alive.
        int size = floatingEffects.size();
        for (int i = 0; i < size; i++) {
            floatingEffects.get(i).update(Gdx.graphics.getDeltaTime());
        }
        if (size == 0) {
            int overlaySize = overlayEffects.size();
            for (int i = 0; i < overlaySize; i++) {
                overlayEffects.get(i).update(Gdx.graphics.getDeltaTime());
            }
        }
        // The clock and the clean-up of finished popups and particles run in every state past
        // Loading, including pause and dialogs; updateTimer() itself only counts during Wait and
        // SelectedCell.
        updateTimer(delta);
        removeFinishedPopups();
        removeFinishedEffects();
        // easeOutCubic starts at 640 and changes by -636, so the board slides in to x 4 over
        // finishDelay (1 s); on completion x is set to exactly 4 and play starts in Wait.
        if (state == GameState.InitialGame) {
            if ((stateTimer += delta) >= finishDelay) {
                position.x = 4.0F;
                state = GameState.Wait;
                stateTimer = 0.0;
                hintTimer = 0.0;
            } else {
                position.x = Easing.easeOutCubic(stateTimer, 640.0F, -636.0F, finishDelay);
            }
        }
        // Hints are off during tutorials. With hintDelay 5, findHint() runs at 5 s, the hint
        // bounces until 8.6 s, then the timer restarts and the next hint comes at 13.6 s; any
        // touch on the board restarts it.
        if (!levelData.tutorialActive && state == GameState.Wait) {
            if (hintTimer < hintDelay) {
                hintTimer += delta;
                if (hintTimer >= hintDelay) {
                    findHint();
                }
            } else {
                hintTimer += delta;
                if (hintTimer >= hintDelay + 3.6) {
                    hintTimer = 0.0;
                }
            }
        }
        if (state == GameState.DisappearingGems) {
            if ((stateTimer += delta) >= shortDelay) {
                // In a tutorial each committed chain moves to the next step: past the last pattern
                // the tutorial ends, otherwise hintCells becomes a fresh copy of that step's
                // pattern.
                if (levelData.tutorialActive) {
                    levelData.tutorialStep++;
                    if (levelData.tutorialStep >= levelData.patterns.size()) {
                        levelData.tutorialActive = false;
                    } else {
                        hintCells.clear();
                        Pattern pattern = levelData.patterns.get(levelData.tutorialStep);
                        hintCells = new Pattern();
                        if (pattern.size() > 0) {
                            hintCells.addAll(pattern.subList(0, pattern.size()));
                        }
                    }
                }
                // Every sixth cell of a chain spawns a bonus point that flies off the board.
                for (int i = 6; selectedCells.size() > i; i += 6) {
                    // Indices 6, 12, 18 and so on qualify, so 7 to 12 chain cells give one point
                    // and 13 to 18 give two.
                    Cell cell = selectedCells.get(i);
                    SpriteAnimation point = new SpriteAnimation(game, allPak, "point",
                            (int) (position.x + cell.col * cellWidth + 40.0F), (int) (position.y + cell.row * cellHeight + 44.0F), 0.3F);
                    pointEffects.add(point);
                    int offsetX = cell.col * cellWidth + 40 > 320 ? MathUtils.random(-150, 0)
                            : MathUtils.random(0, 150);
                    int offsetY = cell.row * cellHeight + 44 > 350 ? MathUtils.random(-200, 0)
                            : MathUtils.random(0, 200);
                    point.origin = cell;
                    // target reuses Cell's col and row to hold a board-relative pixel position. A
                    // cell at column 5, row 2 has centre (440, 222): right of 320 and above 350,
                    // so its target lands 0 to 150 px left and 0 to 200 px down.
                    point.target = new Cell(cell.col * cellWidth + 40 + offsetX, cell.row * cellHeight + 44 + offsetY);
                    // moveTimer is shared, so every point in pointEffects restarts its first leg
                    // together.
                    moveTimer = 0.0;
                    pointsAnimating = true;
                }
                stateTimer = 0.0;
                // Index of the next chain cell to remove in DisappearingGems1.
                removeIndex = 0;
                // DisappearingGems1 removes one chain cell each 0.06 s from index 0 onward, so a
                // 10-cell chain takes about 0.6 s.
                state = GameState.DisappearingGems1;
            }
        } else if (state == GameState.DisappearingGems1) {
            if ((stateTimer += delta) >= 0.06) {
                Cell cell = selectedCells.get(removeIndex);
                playSound(SoundEvent.Disappear);
                // Must run before removeIndex++. hitCell() compares removeIndex with the last
                // chain index to decide whether combined-special points apply.
                hitCell(cell, false);
                removeIndex++;
                stateTimer = 0.0;
                // After the last cell, the chain's triggers fire from that cell. Each flag fires
                // once however many specials of that kind the chain held; two row specials already
                // set both thunder flags in selectCellAt(), which makes a cross.
                if (removeIndex >= selectedCells.size()) {
                    if (thunderHorizontal) {
                        fireHorizontalThunder(cell);
                    }
                    if (thunderVertical) {
                        fireVerticalThunder(cell);
                    }
                    if (boomPending) {
                        fireBoom(cell);
                    }
                    boomPending = false;
                    thunderVertical = false;
                    thunderHorizontal = false;
                    state = GameState.DisappearingGems2;
                }
            }
        } else if (state == GameState.DisappearingGems2 && (stateTimer += delta) >= 0.1) {
            // Polls every 0.1 s until no thunder or boom effect is still running; preloading
            // stateTimer with shortDelay lets DisappearingEffect below act in this same frame.
            if (!effectsFinished()) {
                stateTimer = 0.0;
            } else {
                stateTimer = shortDelay;
                state = GameState.DisappearingEffect;
            }
        }
        // Collects fall items in the bottom row: each is counted by kind, shown as a falling popup
        // under the board and cleared. The coin sound plays once per pass, even when nothing was
        // collected.
        if (state == GameState.DisappearingFall && (stateTimer += delta) >= shortDelay) {
            for (int col = 0; col < gameBoard.width; col++) {
                if (gameBoard.getCell(col, gameBoard.height - 1).isFallItem()) {
                    if (gameBoard.getCell(col, gameBoard.height - 1).isType(Tile.CellType.fall1)) {
                        levelData.fall1Collected++;
                    } else if (gameBoard.getCell(col, gameBoard.height - 1).isType(Tile.CellType.fall2)) {
                        levelData.fall2Collected++;
                    }
                    // The popup starts at the collected column's centre, 600 px below the board's
                    // top edge.
                    infoTexts.add(new Popup(game, sprites.get(gameBoard.getCell(col, gameBoard.height - 1).typeName()),
                            position.x + col * cellWidth + 40.0F, position.y + 560.0F + 40.0F, Popup.PopupStyle.ZoomFall));
                    gameBoard.clearCell(col, gameBoard.height - 1);
                    game.rateApp();
                }
            }
            playSound(SoundEvent.Coin);
            stateTimer = 0.0;
            // stateTimer restarts at 0, so the refill waits a full shortDelay after the
            // collection.
            state = GameState.DisappearingEffect;
        }
        // Settles the board: gravity, slides and a refill, then a FallingCell animation of the
        // moved tiles.
        if (state == GameState.DisappearingEffect && (stateTimer += delta) >= shortDelay) {
            gameBoard.resetCellFlags();
            gameBoard.applyGravity();
            gameBoard.applySlides();
            gameBoard.refillBoard();
            playSound(SoundEvent.Fall);
            state = GameState.FallingCell;
            stateTimer = 0.0;
        }
        // After each fall step the board either takes another gravity, slide and refill step,
        // while hasSlidePossible() says so, or decides what follows. Pending is set first and
        // every branch below replaces it within this block.
        if (state == GameState.FallingCell) {
            if ((stateTimer += delta) >= fallDuration) {
                state = GameState.Pending;
                gameBoard.resetCellFlags();
                if (gameBoard.hasSlidePossible()) {
                    gameBoard.applyGravity();
                    gameBoard.applySlides();
                    gameBoard.refillBoard();
                    playSound(SoundEvent.Fall);
                    stateTimer = 0.0;
                    state = GameState.FallingCell;
                } else {
                    boolean fallReady = false;
                    // Only Fall levels check the bottom row for items to collect.
                    if (levelData.mode == LevelData.LevelMode.Fall) {
                        for (int col = 0; col < gameBoard.width; col++) {
                            if (gameBoard.getCell(col, gameBoard.height - 1).isFallItem()) {
                                fallReady = true;
                            }
                        }
                    }
                    stateTimer = 0.0;
                    if (fallReady) {
                        stateTimer = shortDelay;
                        state = GameState.DisappearingFall;
                    } else if (gameBoard.pickMatchGroup().isEmpty()) {
                        // No group left on the settled board means no possible chain, so the board
                        // is shuffled.
                        state = GameState.RefreshBoard;
                        infoTexts.add(new Popup(game, comboFont, "Refresh!", 320.0F, 280.0F, Popup.PopupStyle.Perfect));
                    } else {
                        // Praise counts every point credited for the move. A nine-cell chain with
                        // no specials credits 3 × 50 + 3 × 100 + 3 × 200 = 1050, which shows
                        // "Awesome!".
                        if (!missionDone) {
                            if (comboScore >= 1200) {
                                infoTexts.add(new Popup(game, comboFont, "Perfect!", 320.0F, 380.0F, Popup.PopupStyle.Perfect));
                            } else if (comboScore >= 1000) {
                                infoTexts.add(new Popup(game, comboFont, "Awesome!", 320.0F, 380.0F, Popup.PopupStyle.Perfect));
                            } else if (comboScore >= 800) {
                                infoTexts.add(new Popup(game, comboFont, "Good!", 320.0F, 380.0F, Popup.PopupStyle.Perfect));
                            }
                        }
                        // Shown when exactly five moves remain after a move, except on timed Score
                        // levels, whose header shows time instead of moves.
                        if ((levelData.mode != LevelData.LevelMode.Score || levelData.timeLimit == 0) && moves == 5
                                && !missionDone) {
                            infoTexts.add(new Popup(game, comboFont, "5 moves left", 320.0F, 280.0F, Popup.PopupStyle.Perfect));
                        }
                        selectedCells.clear();
                        cellsTouched.clear();
                        comboCount = 0;
                        comboScore = 0;
                        // nextTurn() returns false when nothing ends or bonuses the level, and
                        // play resumes.
                        if (!nextTurn()) {
                            state = GameState.Wait;
                        }
                    }
                }
            }
        } else if (state == GameState.TimeFinished) {
            // Time ran out in Wait or SelectedCell: the game ends at once without checking the
            // goal, and any chain in progress is dropped.
            showGameOver();
        } else if (state == GameState.RefreshBoard) {
            // While render() gathers the free pets toward the board centre over refreshDelay, the
            // shuffle waits. When shuffleBoard() returns false, the level goes to BeforeFinish,
            // not to a game over.
            if ((stateTimer += delta) >= refreshDelay) {
                boolean shuffled = gameBoard.shuffleBoard();
                stateTimer = 0.0;
                if (!shuffled) {
                    state = GameState.BeforeFinish;
                } else {
                    state = GameState.RefreshBoardOut;
                }
            }
        } else if (state == GameState.RefreshBoardOut) {
            // render() spreads the pets back out from the centre during this phase; afterwards the
            // chain state is reset and play resumes.
            if ((stateTimer += delta) >= refreshDelay) {
                stateTimer = 0.0;
                selectedCells.clear();
                cellsTouched.clear();
                comboCount = 0;
                comboScore = 0;
                state = GameState.Wait;
            }
        } else if (state == GameState.AutoMove) {
            // With seven moves left, rounds convert 3, 3 and 1 cells. Each round runs
            // AutoMovePoint, AutoMovePoint1, AutoMovePoint2, the refill and nextTurn(), which
            // comes back here while moves remain and goes to BeforeFinish at 0.
            if ((stateTimer += delta) >= autoMoveDelay) {
                autoMoveDelay = 0.2F;
                if (moves > 0) {
                    // Each remaining move turns one cell into a special, up to three per round.
                    for (int i = 0; i < 3 && moves > 0; i++) {
                        Cell cell = gameBoard.pickRandomReadyCell();
                        SpriteAnimation point = new SpriteAnimation(game, allPak, "point", 270, -100, 0.3F);
                        // Tag 5 marks these points so AutoMovePoint can tell them from other
                        // entries in effectList.
                        point.tag = 5;
                        point.target = cell;
                        effectList.add(point);
                        moves--;
                    }
                    stateTimer = 0.0;
                    state = GameState.AutoMovePoint;
                    playSound(SoundEvent.Special);
                } else {
                    stateTimer = 0.0;
                    state = GameState.BeforeFinish;
                }
            }
        } else if (state == GameState.SelectedCell) {
            // Advances the arrow animation. The frame index returns to 0 when it reaches
            // connectAnimation.size.
            if ((connectTimer += delta) >= connectDelay) {
                connectTimer = 0.0;
                connectFrame++;
                if (connectFrame == connectAnimation.size) {
                    connectFrame = 0;
                }
            }
        } else if (state == GameState.AutoMovePoint) {
            // Points fly for 0.5 s from (270, -100). On arrival each target cell becomes special 2
            // or 3.
            if ((stateTimer += delta) >= 0.5) {
                // The loop runs backward so that removing an entry never skips the one after it.
                for (int i = effectList.size() - 1; i >= 0; i--) {
                    if (effectList.get(i) instanceof SpriteAnimation) {
                        SpriteAnimation point = (SpriteAnimation) effectList.get(i);
                        if (point.tag == 5) {
                            // A converted cell becomes a row or column thunder with equal chance.
                            gameBoard.getCell(point.target.col, point.target.row).special = MathUtils.randomBoolean() ? 2 : 3;
                            attachCellEffects(point.target.col, point.target.row);
                            effectList.remove(i);
                        }
                    }
                }
                stateTimer = 0.0;
                state = GameState.AutoMovePoint1;
            } else {
                for (int i = 0; i < effectList.size(); i++) {
                    if (effectList.get(i) instanceof SpriteAnimation) {
                        SpriteAnimation point = (SpriteAnimation) effectList.get(i);
                        if (point.tag == 5) {
                            // The change is end minus start. For column 0 with position.x at 4, x
                            // eases from 270 to 4 + 40 = 44.
                            point.setPosition((int) Easing.easeOutQuad(stateTimer, 270.0F,
                                    position.x + point.target.col * cellWidth + 40.0F - 270.0F, 0.5),
                                    (int) Easing.easeOutQuad(stateTimer, -100.0F,
                                    position.y + point.target.row * cellHeight + 44.0F + 100.0F, 0.5));
                        }
                    }
                }
            }
        } else if (state == GameState.AutoMovePoint1) {
            // Triggers every special on the board at once. Each one must get a matchSets entry
            // before hitCell(), which looks the entry up.
            if ((stateTimer += delta) >= 0.3F) {
                // matchSets is rebuilt from scratch. The scan goes column by column, top to
                // bottom; a special right after a row thunder in the same row is made a column
                // thunder, and one right after a column thunder in the same column a row thunder,
                // so consecutive specials on one line cross instead of repeating.
                matchSets.clear();
                for (int col = 0; col < gameBoard.width; col++) {
                    for (int row = 0; row < gameBoard.height; row++) {
                        if (gameBoard.getCell(col, row).special > 1) {
                            if (matchSets.size() > 0) {
                                CellCount last = matchSets.get(matchSets.size() - 1);
                                if (last.kind == 2 && last.cell.row == row) {
                                    matchSets.add(new CellCount(new Cell(col, row), 3));
                                } else if (last.kind == 3 && last.cell.col == col) {
                                    matchSets.add(new CellCount(new Cell(col, row), 2));
                                } else {
                                    matchSets.add(new CellCount(new Cell(col, row), gameBoard.getCell(col, row).special));
                                }
                            } else {
                                matchSets.add(new CellCount(new Cell(col, row), gameBoard.getCell(col, row).special));
                            }
                            // Each special fires its thunder or boom and, unless it is a monster
                            // or locked, is cleared for 300 points.
                            hitCell(new Cell(col, row), true);
                        }
                    }
                }
                stateTimer = 0.0;
                state = GameState.AutoMovePoint2;
            }
        } else if (state == GameState.AutoMovePoint2) {
            // Waits for every thunder and boom to finish before the refill.
            if (effectsFinished()) {
                stateTimer = 0.0;
                state = GameState.DisappearingEffect;
            }
        } else if (state == GameState.SplashTime) {
            // render() bounces the free pets in a column wave for splashDuration (1.5 s) before
            // AutoMove.
            if ((stateTimer += delta) >= splashDuration) {
                stateTimer = 0.0;
                state = GameState.AutoMove;
            }
        } else if (state == GameState.MissionComplete) {
            // After 1 s the popup shows and control jumps to AutoMovePoint1 with stateTimer at
            // -1.0, so the specials already on the board fire 1.3 s later (1.0 + 0.3), before any
            // remaining moves are spent.
            if ((stateTimer += delta) >= 1.0) {
                infoTexts.add(new Popup(game, comboFont, "Mission Complete!", 320.0F, 280.0F, Popup.PopupStyle.Perfect));
                playSound(SoundEvent.Complete);
                stateTimer = -1.0;
                state = GameState.AutoMovePoint1;
            }
        } else if (state == GameState.BeforeGameOver) {
            // Entered from nextTurn() with stateTimer at -1.3, so the dialog appears 1.6 s later.
            // resultValue holds what the player still lacked.
            if ((stateTimer += delta) >= shortDelay) {
                if (levelData.mode == LevelData.LevelMode.Score) {
                    // Score is counted in tens: with star1Score 5000 and score 3200 the result is
                    // (5000 - 3200) / 10 = 180.
                    levelData.resultValue = (levelData.star1Score - score) / 10;
                } else if (levelData.mode == LevelData.LevelMode.Block) {
                    levelData.resultValue = levelData.blockTarget - levelData.blockCleared;
                } else if (levelData.mode == LevelData.LevelMode.CellType) {
                    levelData.resultValue = levelData.cellTypeTarget - levelData.cellTypeCleared;
                } else if (levelData.mode == LevelData.LevelMode.Fall) {
                    // Fall levels count keys and boats still missing together.
                    levelData.resultValue = levelData.keyCount - levelData.fall1Collected + levelData.boatCount
                            - levelData.fall2Collected;
                } else if (levelData.mode == LevelData.LevelMode.Kill) {
                    levelData.resultValue = levelData.monsterTarget - levelData.monstersKilled;
                }
                showGameOver();
            }
        } else if (state == GameState.BeforeFinish && effectsFinished() && (stateTimer += delta) >= 1.0) {
            // The condition short-circuits, so the 1 s pause only starts counting once no thunder
            // or boom is running.
            showFinish();
        }
        // The board's own idle animation only advances while the player can act.
        if (state == GameState.SelectedCell || state == GameState.Wait) {
            gameBoard.advanceAnimation(delta);
        }
        // Both timers wrap by subtraction, keeping the overshoot: sparkTimer at 0.98 plus 0.05
        // becomes 0.03.
        if ((shineTimer += delta) >= shineDuration) {
            shineTimer -= shineDuration;
        }
        if ((sparkTimer += delta) >= sparkDuration) {
            sparkTimer -= sparkDuration;
        }
        if (effectTimer < shortDelay) {
            effectTimer += delta;
        }
        // The warning applies until the mission is done, during the last 10 s of a timed level or
        // whenever five or fewer moves remain.
        if (!missionDone && (timeLeft <= 10.0 && levelData.timeLimit > 0 || moves <= 5)
                && (warnTimer += delta) >= warnDuration) {
            warnTimer -= warnDuration;
        }
        // First leg: origin is the chain cell and target a board-relative pixel position. Each
        // frame eases from the cell's centre toward target and adds the board corner; when
        // moveTimer reaches moveDurationLong, launchPointEffects() starts the second leg.
        if (pointsAnimating) {
            if (moveTimer < moveDurationLong) {
                moveTimer += delta;
                for (int i = 0; i < pointEffects.size(); i++) {
                    SpriteAnimation point = pointEffects.get(i);
                    point.setPosition((int) (Easing.easeOutQuad(moveTimer, point.origin.col * cellWidth + 40,
                            point.target.col - (point.origin.col * cellWidth + 40), moveDurationLong) + position.x),
                            (int) (Easing.easeOutQuad(moveTimer, point.origin.row * cellHeight + 44,
                            point.target.row - (point.origin.row * cellHeight + 44), moveDurationLong) + position.y));
                }
            } else {
                launchPointEffects();
            }
        }
        // Second leg: origin is now a screen pixel position and target a board cell, eased toward
        // the cell's centre.
        if (pointsLeaving) {
            if ((moveTimer += delta) >= moveDurationShort) {
                // While a removal or a fall is running, the points wait at their targets and the
                // specials are applied on a later frame.
                if (state != GameState.FallingCell && state != GameState.DisappearingGems1
                        && state != GameState.DisappearingGems2) {
                    pointsLeaving = false;
                    for (int i = pointEffects.size() - 1; i >= 0; i--) {
                        // A target with a negative row is the fallback from launchPointEffects();
                        // that point is dropped without making a special. Others become special 2
                        // or 3 (random(2, 3) includes both ends), forced to 2 in the two tutorial
                        // steps.
                        if (pointEffects.get(i).target.row >= 0) {
                            gameBoard.getCell(pointEffects.get(i).target.col, pointEffects.get(i).target.row).special =
                                    MathUtils.random(2, 3);
                            if (levelData.tutorialActive && levelData.level == 2 && levelData.tutorialStep == 1) {
                                gameBoard.getCell(pointEffects.get(i).target.col, pointEffects.get(i).target.row).special = 2;
                            } else if (levelData.tutorialActive && levelData.level == 8 && levelData.tutorialStep == 1) {
                                gameBoard.getCell(pointEffects.get(i).target.col, pointEffects.get(i).target.row).special = 2;
                            }
                            attachCellEffects(pointEffects.get(i).target.col, pointEffects.get(i).target.row);
                        }
                        pointEffects.remove(i);
                    }
                }
            } else {
                for (int i = 0; i < pointEffects.size(); i++) {
                    SpriteAnimation point = pointEffects.get(i);
                    point.setPosition((int) (Easing.easeOutQuad(moveTimer, point.origin.col,
                            point.target.col * cellWidth + 40 - point.origin.col, moveDurationShort) + position.x),
                            (int) (Easing.easeOutQuad(moveTimer, point.origin.row,
                            point.target.row * cellHeight + 44 - point.origin.row, moveDurationShort) + position.y));
                }
            }
        }
        // Count the displayed score up towards the real one.
        if (displayScore < score) {
            // Each frame closes a tenth of the gap, at least 5: counting toward 1000 from 0 shows
            // 100, 190, 271 and so on, and the last step lands exactly on score.
            int step = (int) ((score - displayScore) * 0.1);
            if (step < 5) {
                step = 5;
            }
            if (displayScore + step <= score) {
                displayScore += step;
            } else {
                displayScore = score;
            }
        }
        // -1 means the star is not yet earned. drawStars() sets it to 0 when the score reaches the
        // star, and it then runs to pulseDuration (1 s) for the grow animation.
        if (star1Timer >= 0.0 && star1Timer < pulseDuration) {
            star1Timer += delta;
        }
        if (star2Timer >= 0.0 && star2Timer < pulseDuration) {
            star2Timer += delta;
        }
        if (star3Timer >= 0.0 && star3Timer < pulseDuration) {
            star3Timer += delta;
        }
        // Restarted at 0 by goal events. It runs only up to pulseDuration.
        if (goalPulseTimer < pulseDuration) {
            goalPulseTimer += delta;
        }
        if (progressTimer < 1.0) {
            progressTimer += delta;
        } else {
            progressTimer = delta;
        }
        // When shakeTimer passes shakeInterval it restarts and shakeIndex moves to the next bob
        // offset, wrapping after the fourth.
        if (shakeTimer < shakeInterval) {
            shakeTimer += delta;
        } else {
            shakeTimer = 0.0;
            shakeIndex++;
            if (shakeIndex >= shakeOffsets.length) {
                shakeIndex = 0;
            }
        }
        // A monster that survives a hit shakes for five cycles: shakeCount rises each
        // cellShakeDuration (0.3 s) and shaking stops once it passes 4, after about 1.5 s.
        for (int col = 0; col < gameBoard.width; col++) {
            for (int row = 0; row < gameBoard.height; row++) {
                if (gameBoard.getCell(col, row).shaking) {
                    gameBoard.getCell(col, row).shakeTime += delta;
                    if (gameBoard.getCell(col, row).shakeTime > cellShakeDuration) {
                        gameBoard.getCell(col, row).shakeCount++;
                        if (gameBoard.getCell(col, row).shakeCount > 4) {
                            gameBoard.getCell(col, row).shaking = false;
                        }
                        gameBoard.getCell(col, row).shakeTime = 0.0;
                    }
                }
            }
        }
        // Monsters periodically cast a spell on a random cell.
        if (levelData.witchLimit > 0 && witchCount <= levelData.witchLimit && state != GameState.Intro
                && state != GameState.PauseGame && state != GameState.FinishGame && state != GameState.GameOver
                && state != GameState.AutoMove && !levelData.tutorialActive) {
            // Casting runs outside the intro, pause, end screens, AutoMove and tutorials, while
            // witchCount ≤ witchLimit, so a limit of 2 allows casts at counts 0, 1 and 2. Each
            // monster fills witchTime to its own witchInterval; once full it waits for Wait with
            // no spell in flight, then tries the coin flip and restarts at 0 whether or not it
            // cast.
            for (int col = 0; col < gameBoard.width; col++) {
                for (int row = 0; row < gameBoard.height; row++) {
                    if (gameBoard.isMonsterAt(col, row)) {
                        if (gameBoard.getCell(col, row).witchTime < gameBoard.getCell(col, row).witchInterval) {
                            gameBoard.getCell(col, row).witchTime += delta;
                        } else if (state == GameState.Wait && !witchActive) {
                            // Casts on a coin flip, and only if a matchable cell exists.
                            if (MathUtils.randomBoolean()) {
                                witchCell = gameBoard.pickRandomMatchable();
                                if (witchCell != null) {
                                    // The spell starts on the monster's cell, at its top-left
                                    // corner.
                                    spellEffect.setPosition((int) position.x + col * cellWidth, (int) position.y + row * cellHeight);
                                    witchSource = new Cell(col, row);
                                    witchActive = true;
                                    witchTimer = 0.0;
                                    witchCount++;
                                }
                            }
                            gameBoard.getCell(col, row).witchTime = 0.0;
                        }
                    }
                }
            }
        }
        if (witchActive) {
            // For the first 0.2 s the spell stays on the monster, then eases over 0.6 s to the
            // target's top-left corner; once witchTimer reaches 0.8 s it lands.
            if (witchTimer < 0.8F) {
                witchTimer += delta;
                if (witchTimer > 0.2F) {
                    double x = Easing.easeOutQuad(witchTimer - 0.2F, 0.0F,
                            (witchCell.col - witchSource.col) * cellWidth, 0.6F) + position.x + witchSource.col * cellWidth;
                    double y = Easing.easeOutQuad(witchTimer - 0.2F, 0.0F,
                            (witchCell.row - witchSource.row) * cellHeight, 0.6F) + position.y + witchSource.row * cellHeight;
                    spellEffect.setPosition((int) x, (int) y);
                }
            } else {
                witchActive = false;
                playSound(SoundEvent.WitchEffect);
                // The roll's upper bound grows with the level: up to level 20 it is 1 to 4, up to
                // 50 it is 1 to 5, up to 80 it is 1 to 9 and above that 1 to 10. Level 30, for
                // example, gives ice (1, 2), a locker (3, 4) or a chain (5).
                switch (MathUtils.random(1, levelData.level <= 20 ? 4 : levelData.level <= 50 ? 5
                        : levelData.level <= 80 ? 9 : levelData.level <= 100 ? 10 : 10)) {
                    case 1:
                    case 2:
                        // Locks the pet under one level of ice; hitCell() and breakNeighbours()
                        // wear it away.
                        gameBoard.getCell(witchCell.col, witchCell.row).lockLevel = 1;
                        gameBoard.getCell(witchCell.col, witchCell.row).iceLevel = 1;
                        break;
                    case 3:
                    case 4:
                        // The cell becomes a locker and its special animation is dropped, so
                        // render() no longer places one there.
                        gameBoard.getCell(witchCell.col, witchCell.row).setType(Tile.CellType.locker);
                        gameBoard.getCell(witchCell.col, witchCell.row).specialAnim = null;
                        break;
                    case 5:
                        gameBoard.getCell(witchCell.col, witchCell.row).lockLevel = 1;
                        gameBoard.getCell(witchCell.col, witchCell.row).chainLevel = 1;
                        break;
                    case 6:
                    case 7:
                        gameBoard.getCell(witchCell.col, witchCell.row).lockLevel = 1;
                        gameBoard.getCell(witchCell.col, witchCell.row).iceLevel = 2;
                        break;
                    case 8:
                    case 9:
                        gameBoard.getCell(witchCell.col, witchCell.row).setType(Tile.CellType.locker2);
                        gameBoard.getCell(witchCell.col, witchCell.row).specialAnim = null;
                        break;
                    case 10:
                        gameBoard.getCell(witchCell.col, witchCell.row).lockLevel = 1;
                        gameBoard.getCell(witchCell.col, witchCell.row).chainLevel = 2;
                        break;
                    case 11:
                        gameBoard.getCell(witchCell.col, witchCell.row).setType(Tile.CellType.monster1);
                        levelData.monsterTarget++;
                        gameBoard.getCell(witchCell.col, witchCell.row).specialAnim = null;
                        break;
                    case 12:
                        gameBoard.getCell(witchCell.col, witchCell.row).setType(Tile.CellType.monster2);
                        levelData.monsterTarget++;
                        gameBoard.getCell(witchCell.col, witchCell.row).specialAnim = null;
                        break;
                    default:
                        break;
                }
                // Each landing plays its own copy of the loaded template, centred on the target
                // cell; removeFinishedEffects() drops it when complete.
                ParticleEffect effect = new ParticleEffect(witchEffect);
                effect.setPosition((int) (position.x + witchCell.col * cellWidth + 40.0F), (int) (position.y + witchCell.row * cellHeight + 44.0F));
                effect.start();
                floatingEffects.add(effect);
            }
        }
    }

    /**
     * True when effectList holds no PetChain or RippleEffect; vanish sprites, shards and flying
     * points do not count, so phases waiting on this may go ahead while those still play.
     */
    private boolean effectsFinished() {
        int size = effectList.size();
        for (int i = 0; i < size; i++) {
            if (effectList.get(i) instanceof PetChain) {
                return false;
            }
            if (effectList.get(i) instanceof RippleEffect) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes or damages one cell and queues the effect that will credit its points. Chain hits
     * (bySpecial false) score by combo and crack neighbouring locks; special hits fire a hit
     * special's own trigger and wear away ice, chains, lockers and monsters one level per hit. No
     * points are added here: they ride on tag-6 effects that render() credits when they finish.
     */
    public void hitCell(Cell cell, boolean bySpecial) {
        if (gameBoard.getCell(cell.col, cell.row) == null) {
            return;
        }
        // An empty cell holds nothing to score; a special hit still wears the overlay beneath it,
        // and a chain hit does nothing.
        if (gameBoard.getCell(cell.col, cell.row).isEmpty()) {
            if (bySpecial) {
                clearOverlay(cell.col, cell.row);
            }
            return;
        }
        // 300 stands for a special hit by a special and for a last chain cell that carries exactly
        // one trigger kind.
        int points = 300;
        if (bySpecial) {
            if (gameBoard.getCell(cell.col, cell.row).special > 1) {
                // The cell must already have a matchSets entry. findMatch() returns null
                // otherwise, and match.kind would throw.
                CellCount match = findMatch(cell, matchSets);
                // The kind comes from matchSets, not the cell's own special value, so a crossing
                // thunder can fire in the other direction.
                if (match.kind == 2) {
                    fireHorizontalThunder(cell);
                } else if (match.kind == 3) {
                    fireVerticalThunder(cell);
                } else if (match.kind == 4) {
                    fireBoom(cell);
                }
            } else {
                // An ordinary cell hit by a special is worth 50.
                points = 50;
            }
        } else {
            // Chain points double every three cells: comboCount 0 to 2 give 50, 3 to 5 give 100, 6
            // to 8 give 200, so a seven-cell chain without specials earns 3 × 50 + 3 × 100 + 200 =
            // 650.
            int comboPoints = (int) Math.pow(2.0, comboCount / 3) * 50;
            comboCount++;
            // Only the chain's last cell, when removeIndex equals the last index and a trigger is
            // set, leaves combo scoring: all three kinds give 900, any two give 600, and one kind
            // keeps 300.
            if (!thunderHorizontal && !thunderVertical && !boomPending || removeIndex != selectedCells.size() - 1) {
                points = comboPoints;
            } else if (thunderHorizontal && thunderVertical && boomPending) {
                points = 900;
            } else if (thunderHorizontal && thunderVertical || boomPending && thunderVertical
                    || thunderHorizontal && boomPending) {
                points = 600;
            }
        }
        // A lock shields the overlay beneath it; only an unlocked cell wears it here.
        if (gameBoard.getCell(cell.col, cell.row).lockLevel == 0) {
            clearOverlay(cell.col, cell.row);
        }
        // Only chain cells crack their locked neighbours; special hits reach cells directly.
        if (!bySpecial) {
            breakNeighbours(cell.col, cell.row);
        }
        if (bySpecial) {
            if (gameBoard.isMonsterAt(cell.col, cell.row)) {
                killMonster(cell.col, cell.row);
            } else if (gameBoard.getCell(cell.col, cell.row).lockLevel > 0) {
                // The shard name uses the ice level before it drops. Each hit removes one level,
                // and the lock lifts once neither ice nor chain remains.
                if (gameBoard.getCell(cell.col, cell.row).iceLevel > 0) {
                    ScatterEffect shards = new ScatterEffect(game, iconPak,
                            "s_icon_ice" + gameBoard.getCell(cell.col, cell.row).iceLevel,
                            (int) (position.x + cell.col * cellWidth), (int) (position.y + cell.row * cellHeight), true);
                    shards.points = points;
                    shards.tag = 6;
                    shards.cell = cell;
                    effectList.add(shards);
                    gameBoard.getCell(cell.col, cell.row).iceLevel--;
                    playSound(SoundEvent.Break);
                    if (gameBoard.getCell(cell.col, cell.row).iceLevel == 0
                            && gameBoard.getCell(cell.col, cell.row).chainLevel == 0) {
                        gameBoard.getCell(cell.col, cell.row).lockLevel = 0;
                    }
                } else if (gameBoard.hasChainAt(cell.col, cell.row)) {
                    // Each hit removes one chain level. At 0 the lock lifts, Block levels count a
                    // cleared block, the goal icon pulses and the cell's selectTime restarts.
                    ScatterEffect shards = new ScatterEffect(game, iconPak,
                            "s_chain" + gameBoard.getCell(cell.col, cell.row).chainLevel,
                            (int) (position.x + cell.col * cellWidth), (int) (position.y + cell.row * cellHeight), true);
                    shards.points = points;
                    shards.tag = 6;
                    shards.cell = cell;
                    effectList.add(shards);
                    gameBoard.getCell(cell.col, cell.row).chainLevel--;
                    if (gameBoard.getCell(cell.col, cell.row).chainLevel == 0) {
                        gameBoard.getCell(cell.col, cell.row).lockLevel = 0;
                        if (levelData.mode == LevelData.LevelMode.Block) {
                            levelData.blockCleared++;
                        }
                        if (goalPulseTimer > pulseDuration) {
                            goalPulseTimer = 0.0;
                        }
                        playSound(SoundEvent.Yeah);
                        gameBoard.getCell(cell.col, cell.row).selectTime = 0.0;
                        game.showMoreGames();
                    } else {
                        playSound(SoundEvent.Break);
                    }
                } else if (gameBoard.isLockedAt(cell.col, cell.row)) {
                    // The shards show the locker level being broken. Each hit lowers lockLevel,
                    // and at 0 the cell becomes sqEmpty.
                    ScatterEffect shards = new ScatterEffect(game, iconPak,
                            "s_" + gameBoard.getCell(cell.col, cell.row).typeName() + gameBoard.getCell(cell.col, cell.row).lockLevel,
                            (int) (position.x + cell.col * cellWidth), (int) (position.y + cell.row * cellHeight), true);
                    shards.points = points;
                    shards.tag = 6;
                    shards.cell = cell;
                    effectList.add(shards);
                    if (gameBoard.getCell(cell.col, cell.row).lockLevel > 0) {
                        gameBoard.getCell(cell.col, cell.row).lockLevel--;
                    }
                    if (gameBoard.getCell(cell.col, cell.row).lockLevel <= 0) {
                        gameBoard.getCell(cell.col, cell.row).setType(Tile.CellType.sqEmpty);
                    }
                }
            } else if (gameBoard.getCell(cell.col, cell.row).special > 1) {
                // An unlocked special hit by a special is cleared with a vanish worth 300; an
                // ordinary matchable cell is cleared for 50. Cells that are neither get no effect
                // and no points.
                gameBoard.clearCell(cell.col, cell.row);
                // The vanish sprite is drawn 110 by 110 from 10 px left of and 15 px above the
                // cell's corner, spilling over the 80 by 89 cell.
                SpriteAnimation vanish = new SpriteAnimation(game, allPak, "dis", (int) (position.x + cell.col * cellWidth - 10.0F),
                        (int) (position.y + cell.row * cellHeight - 15.0F), 0.12F, 1);
                vanish.points = points;
                vanish.tag = 6;
                vanish.target = cell;
                vanish.setSize(110, 110);
                effectList.add(vanish);
            } else if (Board.isMatchable(gameBoard.getCell(cell.col, cell.row).getType())) {
                gameBoard.clearCell(cell.col, cell.row);
                SpriteAnimation vanish = new SpriteAnimation(game, allPak, "dis", (int) (position.x + cell.col * cellWidth - 10.0F),
                        (int) (position.y + cell.row * cellHeight - 15.0F), 0.12F, 1);
                vanish.points = points;
                vanish.tag = 6;
                vanish.target = cell;
                vanish.setSize(110, 110);
                effectList.add(vanish);
            }
        } else if (!gameBoard.getCell(cell.col, cell.row).isType(Tile.CellType.Hole)
                && gameBoard.getCell(cell.col, cell.row).brewCount <= 0) {
            // Any chain cell that is not a hole and has no brew count left is cleared; tag 6 makes
            // render() credit its points.
            gameBoard.clearCell(cell.col, cell.row);
            SpriteAnimation vanish = new SpriteAnimation(game, allPak, "dis", (int) (position.x + cell.col * cellWidth - 10.0F),
                    (int) (position.y + cell.row * cellHeight - 15.0F), 0.12F, 1);
            vanish.points = points;
            vanish.tag = 6;
            vanish.target = cell;
            vanish.setSize(110, 110);
            effectList.add(vanish);
        }
    }

    /**
     * Cracks the four edge neighbours of a chain cell (diagonals excluded by the distance test)
     * that hold a lock and are not yet marked hitThisTurn. Ice loses a level and the lock lifts
     * when no ice or chain is left; any other lock loses a level and becomes sqEmpty at 0. Bounds
     * are fixed at indices 0 to 7, and the shards carry no tag, so cracking scores nothing.
     */
    private void breakNeighbours(int col, int row) {
        for (int x = col - 1; x <= col + 1; x++) {
            for (int y = row - 1; y <= row + 1; y++) {
                if (x >= 0 && x <= 7 && y >= 0 && y <= 7 && Math.abs(x - col) + Math.abs(y - row) == 1
                        && gameBoard.isLockedAt(x, y) && !gameBoard.getCell(x, y).hitThisTurn) {
                    gameBoard.getCell(x, y).hitThisTurn = true;
                    if (gameBoard.getCell(x, y).iceLevel > 0) {
                        ScatterEffect shards = new ScatterEffect(game, iconPak, "s_icon_ice" + gameBoard.getCell(x, y).iceLevel,
                                (int) (position.x + x * cellWidth), (int) (position.y + y * cellHeight), true);
                        effectList.add(shards);
                        gameBoard.getCell(x, y).iceLevel--;
                        playSound(SoundEvent.Break);
                        if (gameBoard.getCell(x, y).iceLevel == 0 && gameBoard.getCell(x, y).chainLevel == 0) {
                            gameBoard.getCell(x, y).lockLevel = 0;
                        }
                    } else {
                        ScatterEffect shards = new ScatterEffect(game, iconPak,
                                "s_" + gameBoard.getCell(x, y).typeName() + gameBoard.getCell(x, y).lockLevel,
                                (int) (position.x + x * cellWidth), (int) (position.y + y * cellHeight), true);
                        effectList.add(shards);
                        if (gameBoard.getCell(x, y).lockLevel > 0) {
                            gameBoard.getCell(x, y).lockLevel--;
                        }
                        if (gameBoard.getCell(x, y).lockLevel <= 0) {
                            gameBoard.getCell(x, y).setType(Tile.CellType.sqEmpty);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wears one level off the cell's overlay, showing shards of the current level; at 0 the
     * overlay goes and counts toward the CellType goal. Returns false on every path, and no caller
     * uses the result.
     */
    private boolean clearOverlay(int col, int row) {
        Tile tile = gameBoard.getCell(col, row);
        if (tile.overlay != Tile.Overlay.None) {
            ScatterEffect shards = new ScatterEffect(game, iconPak, "s_celltype" + tile.overlayLevel,
                    (int) (position.x + col * cellWidth), (int) (position.y + row * cellHeight), true);
            effectList.add(shards);
            tile.overlayLevel--;
            if (tile.overlayLevel == 0) {
                tile.overlay = Tile.Overlay.None;
                levelData.cellTypeCleared++;
                if (goalPulseTimer > pulseDuration) {
                    goalPulseTimer = 0.0;
                }
            }
        }
        return false;
    }

    /**
     * Each hit takes one stage. At 0 the monster bursts, its cell is cleared and Kill levels count
     * it; otherwise it screams and starts the shake that update() runs. The shards carry no tag,
     * so hitting a monster scores nothing.
     */
    private void killMonster(int col, int row) {
        Tile tile = gameBoard.getCell(col, row);
        tile.monsterStage--;
        if (tile.monsterStage <= 0) {
            game.shareScore();
            playSound(SoundEvent.Die);
            ScatterEffect shards = new ScatterEffect(game, iconPak, "s_" + tile.typeName(),
                    (int) (position.x + col * cellWidth + 40.0F), (int) (position.y + row * cellHeight + 44.0F), false);
            effectList.add(shards);
            gameBoard.clearCell(col, row);
            if (levelData.mode == LevelData.LevelMode.Kill) {
                levelData.monstersKilled++;
                if (goalPulseTimer > pulseDuration) {
                    goalPulseTimer = 0.0;
                }
            }
        } else {
            tile.shaking = true;
            tile.shakeCount = 0;
            playSound(SoundEvent.Screaming);
        }
    }

    /**
     * Drops completed particle effects from both lists; after a removal the index steps back and
     * the size shrinks, so the element that slid into the gap is still checked.
     */
    private void removeFinishedEffects() {
        int size = floatingEffects.size();
        int overlayIndex = 0;
        for (int i = 0; i < size; i++) {
            if (floatingEffects.get(i).isComplete()) {
                floatingEffects.remove(i);
                i--;
                size--;
            }
        }
        int overlaySize = overlayEffects.size();
        for (; overlayIndex < overlaySize; overlayIndex++) {
            if (overlayEffects.get(overlayIndex).isComplete()) {
                overlayEffects.remove(overlayIndex);
                overlayIndex--;
                overlaySize--;
            }
        }
    }

    /**
     * Same removal pattern as above, for finished popups.
     */
    private void removeFinishedPopups() {
        int size = infoTexts.size();
        for (int i = 0; i < size; i++) {
            if (infoTexts.get(i).isFinished()) {
                infoTexts.remove(i);
                i--;
                size--;
            }
        }
    }

    /**
     * Draws in layers: header counters and goal, pause button, board (grass, overlays, arrows,
     * pets, decorations), tutorial overlay, footer with level, score and stars, then particles,
     * popups and effects. It also updates and settles effectList, so score and comboScore change
     * here rather than in update(). Nothing is drawn while Loading.
     */
    @Override
    public void render() {
        SpriteBatch batch = game.getBatch();
        if (state == GameState.Loading) {
            return;
        }
        batch.draw(playHeader, 0.0F, 0.0F);
        // Timed Score levels show the clock; every other level shows moves.
        if (levelData.mode == LevelData.LevelMode.Score && levelData.timeLimit > 0) {
            batch.draw(timeText, 276.0F, 5.0F);
            if (!missionDone && timeLeft <= 10.0) {
                // The red alpha is eased from warnTimer with base 0.4 and change 0.6; the colour
                // goes back to opaque white afterwards so other text drawn with missionFont is not
                // tinted.
                float alpha = Easing.easeOutInQuad(warnTimer, 0.4F, 0.6F, warnDuration);
                missionFont.setColor(1.0F, 0.0F, 0.0F, alpha);
            }
            // Math.round shows 9.5 s as 10.
            glyphLayout.setText(missionFont, "" + Math.round(timeLeft));
            missionFont.draw(batch, "" + Math.round(timeLeft), 310.0F - glyphLayout.width / 2.0F, 26.0F);
            if (!missionDone && timeLeft <= 10.0) {
                missionFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        } else {
            batch.draw(moveIcon, 276.0F, 5.0F);
            if (!missionDone && moves <= 5) {
                float alpha = Easing.easeOutInQuad(warnTimer, 0.4F, 0.6F, warnDuration);
                missionFont.setColor(1.0F, 0.0F, 0.0F, alpha);
            }
            glyphLayout.setText(missionFont, "" + moves);
            missionFont.draw(batch, "" + moves, 310.0F - glyphLayout.width / 2.0F, 31.0F);
            if (!missionDone && moves <= 5) {
                missionFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
        batch.draw(starBackground, 63.0F, 8.0F);
        batch.draw(coinIcon, 29.0F, 5.0F);
        missionFont.draw(batch, "" + coins, 92.0F, 20.0F);
        if (levelData.mode == LevelData.LevelMode.Score) {
            batch.draw(starBackground, 410.0F, 8.0F);
            // Below the first star the bar is displayScore * 153 / star1Score wide: 2000 of 4000
            // gives 76.5, floored to 76 px. From the first star on the full 165 px shows.
            float barWidth = displayScore < levelData.star1Score ? displayScore * 153.0F / levelData.star1Score : 165.0F;
            starBackgroundActive.setRegionWidth(MathUtils.floor(barWidth));
            batch.draw(starBackgroundActive, 410.0F, 8.0F);
            // starActive is one shared region whose V2 is rewritten before each draw, here for a
            // 47-texel height; drawStars() rewrites it again for each star.
            starActive.setV2(starActive.getV() + (-47) / (float) starActive.getTexture().getHeight());
            batch.draw(starActive, 380.0F, 2.0F, 52.0F, 51.0F);
        } else if (levelData.mode == LevelData.LevelMode.Block) {
            // Each goal mode shows its icon and a cleared/target count at x 473.
            batch.draw(sprites.get("Type5_block"), 415.0F, 12.0F, 46.0F, 51.0F);
            batch.draw(sprites.get("chain1"), 415.0F, 10.0F, 46.0F, 51.0F);
            missionFont.draw(batch, levelData.blockCleared + "/" + levelData.blockTarget, 473.0F, 12.0F);
        } else if (levelData.mode == LevelData.LevelMode.Brew) {
            batch.draw(sprites.get("Type3"), 415.0F, 10.0F, 46.0F, 51.0F);
            batch.draw(sprites.get("brew_full"), 419.0F, 22.0F, 39.0F, 34.0F);
            missionFont.draw(batch, levelData.brewDone + "/" + levelData.brewTarget, 473.0F, 12.0F);
        } else if (levelData.mode == LevelData.LevelMode.Kill) {
            batch.draw(sprites.get("monster1"), 415.0F, 5.0F, 46.0F, 51.0F);
            batch.draw(sprites.get("blood2"), 439.0F, 30.0F, 18.0F, 22.0F);
            missionFont.draw(batch, levelData.monstersKilled + "/" + levelData.monsterTarget, 473.0F, 12.0F);
        } else if (levelData.mode == LevelData.LevelMode.CellType) {
            batch.draw(sprites.get("celltype1"), 415.0F, 10.0F, 36.0F, 40.0F);
            missionFont.draw(batch, levelData.cellTypeCleared + "/" + levelData.cellTypeTarget, 473.0F, 12.0F);
        } else if (levelData.mode == LevelData.LevelMode.Fall) {
            // A Fall level with both item kinds shows two counters side by side; with one kind the
            // icon is larger.
            if (levelData.boatCount > 0 && levelData.keyCount > 0) {
                batch.draw(sprites.get("fall2"), 375.0F, 7.0F, 46.0F, 51.0F);
                missionFont.draw(batch, levelData.fall2Collected + "/" + levelData.boatCount, 415.0F, 12.0F);
                batch.draw(sprites.get("fall1"), 474.0F, 7.0F, 46.0F, 51.0F);
                missionFont.draw(batch, levelData.fall1Collected + "/" + levelData.keyCount, 514.0F, 12.0F);
            } else if (levelData.boatCount > 0) {
                batch.draw(sprites.get("fall2"), 415.0F, 7.0F, 55.0F, 61.0F);
                missionFont.draw(batch, levelData.fall2Collected + "/" + levelData.boatCount, 473.0F, 12.0F);
            } else if (levelData.keyCount > 0) {
                batch.draw(sprites.get("fall1"), 415.0F, 5.0F, 55.0F, 61.0F);
                missionFont.draw(batch, levelData.fall1Collected + "/" + levelData.keyCount, 473.0F, 12.0F);
            }
        }
        pauseButton.draw();
        // The board is not drawn while the game-over dialog is up.
        if (state != GameState.GameOver) {
            // Board background.
            for (int col = 0; col < gameBoard.width; col++) {
                for (int row = 0; row < gameBoard.height; row++) {
                    float x = position.x + col * cellWidth;
                    float y = row * cellHeight + position.y;
                    // Holes get the stretched "grass3" tile and lockers no grass at all, so the
                    // locker sprite drawn later stands alone.
                    if (gameBoard.getCell(col, row).isType(Tile.CellType.Hole)) {
                        batch.draw(sprites.get("grass3"), x, y, cellWidth, cellHeight);
                    } else {
                        if (!gameBoard.getCell(col, row).isType(Tile.CellType.locker)) {
                            // Checkerboard: cells where col + row is even get "grass1", the rest
                            // "grass2"; (0, 0) and (1, 1) match, (1, 0) differs.
                            int parity = col % 2;
                            if (parity == 0 && row % 2 == 0 || parity == 1 && row % 2 == 1) {
                                batch.draw(sprites.get("grass1"), x, y);
                            } else {
                                batch.draw(sprites.get("grass2"), x, y);
                            }
                        }
                        if (gameBoard.getCell(col, row).overlay == Tile.Overlay.icon_ice) {
                            batch.draw(sprites.get("celltype" + gameBoard.getCell(col, row).overlayLevel), x, y, cellWidth, cellHeight);
                        }
                        // Cells the preview will hit are tinted during selection.
                        if (state == GameState.SelectedCell && cellsTouched.containsPoint(new Cell(col, row))) {
                            batch.draw(iconPak.findRegion("color2"), x, y, cellWidth, cellHeight);
                        }
                    }
                }
            }
            // Connection arrows between the selected cells.
            if (state == GameState.SelectedCell && selectedCells.size() > 1) {
                // Segment i joins cell i - 1 to cell i with frame connectFrame + i - 1, which
                // falls back to 0 past the end, so neighbouring arrows run a frame apart. With
                // origin (19, 0), rotation 0 points down the screen. Straight arrows are 93 px
                // long and diagonal ones 120, close to the 119.7 px diagonal of an 80 by 89 cell.
                int size = selectedCells.size();
                for (int i = 1; i < size; i++) {
                    Cell from = selectedCells.get(i - 1);
                    Cell to = selectedCells.get(i);
                    int frame = connectFrame + i - 1;
                    if (frame >= connectAnimation.size) {
                        frame = 0;
                    }
                    connectAnimation.get(frame).setOrigin(19.0F, 0.0F);
                    connectAnimation.get(frame).setSize(38.0F, 93.0F);
                    if (from.col == to.col) {
                        if (from.row < to.row) {
                            connectAnimation.get(frame).setRotation(0.0F);
                        } else {
                            connectAnimation.get(frame).setRotation(-180.0F);
                        }
                    } else if (from.row == to.row) {
                        if (from.col < to.col) {
                            connectAnimation.get(frame).setRotation(-90.0F);
                        } else {
                            connectAnimation.get(frame).setRotation(90.0F);
                        }
                    } else {
                        if (from.col < to.col) {
                            if (from.row < to.row) {
                                connectAnimation.get(frame).setRotation(-45.0F);
                            } else {
                                connectAnimation.get(frame).setRotation(-135.0F);
                            }
                        } else if (from.row < to.row) {
                            connectAnimation.get(frame).setRotation(45.0F);
                        } else {
                            connectAnimation.get(frame).setRotation(135.0F);
                        }
                        connectAnimation.get(frame).setSize(38.0F, 120.0F);
                    }
                    connectAnimation.get(frame).setPosition(position.x + (from.col + 0.25F) * cellWidth, position.y + (from.row + 0.4F) * cellHeight);
                    connectAnimation.get(frame).draw(batch);
                }
            }
            // Pets and cell decorations.
            for (int col = 0; col < gameBoard.width; col++) {
                for (int row = 0; row < gameBoard.height; row++) {
                    // Region choice in priority order: a locker uses its name plus lockLevel, a
                    // frozen pet its "_ice" sprite, a chained pet its "_block" sprite, anything
                    // else its plain name.
                    Tile tile = gameBoard.getCells()[col][row];
                    TextureRegion region;
                    if (tile.isType(Tile.CellType.locker)) {
                        region = sprites.get(tile.typeName() + tile.lockLevel);
                    } else if (tile.iceLevel > 0) {
                        region = sprites.get(tile.typeName() + "_ice");
                    } else if (tile.lockLevel > 0 && gameBoard.hasChainAt(col, row)) {
                        region = sprites.get(tile.typeName() + "_block");
                    } else {
                        region = sprites.get(tile.typeName());
                    }
                    float colOffset = col * cellWidth;
                    float x = position.x + colOffset;
                    float rowOffset = row * cellHeight;
                    float y = position.y + rowOffset;
                    // Holes and names with no region are skipped entirely.
                    if (!tile.isType(Tile.CellType.Hole) && region != null) {
                        int extraWidth;
                        int extraHeight;
                        // During the finish, pets fall from fromRow by rowDelta rows, easing in
                        // over finishDelay.
                        if (state == GameState.FinishGame) {
                            y = Easing.easeInQuad(stateTimer, position.y + tile.fromRow * cellHeight, tile.rowDelta * cellHeight, finishDelay);
                            extraWidth = 0;
                            extraHeight = 0;
                        } else if (state == GameState.FallingCell && tile.falling) {
                            // Falling tiles ease both x and y, so slides move diagonally while
                            // drops move straight down.
                            y = Easing.easeOutQuad(stateTimer, position.y + tile.fromRow * cellHeight, tile.rowDelta * cellHeight, fallDuration);
                            x = Easing.easeOutQuad(stateTimer, position.x + tile.fromCol * cellWidth, tile.colDelta * cellWidth, fallDuration);
                            extraWidth = 0;
                            extraHeight = 0;
                        } else if (state != GameState.DisappearingGems) {
                            if (state == GameState.Wait) {
                                // A hinted cell grows by up to 6 px on each side, 12 px in all,
                                // while hintCells is set and the hint is due.
                                if (hintTimer >= hintDelay && hintCells != null && hintCells.containsPoint(new Cell(col, row))) {
                                    int bounce = Math.round(Easing.easeOutInQuad(sparkTimer, 0.0F, 6.0F, sparkDuration));
                                    x -= bounce;
                                    y -= bounce;
                                    extraHeight = bounce * 2;
                                    extraWidth = extraHeight;
                                } else {
                                    extraWidth = 0;
                                    extraHeight = 0;
                                }
                            } else if (state == GameState.SelectedCell) {
                                // Selected cells use the "_open" sprite, 4 px wider and 5 px
                                // taller.
                                if (selectedCells.containsPoint(new Cell(col, row))) {
                                    region = sprites.get(tile.typeName() + "_open");
                                    x -= 2.0F;
                                    y -= 5.0F;
                                    extraWidth = 4;
                                    extraHeight = 5;
                                } else {
                                    extraWidth = 0;
                                    extraHeight = 0;
                                }
                                // For 0.2 s after selection the cell squashes: x moves left by
                                // bounce and width grows by 2 × bounce, while y moves down by 2 ×
                                // bounce and height shrinks by the same, keeping the bottom edge
                                // in place.
                                if (tile.selectTime < 0.2F) {
                                    int bounce = Math.round(Easing.easeInQuad(tile.selectTime, 0.0F, 6.0F,
                                            0.2F));
                                    x -= bounce;
                                    int lift = 2 * bounce;
                                    y += lift;
                                    extraWidth += bounce * 2;
                                    extraHeight -= lift;
                                }
                            } else if (state == GameState.RefreshBoard) {
                                // Free matchable pets ease toward the centre of cell (3.5, 3.5),
                                // which is board corner + (280, 311.5) for 80 by 89 cells; locked
                                // ones stay put.
                                if (Board.isMatchable(tile.getType()) && tile.lockLevel == 0) {
                                    x = Easing.easeOutQuad(stateTimer, position.x + colOffset, (float) ((3.5 - col) * cellWidth),
                                            refreshDelay);
                                    y = Easing.easeOutQuad(stateTimer, position.y + rowOffset, (float) (3.5 - row) * cellHeight,
                                            refreshDelay);
                                }
                                extraWidth = 0;
                                extraHeight = 0;
                            } else if (state != GameState.RefreshBoardOut) {
                                // The splash bounce runs as a wave: each column starts 0.0875 s
                                // after the one to its left, so column 7 starts at 0.6125 s and
                                // finishes its 0.8 s bounce at 1.4125 s, inside splashDuration.
                                if (state == GameState.SplashTime) {
                                    if (tile.lockLevel == 0 && Board.isMatchable(tile.getType())) {
                                        double delay = col * 0.0875F;
                                        if (stateTimer >= delay) {
                                            if (stateTimer - delay < 0.8F) {
                                                y -= Easing.easeOutInRepeat(stateTimer - delay, 0.0F, 60.0F, 0.8, 2) - 5.0F;
                                                region = sprites.get(tile.typeName() + "_open");
                                                x -= 2.0F;
                                                extraWidth = 4;
                                                extraHeight = 5;
                                            } else {
                                                extraWidth = 0;
                                                extraHeight = 0;
                                            }
                                        } else {
                                            extraWidth = 0;
                                            extraHeight = 0;
                                        }
                                    } else {
                                        extraWidth = 0;
                                        extraHeight = 0;
                                    }
                                } else if (tile.opening) {
                                    // An opening pet bounces with its selectTime over 0.6 s, using
                                    // the same repeat count of 2.
                                    y -= Easing.easeOutInRepeat(tile.selectTime, 0.0F, 60.0F, 0.6F, 2) - 5.0F;
                                    region = sprites.get(tile.typeName() + "_open");
                                    x -= 2.0F;
                                    extraWidth = 4;
                                    extraHeight = 5;
                                } else {
                                    extraWidth = 0;
                                    extraHeight = 0;
                                }
                            } else {
                                // RefreshBoardOut runs the gather backward: pets ease out from the
                                // board centre to their new cells.
                                if (Board.isMatchable(tile.getType()) && tile.lockLevel == 0) {
                                    x = Easing.easeOutQuad(stateTimer, (float) (position.x + 280.0),
                                            (float) ((col - 3.5) * cellWidth), refreshDelay);
                                    y = Easing.easeOutQuad(stateTimer, (float) (position.y + 311.5),
                                            (float) (row - 3.5) * cellHeight, refreshDelay);
                                }
                                extraWidth = 0;
                                extraHeight = 0;
                            }
                        } else {
                            extraWidth = 0;
                            extraHeight = 0;
                        }
                        // A shaking monster jitters diagonally by up to 4 px; a healthy one bobs
                        // by the shared offset instead.
                        if (tile.shaking) {
                            int shake = Math.round(Easing.easeOutInQuad(tile.shakeTime, 0.0F, -4.0F, cellShakeDuration));
                            x -= shake;
                            y -= shake;
                        } else if (gameBoard.isMonsterAt(col, row)) {
                            y -= shakeOffsets[shakeIndex];
                            extraWidth = 0;
                        }
                        // The boom marker sits on the chain's last cell only while the preview
                        // holds any hit; chain markers are updated at their own cells.
                        if (state == GameState.SelectedCell) {
                            if (cellsTouched.size() > 0 && selectedCells.get(selectedCells.size() - 1).sameAs(new Cell(col, row))) {
                                boomEffect.setPosition((int) x - 23, (int) y - 23);
                                boomEffect.update();
                            }
                            for (int i = 0; i < specialEffects.size(); i++) {
                                if (specialEffects.get(i).origin.sameAs(new Cell(col, row))) {
                                    specialEffects.get(i).update();
                                }
                            }
                        }
                        // Cells outside the chain draw as specials when they hold one (unless in
                        // icon mode), and during selection any cell the preview will trigger also
                        // draws as a special.
                        if (state != GameState.SelectedCell || !selectedCells.containsPoint(new Cell(col, row))) {
                            if (tile.special > 1 && !tile.iconMode) {
                                region = sprites.get(tile.typeName() + "2");
                            }
                            if (state == GameState.SelectedCell && findMatch(new Cell(col, row), matchSets) != null) {
                                region = sprites.get(tile.typeName() + "2");
                            }
                            if (tile.specialAnim != null) {
                                if (tile.special == 2) {
                                    tile.specialAnim.setPosition((int) x - 32, (int) y + 9);
                                } else if (tile.special == 3) {
                                    tile.specialAnim.setPosition((int) x + 5, (int) y - 32);
                                } else if (tile.special == 4) {
                                    tile.specialAnim.setPosition((int) x - 23, (int) y - 23);
                                }
                                tile.specialAnim.update();
                            }
                        }
                        // Fall items are drawn 5 px taller, growing upward.
                        if (tile.isFallItem()) {
                            y -= 5.0F;
                            extraHeight += 5;
                        }
                        if (region != null) {
                            // extraHeight becomes the full drawing height here, cell height plus
                            // any growth.
                            extraHeight += cellHeight;
                            batch.draw(region, x, y, extraWidth + cellWidth, extraHeight);
                        }
                        // During selection a brew shows its preview, what would remain after the
                        // move, with an empty jar once the preview reaches 0; otherwise it shows
                        // its current count.
                        if (tile.brewCount > 0) {
                            if (state == GameState.SelectedCell) {
                                if (tile.brewPreview > 0) {
                                    batch.draw(sprites.get("brew_full"), x + 5.0F, 22.0F + y);
                                } else {
                                    batch.draw(sprites.get("brew_empty"), x + 5.0F, 22.0F + y);
                                }
                                glyphLayout.setText(score8Font, "" + tile.brewPreview);
                                score8Font.draw(batch, "" + tile.brewPreview, x + 40.0F - glyphLayout.width / 2.0F, 47.0F + y);
                            } else {
                                batch.draw(sprites.get("brew_full"), x + 5.0F, 22.0F + y);
                                glyphLayout.setText(score8Font, "" + tile.brewCount);
                                score8Font.draw(batch, "" + tile.brewCount, x + 40.0F - glyphLayout.width / 2.0F, 47.0F + y);
                            }
                        }
                        // Lock decorations are drawn over the pet: the chain at its level, then
                        // ice at its level.
                        if (tile.lockLevel > 0) {
                            if (gameBoard.hasChainAt(col, row)) {
                                batch.draw(sprites.get("chain" + tile.chainLevel), x, y - 4.0F, extraWidth + cellWidth, extraWidth + cellHeight);
                            }
                            if (tile.iceLevel > 0) {
                                TextureRegion iceRegion = sprites.get("icon_ice" + tile.iceLevel);
                                float width = extraWidth + cellWidth;
                                extraWidth += cellHeight;
                                batch.draw(iceRegion, x, y - 4.0F, width, extraWidth);
                            }
                        }
                        // The blood mark shows the monster's remaining stage.
                        if (gameBoard.isMonsterAt(col, row) && tile.monsterStage > 0) {
                            batch.draw(sprites.get("blood" + tile.monsterStage), x + 40.0F, 46.0F + y);
                        }
                        // Icon-mode specials show their pulsing icon 55 px into the cell.
                        if (tile.specialIcon != null) {
                            tile.specialIcon.setPosition((int) x + 55, (int) y + 55);
                            tile.specialIcon.draw();
                        }
                        if (state == GameState.SplashTime) {
                            batch.draw(people9, 0.0F, 130.0F);
                        }
                    }
                }
            }
        }
        // Tutorial: dim the board and redraw only the highlighted cells on top.
        if (levelData.tutorialActive && (state == GameState.Wait || state == GameState.SelectedCell)) {
            // After blurring the whole 640 by 960 screen, the code below redraws only touched and
            // hinted cells, without the falling, refresh or splash movement of the main pass.
            batch.draw(blurImage, 0.0F, 0.0F, 640.0F, 960.0F);
            for (int col = 0; col < gameBoard.width; col++) {
                for (int row = 0; row < gameBoard.height; row++) {
                    if (cellsTouched.containsPoint(new Cell(col, row)) || hintCells.containsPoint(new Cell(col, row))) {
                        float x = position.x + col * cellWidth;
                        float y = position.y + row * cellHeight;
                        if (gameBoard.getCell(col, row).isType(Tile.CellType.Hole)) {
                            batch.draw(sprites.get("grass3"), x, y, cellWidth, cellHeight);
                        } else {
                            if (!gameBoard.getCell(col, row).isType(Tile.CellType.locker)) {
                                int parity = col % 2;
                                if (parity == 0 && row % 2 == 0 || parity == 1 && row % 2 == 1) {
                                    batch.draw(sprites.get("grass1"), x, y);
                                } else {
                                    batch.draw(sprites.get("grass2"), x, y);
                                }
                            }
                            if (gameBoard.getCell(col, row).overlay == Tile.Overlay.icon_ice) {
                                batch.draw(sprites.get("celltype" + gameBoard.getCell(col, row).overlayLevel), x, y, cellWidth, cellHeight);
                            }
                            if (state == GameState.SelectedCell && cellsTouched.containsPoint(new Cell(col, row))) {
                                batch.draw(iconPak.findRegion("color2"), x, y, cellWidth, cellHeight);
                            }
                        }
                    }
                }
            }
            // Same arrow drawing as the main pass, repeated above the blur.
            if (state == GameState.SelectedCell && selectedCells.size() > 1) {
                int size = selectedCells.size();
                for (int i = 1; i < size; i++) {
                    Cell from = selectedCells.get(i - 1);
                    Cell to = selectedCells.get(i);
                    int frame = connectFrame + i - 1;
                    if (frame >= connectAnimation.size) {
                        frame = 0;
                    }
                    connectAnimation.get(frame).setOrigin(19.0F, 0.0F);
                    connectAnimation.get(frame).setSize(38.0F, 93.0F);
                    if (from.col == to.col) {
                        if (from.row < to.row) {
                            connectAnimation.get(frame).setRotation(0.0F);
                        } else {
                            connectAnimation.get(frame).setRotation(-180.0F);
                        }
                    } else if (from.row == to.row) {
                        if (from.col < to.col) {
                            connectAnimation.get(frame).setRotation(-90.0F);
                        } else {
                            connectAnimation.get(frame).setRotation(90.0F);
                        }
                    } else {
                        if (from.col < to.col) {
                            if (from.row < to.row) {
                                connectAnimation.get(frame).setRotation(-45.0F);
                            } else {
                                connectAnimation.get(frame).setRotation(-135.0F);
                            }
                        } else if (from.row < to.row) {
                            connectAnimation.get(frame).setRotation(45.0F);
                        } else {
                            connectAnimation.get(frame).setRotation(135.0F);
                        }
                        connectAnimation.get(frame).setSize(38.0F, 120.0F);
                    }
                    connectAnimation.get(frame).setPosition(position.x + (from.col + 0.25F) * cellWidth, position.y + (from.row + 0.4F) * cellHeight);
                    connectAnimation.get(frame).draw(batch);
                }
            }
            for (int col = 0; col < gameBoard.width; col++) {
                for (int row = 0; row < gameBoard.height; row++) {
                    if (hintCells.containsPoint(new Cell(col, row)) || cellsTouched.containsPoint(new Cell(col, row))) {
                        Tile tile = gameBoard.getCells()[col][row];
                        TextureRegion region;
                        if (tile.isType(Tile.CellType.locker)) {
                            region = sprites.get(tile.typeName() + tile.lockLevel);
                        } else if (tile.iceLevel > 0) {
                            region = sprites.get(tile.typeName() + "_ice");
                        } else if (tile.lockLevel > 0 && gameBoard.hasChainAt(col, row)) {
                            region = sprites.get(tile.typeName() + "_block");
                        } else {
                            region = sprites.get(tile.typeName());
                        }
                        float x = position.x + col * cellWidth;
                        float y = position.y + row * cellHeight;
                        if (!tile.isType(Tile.CellType.Hole)) {
                            int extraHeight;
                            int extraWidth;
                            if (state == GameState.SelectedCell) {
                                if (selectedCells.containsPoint(new Cell(col, row))) {
                                    region = sprites.get(tile.typeName() + "_open");
                                    y -= 5.0F;
                                    x -= 2.0F;
                                    extraWidth = 4;
                                    extraHeight = 5;
                                } else {
                                    extraHeight = 0;
                                    extraWidth = 0;
                                }
                                if (tile.selectTime < 0.2F) {
                                    int bounce = Math.round(Easing.easeInQuad(tile.selectTime, 0.0F, 6.0F,
                                            0.2F));
                                    int lift = bounce * 2;
                                    extraHeight -= lift;
                                    extraWidth += bounce * 2;
                                    y += lift;
                                    x -= bounce;
                                }
                            } else {
                                extraHeight = 0;
                                extraWidth = 0;
                            }
                            if (state == GameState.SelectedCell) {
                                if (cellsTouched.size() > 0 && selectedCells.get(selectedCells.size() - 1).sameAs(new Cell(col, row))) {
                                    boomEffect.setPosition((int) x - 23, (int) y - 23);
                                    boomEffect.update();
                                }
                                for (int i = 0; i < specialEffects.size(); i++) {
                                    if (specialEffects.get(i).origin.sameAs(new Cell(col, row))) {
                                        specialEffects.get(i).update();
                                    }
                                }
                            }
                            if (state != GameState.SelectedCell || !selectedCells.containsPoint(new Cell(col, row))) {
                                if (tile.special > 1 && !tile.iconMode) {
                                    region = sprites.get(tile.typeName() + "2");
                                }
                                if (state == GameState.SelectedCell && findMatch(new Cell(col, row), matchSets) != null) {
                                    region = sprites.get(tile.typeName() + "2");
                                }
                                if (tile.specialAnim != null) {
                                    if (tile.special == 2) {
                                        tile.specialAnim.setPosition((int) x - 32, (int) y + 9);
                                    } else if (tile.special == 3) {
                                        tile.specialAnim.setPosition((int) x + 5, (int) y - 32);
                                    } else if (tile.special == 4) {
                                        tile.specialAnim.setPosition((int) x - 23, (int) y - 23);
                                    }
                                    tile.specialAnim.update();
                                }
                            }
                            if (tile.isFallItem()) {
                                y -= 5.0F;
                                extraHeight += 5;
                            }
                            float width = extraWidth + cellWidth;
                            extraHeight += cellHeight;
                            batch.draw(region, x, y, width, extraHeight);
                            if (tile.brewCount > 0) {
                                if (state == GameState.SelectedCell) {
                                    if (tile.brewPreview > 0) {
                                        batch.draw(sprites.get("brew_full"), x + 5.0F, 22.0F + y);
                                    } else {
                                        batch.draw(sprites.get("brew_empty"), x + 5.0F, 22.0F + y);
                                    }
                                    glyphLayout.setText(score8Font, "" + tile.brewPreview);
                                    score8Font.draw(batch, "" + tile.brewPreview, x + 40.0F - glyphLayout.width / 2.0F, 47.0F + y);
                                } else {
                                    batch.draw(sprites.get("brew_full"), x + 5.0F, 22.0F + y);
                                    glyphLayout.setText(score8Font, "" + tile.brewCount);
                                    score8Font.draw(batch, "" + tile.brewCount, x + 40.0F - glyphLayout.width / 2.0F, 47.0F + y);
                                }
                            }
                            if (tile.lockLevel > 0) {
                                if (gameBoard.hasChainAt(col, row)) {
                                    batch.draw(sprites.get("chain" + tile.chainLevel), x, y - 4.0F, width, extraWidth + cellHeight);
                                }
                                if (tile.iceLevel > 0) {
                                    TextureRegion iceRegion = sprites.get("icon_ice" + tile.iceLevel);
                                    extraWidth += cellHeight;
                                    batch.draw(iceRegion, x, y - 4.0F, width, extraWidth);
                                }
                            }
                            if (gameBoard.isMonsterAt(col, row) && tile.monsterStage > 0) {
                                batch.draw(sprites.get("blood" + tile.monsterStage), x + 40.0F, 46.0F + y);
                            }
                            if (tile.specialIcon != null) {
                                tile.specialIcon.setPosition((int) x + 55, (int) y + 55);
                                tile.specialIcon.draw();
                            }
                        }
                    }
                }
            }
            // positions, typeNames and messages all need an entry for every
            // tutorial step.
            Cell boxPosition = levelData.positions.get(levelData.tutorialStep);
            // positions gives the box's top-left in pixels, held in a Cell's col and row.
            batch.draw(instructionBackground, boxPosition.col, boxPosition.row, 624.0F, 228.0F);
            if (levelData.mode == LevelData.LevelMode.Fall) {
                batch.draw(people8, boxPosition.col + 19, boxPosition.row + 27, 71.0F, 154.0F);
            } else {
                batch.draw(sprites.get(levelData.typeNames.get(levelData.tutorialStep)), boxPosition.col + 54,
                        boxPosition.row + 76);
            }
            if (levelData.mode == LevelData.LevelMode.Block && levelData.tutorialStep == 0) {
                batch.draw(sprites.get("chain1"), boxPosition.col + 54, boxPosition.row + 74);
            } else if (levelData.mode == LevelData.LevelMode.Kill) {
                batch.draw(sprites.get("blood2"), boxPosition.col + 54 + 40, boxPosition.row + 74 + 46);
            } else if (levelData.mode == LevelData.LevelMode.Brew) {
                batch.draw(sprites.get("brew_full"), boxPosition.col + 54 + 5, boxPosition.row + 76 + 22);
            }
            ArrayList<String> lines = levelData.messages.get(levelData.tutorialStep);
            // Text is centred vertically by line count: one line at 97, two at 80 and 115, three
            // at 64, 99 and 134, since lines are 35 px apart.
            int textTop = 97;
            if (lines.size() == 3) {
                textTop = 64;
            } else if (lines.size() == 2) {
                textTop = 80;
            }
            // Some tutorials shrink the message font for the text; the scale is set back to 1 afterwards.
            if (levelData.messageScale < 1.0F) {
                instructionFont.getData().setScale(levelData.messageScale);
            }
            for (int i = 0; i < lines.size(); i++) {
                instructionFont.draw(batch, lines.get(i), boxPosition.col + 206, boxPosition.row + textTop + i * 35);
            }
            if (levelData.messageScale < 1.0F) {
                instructionFont.getData().setScale(1.0F);
            }
            // Level 1's first step adds a second box at the top of the screen with the opening
            // story.
            if (levelData.level == 1 && levelData.tutorialStep == 0) {
                batch.draw(instructionBackground, boxPosition.col, 10.0F, 624.0F, 228.0F);
                batch.draw(sprites.get("monster1"), boxPosition.col + 54, 86.0F);
                batch.draw(sprites.get("blood2"), boxPosition.col + 54 + 40, 130.0F);
                instructionFont.getData().setScale(0.7F);
                instructionFont.draw(batch, "Your poor Pets are captured by wicked Witch.", boxPosition.col + 206, 74.0F);
                instructionFont.draw(batch, "Let's fight against the wicked Witch!", boxPosition.col + 206, 109.0F);
                instructionFont.draw(batch, "and rescue your Pets!", boxPosition.col + 206, 144.0F);
                instructionFont.getData().setScale(1.0F);
            }
            // While the step waits for a tap, touchDown() advances it on any touch.
            if (levelData.tapToContinue) {
                glyphLayout.setText(scoreFont, "Tap to continue");
                scoreFont.draw(batch, "Tap to continue", (640.0F - glyphLayout.width) / 2.0F, 710.0F);
            }
        }
        // The footer is drawn after the board and overlay, so nothing on the board covers it.
        batch.draw(playFooter, 0.0F, 773.0F);
        score3Font.draw(batch, "Level " + levelData.level, 25.0F, 824.0F);
        glyphLayout.setText(score4Font, "" + displayScore);
        score4Font.draw(batch, "" + displayScore, 564.0F - glyphLayout.width / 2.0F, 819.0F);
        drawStars(batch);
        int size = floatingEffects.size();
        // Resets the batch tint to opaque white before the particles, so earlier tinting does not
        // carry over.
        batch.setColor(new Color(1.0F, 1.0F, 1.0F, 1.0F));
        for (int i = 0; i < size; i++) {
            floatingEffects.get(i).draw(batch);
        }
        int popupCount = infoTexts.size();
        for (int i = 0; i < popupCount; i++) {
            infoTexts.get(i).draw();
        }
        // Finished effects add their points to the score and show a score popup.
        int effectCount = effectList.size();
        for (int i = 0; i < effectCount; i++) {
            // Finished effects with tag 6 credit their points and show a popup at their cell;
            // every finished effect is then removed, and the index steps back so the next entry is
            // not skipped.
            if (effectList.get(i).isFinished()) {
                if (effectList.get(i) instanceof SpriteAnimation) {
                    SpriteAnimation anim = (SpriteAnimation) effectList.get(i);
                    if (anim.tag == 6) {
                        infoTexts.add(new Popup(game, getFont(anim.target), "" + anim.points,
                                position.x + anim.target.col * cellWidth + 40.0F, position.y + anim.target.row * cellHeight + 44.0F));
                        score += anim.points;
                        comboScore += anim.points;
                    }
                } else if (effectList.get(i) instanceof ScatterEffect) {
                    ScatterEffect shards = (ScatterEffect) effectList.get(i);
                    if (shards.tag == 6) {
                        infoTexts.add(new Popup(game, getFont(shards.cell), "" + shards.points,
                                position.x + shards.cell.col * cellWidth + 40.0F, 44.0F + (position.y + shards.cell.row * cellHeight)));
                        score += shards.points;
                        comboScore += shards.points;
                    }
                }
                effectList.remove(i);
                i--;
                effectCount--;
            } else {
                effectList.get(i).update();
            }
        }
        // Bonus point sprites advance only while one of the two flight legs runs.
        if (pointsAnimating || pointsLeaving) {
            for (int i = 0; i < pointEffects.size(); i++) {
                pointEffects.get(i).update();
            }
        }
        if (witchActive) {
            spellEffect.update();
        }
    }

    /**
     * True for any of the eight surrounding cells, and for the cell itself, when both tiles are
     * sameKind; selectCellAt() rules out the same-cell case before calling this.
     */
    private boolean isAdjacent(Cell first, Cell second) {
        int dx = Math.abs(first.col - second.col);
        int dy = Math.abs(first.row - second.row);
        return (dx == 0 || dx == 1) && (dy == 0 || dy == 1)
                && gameBoard.getCell(first.col, first.row).sameKind(gameBoard.getCell(second.col, second.row));
    }

    /**
     * Extends, cuts or ignores the chain for one pointer cell, then rebuilds the whole special
     * preview. Off-board cells, non-hint cells in a tutorial, unselectable or non-adjacent cells
     * and the chain's current end are ignored.
     */
    private void selectCellAt(Cell cell) {
        if (cell.col >= 0 && cell.col < gameBoard.width && cell.row >= 0 && cell.row < gameBoard.height) {
            if (levelData.tutorialActive && !hintCells.containsPoint(cell)) {
                return;
            }
            Cell last = null;
            // An empty chain may only start on a selectable cell.
            if (selectedCells.size() > 0) {
                last = selectedCells.get(selectedCells.size() - 1);
            } else if (!gameBoard.isSelectable(cell.col, cell.row)) {
                return;
            }
            if (last != null && last.sameAs(cell)) {
                return;
            }
            if ((last == null || isAdjacent(last, cell)) && gameBoard.isSelectable(cell.col, cell.row)) {
                if (selectedCells.containsPoint(cell)) {
                    // Moving back onto the chain cuts it at that cell.
                    int index = selectedCells.indexOfPoint(cell);
                    // With a chain A, B, C, D, E, moving back onto B removes E, D and C and
                    // restarts their selectTime.
                    for (int i = selectedCells.size() - 1; i > index; i--) {
                        gameBoard.getCell(selectedCells.get(i).col, selectedCells.get(i).row).selectTime = 0.0;
                        selectedCells.remove(i);
                    }
                    playSound(SoundEvent.Select);
                } else {
                    gameBoard.getCell(cell.col, cell.row).selectTime = 0.0;
                    selectedCells.add(cell);
                    playSound(SoundEvent.Select);
                }
                // Marker k sits over chain index 6k, reusing existing sprites and moving one only
                // when its cell changed. With 13 cells there are markers at 6 and 12; after a cut
                // to 8 cells the loop stops with markerCount 2 and the removal below drops the
                // marker at list index 1.
                int markerCount = 1;
                while (true) {
                    int size = selectedCells.size();
                    int index = markerCount * 6;
                    if (size <= index) {
                        break;
                    }
                    Cell markerCell = selectedCells.get(index);
                    if (specialEffects.size() >= markerCount) {
                        SpriteAnimation marker = specialEffects.get(markerCount - 1);
                        if (!marker.origin.sameAs(markerCell)) {
                            marker.origin = markerCell;
                            marker.setPosition((int) position.x + markerCell.col * cellWidth - 24,
                                    (int) position.y + markerCell.row * cellHeight - 22);
                        }
                    } else {
                        SpriteAnimation marker = new SpriteAnimation(game, allPak, "special",
                                (int) position.x + markerCell.col * cellWidth - 24, (int) position.y + markerCell.row * cellHeight - 22, 0.3F);
                        marker.origin = markerCell;
                        specialEffects.add(marker);
                    }
                    markerCount++;
                }
                // markerCount ends one above the number of markers needed, so this drops every
                // marker from that count on.
                for (int i = specialEffects.size() - 1; i >= markerCount - 1; i--) {
                    specialEffects.remove(i);
                }
                // The preview is rebuilt from scratch on every chain change.
                cellsTouched.clear();
                matchSets.clear();
                boomPending = false;
                thunderVertical = false;
                thunderHorizontal = false;
                gameBoard.clearPreview();
                // Two row specials make a cross: the second sets thunderVertical too, and likewise
                // two column specials set both; a row and a column special also set both. A third
                // adds nothing more.
                for (Cell selected : selectedCells) {
                    if (gameBoard.getCell(selected.col, selected.row).special == 2) {
                        if (thunderHorizontal) {
                            thunderVertical = true;
                        }
                        thunderHorizontal = true;
                    } else if (gameBoard.getCell(selected.col, selected.row).special == 3) {
                        if (thunderVertical) {
                            thunderHorizontal = true;
                        }
                        thunderVertical = true;
                    } else if (gameBoard.getCell(selected.col, selected.row).special == 4) {
                        boomPending = true;
                    }
                    // A brew in the chain previews its count minus the chain length, floored at 0:
                    // a brew of 5 in a three-cell chain shows 2.
                    if (gameBoard.getCell(selected.col, selected.row).brewCount > 0) {
                        if (gameBoard.getCell(selected.col, selected.row).brewCount - selectedCells.size() >= 0) {
                            gameBoard.getCell(selected.col, selected.row).brewPreview =
                                    gameBoard.getCell(selected.col, selected.row).brewCount - selectedCells.size();
                            continue;
                        }
                        gameBoard.getCell(selected.col, selected.row).brewPreview = 0;
                    }
                }
                // No trigger in the chain means no preview: cellsTouched and matchSets stay empty.
                if (!thunderHorizontal && !thunderVertical && !boomPending) {
                    return;
                }
                // All chain triggers are anchored on the last cell, where DisappearingGems1 fires
                // them.
                if (thunderHorizontal) {
                    matchSets.add(new CellCount(selectedCells.get(selectedCells.size() - 1), 2));
                }
                if (thunderVertical) {
                    matchSets.add(new CellCount(selectedCells.get(selectedCells.size() - 1), 3));
                }
                if (boomPending) {
                    matchSets.add(new CellCount(selectedCells.get(selectedCells.size() - 1), 4));
                }
                // Mark every cell the specials would hit, chaining into other specials.
                for (int i = 0; i < matchSets.size(); i++) {
                    // matchSets grows while this loop walks it, so specials a trigger reaches are
                    // queued and spread in turn until no new one appears. A row thunder makes a
                    // special it crosses fire as a column thunder and the reverse; a boom keeps
                    // the hit special's own kind; chain cells are never queued. Each touched brew
                    // previews 5 less, floored at 0.
                    CellCount match = matchSets.get(i);
                    if (match.kind == 2) {
                        for (int col = 0; col < gameBoard.width; col++) {
                            if (!cellsTouched.containsPoint(new Cell(col, match.cell.row))) {
                                cellsTouched.add(new Cell(col, match.cell.row));
                                if (gameBoard.getCell(col, match.cell.row).special > 1
                                        && !containsCell(new Cell(col, match.cell.row), matchSets)
                                        && !selectedCells.containsPoint(new Cell(col, match.cell.row))) {
                                    matchSets.add(new CellCount(new Cell(col, match.cell.row), 3));
                                }
                                if (gameBoard.getCell(col, match.cell.row).brewCount > 0) {
                                    if (gameBoard.getCell(col, match.cell.row).brewPreview - 5 >= 0) {
                                        gameBoard.getCell(col, match.cell.row).brewPreview =
                                                gameBoard.getCell(col, match.cell.row).brewPreview - 5;
                                    } else {
                                        gameBoard.getCell(col, match.cell.row).brewPreview = 0;
                                    }
                                }
                            }
                        }
                    } else if (match.kind == 3) {
                        for (int row = 0; row < gameBoard.height; row++) {
                            if (!cellsTouched.containsPoint(new Cell(match.cell.col, row))) {
                                cellsTouched.add(new Cell(match.cell.col, row));
                                if (gameBoard.getCell(match.cell.col, row).special > 1
                                        && !containsCell(new Cell(match.cell.col, row), matchSets)
                                        && !selectedCells.containsPoint(new Cell(match.cell.col, row))) {
                                    matchSets.add(new CellCount(new Cell(match.cell.col, row), 2));
                                }
                                if (gameBoard.getCell(match.cell.col, row).brewCount > 0) {
                                    if (gameBoard.getCell(match.cell.col, row).brewPreview - 5 >= 0) {
                                        gameBoard.getCell(match.cell.col, row).brewPreview =
                                                gameBoard.getCell(match.cell.col, row).brewPreview - 5;
                                    } else {
                                        gameBoard.getCell(match.cell.col, row).brewPreview = 0;
                                    }
                                }
                            }
                        }
                    } else if (match.kind == 4) {
                        for (int col = match.cell.col - 1; col <= match.cell.col + 1; col++) {
                            for (int row = match.cell.row - 1; row <= match.cell.row + 1; row++) {
                                if ((col != match.cell.col || row != match.cell.row) && col >= 0 && row >= 0
                                        && col < gameBoard.width && row < gameBoard.height
                                        && !cellsTouched.containsPoint(new Cell(col, row))) {
                                    cellsTouched.add(new Cell(col, row));
                                    if (gameBoard.getCell(col, row).special > 1 && !containsCell(new Cell(col, row), matchSets)
                                            && !selectedCells.containsPoint(new Cell(col, row))) {
                                        matchSets.add(new CellCount(new Cell(col, row), gameBoard.getCell(col, row).special));
                                    }
                                    if (gameBoard.getCell(col, row).brewCount > 0) {
                                        if (gameBoard.getCell(col, row).brewPreview - 5 >= 0) {
                                            gameBoard.getCell(col, row).brewPreview = gameBoard.getCell(col, row).brewPreview - 5;
                                        } else {
                                            gameBoard.getCell(col, row).brewPreview = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        // Back pauses from Wait, resumes from PauseGame and leaves to "StateLevel" from Intro. It
        // is ignored in other states.
        if (keycode == Input.Keys.BACK) {
            if (state == GameState.Wait) {
                pauseGame();
            } else if (state == GameState.PauseGame) {
                resumeGame();
            } else if (state == GameState.Intro) {
                game.changeState("StateLevel");
            }
        }
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Only the left button is handled. An open dialog takes the touch before anything else.
        if (button == Input.Buttons.LEFT) {
            touchPosition.x = screenX;
            touchPosition.y = screenY;
            game.unprojectTouch(touchPosition);
            if (state == GameState.FinishGame && finishScreen != null) {
                finishScreen.handleTouch((int) touchPosition.x, (int) touchPosition.y);
            } else if (state == GameState.GameOver && gameOverScreen != null) {
                gameOverScreen.handleTouch((int) touchPosition.x, (int) touchPosition.y);
            } else if (state == GameState.PauseGame && pauseScreen != null) {
                pauseScreen.onTouch((int) touchPosition.x, (int) touchPosition.y);
            } else if (state == GameState.Intro && introScreen != null) {
                introScreen.onTouch((int) touchPosition.x, (int) touchPosition.y);
            } else if (levelData.tutorialActive && levelData.tapToContinue) {
                // In a step that waits for a tap, a touch anywhere advances the tutorial in the
                // same way a committed chain does in DisappearingGems.
                levelData.tutorialStep++;
                if (levelData.tutorialStep >= levelData.patterns.size()) {
                    levelData.tutorialActive = false;
                } else {
                    hintCells.clear();
                    Pattern pattern = levelData.patterns.get(levelData.tutorialStep);
                    hintCells = new Pattern();
                    if (pattern.size() > 0) {
                        hintCells.addAll(pattern.subList(0, pattern.size()));
                    }
                }
            } else if (pauseButton.hitTest((int) touchPosition.x, (int) touchPosition.y) && !levelData.tutorialActive) {
                // The pause button is ignored during tutorials.
                pauseGame();
                playSound(SoundEvent.Select);
            } else if (isOnBoard((int) touchPosition.x, (int) touchPosition.y)) {
                // A board touch starts a chain only in Wait and on a selectable cell; any board
                // touch restarts the hint countdown.
                if (state == GameState.Wait) {
                    Cell cell = toCell((int) touchPosition.x, (int) touchPosition.y);
                    if (gameBoard.isSelectable(cell.col, cell.row)) {
                        selectCellAt(cell);
                        state = GameState.SelectedCell;
                    }
                }
                hintTimer = 0.0;
            }
        }
        return false;
    }

    /**
     * Each drag position during selection goes through selectCellAt(), which ignores repeated,
     * off-board and unreachable cells.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        touchPosition.x = screenX;
        touchPosition.y = screenY;
        game.unprojectTouch(touchPosition);
        if (state == GameState.SelectedCell) {
            selectCellAt(toCell((int) touchPosition.x, (int) touchPosition.y));
        }
        return false;
    }

    /**
     * The release cell is offered once more, then the chain is judged. A committed chain costs a
     * move and preloads stateTimer with shortDelay so DisappearingGems acts on the next update;
     * the chain markers are cleared either way.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (button == Input.Buttons.LEFT) {
            touchPosition.x = screenX;
            touchPosition.y = screenY;
            game.unprojectTouch(touchPosition);
            if (state == GameState.SelectedCell) {
                selectCellAt(toCell((int) touchPosition.x, (int) touchPosition.y));
                // In a tutorial the chain must cover as many cells as the step's hint, or it is
                // dropped.
                if (levelData.tutorialActive && !levelData.tapToContinue) {
                    if (selectedCells.size() == hintCells.size()) {
                        moves--;
                        stateTimer = shortDelay;
                        gameBoard.onMoveMade();
                        state = GameState.DisappearingGems;
                    } else {
                        selectedCells.clear();
                        cellsTouched.clear();
                        state = GameState.Wait;
                    }
                } else if (selectedCells.size() > 2) {
                    // Outside tutorials three or more cells commit a move; one or two are dropped.
                    moves--;
                    stateTimer = shortDelay;
                    gameBoard.onMoveMade();
                    state = GameState.DisappearingGems;
                } else {
                    selectedCells.clear();
                    state = GameState.Wait;
                }
                specialEffects.clear();
            }
        }
        return false;
    }

    /**
     * Sets the phase timings and gives selectedCells its list; the constructor runs it before any
     * level starts.
     */
    public void resetState() {
        stateTimer = 0.0;
        shortDelay = 0.3;
        fallDuration = 0.15;
        refreshDelay = 0.7F;
        hintTimer = 0.0;
        finishDelay = 1.0;
        hintDelay = 5.0;
        comboCount = 0;
        moveTimer = 0.0;
        moveDurationLong = 0.3F;
        moveDurationShort = 0.2F;
        selectedCells = new Pattern();
    }

    /**
     * Strict bounds: a point exactly on the board's outer edge is outside.
     */
    private boolean isOnBoard(int screenX, int screenY) {
        float x = screenX;
        if (x > position.x && x < position.x + gameBoard.width * cellWidth) {
            float y = screenY;
            if (y > position.y && y < position.y + gameBoard.height * cellHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Integer division maps a point to a cell: x 250 with the corner at 4 gives (250 - 4) / 80 =
     * 3, and y 300 with the corner at 70 gives 230 / 89 = 2.
     */
    private Cell toCell(int screenX, int screenY) {
        return new Cell((screenX - (int) position.x) / cellWidth, (screenY - (int) position.y) / cellHeight);
    }

    /**
     * Compares coordinates, not object identity, so a new Cell with the same col and row matches.
     */
    private boolean containsCell(Cell cell, List<CellCount> list) {
        for (CellCount entry : list) {
            if (entry.cell.col == cell.col && entry.cell.row == cell.row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry at the cell's coordinates, or null when there is none.
     */
    private CellCount findMatch(Cell cell, List<CellCount> list) {
        for (CellCount entry : list) {
            if (entry.cell.col == cell.col && entry.cell.row == cell.row) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A null hintCells makes render() skip the hint bounce until the next call.
     */
    private void findHint() {
        hintCells = gameBoard.pickMatchGroup();
        if (hintCells.isEmpty()) {
            System.out.println("hint null");
            hintCells = null;
        }
    }

    /**
     * Called by the board when an emptied brew lets its pets go.
     */
    public void playBoardSound() {
        playSound(SoundEvent.LetGo);
    }

    /**
     * Nothing plays while effects are off. LowerTime loops and sets lowTimeRunning; every other
     * event plays once.
     */
    private void playSound(SoundEvent event) {
        if (!soundOn) {
            return;
        }
        switch (event) {
            case Select:
                selectSound.play();
                break;
            case Match:
                matchSound.play();
                break;
            case Disappear:
                disappearSound.play();
                break;
            case Fall:
                fallSound.play();
                break;
            case Explostion:
                explosionSound.play();
                break;
            case Thunder:
                thunderSound.play();
                break;
            case LowerTime:
                lowTimeSound.loop();
                lowTimeRunning = true;
                break;
            case Special:
                specialSound.play();
                break;
            case Complete:
                completeSound.play();
                break;
            case Coin:
                coinSound.play();
                break;
            case Screaming:
                screamSound.play();
                break;
            case Die:
                dieSound.play();
                break;
            case LetGo:
                letGoSound.play();
                break;
            // The spell landing reuses the match sound.
            case WitchEffect:
                matchSound.play();
                break;
            case Yeah:
                yeahSound.play();
                break;
            case Break:
                breakSound.play();
                break;
            default:
                break;
        }
    }

    /**
     * Turning on starts the level's track only when music is enabled and it is not already
     * playing; turning off pauses the track whatever the setting. Kill levels use the second
     * track.
     */
    private void setMusic(boolean on) {
        if (musicOn && on) {
            if (levelData.mode == LevelData.LevelMode.Kill) {
                if (!backgroundMusic2.isPlaying()) {
                    backgroundMusic2.setLooping(true);
                    backgroundMusic2.play();
                }
            } else if (!backgroundMusic.isPlaying()) {
                backgroundMusic.setLooping(true);
                backgroundMusic.play();
            }
        } else if (!on) {
            if (levelData.mode == LevelData.LevelMode.Kill) {
                if (backgroundMusic2.isPlaying()) {
                    backgroundMusic2.pause();
                }
            } else if (backgroundMusic.isPlaying()) {
                backgroundMusic.pause();
            }
        }
    }

    /**
     * Rereads the Music, Effect and Coin preferences, restarts music and returns to the state
     * saved by pauseGame().
     */
    public void resumeGame() {
        active = true;
        musicOn = settings.getBoolean("Music", true);
        soundOn = settings.getBoolean("Effect", true);
        coins = settings.getInteger("Coin", 0);
        setMusic(true);
        state = previousState;
        pauseScreen = null;
    }

    /**
     * Creates the pause dialog, stops music and the low-time loop, and saves the current state for
     * resumeGame().
     */
    private void pauseGame() {
        pauseScreen = new PauseDialog(game, this, levelData.level);
        active = false;
        setMusic(false);
        lowTimeSound.stop();
        // checkLowTime() starts the warning again once the clock runs after Continue.
        lowTimeRunning = false;
        previousState = state;
        state = GameState.PauseGame;
    }

    /**
     * Stops the low-time loop and music and hands score and levelData to the game-over dialog; the
     * GameOver state also stops the board from being drawn.
     */
    private void showGameOver() {
        lowTimeSound.stop();
        setMusic(false);
        gameOverScreen = new GameOverDialog(game, score, levelData, this);
        active = false;
        state = GameState.GameOver;
    }

    /**
     * Same as showGameOver() but with the result dialog and the FinishGame state, under which
     * render() drops the pets with the finish fall.
     */
    private void showFinish() {
        lowTimeSound.stop();
        setMusic(false);
        finishScreen = new LevelResultDialog(game, score, levelData, this);
        active = false;
        state = GameState.FinishGame;
    }

    /**
     * Draws the background of whichever dialog the current state shows.
     */
    @Override
    public void renderBackground() {
        SpriteBatch batch = game.getBatch();
        if (state == GameState.FinishGame && finishScreen != null) {
            finishScreen.drawBackground(batch);
        } else if (state == GameState.GameOver && gameOverScreen != null) {
            gameOverScreen.drawBackground(batch);
        } else if (state == GameState.PauseGame && pauseScreen != null) {
            pauseScreen.drawBackground(batch);
        } else if (state == GameState.Intro && introScreen != null) {
            introScreen.drawBackground(batch);
        }
    }

    /**
     * Draws the current dialog; the finish dialog also gets the overlay particles on top.
     */
    @Override
    public void renderInactive() {
        SpriteBatch batch = game.getBatch();
        if (state == GameState.FinishGame && finishScreen != null) {
            finishScreen.render(batch);
            int overlaySize = overlayEffects.size();
            for (int i = 0; i < overlaySize; i++) {
                overlayEffects.get(i).draw(batch);
            }
        } else if (state == GameState.GameOver && gameOverScreen != null) {
            gameOverScreen.render(batch);
        } else if (state == GameState.PauseGame && pauseScreen != null) {
            pauseScreen.render(batch);
        } else if (state == GameState.Intro && introScreen != null) {
            introScreen.render(batch);
        }
    }

    /**
     * Leaves Intro: drops the intro dialog, passes the booster counts to the board and starts
     * InitialGame, in which update() slides the board in from x 640.
     */
    public void startWithBoosters(int boomCount, int thunderHCount, int thunderVCount) {
        active = true;
        stateTimer = 0.0;
        state = GameState.InitialGame;
        introScreen = null;
        gameBoard.prepareStart(boomCount, thunderHCount, thunderVCount);
        coins = settings.getInteger("Coin", 0);
    }

    /**
     * Resets per-level state and loads the level stored under "CurrentLevel" (1 when absent),
     * first into levelData and then into the board, ending in Intro with the level dialog. It
     * stops lowTimeSound and may start music, so onAssetsLoaded() must have run.
     */
    public void startLevel() {
        infoTexts.clear();
        active = false;
        effectList.clear();
        selectedCells.clear();
        cellsTouched.clear();
        comboCount = 0;
        comboScore = 0;
        settings = Gdx.app.getPreferences("Settings");
        pointsAnimating = false;
        pointsLeaving = false;
        witchActive = false;
        bonusShown = false;
        warnTimer = 0.0;
        witchCount = 0;
        // levelData is loaded before the board, which loads from it.
        int level = settings.getInteger("CurrentLevel", 1);
        coins = settings.getInteger("Coin", 0);
        comboScore = 0;
        autoMoveDelay = 0.2F;
        timed = false;
        levelData.loadLevel(game, level);
        star3Timer = -1.0;
        star2Timer = -1.0;
        star1Timer = -1.0;
        progressTimer = 0.0;
        score = 0;
        displayScore = 0;
        stateTimer = 0.0;
        shakeTimer = 0.0;
        gameBoard.loadLevel(levelData);
        game.hideBanner();
        // A time limit above 0 makes the level timed; timeLeft then starts at that limit.
        if (levelData.timeLimit > 0) {
            timed = true;
        }
        timeLeft = levelData.timeLimit;
        moves = levelData.moveLimit;
        active = false;
        introScreen = new LevelDialog(game, this, levelData);
        state = GameState.Intro;
        musicOn = settings.getBoolean("Music", true);
        setMusic(true);
        lowTimeRunning = false;
        lowTimeSound.stop();
        soundOn = settings.getBoolean("Effect", true);
        missionDone = false;
        // hintCells is a new list filled from the step's pattern, so clearing it at the next step
        // leaves the pattern itself untouched.
        if (levelData.tutorialActive) {
            Pattern pattern = levelData.patterns.get(levelData.tutorialStep);
            hintCells = new Pattern();
            if (pattern.size() > 0) {
                hintCells.addAll(pattern.subList(0, pattern.size()));
            }
        }
        pauseScreen = null;
        gameOverScreen = null;
        finishScreen = null;
    }

    /**
     * Below 10 s the loop starts once; at 10 s or more a running loop stops. At 0 s or less
     * nothing changes, and the end-of-game paths stop the loop.
     */
    private void checkLowTime() {
        if (timed && timeLeft > 0.0) {
            if (timeLeft < 10.0) {
                if (!lowTimeRunning) {
                    playSound(SoundEvent.LowerTime);
                }
            } else if (lowTimeRunning) {
                lowTimeRunning = false;
                lowTimeSound.stop();
            }
        }
    }

    /**
     * Time only runs while the player can act: a move whose removal and fall animations take 2 s
     * costs no time.
     */
    private void updateTimer(double delta) {
        if (!timed) {
            return;
        }
        if (state == GameState.Wait || state == GameState.SelectedCell) {
            timeLeft -= delta;
            checkLowTime();
            if (timeLeft <= 0.0 && state != GameState.TimeFinished) {
                state = GameState.TimeFinished;
            }
        }
    }

    /**
     * Ends the first leg: each point's current screen position becomes its origin and a random
     * ready cell its target, with fixed cells in the level 2 and level 8 tutorial steps. A target
     * already taken by an earlier point is drawn again until it is free or null.
     */
    private void launchPointEffects() {
        if (pointsAnimating) {
            pointsAnimating = false;
            pointsLeaving = true;
            for (int i = 0; i < pointEffects.size(); i++) {
                SpriteAnimation point = pointEffects.get(i);
                double x = Easing.easeOutQuad(moveTimer, point.origin.col * cellWidth + 40,
                        point.target.col - (point.origin.col * cellWidth + 40), moveDurationLong) + position.x;
                double y = Easing.easeOutQuad(moveTimer, point.origin.row * cellHeight + 44,
                        point.target.row - (point.origin.row * cellHeight + 44), moveDurationLong) + position.y;
                point.origin = new Cell((int) x, (int) y);
                point.target = gameBoard.pickRandomReadyCell();
                if (levelData.tutorialActive && levelData.level == 2 && levelData.tutorialStep == 1) {
                    point.target = new Cell(5, 1);
                } else if (levelData.tutorialActive && levelData.level == 8 && levelData.tutorialStep == 1) {
                    point.target = new Cell(2, 4);
                }
                // Avoid sending two points to the same cell.
                if (i > 0 && point.target != null) {
                    boolean taken;
                    do {
                        taken = false;
                        for (int j = 0; j < i; j++) {
                            if (pointEffects.get(j).target.sameAs(point.target)) {
                                point.target = gameBoard.pickRandomReadyCell();
                                taken = true;
                            }
                        }
                    } while (taken && point.target != null);
                }
                // A null target becomes (4, -4); its negative row makes update() drop the point
                // without making a special.
                if (point.target == null) {
                    point.target = new Cell(4, -4);
                }
                moveTimer = 0.0;
            }
        }
    }

    /**
     * Draws three star outlines and fills them in order by displayScore. A reached star is full,
     * growing and shrinking three times over its first pulseDuration; the next star fills from the
     * bottom in proportion. With star1 1000, star2 2000 and displayScore 1500, the second star is
     * round(500 × 47 / 1000) = 24 px tall, from y 834 to 858.
     */
    private void drawStars(SpriteBatch batch) {
        batch.draw(star2, 427.0F, 811.0F, 48.0F, 47.0F);
        batch.draw(star2, 339.0F, 811.0F, 48.0F, 47.0F);
        batch.draw(star2, 251.0F, 811.0F, 48.0F, 47.0F);
        if (displayScore >= levelData.star1Score) {
            starActive.setV2(starActive.getV() + (-47) / (float) starActive.getTexture().getHeight());
            if (star1Timer < 0.0) {
                star1Timer = 0.0;
            }
            // Grows in and out three times during its first pulseDuration seconds, then stays at full
            // size.
            if (star1Timer >= 0.0 && star1Timer <= pulseDuration) {
                int grow = Math.round(Easing.easeOutInRepeat(star1Timer, 0.0F, 4.0F, pulseDuration, 3));
                int growSize = grow * 2;
                batch.draw(starActive, 251 - grow, 811 - grow, growSize + 48, growSize + 47);
            } else {
                batch.draw(starActive, 251.0F, 811.0F, 48.0F, 47.0F);
            }
            if (displayScore >= levelData.star2Score) {
                starActive.setV2(starActive.getV() + (-47) / (float) starActive.getTexture().getHeight());
                if (star2Timer < 0.0) {
                    star2Timer = 0.0;
                }
                if (star2Timer >= 0.0 && star2Timer <= pulseDuration) {
                    int grow = Math.round(Easing.easeOutInRepeat(star2Timer, 0.0F, 4.0F, pulseDuration, 3));
                    int growSize = grow * 2;
                    batch.draw(starActive, 339 - grow, 811 - grow, growSize + 48, growSize + 47);
                } else {
                    batch.draw(starActive, 339.0F, 811.0F, 48.0F, 47.0F);
                }
                if (displayScore >= levelData.star3Score) {
                    starActive.setV2(starActive.getV() + (-47) / (float) starActive.getTexture().getHeight());
                    if (star3Timer < 0.0) {
                        star3Timer = 0.0;
                    }
                    if (star3Timer >= 0.0 && star3Timer <= pulseDuration) {
                        int grow = Math.round(Easing.easeOutInRepeat(star3Timer, 0.0F, 4.0F, pulseDuration, 3));
                        int growSize = grow * 2;
                        batch.draw(starActive, 427 - grow, 811 - grow, growSize + 48, growSize + 47);
                    } else {
                        batch.draw(starActive, 427.0F, 811.0F, 48.0F, 47.0F);
                    }
                } else {
                    double progress = displayScore - levelData.star2Score;
                    double range = levelData.star3Score - levelData.star2Score;
                    int height = (int) Math.round(progress * 47.0 / range);
                    starActive.setV2(starActive.getV() + (-height) / (float) starActive.getTexture().getHeight());
                    batch.draw(starActive, 427.0F, 47 - height + 811, 48.0F, height);
                }
            } else {
                double progress = displayScore - levelData.star1Score;
                double range = levelData.star2Score - levelData.star1Score;
                int height = (int) Math.round(progress * 47.0 / range);
                starActive.setV2(starActive.getV() + (-height) / (float) starActive.getTexture().getHeight());
                batch.draw(starActive, 339.0F, 47 - height + 811, 48.0F, height);
            }
        } else {
            double progress = displayScore;
            double range = levelData.star1Score;
            int height = (int) Math.round(progress * 47.0 / range);
            starActive.setV2(starActive.getV() + (-height) / (float) starActive.getTexture().getHeight());
            batch.draw(starActive, 251.0F, 47 - height + 811, 48.0F, height);
        }
    }

    /**
     * Score levels 1 and 2 also need moves at 0, so on level 2 a score over the first star with 3
     * moves left does not end the level yet. Other modes ask the board and levelData's counters;
     * an unknown mode never passes.
     */
    private boolean checkLevelGoal() {
        boolean reached;
        if (levelData.mode == LevelData.LevelMode.CellType) {
            reached = gameBoard.isCellTypeGoalDone();
        } else if (levelData.mode == LevelData.LevelMode.Kill) {
            reached = gameBoard.isKillGoalDone() && levelData.monsterTwoLeft == 0;
        } else if (levelData.mode == LevelData.LevelMode.Fall) {
            reached = gameBoard.isFallGoalDone() && levelData.boatsLeft == 0 && levelData.keysLeft == 0;
        } else if (levelData.mode == LevelData.LevelMode.Score) {
            reached = score >= levelData.star1Score && (levelData.level > 2 || moves == 0);
        } else if (levelData.mode == LevelData.LevelMode.Block) {
            reached = gameBoard.isBlockGoalDone();
        } else if (levelData.mode == LevelData.LevelMode.Brew) {
            reached = gameBoard.isBrewGoalDone();
        } else {
            reached = false;
        }
        return reached;
    }

    // Decides what follows a settled board; returns false when play simply continues.
    private boolean nextTurn() {
        // When the goal passes on a timed level, the time left becomes moves at one per 3 s: 25 s
        // gives round(8.33) = 8, which the bonus rounds turn into specials. resultValue stores
        // that count.
        boolean handled = true;
        // After the goal, moves left lead to SplashTime the first time and AutoMove afterwards;
        // none lead to BeforeFinish.
        if (missionDone) {
            stateTimer = 0.0;
            if (moves > 0) {
                if (!bonusShown) {
                    infoTexts.add(new Popup(game, comboFont, "Magic Time!", 390.0F, 280.0F, Popup.PopupStyle.Perfect));
                    bonusShown = true;
                    state = GameState.SplashTime;
                } else {
                    state = GameState.AutoMove;
                }
            } else {
                stateTimer = 0.0;
                state = GameState.BeforeFinish;
            }
        } else if (checkLevelGoal()) {
            if (timed) {
                moves = (int) Math.round(timeLeft / 3.0);
            }
            levelData.resultValue = moves;
            missionDone = true;
            stateTimer = 0.0;
            state = GameState.MissionComplete;
        } else if (moves <= 0 && !timed) {
            // stateTimer at -1.3 gives the popup 1.6 s before the game-over dialog.
            infoTexts.add(new Popup(game, comboFont, "No more moves!", 320.0F, 280.0F, Popup.PopupStyle.Perfect));
            stateTimer = -1.3F;
            state = GameState.BeforeGameOver;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Icon-mode cells get a ZoomInOut popup icon at (-32, +9) from the cell's corner; others get
     * an animation placed where render() keeps it: row thunder (-32, +9), column thunder (+5,
     * -32), boom (-23, -23). Special values other than 2, 3 and 4 get nothing.
     */
    public void attachCellEffects(int col, int row) {
        Tile tile = gameBoard.getCell(col, row);
        if (tile.iconMode) {
            if (tile.special == 2) {
                tile.specialIcon = new Popup(game, sprites.get("btn_thunderh"), (int) (position.x + col * cellWidth - 32.0F),
                        (int) (position.y + row * cellHeight + 9.0F), Popup.PopupStyle.ZoomInOut);
            } else if (tile.special == 3) {
                tile.specialIcon = new Popup(game, sprites.get("btn_thunderv"), (int) (position.x + col * cellWidth - 32.0F),
                        (int) (position.y + row * cellHeight + 9.0F), Popup.PopupStyle.ZoomInOut);
            } else if (tile.special == 4) {
                tile.specialIcon = new Popup(game, sprites.get("btn_boom"), (int) (position.x + col * cellWidth - 32.0F),
                        (int) (position.y + row * cellHeight + 9.0F), Popup.PopupStyle.ZoomInOut);
            }
        } else if (tile.special == 2) {
            tile.specialAnim = new SpriteAnimation(game, allPak, "thunderH", (int) (position.x + col * cellWidth - 32.0F),
                    (int) (position.y + row * cellHeight + 9.0F), 0.3F);
        } else if (tile.special == 3) {
            tile.specialAnim = new SpriteAnimation(game, allPak, "thunderV", (int) (position.x + col * cellWidth + 5.0F),
                    (int) (position.y + row * cellHeight - 32.0F), 0.3F);
        } else if (tile.special == 4) {
            tile.specialAnim = new SpriteAnimation(game, allPak, "boom", (int) (position.x + col * cellWidth - 23.0F),
                    (int) (position.y + row * cellHeight - 23.0F), 0.3F);
        }
    }

    public void openUrl() {
        game.openUrl();
    }

    /**
     * The cell is not used; every popup gets the "Type" font.
     */
    private BitmapFont getFont(Cell cell) {
        return fonts.get("Type");
    }

    /**
     * Sends a thunder PetChain rightward and one leftward from the cell, leaving out a side with
     * no cells: at column 0 only the right one starts. The sound plays either way.
     */
    private void fireHorizontalThunder(Cell cell) {
        Cell origin = new Cell(cell);
        if (origin.col < gameBoard.width - 1) {
            PetChain bolt = new PetChain(game, this, spritePak, "thunder", origin, PetChain.Direction.Right, 0.1F,
                    gameBoard.width, gameBoard.height);
            effectList.add(bolt);
        }
        if (origin.col > 0) {
            PetChain bolt = new PetChain(game, this, spritePak, "thunder", origin, PetChain.Direction.Left, 0.1F,
                    gameBoard.width, gameBoard.height);
            effectList.add(bolt);
        }
        playSound(SoundEvent.Thunder);
    }

    /**
     * Same as fireHorizontalThunder() along the column: downward unless on the last row, upward
     * unless on row 0.
     */
    private void fireVerticalThunder(Cell cell) {
        Cell origin = new Cell(cell);
        if (origin.row < gameBoard.height - 1) {
            PetChain bolt = new PetChain(game, this, spritePak, "thunder", origin, PetChain.Direction.Bottom, 0.1F,
                    gameBoard.width, gameBoard.height);
            effectList.add(bolt);
        }
        if (origin.row > 0) {
            PetChain bolt = new PetChain(game, this, spritePak, "thunder", origin, PetChain.Direction.Top, 0.1F,
                    gameBoard.width, gameBoard.height);
            effectList.add(bolt);
        }
        playSound(SoundEvent.Thunder);
    }

    /**
     * One RippleEffect from the cell; effectsFinished() waits for it like a thunder.
     */
    private void fireBoom(Cell cell) {
        Cell origin = new Cell(cell);
        RippleEffect ripple = new RippleEffect(game, this, spritePak, "boom", origin, gameBoard.width, gameBoard.height,
                false);
        effectList.add(ripple);
        playSound(SoundEvent.Explostion);
    }

    /**
     * Loading makes update() poll the asset manager until everything is loaded.
     */
    @Override
    public void start() {
        state = GameState.Loading;
    }

    @Override
    public void onPause() {
        // Not while Loading (sounds and music are not assigned yet) or while a dialog is up (active is
        // false): pausing over the pause dialog would save PauseGame as the state to return to.
        if (active && state != GameState.Loading) {
            pauseGame();
        }
    }

    @Override
    public void onResume() {
        // Restarts the low-time warning when the app returns to a running game during the last 10 s.
        // A game that onPause() paused restarts it on Continue instead.
        if (active && timed && timeLeft > 0.0 && timeLeft < 10.0) {
            playSound(SoundEvent.LowerTime);
        }
    }

    /**
     * The null check covers leaving before onAssetsLoaded() has assigned the sounds.
     */
    @Override
    public void leave() {
        if (lowTimeSound != null) {
            lowTimeSound.stop();
        }
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    /**
     * Mapped to sounds in playSound(): LowerTime loops, the rest play once, WitchEffect reuses the
     * match sound and None plays nothing.
     */
    public enum SoundEvent {
        None,
        Select,
        Fall,
        Match,
        Disappear,
        Explostion,
        Thunder,
        LowerTime,
        Special,
        Complete,
        Break,
        Coin,
        Screaming,
        LetGo,
        Die,
        WitchEffect,
        Yeah
    }

    /**
     * Phases of a level that update() steps through. A move runs SelectedCell, DisappearingGems,
     * DisappearingGems1, DisappearingGems2, DisappearingEffect and FallingCell, then Wait,
     * DisappearingFall, RefreshBoard or an end phase; Pending never lasts past FallingCell's
     * handling.
     */
    public enum GameState {
        Loading,
        Prepare,
        InitialGame,
        Wait,
        SelectedCell,
        DisappearingGems,
        DisappearingGems1,
        DisappearingGems2,
        DisappearingEffect,
        FallingCell,
        TimeFinished,
        FinishGame,
        PauseGame,
        RefreshBoard,
        RefreshBoardOut,
        GameOver,
        DisappearingFall,
        AutoMove,
        AutoMovePoint,
        AutoMovePoint1,
        AutoMovePoint2,
        Intro,
        Pending,
        SplashTime,
        MissionComplete,
        BeforeGameOver,
        BeforeFinish
    }
}
