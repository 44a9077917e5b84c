/*
 * Static helpers that carry out parsed device-page actions and device state changes on the Android
 * UI. Most methods read the current context from Global and, only when it is an Activity, post
 * their work through runOnUiThread; with any other context that work is skipped. perform walks a
 * Condition tree as if/elseIf/else chains: it runs VarActions at once on the calling thread and
 * hands the remaining actions to doActions. performNotify walks the same kind of tree for
 * AlarmActions. disableAllView, disableView, dumpView and addMask share the cover view's parent
 * FrameLayout: copies are added to it and addMask removes them, while the device helpers write
 * values into the DvidInfo entries of each device's main and preview containers.
 */
package com.garrevan.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.R;
import com.garrevan.lib.action.AlarmAction;
import com.garrevan.lib.action.BaseAction;
import com.garrevan.lib.action.Condition;
import com.garrevan.lib.action.DvidInfo;
import com.garrevan.lib.action.VarAction;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.lib.widget.BaseView;
import com.garrevan.lib.widget.BlockView;
import com.garrevan.lib.widget.ButtonView;
import com.garrevan.lib.widget.DropView;
import com.garrevan.lib.widget.ImageView;
import com.garrevan.lib.widget.PageView;

import java.util.ArrayList;
import java.util.List;

public class ActionUtil {
	
	/**
	 * Log tag taken from the class's simple name.
	 */
	protected static String TAG = ActionUtil.class.getSimpleName();
	
	/**
	 * Number of changeEnv calls that came in quick succession; it is shared by all callers and is
	 * not synchronized.
	 */
	private static int clickCount = 0;
    /**
     * Time in milliseconds of the previous changeEnv call. It starts at 0, so the first call
     * always counts as a slow one.
     */
    private static long lastClickTime = 0;
	
	/**
	 * 关闭当前的显示的dialog
	 */
	public static void closeDialog() {
		// The dialog is checked on the calling thread, but it is closed later on the UI thread.
		// Nothing happens when there is no dialog or when the context is not an Activity.
		if (Global.instance().getDialog() != null) {
			if (Global.instance().getContext() instanceof Activity) {
				Activity activty = (Activity) Global.instance().getContext();
				activty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        Global.instance().closeDialog();
					}
				});
			}
		}
	}

    /**
     * 用来显示遮罩
     * @param enable 是否开启遮罩功能
     * @param top 遮罩的顶部坐标
     * @param bottom 遮罩的底部坐标
     */
    public static void addMask(boolean enable, float top, float bottom) {
        // The cover view must already be inside a FrameLayout. If the cover is missing or has no
        // parent, the mask state is left unchanged.
        View rootView = Global.instance().getCoverView();

        if (rootView != null) {
            FrameLayout frameLayout = (FrameLayout) rootView.getParent();
            if (frameLayout != null) {
                int count = frameLayout.getChildCount();
                // This loop removes every child above index 2, going downward so the remaining
                // indices do not shift. For example, with 6 children it removes 5, 4 and 3. Those
                // are the copies that dumpView added, so each call starts with none.
                for (int i = count - 1; i > 2; i--) {
                    frameLayout.removeViewAt(i);
                }
                if (enable) {
                    // When top is 0 or less, as with the -1 that disableAllView passes, the cover
                    // keeps its current position and height and is only shown.
                    if (top > 0) {
                        rootView.setY(top);
                        if (bottom < 0) {
                            // A negative bottom means the visible screen bottom. For example, a
                            // screen of 1920 px with a status bar of 60 px and top 200 gives
                            // bottom 1860 and a height of 1660.
                            bottom = ViewManager.getScreenHeight() - ViewManager.getStatusHeight();
                        }
                        LayoutParams layoutParams = rootView.getLayoutParams();
                        if (layoutParams != null) {
                            layoutParams.height = Util.getRound(bottom - top);
                        }
                    }
                    rootView.setVisibility(View.VISIBLE);
                } else {
                    rootView.setVisibility(View.GONE);
                }
                // Logs the requested state and bounds after the change, including the derived
                // bottom.
                Log.e("zsf", "Enable " + enable + "start " + top + "end " + bottom);
            }
        }
    }

	private static void dumpView(String deviceId, BaseView baseView) {
		if (baseView != null && !(baseView instanceof BlockView)) {
			View rootView = Global.instance().getCoverView();
			
			FrameLayout frameLayout = (FrameLayout) rootView.getParent();
			if (frameLayout != null) {
				int[] location = new int[2];
				// Screen coordinates include the status bar. That is why the status height is
				// subtracted later.
				baseView.getView().getLocationOnScreen(location);
				String text = baseView.getText();
				View view = null;
				
				if (baseView instanceof ButtonView) {
					view= new Button(Global.instance().getContext());
					// The copy does not take clicks, so it only shows the original and cannot
					// trigger its actions.
					view.setClickable(false);
					if (text != null) {			
						((Button) view).setText(text);				
						if (baseView.getColor() != null) {							
							((Button) view).setTextColor(Color.parseColor(baseView.getColor()));				
						}
						// The text size is copied in pixels unless getSize returns -100000.
						if (baseView.getSize() != -100000) {
							((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseView.getSize());		
						}
					}
				} else if (baseView instanceof ImageView) {
					view = new android.widget.ImageView(Global.instance().getContext());
					String imgName = baseView.getImg();
					if (imgName != null) {
						((android.widget.ImageView) view).setImageDrawable(FileUtil.loadImgFromCache(deviceId, imgName));
					}
				}
				if (view != null) {
					view.setX(location[0]);
					// Turns the screen y into the layout's own coordinates, on the basis that the
					// layout starts just below the status bar.
					view.setY(location[1] - ViewManager.getStatusHeight());
					// The view is added before its layout params are read. A view gets its params
					// only when it is added to a parent, so getLayoutParams would return null
					// otherwise.
					frameLayout.addView(view);
					
					LayoutParams layoutParams = view.getLayoutParams();
					// The copy takes the width and height that the BaseView reports, not the
					// measured size of the original.
					layoutParams.height = baseView.getH();
					layoutParams.width = baseView.getW();
					view.setLayoutParams(layoutParams);
					String bkImageName = baseView.getBkImg();
					if (bkImageName != null) {
						// "normal,pressed" (e.g. "#1E88E5,#1565C0", "up.png,down.png"): the copy takes the normal one
						bkImageName = bkImageName.split(",")[0];
						if (bkImageName != null) {
							// A value starting with '#' is parsed as a color. Any other value is
							// loaded as an image from the device's cache.
							if (bkImageName.startsWith("#")) {
								view.setBackgroundColor(Color.parseColor(bkImageName));
							} else {
								Util.setBackgroundCompatible(view, FileUtil.loadImgFromCache(deviceId, bkImageName));
							}
						} 
					}	
				}
			}
		}
	}
	
	/**
	 * Changes only the descendants of baseView, not baseView itself. When disabling, children
	 * flagged "back" or named in keeps are neither disabled nor descended into, and with masked
	 * they are copied onto the cover. When enabling, keeps and "back" are ignored. Children whose
	 * getEnable() is false are never touched or descended into.
	 */
	public static void disableView(String deviceId, BaseView baseView, boolean enable, String[] keeps, boolean masked) {
		if (baseView != null) {
			List<BaseView> list = baseView.getChildren();
			if (list != null) {
				for (BaseView subBaseView : list) {
					// When enabling, this branch is never taken, so "back" children are handled
					// like any other child.
					if (subBaseView.getFlag() != null && subBaseView.getFlag().equals("back") && !enable) {
						if (masked) {
							dumpView(deviceId, subBaseView);
						}
					} else {
						boolean isKeep = false;
						// Keep names are compared with each child's getName and are checked only
						// while disabling.
						if (keeps != null && !enable) {
							for (String name : keeps) {
								if (name.equals(subBaseView.getName())) {
									isKeep = true;
									if (masked) {
										dumpView(deviceId, subBaseView);
									}
									break;
								}
							}
						}	
						if (!isKeep) {
							if (subBaseView.getEnable()) {
								subBaseView.getView().setEnabled(enable);
								// The recursion goes only into children that were themselves
								// changed, so a subtree under a kept, "back" or disabled child is
								// left as it is.
								disableView(deviceId, subBaseView, enable, keeps, masked);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears the stored password, the session id and the user, and closes messaging. The device
	 * list is cleared on the UI thread only when the context is an Activity. The logout message is
	 * then sent with the toast; it can be sent before the posted clear has run.
	 */
	public static void logout(String toast) {
		Global.instance().updatePassword("");
		Global.instance().setSessionId("");
		Global.instance().clearUser();
		MessageManager.instance().close();
		if (Global.instance().getContext() instanceof Activity) {
			Activity activty = (Activity) Global.instance().getContext();
			activty.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceManager.instance().clear();
				}
			});
		}
		Global.instance().sendMsg(ID.USER_LOGOUT, toast);
		Log.e(TAG, "用户退出登录");
	}

	/**
	 * Unlike logout, this keeps the session id and sends no logout message. The device list is
	 * cleared directly when the context is not an Activity.
	 */
	public static void kickout() {
		Global.instance().updatePassword("");
		Global.instance().clearUser();
		MessageManager.instance().close();
		if (Global.instance().getContext() instanceof Activity) {
			Activity activty = (Activity) Global.instance().getContext();
			activty.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceManager.instance().clear();
				}
			});
		} else {
			DeviceManager.instance().clear();
		}
        Log.e(TAG, "用户被剔除登录");
	}

	public static void showResponse(String response) {
		// Shows the raw response text as a toast; a null response shows nothing.
		showToast(response);
	}

	/**
	 * The operation code is ignored; every timeout shows the same generic message.
	 */
	public static void timeout(String operacode) {
		showToast(Util.getString(R.string.opera_timeout));
	}

	public static void showToast(final String toast) {
		// A null toast is skipped, and so is a toast when the context is not an Activity.
		if (toast != null) {
			if (Global.instance().getContext() instanceof Activity) {
				Activity activty = (Activity) Global.instance().getContext();
				activty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Util.showToast(Global.instance().getContext(), toast);
					}
				});
			}
		}
	}
	/**
	 * 批量Action执行
	 * @param container 设备容器
	 * @param actions Action列表
	 */
	public static void doActions(final XmlContainer container, final List<BaseAction> actions, final Object... value) {
		// A null or empty list posts nothing. VarActions are skipped here because perform runs
		// them before calling this method; the other actions run in list order, all of them in one
		// UI-thread runnable.
		if (actions != null && actions.size() > 0) {
			if (Global.instance().getContext() instanceof Activity) {
				Activity activty = (Activity) Global.instance().getContext();
				activty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (BaseAction action : actions) {
							if (!(action instanceof VarAction)) {
								action.perform(container, Global.instance().getContext(), value);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 更新控件的text
	 * 
	 */
	public static void refreshViewText(final BaseView baseView, final String text) {
		if (Global.instance().getContext() instanceof Activity) {
			Activity activty = (Activity) Global.instance().getContext();
			activty.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The change is posted to the UI thread, so this method can be called from any
					// thread; the passed false is forwarded unchanged.
					baseView.setText(text, false);
				}
			});
		}	
	}
	/**
	 * 更新控件的value
	 * 
	 */
	public static void refreshViewValue(final BaseView baseView, final String value) {
		if (Global.instance().getContext() instanceof Activity) {
			Activity activty = (Activity) Global.instance().getContext();
			activty.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Like refreshViewText, but it sets the widget's value instead of its text.
					baseView.setValue(value, false);
				}
			});
		}	
	}
    /**
     * 显示透明背景
     * @param alpha 填充的ARGB颜色值
     */
    public static void showCover(final int alpha) {

        // Despite its name, alpha is a full ARGB int; 0x80000000, for example, gives
        // half-transparent black. The window background becomes a screen-sized bitmap filled with
        // that one color.
        if (Global.instance().getContext() instanceof Activity) {
            final Activity activty = (Activity) Global.instance().getContext();
            activty.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics dm = new DisplayMetrics();
                    dm = activty.getResources().getDisplayMetrics();
                    int screenWidth = dm.widthPixels;
                    int screenHeight = dm.heightPixels;
                    // One int per screen pixel: a 1080x1920 screen needs 2,073,600 ints, about 8
                    // MB, before the bitmap is even created.
                    int[] pixels = new int[screenWidth * screenHeight];

                    for (int i=0; i<pixels.length; i++)
                    {
                        pixels[i] = alpha;
                    }
                    Bitmap b = Bitmap.createBitmap(pixels, screenWidth, screenHeight,
                            Bitmap.Config.ARGB_8888);
                    activty.getWindow().setBackgroundDrawable(new BitmapDrawable(activty.getResources(), b));
                }
            });
        }
    }
	/**
	 * 页面跳转
	 * @param container 设备容器
	 * @param targetPage 跳转目标页面
	 */
	public static void showPage(final XmlContainer container, final String targetPage) {
		if (Global.instance().getContext() instanceof Activity) {
			final Activity activty = (Activity) Global.instance().getContext();
			activty.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A PageView is started only when the container knows a view with that name.
					// The page name and device id go in as extras.
					BaseView baseView = container.getView(targetPage);
					if (baseView != null) {
						Intent intent = new Intent(activty, PageView.class);
						intent.putExtra("pageName", targetPage);
						intent.putExtra("deviceId", container.getDeviceId());
						activty.startActivity(intent);
					}
				}
			});
		}
	}

    public static void closePage() {
        // This needs a BaseActivity context, not just an Activity. The current page is looked up
        // on the UI thread and is cast to BaseActivity before exit is called.
        if (Global.instance().getContext() instanceof BaseActivity) {
            final BaseActivity activty = (BaseActivity) Global.instance().getContext();
            activty.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Global.instance().getCurrentPage() != null) {
                        ((BaseActivity) Global.instance().getCurrentPage()).exit();
                    }
                }
            });
        }
    }

	public static void showDrop(final XmlContainer container, final String dropName, final String value) {
		if (Global.instance().getContext() instanceof Activity) {
			Activity activty = (Activity) Global.instance().getContext();
			activty.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The named view is cast to DropView. A name that finds no view is skipped.
					DropView dropView = (DropView) container.getView(dropName);
					if (dropView != null) {
						dropView.showDrop(container, value);
					}
				}
			});
		}
	}
	/**
	 * 展开执行Action
	 * @param container 设备容器
	 * @param condition 条件
	 * @param value 校验值
	 */
	public static void performAction(XmlContainer container, Condition condition, Object... value) {
		// The top condition must be met before any of its actions or child conditions run. A null
		// condition does nothing.
		if (condition != null) {
			if (ParserUtil.meetCondition(container, condition, value)) {
				perform(container, condition, value);
			}
		}
	}
	
	/**
	 * This runs a condition whose test has already passed, then its child chains. mark is -1 when
	 * no chain is open or the chain is already settled, 0 after a failed if, and 1 after a failed
	 * elseIf.
	 */
	private static void perform(XmlContainer container, Condition condition, Object... value) {
		if (condition != null) {
			if (condition.getActions() != null) {
				// VarActions run at once, on the calling thread, before the other actions are
				// posted. Called from another thread, every level's VarActions run before any
				// posted action. On the UI thread, runOnUiThread runs the action at once, so the
				// order stays level by level.
				for (BaseAction action : condition.getActions()) {
					if (action instanceof VarAction) {
						action.perform(container, Global.instance().getContext(), value);
					}
				}
				doActions(container, condition.getActions(), value);
			}
			int mark = -1;
			if (condition.getConditions() != null) {
				for (Condition conditionSon : condition.getConditions()) {
					// An if is always tested and starts a new chain, whatever the previous chain
					// did.
					if (conditionSon.getType().equals("if")) {
						if (ParserUtil.meetCondition(container, conditionSon, value)) {
							perform(container, conditionSon, value);
							mark = -1;
						} else {
							mark = 0;
						}
					}
					// For example, with [if false, elseIf true, else], mark goes 0 and then -1, so
					// the elseIf runs and the else is skipped.
					if (conditionSon.getType().equals("elseIf") && (mark == 0 || mark == 1)) {
						if (ParserUtil.meetCondition(container, conditionSon, value)) {
							perform(container, conditionSon, value);
							mark = -1;
						} else {
							mark = 1;
						}
					}
					// An else still has to pass meetCondition on its own condition. Either way it
					// closes the chain, so a later elseIf is not tested until a new if fails.
					if (conditionSon.getType().equals("else") && (mark == 0 || mark == 1)) {
						if (ParserUtil.meetCondition(container, conditionSon, value)) {
							perform(container, conditionSon, value);
						}
						mark = -1;
					}
				}
			}
		}
	}
	

	
	/**
	 * Only the expression, with the device's variables filled in for the device that dvidInfo
	 * belongs to, is copied into a new Condition and tested; no value is passed. A condition with
	 * no expression is tested as an empty Condition.
	 */
	public static void performNotifyAction(XmlContainer container, DvidInfo dvidInfo, Condition condition) {
		if (condition != null) {
			Condition tmpCondition = new Condition();
			if (condition.getCondition() != null) {
				tmpCondition.setCondition(ParserUtil.explainVariableOfDevice(dvidInfo.getXmlContainer().getDeviceId(), condition.getCondition()));
			}
			if (ParserUtil.meetCondition(container, tmpCondition)) {
				performNotify(container, dvidInfo, condition);
			}
		}
	}
	
	/**
	 * Runs only AlarmActions, on the calling thread, with dvidInfo; every other action type is
	 * ignored. Child chains follow the same mark rules as perform.
	 */
	public static void performNotify(XmlContainer container, DvidInfo dvidInfo, Condition condition) {
		if (condition != null) {
			if (condition.getActions() != null && condition.getActions().size() != 0) {
				for (BaseAction action : condition.getActions()) {
					if (action instanceof AlarmAction) {
						((AlarmAction) action).perform(dvidInfo);
					} 
				}
			}
			int mark = -1;
			if (condition.getConditions() != null) {
				for (Condition conditionSon : condition.getConditions()) {
					// Each child's expression is filled in from the device's variables, and the
					// copy is tested while the original child is recursed into.
					Condition tmpCondition = new Condition();
					if (conditionSon.getCondition() != null) {
						tmpCondition.setCondition(ParserUtil.explainVariableOfDevice(dvidInfo.getXmlContainer().getDeviceId(), conditionSon.getCondition()));
					}
					if (conditionSon.getType().equals("if")) {
						if (ParserUtil.meetCondition(container, tmpCondition)) {
							performNotify(container, dvidInfo, conditionSon);
							mark = -1;
						} else {
							mark = 0;
						}
					}
					if (conditionSon.getType().equals("elseIf") && (mark == 0 || mark == 1)) {
						if (ParserUtil.meetCondition(container, tmpCondition)) {
							performNotify(container, dvidInfo, conditionSon);
							mark = -1;
						} else {
							mark = 1;
						}
					}
					if (conditionSon.getType().equals("else") && (mark == 0 || mark == 1)) {
						if (ParserUtil.meetCondition(container, tmpCondition)) {
							performNotify(container, dvidInfo, conditionSon);
						}
						mark = -1;
					}
				}
			}
		}
	}
	
	/**
	 * Disabling shows a full-size mask and disables the whole tree, copying kept and "back"
	 * widgets above it. A container without a root view is left unchanged.
	 */
	public static void disableAllView(XmlContainer container, boolean enable) {
		BaseView baseView = container.getRootView();
		if (baseView != null) {	
			if (enable) {
				ActionUtil.addMask(false,-1.0F,-1.0F);
			} else {
				// The mask is shown before the tree is disabled, so the copies made with masked go
				// into the cover's parent after the mask is in place. Enabling only hides the
				// mask, and addMask also drops the copies.
				ActionUtil.addMask(true,-1.0F,-1.0F);
				disableView(container.getDeviceId(), baseView, enable, null, true);
			}
		}
	}
	
	/**
	 * Pushes the device's unread message count from the database, as a string, into the
	 * notify-change DVID of both containers.
	 */
	public static void deviceMsgChange(String deviceId) {
		ArrayList<Device> deviceList = DeviceManager.instance().getDeviceList();
		
		// The device list is locked while it is walked, so it stays stable against other code that
		// locks the same list.
		synchronized (deviceList) {		
			for (Device device : deviceList) {
				if (device.getId().equals(deviceId)) {
					XmlContainer mainContainer = device.getMainContainer();
					XmlContainer previewContainer = device.getPreviewContainer();
					int count = DBUtil.getInstance().getUnReadMsgCount(deviceId);
					DvidInfo dvidInfo;
					if (mainContainer != null) {
						dvidInfo = mainContainer.getDvid(String.valueOf(TYPE.DVID_NOTIFY_CHANGE));
						if (dvidInfo != null) {
							dvidInfo.updateValue(String.valueOf(count));
						}
					}
					if (previewContainer != null) {
						dvidInfo = previewContainer.getDvid(String.valueOf(TYPE.DVID_NOTIFY_CHANGE));
						if (dvidInfo != null) {
							dvidInfo.updateValue(String.valueOf(count));
						}
					}
					// Only the first device with a matching id is updated.
					break;
				}
			}
		}
	}
	
	/**
	 * Writes "1" when the device is online on the LAN and "0" otherwise, in both containers.
	 */
	public static void deviceLanChange(String deviceId, boolean isLanOnline) {
		ArrayList<Device> deviceList = DeviceManager.instance().getDeviceList();
		
		synchronized (deviceList) {		
			for (Device device : deviceList) {
				if (device.getId().equals(deviceId)) {
					XmlContainer mainContainer = device.getMainContainer();
					XmlContainer previewContainer = device.getPreviewContainer();
					DvidInfo dvidInfo;
					if (mainContainer != null) {
						dvidInfo = mainContainer.getDvid(String.valueOf(TYPE.DVID_LAN_CHANGE));
						if (dvidInfo != null) {
							if (isLanOnline) {
								dvidInfo.updateValue("1");
							} else {
								dvidInfo.updateValue("0");
							}
						}
					}
					if (previewContainer != null) {
						dvidInfo = previewContainer.getDvid(String.valueOf(TYPE.DVID_LAN_CHANGE));
						if (dvidInfo != null) {
							if (isLanOnline) {
								dvidInfo.updateValue("1");
							} else {
								dvidInfo.updateValue("0");
							}
						}
					}
					break;
				}
			}
		}
		
	}
	
	public static void deviceOnlineChange(String deviceId) {
		ArrayList<Device> deviceList = DeviceManager.instance().getDeviceList();
		
		synchronized (deviceList) {		
			for (Device device : deviceList) {
				if (device.getId().equals(deviceId)) {
					XmlContainer mainContainer = device.getMainContainer();
					XmlContainer previewContainer = device.getPreviewContainer();
					DvidInfo dvidInfo;
					if (mainContainer != null) {
						dvidInfo = mainContainer.getDvid(String.valueOf(TYPE.DVID_ONLINE_CHANGE));
						if (dvidInfo != null) {
							// A device counts as online when either its cloud or its LAN
							// connection is up.
							if (device.isOnline() || device.isLanOnline()) {
								dvidInfo.updateValue("1");
							} else {
								dvidInfo.updateValue("0");
							}
						}
					}
					if (previewContainer != null) {
						dvidInfo = previewContainer.getDvid(String.valueOf(TYPE.DVID_ONLINE_CHANGE));
						if (dvidInfo != null) {
							if (device.isOnline() || device.isLanOnline()) {
								dvidInfo.updateValue("1");
							} else {
								dvidInfo.updateValue("0");
							}
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * If the id matches no device, every device in the list is refreshed instead.
	 */
	public static void onlyLanOnlineChange(String deviceId) {
		Device device = DeviceManager.instance().getDevice(deviceId);
		
		if (device == null) {
			ArrayList<Device> deviceList = DeviceManager.instance().getDeviceList();
			synchronized (deviceList) {		
				for (Device deviceTmp : deviceList) {
					changeOnlyLanOnline(deviceTmp);
				}	
			}
		} else {
			changeOnlyLanOnline(device);
		}
	}
	
	/**
	 * Writes "1" only when the device is LAN-online but not online otherwise. If it is online at
	 * all, or offline everywhere, the value is "0".
	 */
	private static void changeOnlyLanOnline(Device device) {
		XmlContainer mainContainer = device.getMainContainer();
		XmlContainer previewContainer = device.getPreviewContainer();
		DvidInfo dvidInfo;
		if (mainContainer != null) {
			dvidInfo = mainContainer.getDvid(String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE));
			if (dvidInfo != null) {
				if ((!device.isOnline()) && device.isLanOnline()) {
					dvidInfo.updateValue("1");
				} else {
					dvidInfo.updateValue("0");
				}
			}
		}
		if (previewContainer != null) {
			dvidInfo = previewContainer.getDvid(String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE));
			if (dvidInfo != null) {
				if ((!device.isOnline()) && device.isLanOnline()) {
					dvidInfo.updateValue("1");
				} else {
					dvidInfo.updateValue("0");
				}
			}
		}
	}
	
	/**
	 * The device is looked up on the UI thread when the runnable runs. An unknown id or a
	 * non-Activity context changes nothing.
	 */
	public static void updateDeviceName(final String deviceId, final String newName) {
		if (Global.instance().getContext() instanceof Activity) {
            Activity activty = (Activity) Global.instance().getContext();
            activty.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Device device = DeviceManager.instance().getDevice(deviceId);
					if (device != null) {
						if (device.getMainContainer() != null) {
							device.getMainContainer().updateDeviceName(newName);
						}
						if (device.getPreviewContainer() != null) {
							device.getPreviewContainer().updateDeviceName(newName);
						}
					}
				}
            });
        }
	}
	
	public static void changeEnv(final Context appContext) {
        // A call within 200 ms of the previous one adds to the count, and a slower call resets it
        // to 0. Six quick calls reach 5, which turns on test mode; every further quick call sets
        // it again.
        if (System.currentTimeMillis() - lastClickTime < 200L) {
            clickCount++;
        } else {
            clickCount = 0;
        }
        lastClickTime = System.currentTimeMillis();

        if (clickCount >= 5) {
            Global.instance().setTestMode(true);
		}
		
        // Eleven quick calls reach 10. They open a dialog offering the environment opposite to the
        // current developFlag, with its addresses filled in, and the count is reset after show.
        if (clickCount >= 10) {
            final CloudDialog dialog = DialogUtil.createDialog(appContext, DialogUtil.TYPE_CHANGE_ENV);
            if (CacheManager.getBoolean("developFlag", false)) {
            	dialog.setTitle(Util.getString(R.string.change_env_online));
            	dialog.getContentEdit().setText("iot.example:7779");
            	dialog.getContentEdit2().setText("api.iot.example");
            } else {
            	dialog.setTitle(Util.getString(R.string.change_env_test));
            	dialog.getContentEdit().setText("demo.iot.example:7779");
            	dialog.getContentEdit2().setText("demo.iot.example:10086");
            }
            dialog.setPositiveButton(R.string.confirm, new CloudDialog.DialogCallback() {
                @Override
                public void perform() {
                	String loginAddr = dialog.getContentEdit().getText().toString();
                	String httpAddr = dialog.getContentEdit2().getText().toString();
                	// Only the login address is checked, and only for a ':'. The HTTP address is
                	// stored as typed.
                	if (!loginAddr.contains(":")) {
                		Util.showLongToast("登陆地址格式错误");
                	} else {
                		CacheManager.addCache(new String[] {"loginAddr"}, new Object[] {loginAddr});
                		CacheManager.addCache(new String[] {"httpAddr"}, new Object[] {httpAddr});
                		// The flag is switched to the other value, so each confirm moves between
                		// the two environments.
                		if (CacheManager.getBoolean("developFlag", false)) {
                    		//上线环境
                			CacheManager.addCache(new String[] {"developFlag"}, new Object[] {false});
                    	} else {
                    		//测试环境
                    		CacheManager.addCache(new String[] {"developFlag"}, new Object[] {true});
                    	}
                    	MessageManager.instance().close();
                    	DeviceManager.instance().clear();
                    	CloudWindowApp.msgService.stopService();
                        // After messaging, the devices and the message service are shut down, the
                        // process ends with status 1.
                        System.exit(1);
                	}
                }
            });
            dialog.show();
            clickCount = 0;
        }
    }

}
