package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.garrevan.lib.action.Listener;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A control of a device page read from the page XML. It wraps the Android view in {@code view};
 * the attributes come from setAttribute, and the setXxx(String, boolean) setters are what
 * ChangeAction calls when a value changes: with tmp the view changes but the attribute is not
 * kept, so the next show() brings the kept one back.
 */
public abstract class BaseView {
	private static final String TAG = BaseView.class.getSimpleName();
	/** An unset position or size. */
	private static final float UNSET = -100000;

	protected Context context;
	protected View view;
	protected XmlContainer xmlContainer;
	protected List<BaseView> children = new ArrayList<BaseView>();
	protected List<Listener> listeners = new ArrayList<Listener>();
	protected int id_2;
	protected String name;
	/** Position and size in screen pixels (the design sizes scaled when set); -100000 = not set. */
	protected float x = UNSET;
	protected float y = UNSET;
	protected float w = UNSET;
	protected float h = UNSET;
	protected float size = UNSET;
	protected boolean hasFit;
	protected boolean isShowing;
	protected String text;
	protected String value;
	protected String color;
	protected String bkImg;
	protected String img;
	protected String upImg;
	protected String downImg;
	protected String style;
	protected String style_2;
	protected String gravity;
	protected String enable;
	protected String max;
	protected String min;
	protected String step;
	protected String operaValue;
	protected String visiable = "true";
	protected String flag;
	protected String group;
	/** The colour and background of the XML, which a group gives back to its other views. */
	private String defColor;
	private String defBkImg;
	private boolean layouted;

	public BaseView(Context context) {
		this.context = context;
		id_2 = View.generateViewId();
	}

	/**
	 * Sets the field named like the attribute (of the widget class or up to BaseView; "style" also
	 * fills style_2). Float fields are design pixels and are scaled to the screen.
	 */
	public void setAttribute(String name, String value) {
		if ("group".equals(name)) {
			xmlContainer.addGroup(value, this);
		} else if ("flag".equals(name) && "name".equals(value)) {
			xmlContainer.setDeviceNameView(this);
		} else if ("color".equals(name)) {
			defColor = value;
		} else if ("bkImg".equals(name)) {
			defBkImg = value;
		}
		for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
			boolean found = false;
			for (String fieldName : new String[] { name, name + "_2" }) {
				try {
					Field field = c.getDeclaredField(fieldName);
					found = true;
					field.setAccessible(true);
					Class<?> type = field.getType();
					if (type == float.class) {
						field.setFloat(this, xmlContainer.getValue(value));
					} else if (type == int.class) {
						field.setInt(this, Integer.parseInt(value));
					} else if (type == boolean.class) {
						field.setBoolean(this, Boolean.parseBoolean(value));
					} else if (type == String.class) {
						field.set(this, value);
					}
				} catch (NoSuchFieldException e) {
					// not at this level
				} catch (Exception e) {
					Log.e(TAG, "属性错误 " + name + "=" + value + ": " + e);
				}
			}
			if (found) {
				return;
			}
		}
		if (!name.startsWith("design")) {
			Log.e(TAG, getClass().getSimpleName() + " 没有属性 " + name);
		}
	}

	/** Lays the view out and applies the attributes every view has, then its listeners. */
	public void show() {
		layout();
		if ("name".equals(flag)) {
			Device device = device();
			if (device != null) {
				text = device.getName();
			}
		}
		if (bkImg != null) {
			background(bkImg);
		}
		visibility(visiable);
		view.setEnabled(getEnable());
		isShowing = true;
		setEventListener();
	}

	public void close() {
		layouted = false;
		isShowing = false;
	}

	public void clear() {
	}

	/** Size and position into the layout params; the main page stretches what is not fitted. */
	public void layout() {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		if (w != UNSET) {
			params.width = getW();
		}
		if (h != UNSET) {
			params.height = getH();
		}
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			float scale = scale();
			if (x != UNSET) {
				margins.leftMargin = Util.getRound(x * scale);
			}
			if (y != UNSET) {
				margins.topMargin = Util.getRound(y * scale);
			}
			// the root's blocks are centred on a screen wider than the design
			if (scale != 1 && w != UNSET && xmlContainer.getRootView() != null
					&& view.getParent() == xmlContainer.getRootView().getView()) {
				margins.leftMargin = (x != UNSET ? margins.leftMargin : 0)
						+ Util.getRound(xmlContainer.getExtend() - xmlContainer.getLeftMove());
			}
		}
		view.setLayoutParams(params);
		layouted = true;
	}

	public boolean hasLayout() {
		return layouted;
	}

	public void destory() {
		close();
	}

	/** Binds the widget to another view of its kind (a list row) and shows it there. */
	public View updateView(View view) {
		if (view != null) {
			this.view = view;
			show();
		}
		return this.view;
	}

	/** Each listener in turn. */
	public void setEventListener() {
		for (Listener listener : listeners) {
			setEventListener(listener);
		}
	}

	/** click and longClick run the listener's actions with its bound data source. */
	public void setEventListener(final Listener listener) {
		if ("click".equals(listener.getType())) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionUtil.performAction(xmlContainer, listener.getCondition(), listener.getBind());
				}
			});
		} else if ("longClick".equals(listener.getType())) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ActionUtil.performAction(xmlContainer, listener.getCondition(), listener.getBind());
					return true;
				}
			});
		}
	}

	/** "#rrggbb" as a colour, anything else as an image of the device package. */
	public Drawable loadImg(String img) {
		if (img == null) {
			return null;
		}
		if (img.startsWith("#")) {
			return new ColorDrawable(Color.parseColor(img));
		}
		return FileUtil.loadImgFromCache(xmlContainer.getDeviceId(), img);
	}

	public void addChild(BaseView child) {
		children.add(child);
	}

	public List<BaseView> getChildren() {
		return children;
	}

	public void addListener(Listener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public List<Listener> getListeners() {
		return listeners;
	}

	public void setListeners(List<Listener> listeners) {
		this.listeners = listeners;
	}

	public View getView() {
		return view;
	}

	public XmlContainer getXmlContainer() {
		return xmlContainer;
	}

	public void setXmlContainer(XmlContainer xmlContainer) {
		this.xmlContainer = xmlContainer;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHasFit(boolean hasFit) {
		this.hasFit = hasFit;
	}

	public boolean inGroup() {
		return group != null;
	}

	public String getFlag() {
		return flag;
	}

	public String getVisiable() {
		return visiable;
	}

	/**
	 * true/visible shows, false/invisible hides, gone removes the space. A dialog opens or
	 * closes, and a page (kept by name, not attached) opens in its own screen.
	 */
	public void setVisiable(String visiable, boolean tmp) {
		boolean on = "true".equals(visiable) || "visible".equals(visiable);
		if (this instanceof DialogView || this instanceof CommonDialogView) {
			if (!on) {
				close();
			} else if (!isShowing) {
				show();
			}
			return;
		}
		if (getClass() == LinearView.class && view.getParent() == null && xmlContainer.getRootView() != this) {
			if (on) {
				ActionUtil.showPage(xmlContainer, name);
			}
			return;
		}
		if (!tmp) {
			this.visiable = visiable;
		}
		visibility(visiable);
	}

	public int getW() {
		return w == UNSET ? (int) UNSET : Util.getRound(w * scale());
	}

	public int getH() {
		return h == UNSET ? (int) UNSET : Util.getRound(h * scale());
	}

	public void setX(String x) {
		this.x = xmlContainer.getValue(x);
		layout();
	}

	public void setY(String y) {
		this.y = xmlContainer.getValue(y);
		layout();
	}

	public String getText() {
		return text;
	}

	public void setText(String text, boolean tmp) {
		if (!tmp) {
			this.text = text;
		}
	}

	/** The value a user chose (tab, row, request result), else the value. */
	public String getValue() {
		return operaValue != null ? operaValue : value;
	}

	/** For a drop, the value names the view it opens under. */
	public void setValue(String value, boolean tmp) {
		if (!tmp) {
			this.value = value;
		}
		if (this instanceof DropView && value != null) {
			ActionUtil.showDrop(xmlContainer, name, value);
		}
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color, boolean tmp) {
		if (!tmp) {
			this.color = color;
		}
	}

	/** This view takes the colour, the other views of its group their own colour again. */
	public void setGroupColor(String color, boolean tmp) {
		for (BaseView v : xmlContainer.getGroup(group)) {
			String c = v == this ? color : v.defColor;
			if (c != null) {
				v.setColor(c, tmp);
			}
		}
	}

	public String getBkImg() {
		return bkImg;
	}

	public void setBkImg(String bkImg, boolean tmp) {
		if (!tmp) {
			this.bkImg = bkImg;
		}
		background(bkImg);
	}

	/** This view takes the background, the other views of its group their own one again. */
	public void setGroupBkImg(String bkImg, boolean tmp) {
		for (BaseView v : xmlContainer.getGroup(group)) {
			String b = v == this ? bkImg : v.defBkImg;
			if (b != null) {
				v.setBkImg(b, tmp);
			}
		}
	}

	public void setBkRGBColor(int r, int g, int b) {
		view.setBackgroundColor(Color.rgb(r, g, b));
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img, boolean tmp) {
		if (!tmp) {
			this.img = img;
		}
	}

	public float getSize() {
		return size;
	}

	/** The size is always taken (design pixels, scaled), as the text views apply this.size. */
	public void setSize(String size, boolean tmp) {
		this.size = xmlContainer.getValue(size);
	}

	public void setStyle(String style, boolean tmp) {
		if (!tmp) {
			this.style = style;
			this.style_2 = style;
		}
	}

	public boolean getEnable() {
		return !"false".equals(enable);
	}

	public void setEnable(String enable, boolean tmp) {
		if (!tmp) {
			this.enable = enable;
		}
		view.setEnabled(!"false".equals(enable));
	}

	public void setMax(String max, boolean tmp) {
		if (!tmp) {
			this.max = max;
		}
	}

	public void setMin(String min, boolean tmp) {
		if (!tmp) {
			this.min = min;
		}
	}

	public void setStep(String step, boolean tmp) {
		if (!tmp) {
			this.step = step;
		}
	}

	/** The device of the page, virtual ones included. */
	protected Device device() {
		Device device = DeviceManager.instance().getDevice(xmlContainer.getDeviceId());
		return device != null ? device : DeviceManager.instance().getVirtualDevice(xmlContainer.getDeviceId());
	}

	/** The main page stretches its views by its expand scale, unless they are fitted (dialogs). */
	private float scale() {
		return xmlContainer.isPreview() || hasFit ? 1 : 1 + xmlContainer.getExpendScacle();
	}

	private void visibility(String visiable) {
		view.setVisibility("gone".equals(visiable) ? View.GONE
				: "false".equals(visiable) || "invisible".equals(visiable) ? View.INVISIBLE : View.VISIBLE);
	}

	/** One background, or "normal,pressed". */
	private void background(String bkImg) {
		int comma = bkImg.indexOf(',');
		if (comma > 0) {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, loadImg(bkImg.substring(comma + 1)));
			states.addState(new int[] {}, loadImg(bkImg.substring(0, comma)));
			Util.setBackgroundCompatible(view, states);
		} else {
			Util.setBackgroundCompatible(view, loadImg(bkImg));
		}
	}
}
