package com.garrevan.lib.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garrevan.lib.R;
import com.garrevan.lib.domain.MTalkResult;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: toasts, strings, md5/encryption, formats and checks.
 */
public final class Util {

	private static final String TAG = Util.class.getSimpleName();

	/** 中文数字字符（含“点”），语音数值解析用 */
	private static final String CN_NUMERIC_CHARS = "零〇一二两三四五六七八九十百千万亿点";
	private static final String CN_DIGITS = "零一二三四五六七八九";

	private static final SecureRandom random = new SecureRandom();

	private Util() {
	}

	// ------------------------------------------------------------------ 提示

	/** Toasts may be asked for from worker threads; they are always shown on the main thread. */
	private static void toast(final Context context, final CharSequence text, final int duration) {
		if (context == null || text == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	private static Context appContext() {
		return Global.instance().getContext();
	}

	public static void showToast(int resId) {
		showToast(appContext(), resId);
	}

	public static void showToast(String text) {
		toast(appContext(), text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String text) {
		toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId, int duration) {
		if (context != null) {
			toast(context, context.getString(resId), duration);
		}
	}

	public static void showLongToast(String text) {
		toast(appContext(), text, Toast.LENGTH_LONG);
	}

	public static void showLongToast(Context context, int resId) {
		if (context != null) {
			toast(context, context.getString(resId), Toast.LENGTH_LONG);
		}
	}

	public static void showLongToast(Context context, String text) {
		toast(context, text, Toast.LENGTH_LONG);
	}

	public static String getString(int resId) {
		return appContext().getString(resId);
	}

	/**
	 * Dispatches the result of an account request: success sends succMsgId; a failure sends
	 * failMsgId with the error text of its code, or the server's message; no result at all (the
	 * request threw or got no answer) sends failMsgId with the unreachable-server text.
	 */
	public static void dealMtalkResult(MTalkResult result, int succMsgId, int failMsgId) {
		if (result == null) {
			Global.instance().sendMsg(failMsgId, getString(R.string.tip_server_unconnect));
		} else if (result.getSuccess() == MTalkResult.RESPONSE_SUCCESS_OK) {
			Global.instance().sendMsg(succMsgId);
		} else if (result.getErrorcode() != null) {
			Global.instance().sendMsg(failMsgId, Errors.instance().getError(result.getErrorcode()));
		} else {
			Global.instance().sendMsg(failMsgId, result.getMsg());
		}
	}

	// ------------------------------------------------------------------ 界面

	/** The trimmed text of the field, or null when it is empty. */
	public static String getText(EditText editText) {
		if (editText == null || editText.getText() == null) {
			return null;
		}
		String text = editText.getText().toString().trim();
		return text.length() == 0 ? null : text;
	}

	/** Puts the cursor after the last character. */
	public static void setCursorPosition(EditText editText) {
		if (editText != null && editText.getText() != null) {
			editText.setSelection(editText.getText().length());
		}
	}

	public static int dp2px(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	public static int getWindowHeight(WindowManager windowManager) {
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getRound(float value) {
		return Math.round(value);
	}

	/** The app's version name, "" when it cannot be read. */
	public static String getVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "读取版本号失败:" + e.getMessage());
			return "";
		}
	}

	/** True when one of the app's processes is the foreground process. */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String pkg = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& info.processName != null && info.processName.startsWith(pkg)) {
				return true;
			}
		}
		return false;
	}

	/** The SIM's phone number, or null when unknown or not permitted. */
	public static String getTelephoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			Log.e(TAG, "无权限读取手机号");
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundCompatible(View view, Drawable drawable) {
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/** A copy of the bitmap with every visible pixel painted in color (alpha kept). */
	public static Bitmap changeImgColor(Bitmap bitmap, int color) {
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	/**
	 * Opens the system crop screen on the picture; the square result comes back in the "data"
	 * extra of requestCode. A camera shot is a file of ours, so the crop screen is granted read
	 * access to it.
	 */
	public static void startPhotoZoom(Activity activity, Uri uri, int requestCode, boolean fromCamera) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		if (fromCamera) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	// ------------------------------------------------------------------ 加密

	/** Lowercase hex MD5 of the UTF-8 text; length 16 gives the middle characters 8..24. */
	public static String md5(String text, int length) {
		String hex = hex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
		return length == 16 ? hex.substring(8, 24) : hex;
	}

	/** Lowercase hex MD5 of the file's bytes; "" (matching no hash) when it cannot be read. */
	public static String md5(File file) {
		if (file == null) {
			return "";
		}
		MessageDigest md = digest();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			return hex(md.digest());
		} catch (IOException e) {
			Log.e(TAG, "读取文件失败:" + file);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** AES/ECB/PKCS5 with the first 16 characters of key, Base64 without line breaks; null on failure. */
	public static String encrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
			return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "加密失败:" + e.getMessage());
			return null;
		}
	}

	/** Reverses encrypt; null when the text is no valid Base64 or the padding is wrong. */
	public static String decrypt(String text, String key) {
		try {
			if (!text.matches("^([A-Za-z0-9+/]{4})+([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$")) {
				Log.e(TAG, "解密失败:不是Base64文本");
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e(TAG, "解密失败:" + e.getMessage());
			return null;
		}
	}

	private static SecretKeySpec aesKey(String key) {
		return new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES");
	}

	// ------------------------------------------------------------------ 格式

	public static String formatTime(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	public static String formatTime(Long time, String pattern) {
		return time == null ? "" : formatTime(time.longValue(), pattern);
	}

	/** A JSON object text of the keys and values in order; null values are left out. */
	public static String getJsonString(String[] keys, Object[] values) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keys.length; i++) {
				json.put(keys[i], values[i]);
			}
		} catch (JSONException e) {
			Log.e(TAG, "生成json失败:" + e.getMessage());
			return null;
		}
		return json.toString();
	}

	/** A copy of the array without the item at index. */
	public static JSONArray removeJsonArrayItem(JSONArray array, int index) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.get(i));
			}
		}
		return result;
	}

	/** Text of a page attribute: the escape "\n" written in the XML becomes a line break. */
	public static String getParserString(String text) {
		return text == null ? null : text.replace("\\n", "\n");
	}

	/**
	 * The bare file name of a picture name or URL: query, fragment, quotes and folders are
	 * dropped, e.g. "http://h/a/b.png?t=1" gives "b.png".
	 */
	public static String getSimpleNameOfPic(String url) {
		if (url == null) {
			return null;
		}
		String name = url.replace("\"", "").trim();
		int cut = name.indexOf('?');
		if (cut != -1) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut != -1) {
			name = name.substring(0, cut);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** length random decimal digits. */
	public static String getRandomNum(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/** The 6-digit verification code in an SMS text, or null. */
	public static String parseValidateCode(String sms) {
		if (sms == null) {
			return null;
		}
		Matcher m = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(sms);
		return m.find() ? m.group() : null;
	}

	/** The account name of a new user is the 11-digit mobile number, without a +86 prefix. */
	public static String createUserNameByPhone(String phone) {
		if (phone == null) {
			return null;
		}
		String digits = phone.replaceAll("\\D", "");
		if (digits.length() > 11 && digits.startsWith("86")) {
			digits = digits.substring(digits.length() - 11);
		}
		return digits;
	}

	// ------------------------------------------------------------------ 校验

	/** 6 to 16 characters with two of: letters, digits, symbols. */
	public static boolean checkPassWord(String password) {
		if (password == null) {
			return false;
		}
		String regex = "(?=.*[a-zA-Z])(?=.*[\\d])[\\w\\W]{6,16}|"
				+ "(?=.*[a-zA-Z])(?=.*[-`=\\[\\];',.\\/~!@#$%^&*()_+|{}:<>?\\\"])[\\w\\W]{6,16}|"
				+ "(?=.*[\\d])(?=.*[-`=\\[\\];',.\\/~!@#$%^&*()_+|{}:<>?\\\"])[\\w\\W]{6,16}";
		return password.matches(regex);
	}

	/** A mainland mobile number, with or without the 86 / +86 country prefix. */
	public static boolean isMobileNO(String text) {
		return text != null && text.matches("^(\\+?86)?1[3-9]\\d{9}$");
	}

	public static boolean isEmail(String text) {
		return text != null && text.matches("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
	}

	/** A QQ number: 5 to 11 digits, not starting with 0. */
	public static boolean isQQ(String text) {
		return text != null && text.matches("^[1-9]\\d{4,10}$");
	}

	/** An integer, optionally negative. */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("^-?\\d+$");
	}

	/** Digits only. */
	public static boolean isDigit(String text) {
		return text != null && text.matches("^\\d+$");
	}

	/** True when the network ssid is in sight; otherwise scans again (three times, a second apart). */
	public static boolean isSSIDAvailable(WifiUtil wifiUtil, String ssid) {
		for (int i = 0; ; i++) {
			List<String> list = wifiUtil.getmWifiSSIDList();
			if (list != null && list.contains(ssid)) {
				return true;
			}
			if (i == 3) {
				return false;
			}
			wifiUtil.startScan();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** A 12-character device type: symbol [1-5]00, firm, product, model. */
	public static boolean validateDeviceType(String type) {
		return type != null && type.matches("^[1-5]00[a-zA-Z0-9]{9}$");
	}

	// ------------------------------------------------------------------ 语音

	/** Chinese characters as toneless lowercase pinyin ("ü" as "v"), other characters kept. */
	public static String getPinYin(String text) {
		if (text == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				Log.e(TAG, "拼音转换失败:" + c);
			}
			if (py != null && py.length > 0) {
				sb.append(py[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Prepares a Chinese number for ChineseNumToArabic: Arabic digits become Chinese digits and
	 * "点" the decimal point, e.g. "二十5点五" gives "二十五.五". Null stays null.
	 */
	public static String changArabicToCNNumeric(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c >= '0' && c <= '9') {
				sb.append(CN_DIGITS.charAt(c - '0'));
			} else if (c == '点' || c == '.') {
				sb.append('.');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The first run of Chinese numerals in the text (digits, units and "点"), e.g. "调到二十五点五度"
	 * gives "二十五点五"; null when there is none.
	 */
	public static String getStringCNNumeric(String text) {
		if (text == null) {
			return null;
		}
		int start = -1;
		for (int i = 0; i <= text.length(); i++) {
			boolean numeric = i < text.length() && CN_NUMERIC_CHARS.indexOf(text.charAt(i)) != -1;
			if (numeric && start == -1) {
				start = i;
			} else if (!numeric && start != -1) {
				String run = trimPoint(text.substring(start, i));
				if (run.length() > 0) {
					return run;
				}
				start = -1;
			}
		}
		return null;
	}

	private static String trimPoint(String run) {
		int b = 0, e = run.length();
		while (b < e && run.charAt(b) == '点') {
			b++;
		}
		while (e > b && run.charAt(e - 1) == '点') {
			e--;
		}
		return run.substring(b, e);
	}

	/** The first Arabic number in the text, e.g. "25" or "25.5"; null when there is none. */
	public static String getStringDouble(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(text);
		return m.find() ? m.group() : null;
	}

	/** Removes punctuation, but keeps a "." that stands between two digits. */
	public static String clearPunctuationExceptDecimalPoint(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean point = c == '.' && i > 0 && i < text.length() - 1
					&& Character.isDigit(text.charAt(i - 1)) && Character.isDigit(text.charAt(i + 1));
			if (point || !isPunctuation(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isPunctuation(char c) {
		switch (Character.getType(c)) {
		case Character.CONNECTOR_PUNCTUATION:
		case Character.DASH_PUNCTUATION:
		case Character.START_PUNCTUATION:
		case Character.END_PUNCTUATION:
		case Character.INITIAL_QUOTE_PUNCTUATION:
		case Character.FINAL_QUOTE_PUNCTUATION:
		case Character.OTHER_PUNCTUATION:
			return true;
		default:
			return false;
		}
	}
}
