package com.galravo.petpopmania;

/**
 * The host platform's services that GameApp forwards to: banner, exit confirm, interstitial,
 * level text, score and event reports, leaderboard, sharing, rating, store pages and progress.
 */
public interface Playfield {
	public void reportProgress(int level);
	public String getLevelText(int level);
	
	public static interface Marker {}
	public static interface Callback {
		public void onComplete();
	}
	
	public void reportEventDetail(int score, int value, int level, int stars);
	public void reportScore(int level, int resultValue, int bestScore, int failCount);
	
	public void sendEvent(int level, int resultValue);
	
	public void showExitConfirm();
	public void showMoreGames();
	public void openUrl();
	
	public void setBannerVisible(boolean visible);
	
	public void showLeaderboard();

	public void shareScore();

	public void showInterstitial();

	public void rateApp();

	public void closeApp();
}
