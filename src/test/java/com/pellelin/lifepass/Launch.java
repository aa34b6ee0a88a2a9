/*
 * Runs one Robolectric start from beginning to end. It starts the app service, launches
 * MainActivity from its launcher intent with no extras, joins the start-page thread and prints the
 * resulting screen and stored url rather than asserting them.
 */
package com.pellelin.lifepass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import appservice.AppService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: the app service stand-in, then the app from the launcher intent; prints what the screen holds
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		HttpServer service = AppService.start();
		MainActivity activity = Host.launch(new Intent()).get();
		// Looked up right after the launch but printed after the wait, so it shows the message
		// left once the start page was handled.
		TextView message = activity.progressDialog.findViewById(R.id.progress_dialog_msg);
		Host.awaitStartPage();
		service.stop(0);
		System.out.println("title bar: " + (activity.findViewById(R.id.nav).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("dialog: " + message.getText());
		System.out.println("WebView loaded: " + shadowOf(activity.mWebView).getLastLoadedUrl());
		System.out.println("stored url: " + new UserStore(activity).getString("url", null));
	}
}
