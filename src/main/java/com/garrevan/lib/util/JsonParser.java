package com.garrevan.lib.util;

import com.garrevan.lib.domain.ASRKeyword;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses speech recognition results and the speech keyword files.
 *
 * A model's ASRKeyword.json (UTF-8, in its package folder) is an array of keyword entries, one
 * per device value or attribute name:
 *
 * <pre>
 * [{"dvid": 2, "dvtype": 1, "keywords": ["温度", "设定温度"]},          number: attribute name, the number follows it
 *  {"dvid": 1, "dvtype": 2, "keywords": ["电源"]},                      switch: attribute name (no "value")
 *  {"dvid": 1, "dvtype": 2, "value": "1", "keywords": ["打开", "开启"]}, switch: a value and its words
 *  {"dvid": 3, "dvtype": 5, "value": "0", "keywords": ["制冷模式"]}]     enum: a value and its words
 * </pre>
 *
 * An entry with "value" has hasValue true. The pinyin forms of the keywords are made here
 * (Util.getPinYin), so the file holds only the Chinese words.
 */
public class JsonParser {

	private static final String TAG = JsonParser.class.getSimpleName();

	/** The dictated text of one result: the first candidate word (ws[].cw[0].w) of each slot. */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "语音识别结果格式错误:" + e.getMessage());
		}
		return ret.toString();
	}

	/** The keyword entries of an ASRKeyword.json file; null when it cannot be read. */
	public static List<ASRKeyword> getSpeechFileData(File file) {
		try {
			JSONArray array = new JSONArray(readText(file));
			List<ASRKeyword> list = new ArrayList<ASRKeyword>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				ASRKeyword keyword = new ASRKeyword();
				keyword.setDvid(item.getInt("dvid"));
				keyword.setDvtype(item.getInt("dvtype"));
				keyword.setHasValue(item.has("value"));
				if (item.has("value")) {
					keyword.setValue(item.getString("value"));
				}
				List<String> words = new ArrayList<String>();
				List<String> pyWords = new ArrayList<String>();
				JSONArray keywords = item.optJSONArray("keywords");
				for (int j = 0; keywords != null && j < keywords.length(); j++) {
					words.add(keywords.getString(j));
					pyWords.add(Util.getPinYin(keywords.getString(j)));
				}
				keyword.setKeywords(words);
				keyword.setPYKeywords(pyWords);
				list.add(keyword);
			}
			return list;
		} catch (JSONException e) {
			Log.e(TAG, "语音关键字文件格式错误:" + file + " " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "读取语音关键字文件失败:" + file);
		}
		return null;
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[(int) file.length()];
			int off = 0, n;
			while (off < buf.length && (n = in.read(buf, off, buf.length - off)) != -1) {
				off += n;
			}
			return new String(buf, 0, off, "UTF-8");
		} finally {
			in.close();
		}
	}
}
