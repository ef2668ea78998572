/*
 * Callers set the position, the region and optionally the font, padding and text offset. They then
 * call hitTest on a touch and draw on every frame. draw both renders the badge and advances the
 * press timer, so a pressed badge becomes idle again only while it keeps being drawn, and a caller
 * waiting on isIdle must keep drawing it. The static glyph layout is reused by every badge to
 * measure its count.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A button drawn with a region at (x, y), its top-left corner. A hit starts a short press animation
 * (the region shrinks and springs back), and callers act once the button is idle again. With a font
 * set, its count is drawn on it, centred, textOffset below its top edge (the booster buttons).
 */
public class NumberBadge {
	private static GlyphLayout layout = new GlyphLayout();

	private GameApp game;
	private TextureRegion region;
	private int x;
	private int y;
	private int width;
	private int height;
	// extra margin around the region that still counts as a hit
	private int padding;
	private BitmapFont font;
	private int textOffset;
	private int count;
	private boolean pressed;
	private double pressTime;
	/**
	 * Seconds the press lasts; draw uses it both for the scale curve and for the end check.
	 */
	private double pressDuration = 0.2;

	/**
	 * The region starts null, so nothing is drawn until setRegion is called. Until then width and
	 * height are 0, and hitTest can only hit within padding of (x, y).
	 */
	public NumberBadge(GameApp game, int x, int y, int count) {
		this.game = game;
		this.x = x;
		this.y = y;
		this.count = count;
	}

	/** Sets the region, drawn at its own size; null leaves nothing to draw. */
	public void setRegion(TextureRegion region) {
		if (region == null) {
			setRegion(null, 0, 0);
		} else {
			setRegion(region, region.getRegionWidth(), region.getRegionHeight());
		}
	}

	/** Sets the region, drawn and hit-tested at width × height. */
	public void setRegion(TextureRegion region, int width, int height) {
		this.region = region;
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setFont(BitmapFont font) {
		this.font = font;
	}

	public void setTextOffset(int textOffset) {
		this.textOffset = textOffset;
	}

	public void increaseCount() {
		count++;
	}

	public int getCount() {
		return count;
	}

	/** True if (px, py) is on the button or within padding of it; a hit starts the press animation. */
	public boolean hitTest(int px, int py) {
		// Left and top edges are inclusive, right and bottom exclusive: with x 100, width 80 and
		// padding 10, px 90 through 189 hits.
		boolean hit = px >= x - padding && px < x + width + padding
				&& py >= y - padding && py < y + height + padding;
		if (hit) {
			pressed = true;
			// A hit during a running animation restarts it from zero.
			pressTime = 0;
		}
		return hit;
	}

	/** True when no press animation is running. */
	public boolean isIdle() {
		return !pressed;
	}

	/** Drops any press animation, for a menu shown again. */
	public void refresh() {
		pressed = false;
		pressTime = 0;
	}

	/** Advances the press animation and draws the button with game's batch. */
	public void draw() {
		if (pressed) {
			pressTime += Gdx.graphics.getDeltaTime();
			// refresh ends the animation here, so this same draw already uses scale 1.
			if (pressTime >= pressDuration) {
				refresh();
			}
		}
		if (region == null) {
			return;
		}
		float scale = 1;
		if (pressed) {
			// The scale dips to 0.85 at half the duration and returns to 1: at 0.05 s it is 1 −
			// 0.15 × 0.75 ≈ 0.89.
			scale = Easing.easeOutInQuad(pressTime, 1, -0.15f, pressDuration);
		}
		SpriteBatch batch = game.getBatch();
		// The origin at the centre of width × height makes the press shrink towards the middle
		// rather than towards the top-left corner.
		batch.draw(region, x, y, width / 2f, height / 2f, width, height, scale, scale, 0);
		if (font != null) {
			String text = "" + count;
			layout.setText(font, text);
			// The count is centred across the width by its measured size; vertically it only adds
			// textOffset to y, so the caller's offset decides where the text sits.
			font.draw(batch, text, x + (width - layout.width) / 2, y + textOffset);
		}
	}
}
