/*
 * A Robolectric shadow for the libGDX AndroidGraphics class, named by string because the class is
 * not in the Android SDK; it replaces only the four methods below.
 */
package com.galravo.petpopmania;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no EGL: the GL check passes and the GL thread's lifecycle hooks do nothing.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
	@Implementation
	protected boolean checkGL20() {
		return true;
	}

	@Implementation
	protected void destroy() {
	}

	@Implementation
	protected void resume() {
	}

	@Implementation
	protected void pause() {
	}
}
