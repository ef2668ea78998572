/*
 * Plays a named atlas animation: update advances by frame time and draws the current frame on the
 * game's batch. It loops a set number of times, and isFinished turns true once the loops run out.
 * The second constructor also maps the thunder names onto shared thunder frames, each with a
 * rotation and offset.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

import java.util.List;

public class SpriteAnimation implements Animatable {
	public double elapsed;
	public Cell origin;
	public Cell target;
	public int tag = 0;
	public int points = 0;
	
	private GameApp game;
	private int originX;
	private int originY;
	private Array<Sprite> frames;
	private List<Float> frameDurations;
	private float frameDuration;
	private float elapsedTime = 0;
	private int frameIndex = 0;
	private int loopsLeft;
	
	public SpriteAnimation(GameApp game, TextureAtlas atlas, String anim, int x, int y, float frameDuration) {
		this.game = game;
		this.originX = x;
		this.originY = y;
		this.frames = atlas.createSprites(anim);
		
		for (int i = 0; i < frames.size; i++) {
			frames.get(i).setPosition(originX, originY);
		}
		
		this.frameDuration = frameDuration;
		// 999999 loops, so in practice this animation does not finish.
		this.loopsLeft = 999999;
		
	}
	
	public SpriteAnimation(GameApp game, TextureAtlas atlas, String anim, int x, int y, float frameDuration, int cycle) {
		this.game = game;
		this.originX = x;
		this.originY = y;
		
		// All four thunder names load the shared "thunder" frames. tag records which
		// variant was asked for, and so which angle and origin shift each frame gets.
		if (anim.equals("thunder1")) {
			this.tag = 3;
			anim = "thunder";
		} else if (anim.equals("thunder2")) {
			this.tag = 13;
			anim = "thunder";
		} else if (anim.equals("boom")) {
			this.tag = 4;
		} else if (anim.equals("thunderH1")) {
			anim = "thunder";
			this.tag = 2;
		} else if (anim.equals("thunderH2")) {
			anim = "thunder";
			this.tag = 12;
		}
		
		this.frames = atlas.createSprites(anim);
		
		// Thunder variants rotate about the local point (55, 0) and shift by the frame height: tag
		// 2 turns 90 degrees and moves +height in x, tag 12 turns -90 and moves -height in x, tag
		// 3 turns 180 and moves +height in y, and tag 13 keeps its angle and moves -height in y.
		for (int i = 0; i < frames.size; i++) {
			if (this.tag == 2) {
				frames.get(i).setOrigin(55, 0);
				frames.get(i).setRotation(90);
				frames.get(i).setPosition(this.originX + Math.abs(frames.get(i).getHeight()), this.originY);
			} else if (this.tag == 12) {
				frames.get(i).setOrigin(55, 0);
				frames.get(i).setRotation(-90);
				frames.get(i).setPosition(this.originX - Math.abs(frames.get(i).getHeight()), this.originY);
			} else if (this.tag == 3) {
				frames.get(i).setOrigin(55, 0);
				frames.get(i).setRotation(180);
				frames.get(i).setPosition(this.originX, this.originY + Math.abs(frames.get(i).getHeight()));
			} else if (this.tag == 13) {
				frames.get(i).setOrigin(55, 0);
				frames.get(i).setPosition(this.originX, this.originY - Math.abs(frames.get(i).getHeight()));
			} else {
				frames.get(i).setPosition(this.originX, this.originY);
			}
		}
		
		this.frameDuration = frameDuration;
		this.loopsLeft = cycle;
	}
	
	@Override
	public void update() {
		// Draws with game.getBatch(), so this must be called while that batch is between begin and
		// end.
		SpriteBatch batch = game.getBatch();
		elapsedTime += Gdx.graphics.getDeltaTime();
		elapsed += Gdx.graphics.getDeltaTime();
		
		// A loop rather than an if, so a long frame skips several frames. With frameDuration 0.2 and
		// 0.45 pending, it moves two frames ahead and keeps 0.05.
		while (elapsedTime > this.frameDuration) {
			elapsedTime -= this.frameDuration;
			frameIndex++;
			
			if (frameIndex >= frames.size) {
				frameIndex = 0;
				loopsLeft--;
				// The call that uses up the last loop returns without drawing; later calls keep
				// advancing and drawing, so stopping relies on the caller checking isFinished.
				if (loopsLeft <= 0) {
					return;
				}
			}
			
			if (this.frameDurations != null) frameDuration = frameDurations.get(frameIndex);
		}
		
		// Needs at least one frame: a name with no atlas regions leaves frames empty, and this get
		// then fails.
		frames.get(frameIndex).draw(batch);
	}
	
	@Override
	public boolean isFinished() {
		return loopsLeft <= 0;
	}
	
	/**
	 * Moves every frame to the same point, dropping the height offsets the thunder variants got in
	 * the constructor.
	 */
	public void setPosition(int x, int y) {
		this.originX = x;
		this.originY = y;
		
		for (int i = 0; i < frames.size; i++) {
			frames.get(i).setPosition(originX, originY);
		}
	}
	
	public void setSize(int width, int height) {
		for (int i = 0; i < frames.size; i++) {
			frames.get(i).setSize(width, height);
		}
	}
}
