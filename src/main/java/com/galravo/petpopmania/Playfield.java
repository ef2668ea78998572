package com.galravo.petpopmania;

/**
 * Contract for a board: touch input, per-frame update and render, a sound switch, and the
 * lifecycle hooks.
 */
public interface Playfield {
	public void setLevel(int level);
	public String getLevelText(int level);
	
	public static interface Marker {}
	public static interface Callback {
		public void onComplete();
	}
	
	public void drawRegion(int width, int height, int col, int row);
	public void drawTexture(int width, int height, int col, int row);
	
	public void onTouchDown(int x, int y);
	
	public void reset();
	public void update();
	public void render();
	
	public void setSoundOn(boolean state);
	
	public void resume ();

	public void pause ();

	public void dispose ();

	public void show ();

	public void hide ();
}
