/*
 * Draws a chain effect that starts at one board cell and sweeps in one direction, hitting each new
 * cell it passes. The constructor turns startCell into screen coordinates, sets each frame's
 * origin and rotation for the direction, and spreads the frames evenly over duration. update,
 * called once per frame, advances the frame index and moves an eased hit point along the travel
 * axis. It converts that point back to a cell and calls screen.hitCell for unvisited in-bounds
 * cells. The sprite stays at a fixed position; only the hit point moves. isFinished reports true
 * once duration has passed.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public class PetChain implements Animatable {
  public enum Direction {
    None,
    Left,
    Top,
    Right,
    Bottom
  }
  private GameApp game;
  private PetGameScreen screen;
  private Array<Sprite> frames;
  private float elapsed = 0;
  private int currentIndex = 0;
  private Cell startCell;
  private Direction direction;
  /**
   * Total length of the effect in seconds; it sets both the frame interval and the easing span.
   */
  public  double duration = 0.8f;
  public  double elapsedTime = 0;
  /**
   * Pixels subtracted from the eased travel distance before it is converted to a cell.
   */
  private final int pieceOffset = 54;
  /**
   * Cells already hit. It is seeded with startCell, so the chain never hits its own starting cell.
   */
  private Pattern visitedCells;
  private int columns;
  private int rows;
  private Cell position;
  private int frameWidth = 0;
  private float interval;

  public PetChain(GameApp game, PetGameScreen screen, TextureAtlas atlas, String prefix, Cell startCell,
    Direction direction, float duration, int columns, int rows) {
    visitedCells = new Pattern();
    this.game = game;
    this.screen = screen;
    this.startCell = startCell;
    this.direction = direction;
    this.columns = columns;
    this.rows = rows;
    this.interval = duration;

    visitedCells.add(startCell);

    // Find start position according to direction
    this.position = new Cell((int) (screen.position.x + startCell.col * screen.cellWidth),
      (int) (screen.position.y + startCell.row * screen.cellHeight));

    // The start point is moved to the cell centre on the travel axis. When the start cell is the
    // board's edge cell behind the direction of travel, it is moved a further half cell to that
    // outer edge (for example, Left from the last column ends on the right border).
    if (this.direction == Direction.Left) {
      this.position.col += screen.cellWidth / 2;

      if (this.startCell.col == this.columns - 1) {
        this.position.col += screen.cellWidth / 2;
      }
    } else if (this.direction == Direction.Right) {
      this.position.col += screen.cellWidth / 2;

      if (this.startCell.col == 0) {
        this.position.col -= screen.cellWidth / 2;        
      }
    } else if (this.direction == Direction.Top) {
      this.position.row += screen.cellHeight / 2;
      if (this.startCell.row == this.rows - 1) {
        this.position.row += screen.cellHeight / 2;
      }
    } else if (this.direction == Direction.Bottom) {
      this.position.row += screen.cellHeight / 2;
      if (this.startCell.row == 0) {
        this.position.row -= screen.cellHeight / 2;
      }
    }

    this.frames = atlas.createSprites(prefix);

    // Half the frame width is the pivot for the vertical directions; both values stay 0 when the
    // atlas has no frames.
    int offset = 0;
    if (this.frames.size > 0) {
      offset = (int)this.frames.get(0).getWidth() / 2;
      frameWidth = (int)this.frames.get(0).getWidth();
    }

    // Frames are spread evenly over duration; for example, 8 frames gives 0.1 s each. With no
    // frames the division gives infinity, so update returns at once.
    this.interval = (float)(this.duration / this.frames.size);

    for (int i = 0; i < this.frames.size; i++) {
      // Rotation per direction: Right -90, Left 90, Top 180, Bottom unrotated.
      if (direction == Direction.Right) {
        this.frames.get(i).setOrigin(0, frameWidth);
        this.frames.get(i).setRotation(-90);
      } else if (direction == Direction.Left) {
        this.frames.get(i).setOrigin(0, 0);
        this.frames.get(i).setRotation(90);
      } else if (direction == Direction.Bottom) {
        this.frames.get(i).setOrigin(offset, 0);
      } else if (direction == Direction.Top) {
        this.frames.get(i).setOrigin(offset, 0);
        this.frames.get(i).setRotation(180);
      }
    }
  }

  @Override
  public void update() {
    
    SpriteBatch batch = this.game.getBatch();
    elapsedTime += Gdx.graphics.getDeltaTime();

    elapsed += Gdx.graphics.getDeltaTime();
    // The loop can skip several frames when a single delta spans more than one interval.
    while (elapsed > interval) {
      elapsed -= interval;
      currentIndex++;
    }
    // Once the last frame has played, no more drawing or hits happen, even if elapsedTime is still
    // below duration.
    if (currentIndex >= frames.size) {
      // All frames shown
      return;
    }

    // Eased travel distance in pixels, starting at 40 and moving toward 40 + 960 over duration.
    int movingDelta = MathUtils.floor(Easing.easeOutQuad(elapsedTime, 40, 960.0f, duration));

    int x = startCell.col;
    int y = startCell.row;

    if (this.direction == Direction.Right) {
      this.frames.get(currentIndex).setPosition(position.col + frameWidth, position.row - (frameWidth - screen.cellWidth)/2 + 25);
      // Turns the hit point into a column; with cellWidth 80, a start 40 px into column 0 and
      // movingDelta 200, (40 + 200 - 54) / 80 gives column 2.
      x = (int) (position.col + movingDelta - pieceOffset - screen.position.x) / screen.cellWidth;
    } else if (this.direction == Direction.Left) {
      this.frames.get(currentIndex).setPosition(position.col + pieceOffset, position.row - (frameWidth - screen.cellWidth)/2 + 25);
      x = (int) (position.col - (movingDelta - pieceOffset) - screen.position.x) / screen.cellWidth;
    } else if (this.direction == Direction.Bottom) {
      this.frames.get(currentIndex).setPosition(position.col - (frameWidth - screen.cellWidth)/2, position.row - pieceOffset);
      y = (int) (position.row + movingDelta - pieceOffset - screen.position.y) / screen.cellHeight;
    } else if (this.direction == Direction.Top) {
      this.frames.get(currentIndex).setPosition(position.col - (frameWidth - screen.cellWidth) / 2, position.row + pieceOffset);
      y = (int) (position.row - (movingDelta - pieceOffset) - screen.position.y) / screen.cellHeight;
    } 

    // Cell takes column then row.
    Cell cell = new Cell(x, y);
    // Only in-bounds cells not yet visited are selected, so each cell is passed to hitCell at
    // most once per chain.
    if (x >= 0 && x < columns && y >= 0 && y < rows && !visitedCells.containsPoint(cell)) {
      visitedCells.add(cell);
      screen.hitCell(cell, true);
    }

    // The current frame is drawn every frame, whether or not a cell was hit.
    this.frames.get(currentIndex).draw(batch);
  }

  @Override
  public boolean isFinished() {
    // Strictly greater, so the effect counts as running on the frame where elapsedTime equals
    // duration.
    return this.elapsedTime > this.duration;
  }
}
