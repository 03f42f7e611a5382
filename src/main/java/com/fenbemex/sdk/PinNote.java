/*
 * Shows an ad image in a floating window above other apps, stepping through twelve numbered images
 * across openings. onCreate advances a counter kept in shared preferences and picks PNG or GIF by
 * its parity. It fetches the image and the close button on worker threads, cache first and then
 * network, and posts the results to the main thread through the handler. The close button stays
 * hidden for two seconds. A tap on the image posts a click, hides the overlay through FenbeMex,
 * and then either loads an interstitial or opens the tracked link. The tap handler reads the
 * static title, RxReqID and RxLnkTrk, so these must hold values before a tap.
 */
package com.fenbemex.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.interstitial.BraroTraInterstitial;
import com.brarotra.sdk.common.ads.interstitial.IBraroTraInterstitialListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class PinNote extends Service {

	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private Bitmap bExit;
	private Bitmap resbExit;
	private Drawable dExit;
	private FrameLayout l;
	private FrameLayout.LayoutParams paraml, paramGif, paramClose;
	private ImageView bt, gif;
	/**
	 * True while the overlay is meant to be up; set false on close, on destroy, or when setup
	 * fails.
	 */
	public static Boolean viewstate;
	private String flname;
	private Context ctx;
	private BitmapFactory.Options bmOptions;
	/**
	 * Side in pixels of the square close button, a thirteenth of the shorter screen side; for
	 * example 720x1280 gives 720/13 = 55.
	 */
	private int dimclose;
	/**
	 * Created in onCreate on the main thread, so runOnUiThread posts work back to that thread.
	 */
	Handler handler;
	public static String title;
	/**
	 * Sent as the id of the click POST in SendClick.
	 */
	protected static String RxReqID;
	/**
	 * Link opened in a browser when the title does not select an interstitial, or when the
	 * interstitial fails.
	 */
	protected static String RxLnkTrk;
	/**
	 * Held statically so the listener built in IniBraroTra can call show on it.
	 */
	protected static BraroTraInterstitial mBraroTraInterstitial;

	@Override
	public IBinder onBind(Intent intent) {

		// Started, not bound, so no binder is offered.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// All views and resources below use FenbeMex's context rather than the service's own.
		ctx = FenbeMex.ctx;
		String paramsaved = "com.fenbemex.sdk.params"; // shared params name
		viewstate = true;
		Log.i(FenbeMex.FenbeMex_TAG, "Open PinNote " + RxReqID);

		handler = new Handler();

		boolean check = true;
		int numPinNote = 1;
		try {
			SharedPreferences settings = ctx.getSharedPreferences(paramsaved,
					Context.MODE_PRIVATE);
			// Defaults to 1 when nothing is stored. For example, a stored 12 shows image 12 now
			// and stores 1 for next time, keeping the counter in 1..12.
			numPinNote = settings.getInt("PinNote", 1); // read from shared
														// params
			int nextPinNote = numPinNote + 1;

			if (nextPinNote > 12) {
				nextPinNote = 1; // After max value (12) loop from start
			}

			SharedPreferences.Editor editor = ctx.getSharedPreferences(paramsaved,
					Context.MODE_PRIVATE).edit();
			editor.putInt("PinNote", nextPinNote);
			editor.commit(); // save the next PinNote number
		} catch (Exception e) {
			// If the preferences fail, the service stops itself and check stays false, so no
			// window is built or added.
			viewstate=false;
			stopSelf();
			check=false;
			try {
				FenbeMex.HidePinNote();
			} catch (Exception e1) {

			}
		}

		if (check) {
			String extn = "png";
			// Parity picks the format: even numbers load a GIF, odd ones a PNG. For example, 3
			// gives PinNote3.png.
			if (numPinNote % 2 == 0) {
				extn = "gif";
			}

			// This policy lets network calls run on the main thread, as the POST to regreq.aspx does
			// when the interstitial is shown.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			// Sizes follow the shorter screen side, so the result is the same in either
			// orientation.
			if (FenbeMex.Screen_Res_X < FenbeMex.Screen_Res_Y) {
				dimclose = FenbeMex.Screen_Res_X / 13;
			} else {
				dimclose = FenbeMex.Screen_Res_Y / 13;
			}
			windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
			// TYPE_PHONE floats above other apps. It is not focusable, so keys still reach the app
			// beneath.
			params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSPARENT);

			// The random choice is written back into FenbeMex.PinNotePos, so later openings keep
			// that corner instead of drawing again.
			if (FenbeMex.PinNotePos.equals("Random")) {
				Random r = new Random();
				int i1 = r.nextInt(5);
				String p[] = new String[5];
				p[0] = "TopLeft";
				p[1] = "TopRight";
				p[2] = "BottomLeft";
				p[3] = "BottomRight";
				p[4] = "Center";
				if (i1 > 4) {
					i1 = 4;
				}
				FenbeMex.PinNotePos = p[i1];
			}
			// A position matching none of the five names leaves the default gravity.
			if (FenbeMex.PinNotePos.equals("BottomLeft")) {
				params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			}
			if (FenbeMex.PinNotePos.equals("BottomRight")) {
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			}
			if (FenbeMex.PinNotePos.equals("TopLeft")) {
				params.gravity = Gravity.TOP | Gravity.LEFT;
			}
			if (FenbeMex.PinNotePos.equals("TopRight")) {
				params.gravity = Gravity.TOP | Gravity.RIGHT;
			}
			if (FenbeMex.PinNotePos.equals("Center")) {
				params.gravity = Gravity.CENTER;
			}

			// Zero offsets keep the window flush with the chosen edge or centre.
			params.x = 0;
			params.y = 0;

			l = new FrameLayout(this);
			l.setPadding(0, 0, 0, 0);

			// The close image is fetched once and then reused from the cache under "btclose". The
			// images are fetched on worker threads and set on the UI thread, so a slow server does
			// not block the app; a failed download leaves its view without an image.
			new Thread() {
				public void run() {
					bExit = FenbeMex.loadImgCache("btclose", "png");
					if (bExit == null) {
						bExit = LoadImage(
								"https://www.adhost.example/imgsjar/Close_PinNote.png",
								bmOptions);
						if (bExit == null) {
							return;
						}
						FenbeMex.saveImgCache(bExit, "btclose", "png");
					}
					// Scaled to a dimclose square before being handed to the UI thread.
					resbExit = Bitmap.createScaledBitmap(bExit, dimclose, dimclose,
							false);
					dExit = new BitmapDrawable(ctx.getResources(), resbExit);
					// Views may be changed only on the main thread, hence the post.
					runOnUiThread(new Runnable() {
						public void run() {
							bt.setImageDrawable(dExit);
						}
					});
				}
			}.start();

			bt = new ImageView(ctx);
			bt.setOnClickListener(clickClose);

			gif = new ImageView(ctx);
			// As a reference comparison this works only because extn always holds one of the two
			// literals assigned above.
			if (extn == "gif") {
				final String filename = "PinNote" + numPinNote;
				final String url = "https://www.adhost.example/imgsjar/PinNote" + numPinNote
						+ ".gif";
				// Ion loads the GIF from this path in the app's files directory.
				flname = ctx.getApplicationContext().getFilesDir()
						.getAbsolutePath()
						+ "/" + filename + "." + extn;
				// Ion animates the GIF once the worker below has it in the cache.
				final Runnable animate = new Runnable() {
					public void run() {
						Ion.with(gif).animateGif(AnimateGifMode.ANIMATE).load(flname)
								.setCallback(new FutureCallback<ImageView>() {
									@SuppressLint("NewApi")
									@Override
									public void onCompleted(Exception e,
											ImageView result) {

										// This runs on the first draw and removes itself, so the GIF is
										// resized only once. In portrait the size is a
										// third of the width, otherwise a third of the height.
										gif.getViewTreeObserver()
												.addOnPreDrawListener(
														new ViewTreeObserver.OnPreDrawListener() {
															@Override
															public boolean onPreDraw() {
																long p;
																int orientation = getResources()
																		.getConfiguration().orientation;
																if (orientation == Configuration.ORIENTATION_PORTRAIT) {
																	p = FenbeMex.Screen_Res_X / 3;
																} else {
																	p = FenbeMex.Screen_Res_Y / 3;
																}
																gif.getViewTreeObserver()
																		.removeOnPreDrawListener(
																				this);
																gif.setScaleType(ImageView.ScaleType.FIT_XY);
																// For example, a portrait screen 1080 wide gives 360
																// by 360.
																gif.getLayoutParams().width = (int) p;
																gif.getLayoutParams().height = (int) p;
																return true;
															}
														});

										ViewTreeObserver vto = gif
												.getViewTreeObserver();
										vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
											@Override
											public void onGlobalLayout() {
											}
										});
									}
								});
					}
				};
				new Thread() {
					public void run() {
						// Only the null check is used here. The animation is posted even if the
						// download did not produce a file.
						Bitmap b1 = FenbeMex.loadImgCache(filename, "gif");
						if (b1 == null) {
							FenbeMex.downloadFile(url, filename, "gif");
						}
						runOnUiThread(animate);
					}
				}.start();
				// Hidden at first; delay() makes it visible after two seconds.
				bt.setVisibility(View.GONE);
				delay();
			}

			else {
				final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inSampleSize = 1;
				final String filename = "PinNote" + numPinNote;
				final String url = "https://www.adhost.example/imgsjar/PinNote"
						+ numPinNote + ".png";
				new Thread() {
					public void run() {
						Bitmap b1 = FenbeMex.loadImgCache(filename, "png");
						if (b1 == null) {
							b1 = LoadImage(url, bmOptions);
							if (b1 == null) {
								return;
							}
							FenbeMex.saveImgCache(b1, filename, "png");
						}
						// Same square size as paramGif below, so the PNG fills its view exactly.
						long p;
						if (FenbeMex.Screen_Res_X < FenbeMex.Screen_Res_Y) {
							p = FenbeMex.Screen_Res_X / 3;
						} else {
							p = FenbeMex.Screen_Res_Y / 3;
						}
						Bitmap resB1 = Bitmap.createScaledBitmap(b1, (int) p, (int) p,
								false);
						final Drawable d1 = new BitmapDrawable(ctx.getResources(), resB1);
						runOnUiThread(new Runnable() {
							public void run() {
								gif.setImageDrawable(d1);
							}
						});
					}
				}.start();
				bt.setVisibility(View.GONE);
				delay();
			}

			gif.setOnClickListener(clickLink);

			paraml = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			l.setLayoutParams(paraml);

			long pp;
			if (FenbeMex.Screen_Res_X < FenbeMex.Screen_Res_Y) {
				pp = FenbeMex.Screen_Res_X / 3;
			} else {
				pp = FenbeMex.Screen_Res_Y / 3;
			}
			// The ad is a square a third of the shorter side, with the close button in its right
			// corner.
			paramGif = new FrameLayout.LayoutParams((int) pp, (int) pp);
			paramClose = new FrameLayout.LayoutParams(dimclose, dimclose);
			paramClose.gravity = Gravity.RIGHT;
			paramGif.gravity = Gravity.LEFT;

			bt.setLayoutParams(paramClose);
			gif.setLayoutParams(paramGif);

			// Added after the image, the close button is drawn on top of it.
			l.addView(gif);
			l.addView(bt);
			// The overlay becomes visible here. onDestroy removes it again.
			windowManager.addView(l, params);
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		viewstate = false;
		try {
			// Throws if the window was never added, as when setup failed; the exception is
			// ignored.
			windowManager.removeView(l);
		} catch (Exception e) {
		}
	}

	// Registers a click on the PinNote
	private static class SendClick extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// POST the request id to the click-registering script
			Log.i(FenbeMex.FenbeMex_TAG, "Click on PinNote " + RxReqID);
			URL url;
			HttpsURLConnection conn;
			BufferedWriter writer;
			OutputStream os;
			String query;

			// The body is the form-encoded pair id=<RxReqID>.
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("id",
					RxReqID);
			query = builder.build().getEncodedQuery();
			try {
				url = new URL(
						"https://servicedb.adhost.example/dbscript/regclick.aspx");
				conn = (HttpsURLConnection) url.openConnection();
				// Read timeout is 350 seconds, connect timeout 35 seconds.
				conn.setReadTimeout(350000);
				conn.setConnectTimeout(35000);
				conn.setRequestMethod("POST");

				conn.setDoInput(true);
				conn.setDoOutput(true);

				os = conn.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				conn.connect();
				// Fetching the response code makes the request complete; its value is ignored, as
				// are all I/O errors.
				conn.getResponseCode();
				conn.disconnect();

			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return null;
		}

	}

	// onClick PinNote method
	View.OnClickListener clickLink = new View.OnClickListener() {
		public void onClick(View v) {
			// The click is posted in the background, so the tap handler does not wait for the
			// server.
			new SendClick().execute();
			FenbeMex.HidePinNote();
			// A title of the form "BraroTra:<id>" selects the interstitial. A missing or non-numeric
			// id falls back to 934732.
			String[] fm=title.split(":");
			if (fm[0].equals("BraroTra")) {
				int fmid=934732;
				try{
					fmid = Integer.parseInt(fm[1]);
				} catch (Exception e) {}
				IniBraroTra(fmid);
				// Loading finishes asynchronously; the loaded callback then shows the
				// interstitial.
				mBraroTraInterstitial.load();
			} else {
				if (RxLnkTrk != null && !RxLnkTrk.isEmpty()) {
					Uri uriUrl = Uri.parse(RxLnkTrk);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					ctx.startActivity(launchBrowser);
				}
			}
		}
	};
	
	/**
	 * Each call builds a new interstitial and replaces the one held before.
	 */
	private static void IniBraroTra(int uid) {
		mBraroTraInterstitial = new BraroTraInterstitial(FenbeMex.ctx, uid);
		mBraroTraInterstitial.addListener(new IBraroTraInterstitialListener() {
			@Override
			public void loaded(BraroTraInterstitial interstitial) {
				mBraroTraInterstitial.show();
			}
			@Override
			public void failed(BraroTraInterstitial interstitial, FailResponse response) {
				// On a failed load it falls back to the same browser link a non-interstitial tap
				// would open.
				if (RxLnkTrk != null && !RxLnkTrk.isEmpty()) {
					Uri uriUrl = Uri.parse(RxLnkTrk);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					FenbeMex.ctx.startActivity(launchBrowser);
				}
			}
			@Override
			public void clicked(BraroTraInterstitial interstitial) {
			}
			@Override
			public void closed(BraroTraInterstitial interstitial) {
			}
			@Override
			public void shown(BraroTraInterstitial interstitial) {
				try {
					// Reports the show with FenbeMex.Rx_ReqId and fm=y in the URL and an empty
					// POST body; errors are ignored.
					URL url = new URL(
							"https://servicedb.adhost.example/dbscript/regreq.aspx?id="
									+ FenbeMex.Rx_ReqId + "&fm=y");
					String query = "";
					HttpsURLConnection conn = (HttpsURLConnection) url
							.openConnection();
					conn.setReadTimeout(350000);
					conn.setConnectTimeout(35000);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();
					conn.connect();
					conn.getResponseCode();
					conn.disconnect();

				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
			}
			
			@Override
			public void expired(BraroTraInterstitial interstitial) {
			}
		});
		
	}

	// onClick Close button method
	View.OnClickListener clickClose = new View.OnClickListener() {
		public void onClick(View v) {
			// Cleared here as well as in onDestroy, so it reads false as soon as the tap happens.
			viewstate = false;
			FenbeMex.HidePinNote();
		}
	};

	// Method for downloading images
	private Bitmap LoadImage(String URL, BitmapFactory.Options options) {
		// Returns null on an I/O error or when no stream was opened. Callers then skip the image.
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			if (in != null) {
				in.close();
			}
		} catch (IOException e1) {
			bitmap = null;
		}
		return bitmap;
	}

	// Method to open connection to download data
	private InputStream OpenHttpConnection(String strURL) throws IOException {
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET");

			httpConn.connect();

			int response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		} catch (Exception ex) {
		}

		return inputStream;
	}

	/**
	 * Unlike the Activity method of that name, this always posts, even when called on the main
	 * thread.
	 */
	private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	// Shows the close button after two seconds
	private void delay() {

		// Sleeps on its own thread so the main thread keeps running, then posts the reveal back to
		// it.
		Thread timer = new Thread() {
			public void run() {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							bt.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		timer.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Passes the stored context to FenbeMex.getRes whenever the configuration changes.
		FenbeMex.getRes(ctx);
	}
}
