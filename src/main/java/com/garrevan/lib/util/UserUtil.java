package com.garrevan.lib.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.domain.OfficialNormalInfo;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.domain.UserExtension;
import com.garrevan.lib.message.ModuleUpdateMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking account and device calls to the HTTP server, run from AsyncTasks and worker threads.
 * POST bodies are format=json&params=<json> (HttpUtil); the replies are {"success":1,...} or
 * {"success":0,"errorcode":E}, read into MTalkResult. A call that gets no answer returns null.
 */
public class UserUtil {

	private static final String TAG = UserUtil.class.getSimpleName();

	private static String url(String path) {
		return Constant.HTTP_SERVER + path;
	}

	/** Reads a reply into MTalkResult; the user's extension is taken from its extProp text. */
	private static MTalkResult toResult(String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		try {
			Gson gson = new Gson();
			MTalkResult result = gson.fromJson(response, MTalkResult.class);
			User user = result == null ? null : result.getUser();
			if (user != null && !TextUtils.isEmpty(user.getExtProp())) {
				user.setUserExtent(gson.fromJson(user.getExtProp(), UserExtension.class));
			}
			return result;
		} catch (JsonParseException e) {
			Log.e(TAG, "服务器返回格式错误:" + response);
			return null;
		}
	}

	private static MTalkResult post(String path, JSONObject params, boolean needApiKey) {
		return toResult(HttpUtil.post(url(path), params.toString(), needApiKey));
	}

	/** success 1: the number is free; success 0 with an error code: it is taken. */
	public static MTalkResult isPhoneCanRegister(String phone) {
		try {
			JSONObject params = new JSONObject();
			params.put("telephone", phone);
			return post("/v1.0/user/checkphone", params, false);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Asks the server to text the app-made code to the phone; type 26 register, 27 password, 28
	 * change of phone. Without a network nothing is sent (null).
	 */
	public static MTalkResult sendValcode(Context context, String valcode, String phone, String type) throws JSONException {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			return null;
		}
		JSONObject params = new JSONObject();
		params.put("telephone", phone);
		params.put("code", valcode);
		params.put("type", type);
		return post("/v1.0/user/valcode", params, false);
	}

	/** Registers the user (plain password, Base64 head photo); success carries APIKey and user. */
	public static MTalkResult regUser(User user) {
		try {
			JSONObject params = new JSONObject();
			params.put("username", user.getUsername());
			params.put("nickname", user.getNickname());
			params.put("telephone", user.getTelephone());
			params.put("password", user.getPassword());
			params.put("headPhoto", user.getHeadPhoto());
			params.put("photoName", user.getPhotoName());
			params.put("userType", user.getUserType());
			return post("/v1.0/user/register", params, false);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Sets a new (plain) password for the phone number after an SMS check. */
	public static MTalkResult findPwd(String phone, String password, String userType) {
		try {
			JSONObject params = new JSONObject();
			params.put("telephone", phone);
			params.put("password", password);
			params.put("userType", userType);
			return post("/v1.0/user/findpwd", params, false);
		} catch (JSONException e) {
			return null;
		}
	}

	/** The logged-in user's profile (APIKey header). */
	public static MTalkResult getUserInfo() {
		return toResult(HttpUtil.get(url("/v1.0/user/info")));
	}

	/**
	 * Saves the fields the user changed (those set on it): nickname, telephone, head photo with its
	 * name, the extension (as extProp text); the user type goes along when known.
	 */
	public static MTalkResult editUserInfo(User user) {
		try {
			JSONObject params = new JSONObject();
			params.put("nickname", user.getNickname());
			params.put("telephone", user.getTelephone());
			if (user.getHeadPhoto() != null) {
				params.put("headPhoto", user.getHeadPhoto());
				params.put("photoName", user.getPhotoName());
			}
			if (user.getUserExtent() != null) {
				params.put("extProp", user.getUserExtent().getString());
			} else {
				params.put("extProp", user.getExtProp());
			}
			if (user.getUserType() != 0) {
				params.put("userType", user.getUserType());
			}
			return post("/v1.0/user/info", params, true);
		} catch (JSONException e) {
			return null;
		}
	}

	public static MTalkResult editPassword(String oldPwd, String newPwd) {
		try {
			JSONObject params = new JSONObject();
			params.put("oldPassword", oldPwd);
			params.put("newPassword", newPwd);
			return post("/v1.0/user/password", params, true);
		} catch (JSONException e) {
			return null;
		}
	}

	public static MTalkResult editDeviceName(Device device) {
		try {
			JSONObject params = new JSONObject();
			params.put("name", device.getName());
			return post("/v1.0/devices/" + device.getId() + "/name", params, true);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Opinion on the app; type is the user type ("6"), contact an e-mail or QQ number. */
	public static MTalkResult appFeedback(String type, String contact, String content) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("userType", type);
		params.put("contact", contact);
		params.put("content", content);
		return post("/v1.0/feedback/app", params, true);
	}

	/** Opinion on a device model. */
	public static MTalkResult moduleFeedback(String type, String model, String contact, String content) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("userType", type);
		params.put("model", model);
		params.put("contact", contact);
		params.put("content", content);
		return post("/v1.0/feedback/module", params, true);
	}

	/** subscribe "1" receives official messages, "0" stops them. */
	public static MTalkResult officialSubcribe(String subscribe) {
		try {
			JSONObject params = new JSONObject();
			params.put("subscribe", subscribe);
			return post("/v1.0/official/subscribe", params, true);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Title and HTML content of an official message, or null. */
	public static OfficialNormalInfo getOfficialByMsgId(String msgId) {
		String response = HttpUtil.get(url("/v1.0/official/" + msgId));
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			if (json.optInt("success") != 1) {
				Log.e(TAG, "获取官方消息失败:" + json.optString("errorcode"));
				return null;
			}
			return new Gson().fromJson(response, OfficialNormalInfo.class);
		} catch (JSONException e) {
			Log.e(TAG, "服务器返回格式错误:" + response);
			return null;
		} catch (JsonParseException e) {
			Log.e(TAG, "服务器返回格式错误:" + response);
			return null;
		}
	}

	/**
	 * The upgrade offer of a device (the keys of the pushrom push), addressed like a pushed one;
	 * null when the server has none or does not answer.
	 */
	public static ModuleUpdateMessage getDeviceVersionByMsgDid(String did) {
		String response = HttpUtil.get(url("/v1.0/ota/" + did));
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			if (json.optInt("success") != 1) {
				Log.e(TAG, "获取设备版本失败:" + json.optString("errorcode"));
				return null;
			}
			ModuleUpdateMessage msg = new ModuleUpdateMessage();
			msg.setDid(did);
			msg.parseJson(json);
			return msg;
		} catch (JSONException e) {
			Log.e(TAG, "服务器返回格式错误:" + response);
			return null;
		}
	}

	/** The mall's session for the user: the reply text {"response":{"success":1,"session_id":S}}, or null. */
	public static String mallLogin(String username) throws JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		return HttpUtil.mallPost(url("/mall/login"), params);
	}
}
