/*
 * Hosts a local HTML page in a WebView and bridges it to native features. Accelerometer readings
 * are pushed into the page's JavaScript at most every half second. The page calls back through an
 * object registered as "android" to show a toast, close the activity, play spoken text fetched
 * from a web TTS URL and pick a language from a dialog. A splash dialog covers the screen until
 * two seconds after the page finishes loading, and an interstitial ad is shown once it has loaded.
 */
package net.norlatec.situp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLEncoder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener,
		SensorEventListener {

	// TTS
	private TextToSpeech mTts;

	private WebView mv;
	private Activity mActivity = this;
	int backKeyUse = 0;
	private String encoding = "UTF-8";

	private JavaScriptExtention javaT = new JavaScriptExtention();

	// / ## 애드몹 전면 광고 노출 ##
	private InterstitialAd interstitial;
	private static final String interstitial_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	// - sensor
	private SensorManager sensorManager;
	private Sensor accelerormeterSensor;
	/**
	 * Time in milliseconds of the last accepted sample; it starts at 0, so the first event always
	 * passes the 500 ms gate in onSensorChanged.
	 */
	private long lastTime;
	private float speed;
	/**
	 * Previous accepted reading, used as the baseline for the next speed value.
	 */
	private float lastX;
	private float lastY;
	private float lastZ;
	private float x, y, z;

	private static final int SHAKE_THRESHOLD = 800;
	private static final int DATA_X = SensorManager.DATA_X;
	private static final int DATA_Y = SensorManager.DATA_Y;
	private static final int DATA_Z = SensorManager.DATA_Z;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// - sensor
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); // 모션을
																			// 감지한다
		accelerormeterSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // 가속도
		
		// splash dialog shown until the page has loaded
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Splash dialog: the drawable fills its window, and FLAG_KEEP_SCREEN_ON holds the screen
		// on while it is up.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dialog.getWindow().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.images));
		dialog.show();

		// Replaces the window attributes after show() with a default LayoutParams, whose width and
		// height are MATCH_PARENT, so the splash spans the screen.
		dialog.getWindow().setAttributes(lp);
		
		// / ## 애드몹 전면 광고 노출 ##
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(interstitial_ID);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		// The listener shows the ad as soon as it arrives, whether or not the splash is still up.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				displayInterstitial();
			}
		});


        // Must run before any use of mv below, which is null until findViewById assigns it.
        setLayout();
		// - Web
		mv.setVerticalScrollBarEnabled(false);
		mv.setHorizontalScrollBarEnabled(false);
		mv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mv.getSettings().setDomStorageEnabled(true);
		mv.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach the JavaScriptExtention methods as window.android; these calls arrive
		// on a WebView background thread, not the UI thread.
		mv.addJavascriptInterface(new JavaScriptExtention(), "android");
		mv.loadUrl("file:///android_asset/www/index.html");
		// - Handler (wait load)
		mv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// onPageFinished runs on the UI thread, so this Handler posts back to it; the
				// splash is dismissed 2000 ms later and backKeyUse becomes 1.
				mv.setVisibility(View.VISIBLE);
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						dialog.dismiss();
						backKeyUse = 1;
					}
				}.sendEmptyMessageDelayed(0, 2000);
			}
		});

	}

	// -- physical key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (returns true), so the activity is not finished here; the page's exit()
		// decides, and it can call backout or backout2.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			mv.loadUrl("javascript:exit();");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// (1) start sensor
		if (accelerormeterSensor != null)
			sensorManager.registerListener(this, accelerormeterSensor,
					SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onStop() {
		super.onStop();
		// (1) stop sensor
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// - Accelerometer
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long currentTime = System.currentTimeMillis();
			long gabOfTime = (currentTime - lastTime);
			// Throttles to one sample per 500 ms or more; with events every 20 ms, roughly every
			// 26th is processed.
			if (gabOfTime > 500) {
				lastTime = currentTime;
				x = event.values[SensorManager.DATA_X];
				y = event.values[SensorManager.DATA_Y];
				z = event.values[SensorManager.DATA_Z];

				// Change in the sum of the three axes per millisecond, scaled by 10000; e.g. a sum
				// going from 9.8 to 12.3 over 600 ms gives 2.5 / 600 * 10000 ≈ 41.7.
				speed = Math.abs(x + y + z - lastX - lastY - lastZ)
						/ gabOfTime * 10000;

				lastX = event.values[DATA_X];
				lastY = event.values[DATA_Y];
				lastZ = event.values[DATA_Z];
				// 자바스크립타 연결!
				mv.loadUrl("javascript:view('" + Math.round(lastX) + "/"
						+ Math.round(lastY) + "/" + Math.round(lastZ) + "')");
			}

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public final class JavaScriptExtention {

		JavaScriptExtention() {
		}

		// back-exit (1)
		@JavascriptInterface
		public void backout() {
			// Only shows a message; closing is left to backout2.
			Toast.makeText(getApplicationContext(), "one more, exit",
					1000).show();
		}

		@JavascriptInterface
		public void backout2() {
			finish();
		}
		
		@JavascriptInterface
		public void nsound(String language,String text) {
			MediaPlayer player = new MediaPlayer();
			// Any failure is ignored, so nothing plays and the page is not told; the player is
			// released then, or once it has played.
			try {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Only the text is URL-encoded with UTF-8; language is inserted as given.
				// prepare() is synchronous, so this bridge call waits for the stream before
				// start().
				player.setDataSource("http://translate.google.com/translate_tts?tl="+language+"&q="+URLEncoder.encode(text, encoding)+"&ie=UTF-8");
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.prepare();
				player.start();
				
			} catch (Exception e) {
				player.release();
			}

		}

		@JavascriptInterface
		public String nselect() {
			// The page receives the position in this array, so it must map indexes in this same
			// order.
			final String[] items = { "Arabic(\u0627\u0644\u0639\u0631\u0628\u064a\u0629)",
					"Bulgarian(\u0431\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438)",
					"Catalan(catal\u00e0)", "Chinese(\u4e2d\u56fd\u7684)", "Czech(\u010de\u0161tina)",
					"Danish(Dansk)", "Dutch(Nederlands)", "English(English)",
					"Estonian(eesti)", "Persian(\u0641\u0627\u0631\u0633\u06cc)",
					"Finnish(suomalainen)", "French(fran\u00e7ais)", "German(Deutsch)",
					"Greek(\u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac)", "Haitian(ayisyen)",
					"Hebrew(\u05e2\u05d1\u05e8\u05d9\u05ea)",
					"Hindi(\u093f\u0902\u0926\u0940)", "Hungarian(magyar)", "Indonesian(Indonesian)",
					"Italian(italiano)", "Japanese(\u65e5\u672c)", "Korean(\ud55c\uad6d)",
					"Latvian(Latvijas)", "Lithuanian(Lietuvos)", "Malay(Melayu)",
					"Hmong(hmong)", "Norwegian(Norsk)", "Polish(polski)",
					"Portuguese(portugu\u00eas)", "Romanian(rom\u00e2n)",
					"Russian(\u0440\u0443\u0441\u0441\u043a\u0438\u0439)", "Slovak(Slovensk\u00fd)",
					"Slovenian(sloven\u0161\u010dina)", "Spanish(espa\u00f1ol)",
					"Swedish(svensk)", "Thai(\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22)", "Turkish(T\u00fcrk)",
					"Ukrainian(\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0438\u0439)",
					"Urdu(\u0627\u0631\u062f\u0648)", "Vietnamese(Vi\u1ec7t)" };

			final AlertDialog.Builder ab = new AlertDialog.Builder(
					MainActivity.this);
			ab.setTitle("Select Langues");
			// Item 0 starts checked; a tap sends its index to setSelected and closes the dialog.
			ab.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mv.loadUrl("javascript:setSelected('" + whichButton
									+ "')");
							dialog.cancel();
						}
					});
			ab.show();

			// Returns before any choice is made; the selection reaches the page later through
			// setSelected.
			return null;

		}

	}

	/**
	 * Binds the WebView from the main layout; onCreate calls this right after setting the content
	 * view.
	 */
	private void setLayout() {
		// ui 선언
		mv = findViewById(R.id.webview);
	}

	@Override
	public void onInit(int status) {

	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();

		// tts 시작시에
		if (mTts != null) {
			// Stops speech and releases the engine only if one was created.
			mTts.stop();
			mTts.shutdown();
		}
	}
	
	public void displayInterstitial() {
		// Called from onAdLoaded; the isLoaded check keeps show() from running on an ad that has
		// not loaded.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
}
