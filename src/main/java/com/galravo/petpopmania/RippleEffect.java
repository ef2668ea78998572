/*
 * The screen drives it as an Animatable: update is called on every frame, advances the clock and
 * draws, and isFinished tells the screen when to drop it. As the ring reaches each cell it reports
 * the cell back through hitCell(cell, true), and reachedCells keeps any cell from being hit twice.
 * Board position and cell size come from the screen and are read in the constructor and in update.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

/**
 * The boom: its frames play once over the origin cell while a ring grows from the origin's centre,
 * selecting each cell of the 3×3 block around the origin once as the ring reaches it.
 */
public class RippleEffect implements Animatable {
	private GameApp game;
	private PetGameScreen screen;
	private Array<Sprite> frames;
	private Cell origin;
	private int columns;
	private int rows;
	private boolean includeOrigin;
	private Pattern reachedCells;
	private float maxRadius;
	/**
	 * Public, so the owner may read or change it; the ring timing, the frame timing and isFinished
	 * are all derived from it.
	 */
	public  double duration = 0.6;
	public  double elapsedTime = 0;

	/**
	 * columns and rows bound the board. With includeOrigin the origin cell is selected too; the boom
	 * passes false, as its preview leaves the centre out.
	 */
	public RippleEffect(GameApp game, PetGameScreen screen, TextureAtlas atlas, String prefix, Cell origin,
			int columns, int rows, boolean includeOrigin) {
		this.game = game;
		this.screen = screen;
		this.origin = origin;
		this.columns = columns;
		this.rows = rows;
		this.includeOrigin = includeOrigin;
		this.reachedCells = new Pattern();
		// The ring has passed the diagonal neighbours' centres, and so the whole block, at this radius.
		this.maxRadius = (float) Math.sqrt(screen.cellWidth * screen.cellWidth + screen.cellHeight * screen.cellHeight) + 1;

		// Centre of the origin cell in pixels; every frame sprite is centred on it, whatever the
		// sprite's size.
		float centerX = PetGameScreen.position.x + origin.col * screen.cellWidth + screen.cellWidth / 2;
		float centerY = PetGameScreen.position.y + origin.row * screen.cellHeight + screen.cellHeight / 2;
		this.frames = atlas.createSprites(prefix);
		for (int i = 0; i < frames.size; i++) {
			frames.get(i).setPosition(centerX - frames.get(i).getWidth() / 2, centerY - frames.get(i).getHeight() / 2);
		}
	}

	@Override
	public void update() {
		SpriteBatch batch = game.getBatch();
		elapsedTime += Gdx.graphics.getDeltaTime();

		// The ring takes the first half of the duration to reach the corners of the block. A long step
		// still selects every cell the ring has passed, so the whole block is hit before isFinished.
		float radius = Easing.easeOutQuad(Math.min(elapsedTime, duration / 2), 0, maxRadius, duration / 2);
		// Cells next to a board edge get fewer neighbours, because positions off the board are
		// skipped rather than clamped. With 60 by 80 cells maxRadius is 101, so the side
		// neighbours at 60 and 80 are reached before the diagonal ones at 100.
		for (int col = origin.col - 1; col <= origin.col + 1; col++) {
			for (int row = origin.row - 1; row <= origin.row + 1; row++) {
				Cell cell = new Cell(col, row);
				if (col < 0 || col >= columns || row < 0 || row >= rows || reachedCells.containsPoint(cell)
						|| (!includeOrigin && cell.sameAs(origin))) {
					continue;
				}
				float dx = (col - origin.col) * screen.cellWidth;
				float dy = (row - origin.row) * screen.cellHeight;
				// Compares squared distances to skip a square root; the distance runs between cell
				// centres in pixels.
				if (dx * dx + dy * dy <= radius * radius) {
					// The cell is recorded before hitCell is called, so later frames skip it.
					reachedCells.add(cell);
					screen.hitCell(cell, true);
				}
			}
		}

		// Each frame gets an equal share of the duration; after the last one nothing is drawn.
		int frameIndex = (int) (elapsedTime / duration * frames.size);
		if (frameIndex < frames.size) {
			frames.get(frameIndex).draw(batch);
		}
	}

	@Override
	public boolean isFinished() {
		return this.elapsedTime > this.duration;
	}
}
