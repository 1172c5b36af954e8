/*
 * Keeps one eagerly created instance that holds the last activity and view passed to SetActivity;
 * both fields stay null until that call.
 */
package com.meltavex.games.renrenxiuwu;

import android.app.Activity;
import android.view.View;

public class WebViewInterface {

	private static final WebViewInterface instance = new WebViewInterface();

	Activity activity;
	View view;

	public static WebViewInterface GetInstance() {
		return instance;
	}

	public void SetActivity(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
}
