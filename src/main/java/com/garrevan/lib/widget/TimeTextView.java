/*
 * Shows a number of seconds as clock text. setText, setValue and show() all go through
 * getTimeString, which splits the number into hours, minutes and seconds, zero-pads them if
 * required, and can drop zero parts from the format. It then substitutes the parts into the format
 * and adds the evaluated prefix and suffix. Non-numeric text is shown unchanged. The rest of
 * show() applies size, colour, bold, font and gravity to the widget.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.lib.service.I18nManager;
import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.widget.custom.MyTextView;

/**
 * 时间文本
 */
public class TimeTextView extends BaseView {

	private String prefix;// 前缀，加在文本前面
	private String suffix;// 后缀，加在文本后面

	/**
	 * Each h, m and s letter is replaced by its value. A format that starts with "@" is looked up
	 * through I18nManager for the device first.
	 */
	private String format = "h:m:s";// 格式，可选项为时（h），分（m），秒（s），组成
	private String fill = "true";// 补零，如果时或分或秒只有“个位”时，自动补“0”
	private String filter = "false";// 去除值为0的时间部分。例如，format设置为“h:m:s”时，
	// 如果小时为0，则显示成“m:s”。
	private String fontFace;// 字体样式

	public TimeTextView(Context context) {
		super(context);

		view = new MyTextView(context, null);
		view.setId(id_2);
	}

	@Override
	public View updateView(View view) {
		if (view == null) {
			view = new android.widget.TextView(context);
		}
		return super.updateView(view);
	}

	@Override
	public void setText(String text, boolean tmp) {

		// getTimeString turns empty or null text into an empty string, so no extra check is needed
		// here.
		super.setText(text, tmp);

		((android.widget.TextView) view).setText(getTimeString(text));

	}

	/*
	 * @see com.garrevan.lib.widget.BaseView#setValue(java.lang.String, boolean)
	 * 视图赋值数字：数字按秒转换成时间格式显示。
	 */
	@Override
	public void setValue(String value, boolean tmp) {
		super.setValue(value, tmp);
		// An empty value leaves the current text in place.
		if (!TextUtils.isEmpty(value)) {
			((android.widget.TextView) view).setText(getTimeString(value));
		}
	}

	@Override
	public void show() {
		super.show();
		android.widget.TextView textView = (android.widget.TextView) view;

		// 文本
		if (text != null) {
			// The expression is evaluated first, and its result is then formatted as a time.
			textView.setText(getTimeString(ParserUtil.calcExpress(xmlContainer,
					text, 0, null)));
		}
		// 字体大小
		if (size != -100000) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		// 字体颜色
		if (color != null) {
			textView.setTextColor(Color.parseColor(color));
		}
		// 字体风格
		if (style_2 != null) {
			TextPaint paint = textView.getPaint();
			if (style_2.equals("bold")) {
				paint.setFakeBoldText(true);
			}
		}

		// 字体样式
		if (fontFace != null) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/" + fontFace);
			textView.setTypeface(tf);
		}

		// 对齐属性
		if (gravity != null) {
			int flag = 0;
			if (gravity.replace("hcenter", "").replace("vcenter", "")
					.contains("center")) {
				flag |= Gravity.CENTER;
			}
			if (gravity.contains("hcenter")) {
				flag |= Gravity.CENTER_HORIZONTAL;
			}
			if (gravity.contains("vcenter")) {
				flag |= Gravity.CENTER_VERTICAL;
			}
			if (gravity.contains("bottom")) {
				flag |= Gravity.BOTTOM;
			}
			if (gravity.contains("top")) {
				flag |= Gravity.TOP;
			}
			if (gravity.contains("left")) {
				flag |= Gravity.LEFT;
			}
			if (gravity.contains("right")) {
				flag |= Gravity.RIGHT;
			}
			textView.setGravity(flag);
		}
	}

	/**
	 * Example with format "h:m:s" and fill "true": 3725 gives 3725/3600=1 → "01", (3725%3600)/60=2
	 * → "02" and 3725%60=5 → "05", so the result is "01:02:05".
	 */
	private String getTimeString(String timeText) {
		String showText = "";

		if (TextUtils.isEmpty(timeText)) {
			showText = "";
		} else if (Util.isNumeric(timeText)) {
			// Parsed as an int, so a fractional number or one beyond the int range throws
			// NumberFormatException.
			int seconds = Integer.parseInt(timeText);

			String hour = getHour(seconds);
			String minute = getMinute(seconds);
			String second = getSecond(seconds);

			String tmp = format;

			if (format.startsWith("@")) {
				tmp = I18nManager.getString(xmlContainer.getDeviceId(), format);
			}

			if (Boolean.parseBoolean(filter)) {

				// When hours are zero, everything before the first m (or before the first s if
				// there is no m) is dropped; for example, 125 seconds with "h:m:s" becomes "m:s",
				// shown as "02:05".
				if (Integer.parseInt(hour) == 0) {
					if (tmp.contains("h")) {
						int tmpIndex = tmp.contains("m") ? tmp.indexOf("m") : tmp
								.indexOf("s");
						if (tmpIndex >= 0) {
							tmp = tmp.substring(tmpIndex);
						}
					}
				}
				// When minutes are zero, the part before m is kept only if h is present, followed
				// by the part from s onward. For example, 3605 seconds gives "h:" + "s" = "h:s",
				// shown as "01:05".
				if (Integer.parseInt(minute) == 0) {
					String tmp1 = "";
					String tmp2 = "";
					if (tmp.contains("m")) {
						if (tmp.contains("h")) {
							int tmpIndex1 = tmp.indexOf("m");
							tmp1 = tmp.substring(0, tmpIndex1);
						}

						if (tmp.contains("s")) {
							int tmpIndex2 = tmp.indexOf("s");
							tmp2 = tmp.substring(tmpIndex2);
						}
						tmp = tmp1 + tmp2;

					}
				}
				// When seconds are zero, the format is cut at s. If s is the last character, the
				// cut moves back to just after the previous h or m so that the separator goes too:
				// with 3660 and "h:m:s", s is at 4, the previous m is at 2, and the format becomes
				// "h:m", shown as "01:01".
				if (Integer.parseInt(second) == 0) {
					if (tmp.contains("s")) {
						int tmpIndex = tmp.indexOf("s");
						if (tmpIndex == tmp.length() - 1) {
							tmpIndex = Math.max(tmp.lastIndexOf("h", tmpIndex),
									tmp.lastIndexOf("m", tmpIndex)) + 1;
						}
						tmp = tmp.substring(0, tmpIndex);
					}
				}
			}

			if (tmp != null && hour != null && minute != null && second != null) {
				showText = tmp;
				showText = showText.replace("h", hour).replace("m", minute)
						.replace("s", second);

				// Prefix and suffix are added after the letter substitution, so any h, m or s
				// letters inside them are not replaced.
				if (prefix != null) {
					showText = ParserUtil.calcExpress(xmlContainer, prefix, 0,
							null) + showText;
				}

				if (suffix != null) {
					showText += ParserUtil.calcExpress(xmlContainer, suffix, 0,
							null);
				}

			} else {
				Log.e("TimeTextView", "数据异常");
				showText = "";
			}
		} else {
			showText = timeText;
		}

		return showText;

	}

	private String getHour(int seconds) {
		StringBuffer hourSbf = new StringBuffer();
		// Hours are not wrapped at 24, so 90000 seconds gives "25".
		int hour = seconds / 3600;
		if (hour < 10 && Boolean.parseBoolean(fill)) {
			hourSbf.append("0");
			hourSbf.append(hour);
		} else {
			hourSbf.append("");
			hourSbf.append(hour);
		}

		return hourSbf.toString();

	}

	private String getMinute(int seconds) {
		StringBuffer minuteSbf = new StringBuffer();
		// Minutes within the current hour, from 0 to 59.
		int minute = (seconds % 3600) / 60;
		if (minute < 10 && Boolean.parseBoolean(fill)) {
			minuteSbf.append("0");
			minuteSbf.append(minute);
		} else {
			minuteSbf.append("");
			minuteSbf.append(minute);
		}

		return minuteSbf.toString();

	}

	private String getSecond(int seconds) {
		StringBuffer secondSbf = new StringBuffer();
		// Equivalent to seconds % 60, which is always from 0 to 59.
		int second = (seconds % 3600) % 60;

		if (second < 10 && Boolean.parseBoolean(fill)) {
			secondSbf.append("0");
			secondSbf.append(second);
		} else {
			secondSbf.append("");
			secondSbf.append(second);
		}

		return secondSbf.toString();

	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Only stores the prefix; it takes effect the next time getTimeString runs.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
