// A plain stand-in for Unity's player, which is an engine and is not rebuilt here.
// It holds only what XiuWuActivity and XiuWuGpuInfo call: the player is an empty view,
// its settings are empty (so the callers' defaults apply), and a message to the game
// is printed on standard output.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
	}

	/**
	 * Unity delivers this call to the named object's method; here it only prints, in the form the
	 * tests count.
	 */
	public static void UnitySendMessage(String gameObject, String method, String arg) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + arg);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
	}

	public View getView() {
		return this;
	}

	public void quit() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}
}
