package com.pellelin.lifepass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import appservice.AppService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Listing the shadow makes every WebView in these tests a Host.PostingWebView, so posted() can
 * read what postUrl sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PostingWebView.class)
public class MainActivityTest {
	// the stand-in's start page for this app's id
	private static final String START = "http://www.webportal.example/lifepass/index.html";
	/**
	 * STORED is the url that launchStored saves. LINK is a second page, used as a clicked link, as
	 * a history entry and as the url of an err_code 1 answer.
	 */
	private static final String STORED = "http://www.webportal.example/stored.html";
	private static final String LINK = "http://www.webportal.example/link.html";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>();
	/**
	 * Receives every Uri, or null, that the app passes to the file chooser callback, in the order
	 * they arrive.
	 */
	private final List<Uri> handed = new ArrayList<>();
	/**
	 * Reassigned when a test replaces the server, so stopService stops whichever server is running
	 * at the end.
	 */
	private HttpServer service;

	@Before
	public void startService() throws Exception {
		service = AppService.start();
	}

	@After
	public void stopService() throws Exception {
		// Joins the app's start-page thread and runs its main-looper work before the server is
		// stopped. This way no launch is left talking to a stopped server or finishing its work
		// during the next test.
		Host.awaitStartPage();
		service.stop(0);
	}

	private ActivityController<? extends MainActivity> launchStored(Intent extras) throws Exception {
		UserStore store = new UserStore(app);
		// Committed before the launch so the activity finds the url when it starts.
		store.putString("url", STORED);
		store.commit();
		return Host.launch(extras);
	}

	/**
	 * Launches with no extras and then waits, so the url returned is the one loaded after the
	 * app's start-page request was answered and handled.
	 */
	private String startPage() throws Exception {
		MainActivity activity = Host.launch(new Intent()).get();
		Host.awaitStartPage();
		return shadowOf(activity.mWebView).getLastLoadedUrl();
	}

	private static String message(MainActivity activity) {
		return ((TextView) activity.progressDialog.findViewById(R.id.progress_dialog_msg)).getText().toString();
	}

	private static String posted(MainActivity activity) {
		// The cast holds because of the Config shadows. The field is null if postUrl was never
		// called.
		return ((Host.PostingWebView) Shadow.extract(activity.mWebView)).posted;
	}

	@Test
	public void launchShowsEnteringAndTheTitleBar() throws Exception {
		// Checked right after setup and before the start page is awaited, so the dialog still
		// shows the entering message.
		MainActivity activity = Host.launch(new Intent()).get();
		assertSame(app, MyApplication.applicationContext);
		assertTrue(activity.progressDialog.isShowing());
		assertEquals("正在进入系统...", message(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav).getVisibility());
	}

	@Test
	public void startPageComesFromTheServiceAndIsStored() throws Exception {
		// Nothing is stored yet, so the app asks the service. The service answers err_code 2 with
		// START for this app's id, and that url is loaded and saved under "url".
		assertEquals(START, startPage());
		assertEquals(START, new UserStore(app).getString("url", null));
	}

	@Test
	public void otherAnswersLoadButAreNotStored() throws Exception {
		service.stop(0);
		// A one-element array lets the test change the answer between launches while the lambda
		// keeps reading it.
		String[] answer = { "<html>busy</html>" };
		service = Host.serve(443, got, request -> answer[0]);
		// An answer that is not the expected JSON makes the app load a fixed fallback address.
		assertEquals("http:\\www.webportal.example", startPage());
		// With err_code 1 the url is still loaded but not saved. So the second launch asks the
		// service again, and the store ends with no "url".
		answer[0] = "{\"err_code\":1,\"url\":\"" + LINK + "\"}";
		assertEquals(LINK, startPage());
		assertNull(new UserStore(app).getString("url", null));
	}

	@Test
	public void storedStartPageLoadsWithoutAskingTheService() throws Exception {
		service.stop(0);
		service = Host.serve(443, got, request -> "{}");
		MainActivity activity = launchStored(new Intent()).get();
		Host.awaitStartPage();
		assertEquals(STORED, shadowOf(activity.mWebView).getLastLoadedUrl());
		// The replacement server recorded no request, so the stored url was loaded without asking
		// the service.
		assertTrue(got.isEmpty());
	}

	@Test
	public void locationIsPostedToTheStartPage() throws Exception {
		Intent location = new Intent().putExtra("latitude", 31.2).putExtra("longitude", 121.5);
		MainActivity fetched = Host.launch(location).get();
		Host.awaitStartPage();
		// The extras become a form body posted to whichever start page is used, fetched or stored.
		// For example, 31.2 and 121.5 give latitude=31.2&longitude=121.5.
		assertEquals(START + " latitude=31.2&longitude=121.5", posted(fetched));
		assertEquals(STORED + " latitude=31.2&longitude=121.5", posted(launchStored(location).get()));
	}

	@Test
	public void progressShowsUntilPast85() throws Exception {
		MainActivity activity = launchStored(new Intent()).get();
		WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
		// Each call only changes the progress. idleFor then lets the posted dialog updates run,
		// which leaves the last value, 60, in the message and keeps the dialog open.
		for (int progress : new int[] { 10, 30, 60 }) {
			chrome.onProgressChanged(activity.mWebView, progress);
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("正在加载...(60%)", message(activity));
		assertTrue(activity.progressDialog.isShowing());
		// At 90 the dialog is dismissed within the same 200 ms of main-looper time.
		chrome.onProgressChanged(activity.mWebView, 90);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void pageHandling() throws Exception {
		MainActivity activity = launchStored(new Intent()).get();
		WebView web = activity.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, STORED);
		// onPageFinished copies the WebView's title into the title bar's text view.
		assertEquals(web.getTitle(), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// Returning true means the client loads the link in the same WebView itself, as the last
		// loaded url shows.
		assertTrue(client.shouldOverrideUrlLoading(web, LINK));
		assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
		List<String> said = new ArrayList<>();
		// Only cancel is recorded, so the expected list proves the SSL error is cancelled. The
		// geolocation prompt is answered for the asking origin with allow true and retain false.
		client.onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void cancel() {
				said.add("cancel");
			}
		}, null);
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(LINK, (origin, allow, retain) -> said.add(origin + " " + allow + " " + retain));
		assertEquals(Arrays.asList("cancel", LINK + " true false"), said);
	}

	@Test
	public void backGoesBackThenAsksBeforeExit() throws Exception {
		MainActivity activity = launchStored(new Intent()).get();
		ShadowWebView web = shadowOf(activity.mWebView);
		// The history ends at START. The top_backs click goes back to LINK and the back key goes
		// back to STORED, where canGoBack is false while onKeyDown still returns true.
		web.pushEntryToHistory(STORED);
		web.pushEntryToHistory(LINK);
		web.pushEntryToHistory(START);
		activity.findViewById(R.id.top_backs).performClick();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.mWebView.canGoBack());
		// once only: a second press within 800 ms exits
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With no history left, the back key shows this toast.
		assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
	}

	// Opens the page's file chooser and clicks an entry of the selectimg dialog
	private ShadowActivity.IntentForResult choose(MainActivity activity, int entry) {
		// handed::add is the page's file callback. The click picks an entry of the latest dialog,
		// and the returned result is null when that entry starts no activity for result.
		shadowOf(activity.mWebView).getWebChromeClient().openFileChooser(handed::add, "image/*", "");
		ShadowDialog.getLatestDialog().getWindow().findViewById(entry).performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void uploadHandsThePhotoOrPicture() throws Exception {
		MainActivity activity = launchStored(new Intent()).get();
		ShadowActivity shadow = shadowOf(activity);
		// Registered under the media authority, so the media uris the app queries, calls or
		// inserts into reach Host.Media.
		Host.Media media = Robolectric.setupContentProvider(Host.Media.class, "media");
		ShadowActivity.IntentForResult camera = choose(activity, R.id.paizhao);
		// the camera writes its photo where the intent asks
		try (FileOutputStream out = new FileOutputStream(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// RESULT_OK for the camera intent does four things. It sets imagePaths to the photo path,
		// writes a compressed copy as compress_0.jpg in PATH, records a media insert whose DATA is
		// that path, and hands the photo's file Uri.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		String photo = activity.imagePaths;
		assertEquals(8, BitmapFactory.decodeFile(activity.PATH + "/compress_0.jpg").getWidth());
		assertEquals(photo, media.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
		// as on a device, a file that is no picture decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// the photo, then a gif, a provider without paths and a jpg that is no picture, which hand null
		for (String picture : new String[] { photo, "/sdcard/clip.gif", "", "/sdcard/gone.jpg" }) {
			// Each pick hands a media uri ending in a path. The PNG photo comes back compressed as
			// compress_1.jpg, while the gif, the provider without a DATA column and the jpg that
			// is no picture each hand null.
			shadow.receiveResult(choose(activity, R.id.xiangce).intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media" + picture)));
		}
		// After the loop, the latest toast is the format message.
		assertEquals("上传的图片仅支持png或jpg格式", ShadowToast.getTextOfLatestToast());
		choose(activity, R.id.quxiao);
		shadow.receiveResult(choose(activity, R.id.paizhao).intent, Activity.RESULT_CANCELED, null);
		// Seven entries are expected. They are the photo, its compress_1 copy, three nulls from
		// the picks, then one null from the quxiao entry and one from the cancelled camera result.
		assertEquals(Arrays.asList(Uri.fromFile(new File(photo)), Uri.fromFile(new File(activity.PATH + "/compress_1.jpg")), null, null, null, null, null), handed);
	}

	@Test
	public void closingDeletesTheTempFolder() throws Exception {
		ActivityController<? extends MainActivity> controller = launchStored(new Intent());
		File temp = new File(controller.get().PATH);
		// A file inside PATH shows that destroy removes the folder with its contents, not only an
		// empty folder.
		assertTrue(new File(temp, "compress_0.jpg").createNewFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// checkSDcard follows the external storage state. Unmounted gives false and shows the
		// expected toast.
		assertTrue(controller.get().checkSDcard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(controller.get().checkSDcard());
		assertEquals("请插入手机存储卡再使用本功能", ShadowToast.getTextOfLatestToast());
		// Destroying the activity deletes its temp folder.
		controller.destroy();
		assertFalse(temp.exists());
	}

	@Test
	public void applicationFinishesActivitiesAndTellsTheNetwork() throws Exception {
		MainActivity main = launchStored(new Intent()).get();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// The plain activity is added by hand so that finishTarget can be seen to skip activities
		// of other classes.
		MyApplication.aliveActivitys.add(other);
		MyApplication.finishTarget(MainActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(other.isFinishing());
		MyApplication.finishAllActivity();
		assertTrue(other.isFinishing());
		// isNetworkConnected follows the ConnectivityManager's active network, and clearing that
		// network gives false.
		assertTrue(MyApplication.isNetworkConnected());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(MyApplication.isNetworkConnected());
	}
}
