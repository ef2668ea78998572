/*
 * An owner creates a popup, calls draw on every frame and drops it once isFinished is true. draw
 * both advances the clock and renders, so the animation moves on only while it is drawn, and a
 * finished popup draws nothing more. Styles that end cap their time at the end of the curve, so
 * the last drawn frame lands on the target. ZoomInOut and ZoomStar never set finished. type is set
 * only by the flying constructor.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A region or a text shown centred on a point and animated by draw. A score text (no style) rises
 * and ends; Perfect zooms in, holds and ends; ZoomFall grows as it drops away and ends; ZoomInOut
 * pulses until its owner drops it; ZoomStar pops in and stays. The flying form moves a text from
 * one point to another (drawn from its top-left corner, like the counter it flies to) and ends;
 * its type tells the owner what the arrival means.
 */
public class Popup {
	public enum PopupStyle {
		Perfect, ZoomFall, ZoomInOut, ZoomStar
	}

	private static GlyphLayout layout = new GlyphLayout();

	public int type;

	private GameApp game;
	private TextureRegion region;
	private BitmapFont font;
	private String text;
	private float x;
	private float y;
	private float targetX;
	private float targetY;
	private boolean flying;
	// null for the rising score text
	private PopupStyle style;
	/**
	 * Seconds since the first draw; it starts at 0 and grows only inside draw.
	 */
	private double time;
	private boolean finished;

	public Popup(GameApp game, TextureRegion region, float x, float y, PopupStyle style) {
		this.game = game;
		this.region = region;
		this.x = x;
		this.y = y;
		this.style = style;
	}

	public Popup(GameApp game, BitmapFont font, String text, float x, float y, PopupStyle style) {
		this.game = game;
		this.font = font;
		this.text = text;
		this.x = x;
		this.y = y;
		this.style = style;
	}

	/** A score text that rises from (x, y) and ends. */
	public Popup(GameApp game, BitmapFont font, String text, float x, float y) {
		this(game, font, text, x, y, null);
	}

	/** A text that flies from (x1, y1) to (x2, y2) and ends. */
	public Popup(GameApp game, BitmapFont font, String text, float x1, float y1, float x2, float y2, int type) {
		this(game, font, text, x1, y1, null);
		this.targetX = x2;
		this.targetY = y2;
		this.flying = true;
		this.type = type;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public boolean isFinished() {
		return finished;
	}

	/** Advances the animation and draws with game's batch; a finished popup draws nothing. */
	public void draw() {
		if (finished) {
			return;
		}
		time += Gdx.graphics.getDeltaTime();
		float drawX = x;
		float drawY = y;
		float scale = 1;
		if (flying) {
			// Clamping t holds the text at the target; past 0.8 s easeOutQuad would turn back
			// towards the start.
			double t = Math.min(time, 0.8);
			drawX = Easing.easeOutQuad(t, x, targetX - x, 0.8);
			drawY = Easing.easeOutQuad(t, y, targetY - y, 0.8);
			// finished is set after the position is computed, but the check below returns before
			// drawing, so the frame that reaches the end is not drawn.
			finished = time >= 0.8;
		} else if (style == null) {
			// Rises 50 pixels in 0.8 s; y grows downwards, so a negative change moves it up.
			drawY = Easing.easeOutQuad(Math.min(time, 0.8), y, -50, 0.8);
			finished = time >= 0.8;
		} else if (style == PopupStyle.Perfect) {
			// Grows from 0.2 to full size in 0.3 s, then holds at 1 until 1.2 s.
			scale = Easing.easeOutQuad(Math.min(time, 0.3), 0.2f, 0.8f, 0.3);
			finished = time >= 1.2;
		} else if (style == PopupStyle.ZoomFall) {
			double t = Math.min(time, 0.6);
			// Over 0.6 s the scale grows from 1 to 1.5 while y accelerates 300 pixels down: at 0.3
			// s the scale is 1.375 and y has moved 75.
			scale = Easing.easeOutQuad(t, 1, 0.5f, 0.6);
			drawY = Easing.easeInQuad(t, y, 300, 0.6);
			finished = time >= 0.6;
		} else if (style == PopupStyle.ZoomInOut) {
			// time % 1.0 repeats a one-second pulse up to 1.15 and back, with no end.
			scale = Easing.easeOutInQuad(time % 1.0, 1, 0.15f, 1.0);
		} else if (style == PopupStyle.ZoomStar) {
			// The cubic ease pops in faster than Perfect's quadratic; once at 1 the scale stays
			// there.
			scale = Easing.easeOutCubic(Math.min(time, 0.3), 0.2f, 0.8f, 0.3);
		}
		if (finished) {
			return;
		}

		SpriteBatch batch = game.getBatch();
		if (region != null) {
			float w = region.getRegionWidth();
			float h = region.getRegionHeight();
			// The region is centred on (drawX, drawY) and scales around its own centre.
			batch.draw(region, drawX - w / 2, drawY - h / 2, w / 2, h / 2, w, h, scale, scale, 0);
		} else if (flying) {
			// Drawn unscaled and not centred, so both the start and the target points are top-left
			// corners.
			font.draw(batch, text, drawX, drawY);
		} else {
			font.getData().setScale(scale);
			layout.setText(font, text);
			// Centred by a layout measured at the current scale, so the text grows around its
			// centre point.
			font.draw(batch, text, drawX - layout.width / 2, drawY - layout.height / 2);
			// Resets the scale because the font object may be used for other drawing after this.
			font.getData().setScale(1);
		}
	}
}
