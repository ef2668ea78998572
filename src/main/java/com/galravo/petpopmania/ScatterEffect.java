/*
 * Each shard starts at one point with its own velocity. Every update adds gravity to its vertical
 * speed, moves it by speed × delta and draws it with an alpha that falls linearly from 1 to 0 over
 * the duration. As an Animatable it is advanced and drawn by the same update call, and the screen
 * drops it once isFinished is true.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

/**
 * The "s_..." shards of a broken ice, chain, locker or killed monster flying apart from one point,
 * falling and fading out. points, tag and cell are left for the screen to read once it is finished.
 */
public class ScatterEffect implements Animatable {
	public int points = 0;
	public int tag = 0;
	public Cell cell;

	private GameApp game;
	private Array<Sprite> shards;
	private float[] speedX;
	private float[] speedY;
	/**
	 * Pixels per second squared, added to speedY on every update; it is positive because y grows
	 * downwards.
	 */
	private final float gravity = 900;
	private double duration = 0.6;
	private double elapsedTime = 0;

	/**
	 * With cornerIsCellTopLeft, (x, y) is the top-left corner of an 80x89 cell and the shards start
	 * from its centre. Otherwise (x, y) is the centre itself.
	 */
	public ScatterEffect(GameApp game, TextureAtlas atlas, String name, int x, int y, boolean cornerIsCellTopLeft) {
		this.game = game;
		if (cornerIsCellTopLeft) {
			// Half of 80 by 89, with the height halved in whole pixels: 89 / 2 is 44.
			x += 40;
			y += 44;
		}
		this.shards = atlas.createSprites(name);
		this.speedX = new float[shards.size];
		this.speedY = new float[shards.size];

		for (int i = 0; i < shards.size; i++) {
			Sprite shard = shards.get(i);
			shard.setPosition(x - shard.getWidth() / 2, y - shard.getHeight() / 2);
			// Shards spread around the circle, each at its own angle and speed, and are thrown a
			// little upwards (y grows downwards) before gravity pulls them down.
			float angle = MathUtils.PI2 * i / shards.size + MathUtils.random(-0.3f, 0.3f);
			float speed = MathUtils.random(120f, 240f);
			speedX[i] = MathUtils.cos(angle) * speed;
			// Subtracting 200 throws every shard upwards; even one aimed straight down starts at
			// speed − 200, between −80 and 40.
			speedY[i] = MathUtils.sin(angle) * speed - 200;
		}
	}

	@Override
	public void update() {
		SpriteBatch batch = game.getBatch();
		float delta = Gdx.graphics.getDeltaTime();
		elapsedTime += delta;
		// Once the duration is reached, nothing is moved or drawn, so a later update does nothing.
		if (elapsedTime >= duration) {
			return;
		}

		// Drawing happens here, so update also serves as render.
		float alpha = (float) (1 - elapsedTime / duration);
		for (int i = 0; i < shards.size; i++) {
			// The speed is updated before the move, so this step already uses the speed with
			// gravity added.
			speedY[i] += gravity * delta;
			shards.get(i).translate(speedX[i] * delta, speedY[i] * delta);
			shards.get(i).draw(batch, alpha);
		}
	}

	@Override
	public boolean isFinished() {
		return elapsedTime >= duration;
	}
}
