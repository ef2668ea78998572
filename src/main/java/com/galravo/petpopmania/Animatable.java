/*
 * Contract pairing an update step with an isFinished completion check.
 */
package com.galravo.petpopmania;

public interface Animatable {
	public void update();
	public boolean isFinished();
}
