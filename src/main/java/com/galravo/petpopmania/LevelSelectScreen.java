/*
 * Shows a level-selection screen of 120 level badges spread over ten horizontally scrolled pages,
 * and starts the level the player picks. update runs a small state machine. Loading polls the
 * asset manager and, once it finishes, runs onAssetsLoaded and then assignIcons. StarFade fades
 * the badges in, then scrolls to the page holding the last unlocked level (TransitionLevel) and
 * settles in Wait. The touch handlers track a horizontal drag in dragOffset and snap to a page on
 * release; a short tap stores pendingTarget, which update acts on once that badge reports idle.
 * Unlock flags, star ratings and sound settings are read from the "Settings" preferences.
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
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class LevelSelectScreen extends GameState {

    private ArrayList<String> levelTypes;
    /**
     * Static, so every instance shares it; it only measures the width of the level-number text so
     * render can center it.
     */
    private static GlyphLayout glyphLayout = new GlyphLayout();

    private final int startX = 100;
    private final int columnWidth = 200;    // spacing between levels
    private final int rowHeight = 167;      // spacing between rows

    private final int levelsPerPage = 12;   // 4 x 3

    private double animTime;
    /**
     * After a transition settles this is a multiple of 640, the page stride used throughout; for
     * example, 1280 shows the third page.
     */
    private int scrollBase;                 // scroll offset in pixels
    private float touchStartX;              // location of touch start
    /**
     * Positive when the finger has moved left of where it went down, which shifts the badges left.
     */
    private int dragOffset = 0;             // drag change in view pixels
    private boolean dragging;               // true if dragging

    public enum LevelState {
        Loading, Wait, Fall, StarFade, TransitionLevel,
    }

    private LevelState state = LevelState.Loading;

    private boolean effectsEnabled;

    private TextureAtlas atlas;

    private TextureRegion levelBackground = null;
    private BitmapFont levelFont = null;

    private TextureRegion scoreIcon;
    private TextureRegion brewIcon;
    private TextureRegion blockIcon;
    private TextureRegion killIcon;
    private TextureRegion fallIcon;
    private TextureRegion cellTypeIcon;
    private TextureRegion lockedIcon;

    private TextureRegion star1Active;
    private TextureRegion star1;
    private TextureRegion star2Active;
    private TextureRegion star2;
    private TextureRegion star3Active;
    private TextureRegion star3;

    private TextureRegion levelHeader;

    private TextureRegion pagingActive;
    private TextureRegion pagingInactive;
    private TextureRegion leafLeft;
    private TextureRegion leafRight;
    private TextureRegion starShadow;

    private Sound clickSound;
    private Music backgroundMusic;
    private Preferences prefs;

    private int pageOffset = 0;
    /**
     * Fixed position; its region is set in onAssetsLoaded and cleared in release.
     */
    private NumberBadge homeButton = new NumberBadge(game, 33, 767, 0);

    /**
     * Badge that was pressed but not yet acted on; while it is non-null, touchDown ignores new
     * touches.
     */
    private NumberBadge pendingTarget;

    private Vector3 touchPoint = new Vector3();
    /**
     * col is used as the x and row as the y of the top-left badge on the first page.
     */
    private Cell origin = new Cell(38, 100);

    private double stateTime = 0.0;
    /**
     * Durations in seconds, compared against stateTime, which update accumulates from deltaTime.
     */
    private double fallDuration = 1.4f;
    private double starFadeDuration = 1.5f;
    private double wobblePeriod = 1.2f;
    private double transitionDuration = 0.3f;
    private List<NumberBadge> levelButtons = new ArrayList<NumberBadge>();
    /**
     * Holds one entry per badge in levelButtons order, with -1 meaning locked; render reads it by
     * badge index, so assignIcons must fill it before render leaves Loading.
     */
    private List<Integer> starCounts;
    /**
     * Pixels to scroll during TransitionLevel; positive values move toward later pages.
     */
    private int transitionDistance;

    public LevelSelectScreen (GameApp game) {
        super(game);

        // Creates 10 pages times 12 badges, parked off-screen at -120,-120 until assignIcons
        // positions them.
        for (int i = 0; i < 120; i++) {
            NumberBadge badge = new NumberBadge(this.game, -120, -120, 0);
            levelButtons.add(badge);
        }

        // The capacity is only a hint; the list stays empty until assignIcons fills all 120
        // entries.
        starCounts = new ArrayList<Integer>(levelsPerPage);
    }

    // ------------------ Lifecycle Management ----------------------------------

    // load atlas and background
    @Override
    public void enter () {
        AssetManager assets = game.getAssets();
        // AssetManager.get throws if the asset is not loaded yet, so the atlas must already be
        // loaded when enter runs; everything else is fetched later in onAssetsLoaded.
        atlas = assets.get("all.pak", TextureAtlas.class);

        levelBackground = loadSprite(assets, "background/level_bg.jpg");
        // Crops the region to the 512x768 top-left area and flips it vertically before it becomes
        // the screen background.
        levelBackground.setRegion(0, 0, 512, 768);
        levelBackground.flip(false, true);
        background = levelBackground;
    }

    /**
     Release references to loaded assets.
     */
    @Override
    public void release () {
        // Only these references are cleared; onAssetsLoaded reassigns each of them before the
        // screen draws again.
        levelFont = null;
        clickSound = null;
        backgroundMusic = null;
        prefs = null;
        homeButton.setRegion(null);
        scoreIcon = null;
        lockedIcon = null;
        star1Active = null;
    }

    /** load remaining assets */
    @Override
    public void onAssetsLoaded () {
        // Resets the animation clock and scroll position for a fresh visit; dragOffset is not
        // reset here.
        animTime = 0;
        scrollBase = 0;
        touchStartX = 0;
        AssetManager assets = game.getAssets();

        levelFont = assets.get("fonts/level.fnt", BitmapFont.class);
        clickSound = assets.get("sounds/click.ogg", Sound.class);
        backgroundMusic = assets.get("sounds/menu_background.ogg", Music.class);

        prefs = Gdx.app.getPreferences("Settings");
        // Keys are "Active" plus the 1-based level number; forcing level 1 means the StarFade
        // unlock scan always finds at least one level.
        prefs.putBoolean("Active1", true);		// enforce first level always available

        pendingTarget = null;

        // Music and effects both default to on when the setting has never been saved.
        if (prefs.getBoolean("Music", true)) {
            if (!backgroundMusic.isPlaying()) {
                backgroundMusic.setLooping(true);
                backgroundMusic.play();
            }
        } else {
            if (backgroundMusic.isPlaying()) {
                backgroundMusic.pause();
            }
        }

        effectsEnabled = prefs.getBoolean("Effect", true);

        // pick atlas assets we will use
        scoreIcon = atlas.findRegion("level_type1");
        brewIcon = atlas.findRegion("level_type2");
        blockIcon = atlas.findRegion("level_type3");
        killIcon = atlas.findRegion("level_type4");
        fallIcon = atlas.findRegion("level_type5");
        cellTypeIcon = atlas.findRegion("level_type6");
        lockedIcon = atlas.findRegion("level_type0");

        star1Active = atlas.findRegion("star1_active");
        star1 = atlas.findRegion("star1");
        star2Active = atlas.findRegion("star2_active");
        // Moves V2 to 47 texels above V (dividing by the texture height converts pixels to
        // normalized coordinates), so the region is 47 texels tall and samples its rows in reverse
        // order.
        star2Active.setV2(star2Active.getV() + (-47) / (float) star2Active.getTexture().getHeight());
        star2 = atlas.findRegion("star2");
        star3Active = atlas.findRegion("star3_active");
        star3 = atlas.findRegion("star3");

        pagingInactive = atlas.findRegion("paging");
        pagingActive = atlas.findRegion("paging_active");
        levelHeader = atlas.findRegion("level_header");
        leafLeft = atlas.findRegion("leaf_left");
        leafRight = atlas.findRegion("leaf_right");
        starShadow = atlas.findRegion("star_shadow");

        // assign home button icon
        AtlasRegion button = assets.get("button.pak", TextureAtlas.class).findRegion("btn_home");
        homeButton.setRegion(button);

        prefs.flush();
        // Input is routed here only once assets are ready; touchDown also refuses touches while
        // still Loading.
        Gdx.input.setInputProcessor(this);
        game.showBanner();
    }

    @Override
    public void update (double deltaTime) {
        if (state == LevelState.Loading) {
            // AssetManager.update loads a step per call and returns true only when the whole queue
            // is done.
            if (game.getAssets().update()) {
                // onAssetsLoaded must run first because it sets prefs and the icon regions that
                // assignIcons reads.
                onAssetsLoaded();
                assignIcons();
                stateTime = 0;
                state = LevelState.StarFade;
            }
            // The early return skips pendingTarget handling and the wobble clock for every Loading
            // frame.
            return;
        } else if (state == LevelState.Wait) {
            // do nothing
        } else if (state == LevelState.Fall) {
            stateTime += deltaTime;
            if (stateTime >= fallDuration) {
                stateTime = 0;
                state = LevelState.StarFade;
            }
        } else if (state == LevelState.StarFade) {
            stateTime += deltaTime;
            if (stateTime >= starFadeDuration) {
                stateTime = 0;
                int lastLevel = 120;
                for (int i = 1; i <= 120; i++) {
                    // Counts consecutive active levels from the first; the first inactive key ends
                    // the run. If all 120 are active the loop never breaks and lastLevel stays 120.
                    if (!prefs.getBoolean("Active" + (pageOffset + i), false)) {
                        lastLevel = i - 1;
                        break;
                    }
                }

                // compute page transition distance
                int page = (lastLevel - 1) / levelsPerPage;
                transitionDistance = page * 640;
                if (transitionDistance > 0) {
                    state = LevelState.TransitionLevel;
                } else {
                    state = LevelState.Wait;
                }
            }
        } else if (state == LevelState.TransitionLevel) {
            stateTime += deltaTime;
            if (stateTime >= transitionDuration) {
                state = LevelState.Wait;
                stateTime = 0;
                // Folds the drag and the transition into scrollBase, so layoutLevels(0) puts the
                // badges exactly where the last interpolated frame left them.
                scrollBase += dragOffset + transitionDistance;
                // scrollBase/640 is already integer division, so the result truncates toward zero:
                // 1290 becomes 2, then 1280.
                scrollBase = Math.round(scrollBase/640) * 640;
                dragOffset = 0;
                layoutLevels(0);
            } else {
                // Interpolates linearly from 0 to transitionDistance; layoutLevels subtracts this
                // on top of scrollBase and dragOffset, so the badges slide smoothly.
                int dx = Math.round(Easing.easeLinear(stateTime, 0, transitionDistance, transitionDuration));
                layoutLevels(dx);
            }
        }

        // handle the selection once the pressed button is idle
        if (pendingTarget != null && pendingTarget.isIdle()) {
            if (pendingTarget == homeButton) {
                if (backgroundMusic.isPlaying()) {
                    backgroundMusic.pause();
                }
                game.changeState("StateMenu");
            } else {
                // The list index is 0-based; adding 1 gives the level number shown on the badge.
                int level = levelButtons.indexOf(pendingTarget) + 1;

                // only start the game if level is active
                if (prefs.getBoolean("Active" + (pageOffset + level), false)) {
                    // Saved and flushed before switching state, so the next state can read
                    // CurrentLevel from preferences.
                    prefs.putInteger("CurrentLevel", level + pageOffset);
                    prefs.flush();

                    if (backgroundMusic.isPlaying()) {
                        backgroundMusic.pause();
                    }

                    game.changeState("StateGame");
                }
            }
            pendingTarget = null;
        }

        animTime += deltaTime;
        // Keeps animTime within [0, wobblePeriod) by subtracting one period instead of resetting
        // it.
        if (animTime >= wobblePeriod) {
            animTime -= wobblePeriod;
        }
    }

    private void layoutLevels (int dx) {
        for (int page = 0; page < 10; page++) {
            // With scrollBase at 640, no drag and dx 0, the second page's baseX equals origin.col,
            // so the current page always lines up with the origin.
            int baseX = (origin.col + page * 640) - scrollBase - dragOffset - dx;
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 3; column++) {
                    // 4 rows x 3 columns per page, e.g. page 2, row 1, column 2 gives 29.
                    int levelNumber = row * 3 + column + page * levelsPerPage;
                    NumberBadge badge = levelButtons.get(levelNumber);
                    badge.setPosition(baseX + (column * columnWidth), origin.row + (row * rowHeight));
                }
            }
        }
    }

    @Override
    public void render () {
        SpriteBatch batch = game.getBatch();
        if (state == LevelState.Loading) { return; }

        batch.draw(levelHeader, 0, 0);

        // draw level badges
        int pageNumber = scrollBase / 640;

        // All 120 badges are drawn every frame, including those on off-screen pages.
        for (int page = 0; page < 10; page++) {
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 3; column++) {
                    int levelNumber = row * 3 + column + page * levelsPerPage;
                    NumberBadge badge = levelButtons.get(levelNumber);

                    // fade in faded levels
                    float alpha = 1.0f;
                    if (state == LevelState.StarFade) {
                        // Alpha ramps from 0 to 1 as stateTime reaches starFadeDuration.
                        alpha = (float)(stateTime/starFadeDuration);
                    }
                    batch.setColor(1, 1, 1, alpha);

                    // draw level star rating [0..3]
                    badge.draw();
                    int stars = starCounts.get(levelNumber);
                    // A star count of -1 marks a locked level, which draws no stars.
                    if (stars >= 0) {
                        int x = badge.getX();

                        int y = badge.getY() - 3;

                        batch.draw(starShadow, x + 31, y + 11);

                        if (stars >= 1) {
                            batch.draw(star1Active, x + 31, y + 16);
                        } else {
                            batch.draw(star1, x + 31, y + 16);
                        }

                        if (stars >= 2) {
                            batch.draw(star2Active, x + 60, y - 2);
                        } else {
                            batch.draw(star2, x + 60, y - 2);
                        }

                        if (stars >= 3) {
                            batch.draw(star3Active, x + 103, y + 12);
                        } else {
                            batch.draw(star3, x + 103, y + 12);
                        }
                    }

                    // draw level number
                    glyphLayout.setText(levelFont, "" + (levelNumber+1+pageOffset));
                    levelFont.draw(batch, "" + (levelNumber + pageOffset + 1), badge.getX() + 83 - glyphLayout.width/2, badge.getY() + 91);
                    // Restores an opaque white tint so the next draws are not faded.
                    batch.setColor(1, 1, 1, 1);
                }
            }

            if (page == pageNumber) {
                // Paging dots start at x 188 and are spaced 27 pixels apart, with one dot per
                // page.
                batch.draw(pagingActive, 188+page*27, 811);
            } else {
                batch.draw(pagingInactive, 188+page*27, 811);
            }
        }

        // side decorations
        batch.draw(leafLeft, 0, 709);
        batch.draw(leafRight, 456, 709);

        // buttons
        homeButton.draw();
    }

    /**
     * Positions all badges at scroll 0 and picks each icon and star count from prefs; must run
     * after onAssetsLoaded.
     */
    private void assignIcons () {
        // Entries are read at levelNumber + pageOffset; a type that matches none of the six names
        // leaves the badge's current region unchanged.
        levelTypes = LevelData.listLevelModes();
        starCounts.clear();

        // position badges and pick icons by level type and unlock state
        for (int page = 0; page < 10; page++) {
            int baseX = origin.col + page * 640;
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 3; column++) {
                    int levelNumber = row * 3 + column + page * levelsPerPage;
                    NumberBadge badge = levelButtons.get(levelNumber);
                    // Places the badges at the unscrolled layout, matching layoutLevels with
                    // scrollBase, dragOffset and dx all at 0.
                    badge.setPosition(baseX + (column * columnWidth), origin.row + (row * rowHeight));

                    if (prefs.getBoolean("Active" + (pageOffset + levelNumber + 1), false)) {
                        String levelType = levelTypes.get(levelNumber + pageOffset);
                        if (levelType.equals("Score")) {
                            badge.setRegion(scoreIcon);
                        } else if (levelType.equals("Brew")) {
                            badge.setRegion(brewIcon);
                        } else if (levelType.equals("Block")) {
                            badge.setRegion(blockIcon);
                        } else if (levelType.equals("CellType")) {
                            badge.setRegion(cellTypeIcon);
                        } else if (levelType.equals("Fall")) {
                            badge.setRegion(fallIcon);
                        } else if (levelType.equals("Kill")) {
                            badge.setRegion(killIcon);
                        }

                        // lookup star rating
                        starCounts.add(prefs.getInteger("Star" + (levelNumber + 1 + pageOffset), 0));
                    } else {
                        badge.setRegion(lockedIcon);
                        starCounts.add(-1);
                    }
                }
            }
        }
    }

    private void playClick () {
        if (effectsEnabled) {
            clickSound.play();
        }
    }

    // change the selection in response to touch, set dragging to true
    @Override
    public boolean touchDown (int x, int y, int pointer, int button) {
        if (button != Input.Buttons.LEFT) return false;      // primary button only

        // Ignores touches while a selection is pending or assets are still loading.
        if ((pendingTarget != null) || (state == LevelState.Loading)) return false;

        touchPoint.x = x;
        touchPoint.y = y;
        game.unprojectTouch(touchPoint);

        // see if user selected home button
        boolean homeSelected = homeButton.hitTest((int)touchPoint.x, (int)touchPoint.y);
        if (homeSelected) {
            playClick();
            pendingTarget = homeButton;
            return false;
        }

        // dragging mode
        dragging = true;
        // Stored in view coordinates after unprojection, the same space touchDragged compares
        // against.
        touchStartX = touchPoint.x;

        return false;
    }

    @Override
    public boolean touchUp (int x, int y, int pointer, int button) {
        if (button != Input.Buttons.LEFT) return false;      // primary button only
        if (!dragging) return false;

        touchPoint.x = x;
        touchPoint.y = y;
        game.unprojectTouch(touchPoint);

        // A release during TransitionLevel starts nothing and leaves dragOffset as it is.
        boolean canTransition = (state == LevelState.Wait) || (state == LevelState.StarFade);
        if (canTransition && dragging) {
            // A drag of more than 100 pixels turns the page unless the view is already at the
            // first or last page. dragOffset 150 gives a distance of 490, so the total scroll is
            // 640; dragOffset -150 gives -490, so the total is -640. Otherwise the view snaps back
            // by -dragOffset.
            if (dragOffset > 100 && scrollBase < 640*9) {
                transitionDistance = 640 - dragOffset;
            } else if (dragOffset < -100 && scrollBase > 0) {
                transitionDistance = -(dragOffset + 640);
            } else {
                transitionDistance = -dragOffset;
            }
            stateTime = 0;
            state = LevelState.TransitionLevel;

            // Movement under 20 pixels counts as a tap; the snap-back transition still runs, and
            // the first badge hit becomes the pending selection.
            if (Math.abs(dragOffset) < 20) {
                for (int i = 0; i < 120; i++) {
                    if (levelButtons.get(i).hitTest((int)touchPoint.x, (int)touchPoint.y)) {
                        pendingTarget = levelButtons.get(i);
                        playClick();
                        break;
                    }
                }
            }
        }

        // Cleared on every left-button release, even when no transition started.
        dragging = false;

        return false;
    }

    @Override
    public boolean touchDragged (int x, int y, int pointer) {
        touchPoint.x = x;
        touchPoint.y = y;
        game.unprojectTouch(touchPoint);

        if (dragging) {
            dragOffset = (int)(touchStartX - touchPoint.x);
            // Repositions every badge right away so the page follows the finger.
            layoutLevels(0);
        }

        return false;
    }

    // Android back key to take us to menu
    @Override
    public boolean keyDown (int keycode) {
        if (keycode == Input.Keys.BACK) {
            // Sets Wait before switching to the menu; unlike the home-button path, this ignores
            // any pending selection.
            state = LevelState.Wait;
            game.changeState("StateMenu");
        }
        return false;
    }

    /** return to the loading state and resume music if enabled */
    @Override
    public void start () {
        state = LevelState.Loading;
        // prefs is null until onAssetsLoaded has run once.
        if (prefs != null && prefs.getBoolean("Music", true) && !backgroundMusic.isPlaying()) {
            backgroundMusic.setLooping(true);
            backgroundMusic.play();
        }
    }

    @Override
    public void leave () {
        // Pauses rather than stops the music, so start can resume it on the next visit.
        if (backgroundMusic.isPlaying()) {
            backgroundMusic.pause();
        }
    }
}
