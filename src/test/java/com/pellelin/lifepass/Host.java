package com.pellelin.lifepass;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import appservice.AppService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Plays the host's parts for the tests and the start
class Host {

	// The WebView's shadow, recording postUrl as well
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Only the last postUrl call is kept.
		 */
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			posted = url + " " + new String(postData, UTF_8);
		}
	}

	// The activity that the launcher intent names, started with extras
	static ActivityController<? extends MainActivity> launch(Intent extras) throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pellelin.lifepass").putExtras(extras);
		// setup drives the activity through create, start and resume; asSubclass throws if the
		// launcher names no MainActivity.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent).setup();
	}

	// Plays the media store: a file is scanned to content://media/<its path>, whose DATA column
	// is that path; content://media alone plays a provider without that column; inserts are recorded
	public static class Media extends ContentProvider {
		final List<ContentValues> inserted = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (uri.getPath().isEmpty()) {
				return new MatrixCursor(new String[0]);
			}
			// The projection must name exactly one column, as addRow throws when the counts
			// differ.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			return uri;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	// Lets the app's request for its start page end, and its answer be handled
	static void awaitStartPage() throws InterruptedException {
		// Joining comes before idling, so what the thread posts to the main looper is there to be
		// run.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof MainActivity.myThread) {
				thread.join();
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	// A server on 127.0.0.1 (port 0: a free one; 443: the app service's address) that records each
	// request as "METHOD uri Range body" and answers what respond gives, or code 500 for null
	static HttpServer serve(int port, List<String> got, Function<String, String> respond) throws Exception {
		// Port 443 serves HTTPS with the service's certificate, other ports plain HTTP.
		HttpServer server = port == 443 ? AppService.create() : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// An absent Range header shows as "null", e.g. "POST /net null name=a".
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Range") + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			got.add(request);
			String answer = respond.apply(request);
			byte[] body = (answer == null ? "" : answer).getBytes(UTF_8);
			// A length of 0 makes the server send chunked, which close then ends.
			exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
