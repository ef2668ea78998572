package com.galravo.petpopmania;

import com.badlogic.gdx.utils.a_2;

import java.util.List;

public class SpriteAnimation implements Animatable {
	public double elapsed;
	public Cell offset;
	public Cell size;
	public int effectKind = 0;
	public int repeats = 0;
	
	private GameApp game;
	private int originX;
	private int originY;
	private a_2<com.badlogic.gdx.graphics.g2d.j> frames;
	private List<Float> frameDurations;
	private float duration;
	private float elapsedTime = 0;
	private int frameIndex = 0;
	private int loopsLeft;
	
	/**
	 * The looping form. With 999999 loops, isFinished stays false for any practical run time.
	 */
	public SpriteAnimation(GameApp game, com.badlogic.gdx.graphics.g2d.l atlas, String anim, int x, int y, float frameDuration) {
		this.game = game;
		this.originX = x;
		this.originY = y;
		this.frames = atlas.c(anim);
		
		for (int i = 0; i < frames.b; i++) {
			frames.a(i).b(originX, originY);
		}
		
		this.duration = frameDuration;
		this.loopsLeft = 999999;
		
	}
	
	public SpriteAnimation(GameApp game, com.badlogic.gdx.graphics.g2d.l atlas, String anim, int x, int y, float frameDuration, int cycle) {
		this.game = game;
		this.originX = x;
		this.originY = y;
		
		// All four thunder names load the shared "thunder" frames. effectKind records which
		// variant was asked for, and so which angle and origin shift each frame gets.
		if (anim.equals("thunder1")) {
			this.effectKind = 3;
			anim = "thunder";
		} else if (anim.equals("thunder2")) {
			this.effectKind = 13;
			anim = "thunder";
		} else if (anim.equals("boom")) {
			this.effectKind = 4;
		} else if (anim.equals("thunderH1")) {
			anim = "thunder";
			this.effectKind = 2;
		} else if (anim.equals("thunderH2")) {
			anim = "thunder";
			this.effectKind = 12;
		}
		
		this.frames = atlas.c(anim);
		
		for (int i = 0; i < frames.b; i++) {
			if (this.effectKind == 2) {
				frames.a(i).d(55, 0);
				frames.a(i).a(90);
				frames.a(i).b(this.originX + Math.abs(frames.a(i).e()), this.originY);
			} else if (this.effectKind == 12) {
				frames.a(i).d(55, 0);
				frames.a(i).a(-90);
				frames.a(i).b(this.originX - Math.abs(frames.a(i).e()), this.originY);
			} else if (this.effectKind == 3) {
				frames.a(i).d(55, 0);
				frames.a(i).a(180);
				frames.a(i).b(this.originX, this.originY + Math.abs(frames.a(i).e()));
			} else if (this.effectKind == 13) {
				frames.a(i).d(55, 0);
				frames.a(i).b(this.originX, this.originY - Math.abs(frames.a(i).e()));
			} else {
				frames.a(i).b(this.originX, this.originY);
			}
		}
		
		this.duration = frameDuration;
		this.loopsLeft = cycle;
	}
	
	@Override
	public void update() {
		com.badlogic.gdx.graphics.g2d.k batch = game.getBatch();
		elapsedTime += com.badlogic.gdx.f.b.d();
		elapsed += com.badlogic.gdx.f.b.d();
		
		// A loop rather than an if, so a long frame skips several frames. With duration 0.2 and
		// 0.45 pending, it moves two frames ahead and keeps 0.05.
		while (elapsedTime > this.duration) {
			elapsedTime -= this.duration;
			frameIndex++;
			
			if (frameIndex >= frames.b) {
				frameIndex = 0;
				loopsLeft--;
				// Once the last loop ends, the method returns without drawing, and isFinished
				// reports true from then on.
				if (loopsLeft <= 0) {
					return;
				}
			}
			
			if (this.frameDurations != null) duration = frameDurations.get(frameIndex);
		}
		
		// Drawing happens here, so update also serves as render.
		frames.a(frameIndex).a(batch);
	}
	
	@Override
	public boolean isFinished() {
		return loopsLeft <= 0;
	}
	
	/**
	 * Applies the bare origin to every frame, dropping the per-kind shift that the thunder
	 * constructor added.
	 */
	public void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
		
		for (int i = 0; i < frames.b; i++) {
			frames.a(i).b(originX, originY);
		}
	}
	
	public void setOffset(int x, int y) {
		for (int i = 0; i < frames.b; i++) {
			frames.a(i).a(x, y);
		}
	}
}
