/*
 * Robolectric tests drive MainActivity while the page's own script runs in Rhino, with the page's
 * android object bound to the activity's JavaScript bridge. Calls go from script to bridge to a
 * javascript: URL loaded in the WebView, and runLoaded feeds that URL back into the script,
 * closing the loop a real WebView would run. The fixture shares a shadow accelerometer, a list of
 * every MediaPlayer created, and a Rhino context that start enters and end must exit on the same
 * thread.
 */
package net.norlatec.situp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Filled in creation order by the listener set in start, so players.get(n) is the (n+1)th
	 * player the activity made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private final SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private Context js;
	private Scriptable page;

	@Before
	public void start() throws IOException {
		// The sensor must be registered before the activity is built, so the activity finds an
		// accelerometer when it registers its listener.
		shadowOf(sensorManager).addSensor(sensor);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
		// The page's own script, with android bound to the activity's bridge
		String html = new String(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), "UTF-8");
		js = Context.enter();
		page = js.initStandardObjects();
		// Gives the script a document whose getElementById returns an empty object, so the
		// script's element lookups succeed outside a browser.
		js.evaluateString(page, "var document = { getElementById: function () { return {}; } };", "document", 1, null);
		ScriptableObject.putProperty(page, "android", Context.javaToJS(activity.new JavaScriptExtention(), page));
		// Evaluates only the text between the first script tags; 8 is the length of "<script>".
		js.evaluateString(page, html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")), "index.html", 1, null);
	}

	@After
	public void end() {
		Context.exit();
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private void runLoaded() {
		// Strips the javascript: prefix and runs the rest in the page scope, using the URL as the
		// source name in error messages.
		js.evaluateString(page, loaded().substring("javascript:".length()), loaded(), 1, null);
	}

	private void sense(float x, float y, float z) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).build());
	}

	// y 0 is lying, y 10 sitting up; MainActivity passes one reading per 500 ms of real time
	private void readings(int... ys) throws InterruptedException {
		for (int y : ys) {
			// One millisecond past the 500 ms interval, so every reading is passed on to the page.
			Thread.sleep(501);
			// x stays 0 and y plus z is always 10, so y 10 gives (0, 10, 0) and y 0 gives (0, 0,
			// 10).
			sense(0, y, 10 - y);
			runLoaded();
		}
	}

	/**
	 * Registers a 1000 ms clip with no preparation delay for the speech URL, so a player given it
	 * reaches completion after 1000 ms of looper time; the source is returned for comparison.
	 */
	private static DataSource speech(String language, String query) {
		DataSource source = DataSource.toDataSource("http://translate.google.com/translate_tts?tl=" + language
				+ "&q=" + query + "&ie=UTF-8");
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
		return source;
	}

	@Test
	public void splashUntilPageHasLoaded() {
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertEquals("file:///android_asset/www/index.html", loaded());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded());
		assertEquals(View.VISIBLE, webView.getVisibility());
		// The splash stays up until exactly 2000 ms after onPageFinished: still shown at 1999 ms,
		// gone at 2000 ms.
		ShadowLooper.idleMainLooper(1999, MILLISECONDS);
		assertTrue(splash.isShowing());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertFalse(splash.isShowing());
	}

	@Test
	public void readingsReachThePageAtMostOncePer500ms() {
		assertTrue(shadowOf(sensorManager).hasListener(activity, sensor));
		// The values shown in the asserted URL are rounded, so 0.4 becomes 0 and 9.6 becomes 10,
		// while -1 is kept as it is.
		sense(0.4f, 9.6f, -1);
		assertEquals("javascript:view('0/10/-1')", loaded());
		// This reading arrives within 500 ms of the first one, so the loaded URL does not change.
		sense(0, 0, 10);
		assertEquals("javascript:view('0/10/-1')", loaded());
		controller.stop();
		assertFalse(shadowOf(sensorManager).hasListener(activity));
	}

	@Test
	public void eachSitupIsCountedAndSpoken() throws InterruptedException {
		speech("en", "1");
		DataSource second = speech("en", "2");
		// Lying then up counts 1, staying up counts nothing, and down then up counts 2, so two
		// players are created.
		readings(0, 10, 10, 0, 10);
		assertEquals(2, players.size());
		assertEquals(second, players.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		// The third count's source throws IOException, yet its player still ends in END.
		ShadowMediaPlayer.addException(speech("en", "3"), new IOException());
		readings(0, 10);
		assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
		// Spaces and other letters reach the speech server encoded
		DataSource phrase = speech("fr", "tr%C3%A8s+bien");
		// The space reaches the URL as + and è as its UTF-8 bytes %C3%A8.
		js.evaluateString(page, "android.nsound('fr', 'tr\u00e8s bien')", "speech", 1, null);
		assertEquals(phrase, players.get(3).getDataSource());
	}

	@Test
	public void chosenLanguageSpeaksTheNextCount() throws InterruptedException {
		js.evaluateString(page, "android.nselect()", "button", 1, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(40, dialog.getListView().getCount());
		// Item 21 is the language whose speech code is ko, as the later count shows.
		shadowOf(dialog).clickOnItem(21);
		assertEquals("javascript:setSelected('21')", loaded());
		assertFalse(dialog.isShowing());
		runLoaded();
		DataSource korean = speech("ko", "1");
		readings(0, 10);
		assertEquals(korean, players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void secondBackPressExits() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("javascript:exit();", loaded());
		// Running exit() once only shows the toast; the second back press and its exit() finish
		// the activity.
		runLoaded();
		assertEquals("one more, exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		runLoaded();
		assertTrue(activity.isFinishing());
	}
}
