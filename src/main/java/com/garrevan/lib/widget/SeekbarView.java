/*
 * Wraps a custom Seekbar widget as a BaseView and maps string attributes onto it: colours, range,
 * step, pointer image, marks and the tag label. Each setter that takes a tmp flag runs the base
 * handling, stores the attribute only when tmp is false, and applies it to the widget at once.
 * show() replays every stored attribute onto the widget and calls refreshView once at the end.
 * setEventListener routes the widget's touch callbacks to listeners by type ("up", "move",
 * "change"). Before each listener's action runs, the current progress is written to operaValue, so
 * the action can read it through getValue().
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.lib.action.Listener;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.widget.custom.Seekbar;

/**
 * 进度条视图
 */
public class SeekbarView extends BaseView {

	/**
	 * Image name for the thumb, loaded through loadImg both in setPointer and in show().
	 */
	private String pointer;
	private String progressHeight;
	private String showTag;
	/**
	 * Read with Boolean.parseBoolean, so any text other than a case-insensitive "true" hides the
	 * progress fill.
	 */
	private String showColor;
	private String pointerWidth;
	private String pointerHeight;
	/**
	 * One or two comma-separated image names: the first is the background mark and the optional
	 * second is the foreground mark.
	 */
	private String mark;
	/**
	 * When this stays null, show() sets the mark width to 0; markHeight is handled the same way.
	 */
	private String markWidth;
	private String markHeight;
	private String tagImg;
	private String tagWidth;
	private String tagHeight;
	/**
	 * Parsed as an integer in show(), so a non-numeric value throws NumberFormatException.
	 */
	private String mode;// 模式
	private String tag;// 指针上显示的标签

	public SeekbarView(Context context) {
		super(context);
		view = new Seekbar(context);
		view.setId(id_2);

		// Default step, so show() sets an integer step of 1 when no step attribute is given.
		step = "1";
		// 估算view大小
		((Seekbar) view).refreshView();
	}

	@Override
	public void setValue(String value, boolean tmp) {
		// After the base handling, a non-empty value is parsed as a float and moves the thumb. An
		// empty value leaves the position unchanged, and non-numeric text throws
		// NumberFormatException.
		super.setValue(value, tmp);

		if (!TextUtils.isEmpty(value)) {
			((Seekbar) view).setProgress(Float.parseFloat(value));
		}
	}

	@Override
	public String getValue() {
		// Returns operaValue rather than the configured value; it is updated by the touch
		// callbacks and at the end of show().
		return operaValue;
	}

	@Override
	public void setEnable(String enable, boolean tmp) {
		super.setEnable(enable, tmp);
		// Only the exact lowercase strings "true" and "false" change touchability; any other text
		// leaves it as it was.
		if (!TextUtils.isEmpty(enable)) {
			if ("true".equals(enable)) {
				((Seekbar) view).setTouchable(true);
			} else if ("false".equals(enable)) {
				((Seekbar) view).setTouchable(false);
			}
		}
	}

	/**
	 * 设置是否显示拖动时候指针的标签
	 * 
	 * @param showTag
	 */
	public void setShowTag(String showTag, boolean tmp) {
		// With tmp true the widget changes but the field keeps its old value, so the next show()
		// restores the stored setting.
		if (!tmp) {
			this.showTag = showTag;
		}
		if (!TextUtils.isEmpty(showTag)) {
			if ("true".equals(showTag)) {
				((Seekbar) view).setShowTag(true);
			} else if ("false".equals(showTag)) {
				((Seekbar) view).setShowTag(false);
			}
			((Seekbar) view).refreshView();
		}
	}

	/**
	 * 设置指针
	 * 
	 * @param pointer
	 */
	public void setPointer(String pointer, boolean tmp) {
		if (!tmp) {
			this.pointer = pointer;
		}
		if (!TextUtils.isEmpty(pointer)) {
			((Seekbar) view).setThumbImg(loadImg(pointer));
			((Seekbar) view).refreshView();
		}
	}

	/**
	 * 刻度盘进度颜色
	 * 
	 * @param color
	 */
	@Override
	public void setColor(String color, boolean tmp) {
		super.setColor(color, tmp);
		if (!TextUtils.isEmpty(color)) {
			// The value is a comma list of colours. A single colour is doubled into a two-element
			// array, so "#FF0000" becomes {red, red} and the widget always gets at least two
			// entries; "#FF0000,#0000FF" passes both colours in order.
			String[] colorStr = color.split(",");
			if (colorStr.length == 1) {
				int[] colorArray = new int[] { Color.parseColor(colorStr[0]),
						Color.parseColor(colorStr[0]) };
				((Seekbar) view).setProgressColor(colorArray);
			} else if (colorStr.length >= 2) {
				int[] colorArray = new int[colorStr.length];
				for (int i = 0; i < colorStr.length; i++) {
					colorArray[i] = Color.parseColor(colorStr[i]);
				}
				((Seekbar) view).setProgressColor(colorArray);
			}
			((Seekbar) view).refreshView();
		}
	}

	@Override
	public void setMin(String min, boolean tmp) {
		super.setMin(min, tmp);
		if (!TextUtils.isEmpty(min)) {
			((Seekbar) view).setMinData(Float.parseFloat(min));
		}
	}

	@Override
	public void setMax(String max, boolean tmp) {
		super.setMax(max, tmp);
		if (!TextUtils.isEmpty(max)) {
			((Seekbar) view).setMaxData(Float.parseFloat(max));
		}
	}

	@Override
	public void setStep(String step, boolean tmp) {
		super.setStep(step, tmp);
		// Parsed with Integer.parseInt, so a fractional step such as "0.5" throws
		// NumberFormatException.
		if (!TextUtils.isEmpty(step)) {
			((Seekbar) view).setStep(Integer.parseInt(step));
		}
	}

	/**
	 * 设置监听动作
	 */
	@Override
	public void setEventListener() {
		((Seekbar) view)
				.setOnLinearProgressChangeListener(new Seekbar.OnLinearProgressChangeListener() {

					@Override
					public void onStopTrackingTouch(Seekbar seekBar,
							int progress) {
						// Every listener whose type matches runs in list order. operaValue is read
						// from seekBar.getProgress(), not from the callback argument, and is
						// reassigned before each action.
						if (listeners != null) {
							for (Listener listener : listeners) {
								if (listener.getType().equals("up")) {
									operaValue = String.valueOf(seekBar
											.getProgress());
									ActionUtil.performAction(xmlContainer,
											listener.getCondition());
								}
							}
						}
					}

					@Override
					public void onStartTrackingTouch(Seekbar seekBar,
							int progress) {
						if (listeners != null) {
							for (Listener listener : listeners) {
								// "move" listeners also fire when a touch starts, so they run once
								// at touch start and again on every progress change.
								if (listener.getType().equals("move")) {
									operaValue = String.valueOf(seekBar
											.getProgress());
									ActionUtil.performAction(xmlContainer,
											listener.getCondition());
								}
							}
						}
					}

					@Override
					public void onProgressChanged(Seekbar seekBar, int progress) {

						if (listeners != null) {
							for (Listener listener : listeners) {
								// "change" listeners fire only here, on progress changes, and
								// never on touch start or touch end.
								if (listener.getType().equals("move")
										|| listener.getType().equals("change")) {
									operaValue = String.valueOf(seekBar
											.getProgress());
									ActionUtil.performAction(xmlContainer,
											listener.getCondition());
								}
							}
						}
					}
				});
	}

	@Override
	public void show() {
		// bkImg is hidden from the base show() and restored right after, because here it is read
		// as a comma-separated colour list for the track rather than as an image.
		String tmpBkImg = bkImg;
		bkImg = null;
		super.show();
		bkImg = tmpBkImg;
		Seekbar progressBar = (Seekbar) view;

		if (!TextUtils.isEmpty(bkImg)) {
			String[] colorStr = bkImg.split(",");
			if (colorStr.length == 1) {
				int[] colorArray = new int[] { Color.parseColor(colorStr[0]),
						Color.parseColor(colorStr[0]) };
				progressBar.setBottomColor(colorArray);
			} else if (colorStr.length >= 2) {
				int[] colorArray = new int[colorStr.length];
				for (int i = 0; i < colorStr.length; i++) {
					colorArray[i] = Color.parseColor(colorStr[i]);
				}
				progressBar.setBottomColor(colorArray);
			}
		}

		if (!TextUtils.isEmpty(color)) {
			String[] colorStr = color.split(",");
			if (colorStr.length == 1) {
				int[] colorArray = new int[] { Color.parseColor(colorStr[0]),
						Color.parseColor(colorStr[0]) };
				progressBar.setProgressColor(colorArray);
			} else if (colorStr.length >= 2) {
				int[] colorArray = new int[colorStr.length];
				for (int i = 0; i < colorStr.length; i++) {
					colorArray[i] = Color.parseColor(colorStr[i]);
				}
				progressBar.setProgressColor(colorArray);
			}
		}

		// boolean显示进度条
		if (!TextUtils.isEmpty(showColor)) {
			progressBar.setShowProgress(Boolean.parseBoolean(showColor));
		}

		// Range and step are applied before the progress value further down.
		if (!TextUtils.isEmpty(max)) {
			progressBar.setMaxData(Float.parseFloat(max));
		}
		if (!TextUtils.isEmpty(min)) {
			progressBar.setMinData(Float.parseFloat(min));
		}
		if (!TextUtils.isEmpty(step)) {
			progressBar.setStep(Integer.parseInt(step));
		}
		// 设置指针
		if (!TextUtils.isEmpty(pointer)) {
			progressBar.setThumbImg(loadImg(pointer));
		}
		if (!TextUtils.isEmpty(pointerWidth)) {
			// The width string is resolved through xmlContainer.getValue rather than parsed
			// directly; the other size attributes below are resolved the same way.
			progressBar
					.setmThumbWidth(xmlContainer.getValue(pointerWidth));

		}
		if (!TextUtils.isEmpty(pointerHeight)) {
			progressBar.setmThumbHeight(xmlContainer
					.getValue(pointerHeight));

		}
		if (!TextUtils.isEmpty(tagImg)) {
			progressBar.setTagImg(loadImg(tagImg));
		}
		if (!TextUtils.isEmpty(tagWidth)) {
			progressBar.setTagWidth(xmlContainer.getValue(tagWidth));

		}
		if (!TextUtils.isEmpty(tagHeight)) {
			progressBar.setTagHeight(xmlContainer.getValue(tagHeight));

		}
		// Mark images come from FileUtil.loadImgFromCache for this container's device id, not from
		// loadImg. With a single name, only the background mark is set and the front mark is null.
		if (mark != null) {
			String[] markArray = mark.split(",");
			if (markArray.length == 1) {
				Drawable bkMark = FileUtil.loadImgFromCache(
						xmlContainer.getDeviceId(), mark);
				progressBar.setMark(bkMark, null);
			} else if (markArray.length >= 2) {
				Drawable bkMark = FileUtil.loadImgFromCache(
						xmlContainer.getDeviceId(), markArray[0]);
				Drawable frontMark = FileUtil.loadImgFromCache(
						xmlContainer.getDeviceId(), markArray[1]);
				progressBar.setMark(bkMark, frontMark);
			}
		}

		if (markWidth == null) {
			progressBar.setMarkWidth(0);
		} else {
			progressBar.setMarkWidth((int) xmlContainer.getValue(markWidth));
		}
		if (markHeight == null) {
			progressBar.setMarkHeight(0);
		} else {
			progressBar.setMarkHeight((int) xmlContainer.getValue(markHeight));
		}
		if (!TextUtils.isEmpty(progressHeight)) {
			progressBar.setmProgressHeight(xmlContainer
					.getValue(progressHeight));
		}

		if (!TextUtils.isEmpty(mode)) {
			progressBar.setMode(Integer.parseInt(mode));
		}

		if (!TextUtils.isEmpty(showTag)) {
			if ("true".equals(showTag)) {
				progressBar.setShowTag(true);
			} else if ("false".equals(showTag)) {
				progressBar.setShowTag(false);
			}
		}
		// -100000 means no size was set; otherwise the size is rounded with Util.getRound and used
		// for the tag text.
		if (size != -100000) {
			progressBar.setTagTextSize(Util.getRound(size));
		}

		if (!TextUtils.isEmpty(value)) {
			progressBar.setProgress(Float.parseFloat(value));
		}

		if (!TextUtils.isEmpty(enable)) {
			if ("true".equals(enable)) {
				progressBar.setTouchable(true);
			} else if ("false".equals(enable)) {
				progressBar.setTouchable(false);
			}
		}

		if (tag != null) {
			progressBar.setTag(tag);
		}

		// Syncs operaValue to the configured value, so getValue() returns it before any drag
		// happens.
		operaValue = value;
		// A single redraw after all the attributes have been applied.
		progressBar.refreshView();
	}

	/**
	 * 设置指针显示的标签
	 * 
	 * @param tag
	 */
	public void setTag(String tag) {
		// Stored so that a later show() applies the same label again.
		this.tag = tag;
		Seekbar progressBar = (Seekbar) view;
		progressBar.setTag(tag);
	}

	/**
	 * 重绘
	 */
	public void refresh() {
		((Seekbar) view).refreshView();

	}
}
