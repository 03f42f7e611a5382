/*
 * Static entry points of FenbeMex around the PinNote service. ShowPinNote stores the context, the
 * screen size and the request values, then starts the service, and HidePinNote stops it. The cache
 * helpers read and write files by name and extension in the app's files directory. Every helper
 * uses ctx, which only ShowPinNote sets, so ShowPinNote must run before any of them.
 */
package com.fenbemex.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The FenbeMex SDK: shows and hides the PinNote overlay and keeps its images in the files folder.
 */
public class FenbeMex {

	public static final String FenbeMex_TAG = "FenbeMex";
	/**
	 * Set only by ShowPinNote; HidePinNote and the cache helpers throw NullPointerException while
	 * it is null.
	 */
	public static Context ctx;
	/**
	 * The display size in pixels, refreshed by getRes on every ShowPinNote.
	 */
	public static int Screen_Res_X;
	public static int Screen_Res_Y;
	// TopLeft, TopRight, BottomLeft, BottomRight, Center, or Random to draw one of them.
	public static String PinNotePos = "Random";
	public static String Rx_ReqId;

	/**
	 * Shows the overlay for one request. A title "BraroTra:<zone>" makes a click open that BraroTra
	 * interstitial; any other title opens the tracking link.
	 */
	public static void ShowPinNote(Context context, String title, String reqId, String lnkTrk) {
		// ctx is stored before anything else because the service start below uses it.
		ctx = context;
		getRes(context);
		PinNote.title = title;
		PinNote.RxReqID = reqId;
		PinNote.RxLnkTrk = lnkTrk;
		Rx_ReqId = reqId;
		// The values are put into PinNote's static fields before the service starts.
		ctx.startService(new Intent(ctx, PinNote.class));
	}

	public static void HidePinNote() {
		ctx.stopService(new Intent(ctx, PinNote.class));
	}

	public static void getRes(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Screen_Res_X = metrics.widthPixels;
		Screen_Res_Y = metrics.heightPixels;
	}

	/**
	 * For example, name "note" with ext "png" gives note.png in the files directory.
	 */
	private static File cacheFile(String name, String ext) {
		return new File(ctx.getApplicationContext().getFilesDir(), name + "." + ext);
	}

	// Null when the image is not cached yet.
	public static Bitmap loadImgCache(String name, String ext) {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(cacheFile(name, ext).getAbsolutePath());
	}

	public static void saveImgCache(Bitmap bitmap, String name, String ext) {
		try {
			OutputStream out = new FileOutputStream(cacheFile(name, ext));
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(FenbeMex_TAG, "Cache of " + name + " failed", e);
		}
	}

	// Keeps the downloaded bytes as they are, so a GIF stays animated.
	public static void downloadFile(String url, String name, String ext) {
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(cacheFile(name, ext));
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the copy.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			Log.e(FenbeMex_TAG, "Download of " + url + " failed", e);
		}
	}
}
