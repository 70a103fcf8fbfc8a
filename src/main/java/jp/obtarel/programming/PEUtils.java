/*
 * Collects static helpers for an Android app: unit conversion, screen and device queries, model
 * checks that switch platform features on or off, asset and file reading, device id hashing,
 * network checks, and conversion of org.json trees into plain maps and lists. Most helpers query
 * the platform afresh on each call; getDeviceId caches its result, and three flags set by the app
 * (Amazon FTU, dkids, network expected) are kept here in static fields for the life of the
 * process. isNetworkConnected consults the network-expected flag before asking the system, and
 * several capability checks build on isKeian and the elmo model checks.
 */
package jp.obtarel.programming;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PEUtils
{
	/** デフォルトの ABI */
	public static final String DEFAULT_ABI = "armeabi-v7a";
	/**
	 * MD5 hex of ANDROID_ID, filled lazily by getDeviceId and kept for the life of the process.
	 */
	private static String sDeviceId;
	/** Amazon FTU かどうか */
	private static boolean sAmazonFTU = false;
	/** dkids かどうか */
	private static boolean sDkids = false;
	/** ネットワークが期待されている状態なのかどうか */
	private static boolean sNetworkExpected = true;

  /**
   * Uses the system display metrics, not a context's, and truncates toward zero: at density 2.625,
   * 10 dp gives 26.25 and returns 26.
   */
  public static int dp2px(int dp) {
    return (int)((float)dp * Resources.getSystem().getDisplayMetrics().density);
  }

  /**
   * scaledDensity includes the user's font scale, so the result changes with that setting.
   */
  public static int sp2px(int sp) {
    return (int)((float)sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
  }

  /**
   * Inverse of dp2px with the same truncation: at density 2.625, 26 px gives 9.9 and returns 9, so
   * 10 dp converted there and back comes out as 9.
   */
  public static int px2dp(int px) {
    return (int)((float)px / Resources.getSystem().getDisplayMetrics().density);
  }

  public static int px2sp(int px) {
    return (int)((float)px / Resources.getSystem().getDisplayMetrics().scaledDensity);
  }

	@SuppressWarnings("deprecation")
	public static void setBackground(View v, Drawable d) {
		// View.setBackground exists from API 16; older releases need the deprecated
		// setBackgroundDrawable.
		if (16 <= Build.VERSION.SDK_INT) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

	/**
	 * 端末の ABI を返す。armeabi-v7a, arm64-v8a, x86, x86_64 など。
	 */
	public static String getAbi() {
		// From API 21, SUPPORTED_ABIS lists the ABIs in order of preference, so element 0 is the
		// primary one.
		if (21 <= Build.VERSION.SDK_INT) {
			return Build.SUPPORTED_ABIS[0];
		} else {
			return Build.CPU_ABI;
		}
	}

	public static Rect getScreenRect(Context context) {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// From R this is the bounds of the current window metrics; earlier releases report the
		// default display size placed at the origin.
		if (android.os.Build.VERSION_CODES.R <= android.os.Build.VERSION.SDK_INT) {
			return windowManager.getCurrentWindowMetrics().getBounds();
		}

		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return new Rect(0, 0, size.x, size.y);
	}

	public static SharedPreferences getSharedPreferences(Context context)
	{
		// Every caller shares the one private preferences file named App.
		return context.getSharedPreferences("App", Context.MODE_PRIVATE);
	}

	public static String getTopActivityName(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first task is read, and an empty list makes get(0) throw. From API 21 the
		// platform returns only the caller's own tasks here.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(3);
		return taskInfo.get(0).topActivity.getClassName();
	}

	public static float getBatteryLevel(Context context)
	{
		// A null receiver returns the last sticky battery broadcast without registering anything.
		// The result is a fraction: level 45 with scale 100 gives 0.45.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return (float)level / (float)scale;
	}

	public static String getAppId() {
		// Package name of the application context reached through App.
		return App.getAppContext().getPackageName();
	}

	public static String getAppVersion(Context context) {
		try
		{
			// A missing package becomes an unchecked RuntimeException, so callers never receive
			// null from the catch path.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getAppBuildVersion() {
		// Reads the string resource named git_hash through App.
		return App.get().getResourceStringByNames("git_hash");
	}

	public static String getReadableTimestamp() {
		// Formats the current time in the default time zone as a 15-character yyyyMMdd_HHmmss
		// string, which sorts in time order as plain text.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	public static String getAsset(Context context, String filename)
	{
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;
		// readLine drops line endings, so lines are joined with nothing between them: an asset
		// holding lines a and b returns "ab". Bytes are decoded with the platform default charset.
		try {
			is = am.open(filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str;
			StringBuilder buf = new StringBuilder();
			while ((str = br.readLine()) != null)
			{
				buf.append(str);
			}
			// Closing the reader also closes the asset stream; on an IOException the catch closes
			// it by hand, logs, and returns null.
			br.close();

			return buf.toString();
		}
		catch (IOException e)
		{
			PELog.e(e, e.getMessage());
			try { if (is != null) is.close(); } catch (IOException ignore) {}
			return null;
		}
	}

	public static String getFileContent(File file)
	{
		FileInputStream is = null;
		// Reads the same way as getAsset: lines joined without separators, default charset, null
		// on any IOException.
		try {
			is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str;
			StringBuilder buf = new StringBuilder();
			while ((str = br.readLine()) != null)
			{
				buf.append(str);
			}
			br.close();

			return buf.toString();
		}
		catch (IOException e)
		{
			PELog.e(e, e.getMessage());
			try { if (is != null) is.close(); } catch (IOException ignore) {}
			return null;
		}
	}

	public static String getDeviceId()
	{
		// If md5 returns null the cache stays empty and the next call computes it again.
		if (sDeviceId == null) {
			final String androidId = Settings.Secure.getString(App.getAppContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			sDeviceId = md5(androidId);
		}

		return sDeviceId;
	}

	public static String md5(String s) {
		// Returns 32 lowercase hex digits, or null when hashing fails, including a null input,
		// whose getBytes throws inside the try.
		byte[] digest = null;
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			// NOP
		}

		if (digest == null) {
			return null;
		}

		StringBuilder hashText = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking with 0xff turns the signed byte into 0..255: byte -1 becomes "ff", and byte
			// 10 gives "a", padded below to "0a" so every byte takes two digits.
			final String hex = Integer.toHexString(b & 0xff);
			if (hex.length() == 1) {
				hashText.append('0');
			}
			hashText.append(hex);
		}

		return hashText.toString();
	}

	/** MediaPlayer#seekTo が動作するかどうか */
	public static boolean isMediaPlayerSeekAvailable() {
		// Seeking is reported unavailable on isKeian devices and on one listed model.
		if(PEUtils.isKeian()) {
			return false;
		}

		if(Build.MODEL.toLowerCase(Locale.US).equals("m1049-ps")) {
			return false;
		}

		return true;
	}

	public static boolean isKeian() {
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		// Compares the lowercased manufacturer with two exact values.
		return manufacturer.equals("p706") ||
				   manufacturer.equals("m901s");
	}

	public static boolean isMediaCodecAvailable() {
		// Below JELLY_BEAN (API 16) or on isKeian devices this reports false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return false;
		}

		if (PEUtils.isKeian()) {
			return false;
		}

		return true;
	}

	public static boolean isEmulator() {
		// Heuristic over build fields: the first match returns true, and false only when none of
		// the checks match.
		String fingerprint = Build.FINGERPRINT;
		if(fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) {
			return true;
		}

		String model = Build.MODEL;
		if(model.contains("google_sdk") ||
				model.contains("Emulator") ||
				model.contains("Android SDK built for x86")) {
					return true;
		}

		String manufacturer = Build.MANUFACTURER;
		if(manufacturer.contains("Genymotion")) {
			return true;
		}

		String brand = Build.BRAND;
		if(brand.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
			return true;
		}

		String product = Build.PRODUCT;
		if("google_sdk".equals(product)) {
			return true;
		}

		return false;
	}

	public static boolean isChromeOS() {
		// True when the package manager reports the org.chromium.arc.device_management system
		// feature.
		return App.getAppContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
	}

	public static boolean hasWirelessDisplay() {
		// DisplayManager exists from API 17. Names are checked for the adapter prefix only when
		// more than one display is present, and any Throwable is logged and yields false.
		if (Build.VERSION.SDK_INT >= 17) { // Build.VERSION_CODES.JELLY_BEAN_MR1
			try {
				DisplayManager displayManager = (DisplayManager)App.get().getSystemService(Context.DISPLAY_SERVICE);
				Display[] displays = displayManager.getDisplays();

				if(displays.length > 1) {
					for (Display display : displays) {
						PELog.d("DISPLAY:" + display.getName());
						// true if Microsoft Display Adapter
						if (display.getName().startsWith("MicrosoftDisplayAdapter")) {
							PELog.w("Found wireless display: " + display.getName());
							return true;
						}
					}
				}
			} catch(Throwable t) {
				PELog.e(t, "");
			}
		}

		return false;
	}

	public static boolean isMotorolaXoom() {
		// Lowercased manufacturer must equal motorola and the lowercased model must start with mz.
		return Build.MANUFACTURER.toLowerCase(Locale.US).equals("motorola") &&
				Build.MODEL.toLowerCase(Locale.US).startsWith("mz");
	}

	public static boolean isCCImageInitWithJpgDataAvailable() {
		// Motorola の Xoom では使用不可
		return !isMotorolaXoom();
	}

	public static boolean isElmoWithoutCamera() {
		// True when the manufacturer is elmo but the model is not; isElmoWithoutScreenRecorder
		// covers both being elmo, so at most one of the two holds.
		return !Build.MODEL.toLowerCase(Locale.US).equals("elmo") && Build.MANUFACTURER.toLowerCase(Locale.US).equals("elmo");
	}

	public static boolean isElmoWithoutScreenRecorder() {
		return (Build.MODEL.toLowerCase(Locale.US).equals("elmo") && Build.MANUFACTURER.toLowerCase(Locale.US).equals("elmo"));
	}

	public static boolean isScreenRecorderAvailable() {
		// Screen capture through MediaProjection exists from API 21; the elmo model is excluded as
		// well.
		if (Build.VERSION.SDK_INT < 21) {
			return false;

		} else if (PEUtils.isElmoWithoutScreenRecorder()) {
			return false;
		}

		return true;
	}

	public static boolean isAmazonFTU() {
		// These flags live only in memory, start at their declared values, and are lost when the
		// process ends.
		return sAmazonFTU;
	}

	public static void setAmazonFTU(boolean deFTU) {
		PEUtils.sAmazonFTU = deFTU;
	}

	public static boolean isDkids() {
		return sDkids;
	}

	public static void setDkids(boolean dkids) {
		PEUtils.sDkids = dkids;
	}

	public static void setNetworkExpected(boolean networkExpected) {
		sNetworkExpected = networkExpected;
	}

	/**
	 * ネットワークに接続しているかどうかを返す
	 *
	 * @param containsConnecting true なら connecting 状態も加味する
	 * @return true なら接続中
	 */
	public static boolean isNetworkConnected(boolean containsConnecting) {
		if (!sNetworkExpected) {
			// オフラインが想定されている場合は早めに return する
			return false;
		}

		// With no active network the result is false; otherwise containsConnecting chooses
		// isConnectedOrConnecting over the stricter isConnected.
		ConnectivityManager connManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
		if(activeNetworkInfo != null) {
			if(containsConnecting) {
				return activeNetworkInfo.isConnectedOrConnecting();
			} else {
				return activeNetworkInfo.isConnected();
			}
		}

		return false;
	}

	public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		// The result is always a fresh HashMap owned by the caller.
		Map<String, Object> retMap = new HashMap<String, Object>();

		if(json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		// Recursive walk: nested JSONObjects become Maps and JSONArrays become Lists at any depth,
		// while strings, numbers, booleans and JSONObject.NULL for a JSON null are stored as they
		// are. For example {"a":[1,{"b":2}]} becomes {a=[1, {b=2}]}; key order is not kept.
		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}
			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		// Keeps the array's order and converts each element by the same rules as toMap.
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

    public static boolean isPackageInstalled(String pkg) {
		try {
			// Only NameNotFoundException is turned into false; any other exception reaches the
			// caller.
			App.getAppContext().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
    }

	public static boolean isScreenLayoutXlarge(Context context) {
		// Masks out the size bits of screenLayout and compares them with the xlarge size class.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
				Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean shouldUseCustomizedVideo() {
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		String model = Build.MODEL.toLowerCase(Locale.US);
		// Sharp devices always qualify, Sony depends on release and model, Kyocera models starting
		// with ky- qualify, and every other maker returns false.
		if(manufacturer.equals("sharp")) {
			return true;
		} else if(manufacturer.equals("sony")) {
			// From N only three listed Sony models return true; on earlier releases every Sony
			// model but one does.
			if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
				return model.equals("so-01m") || model.equals("so-03l") || model.equals("so-52c");
			} else {
				return !model.equals("so-05f");
			}

		} else if(manufacturer.equals("kyocera")) {
			return model.startsWith("ky-");
		}

		return false;
	}
}
