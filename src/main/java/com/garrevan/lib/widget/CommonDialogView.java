/*
 * Builds a modal dialog from the common_dialog layout: a title, a cancel button, a confirm button
 * and a content area that holds the child views. show() inflates the layout, fills in texts
 * (resolving "@" keys through I18nManager), creates the Dialog, may start the default ringtone,
 * then wires the handlers and registers the dialog with Global. Every way out leads through the
 * dialog's cancel listener to clear(), which releases the player, dismisses the dialog, closes the
 * children and unregisters it from Global. The flags are strings, compared to literal values or
 * read with Boolean.parseBoolean.
 */
package com.garrevan.lib.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.lib.R;
import com.garrevan.lib.action.Listener;
import com.garrevan.lib.service.I18nManager;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

public class CommonDialogView extends BaseView {
    private String title;
    private String cancle;
    private String confirm;
    private String position;
    private String titleColor;
    private LinearLayout layout;
    private Button cancleButton;
    private Button confirmButton;
    /**
     * Defaults: touching outside does not cancel, and the confirm button starts enabled.
     */
    private String allowCancle = "false";
    private String enableConfirm = "true";
    private String playRing;
    private MediaPlayer mp;
    private Dialog dialog;
    private String type;
    private String showTitle;
    private String showCancle;
    private TextView titleView;
    public CommonDialogView(Context context) {
        super(context);
        // Any position value other than left, right, top or bottom falls through to centred
        // gravity in show().
        this.position = "center";
    }

    /**
     * Uses the buttons and dialog created in show(), so it must run only after them; show() calls
     * it as its last wiring step.
     */
    @Override
    public void setEventListener() {
        // Default cancel handling: close() cancels the dialog, which leads to clear(), and any
        // ringtone is stopped. A "cancel" listener replaces this handler.
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if(mp != null && playRing != null) {
                    mp.stop();
                }

            }
        });
        if (listeners != null) {
            for (final Listener listener : listeners) {
                // setOnClickListener replaces any earlier handler, so if several listeners share a
                // type only the last takes effect; with no "click" listener the confirm button has
                // no click handler.
                if (listener.getType().equals("click")) {
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mp != null && playRing != null) {
                                mp.stop();
                            }
                            ActionUtil.performAction(xmlContainer, listener.getCondition(),
                                    listener.getBind());
                        }
                    });
                } else if (listener.getType().equals("cancel")) {
                    // Once this replaces the default handler, the cancel button no longer calls
                    // close() itself; any closing has to come from the performed action.
                    cancleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mp != null && playRing != null) {
                                mp.stop();
                            }
                            ActionUtil.performAction(xmlContainer, listener.getCondition(),
                                    listener.getBind());
                        }
                    });
                } else if (listener.getType().equals("back")) {
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                ActionUtil.performAction(xmlContainer, listener.getCondition(),
                                        listener.getBind());
                            }
                            // Returning false leaves the key unconsumed, so the dialog's own back
                            // handling still runs after the action.
                            return false;
                        }

                    });
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void show() {
        View dialogView = LayoutInflater.from(Global.instance().getCurrentPage()).inflate(R.layout.common_dialog, null);
        layout = (LinearLayout) dialogView.findViewById(R.id.content);
        // The content layout becomes this widget's view, so the width set after dialog.show()
        // applies to it.
        view = layout;
        this.hasFit = true;
        cancleButton = (Button) dialogView.findViewById(R.id.cancle);
        confirmButton = (Button) dialogView.findViewById(R.id.confirm);
        titleView = (TextView) dialogView.findViewById(R.id.title);
        if (titleColor != null) {
            titleView.setTextColor(Color.parseColor(titleColor));
        }
        // Each child is added to the content area before its own show(), and is marked as fitted.
        if (children != null) {
            for (BaseView bv : children) {
                layout.addView(bv.view);
                bv.setHasFit(true);
                bv.show();
            }
        }
        if (title != null) {
            if (title.startsWith("@")) {
                // The resolved text is written back into title, so a later show() no longer sees
                // the "@" key.
                title = I18nManager.getString(xmlContainer.getDeviceId(), title);
            }
            titleView.setText(title);
            // color is applied after titleColor, so when a title is set color wins over
            // titleColor.
            if (color != null) {
                titleView.setTextColor(Color.parseColor(color));
            }
        }
        if (cancle != null) {
            String tmp;
            // Unlike title, the "@" key stays in cancle and only the displayed text is resolved,
            // so each show() resolves it again.
            if (cancle.startsWith("@")) {
                tmp = I18nManager.getString(xmlContainer.getDeviceId(), cancle);
            } else {
                tmp = cancle;
            }
            cancleButton.setText(tmp);
        }
        if (confirm != null) {
            String tmp;
            if (confirm.startsWith("@")) {
                tmp = I18nManager.getString(xmlContainer.getDeviceId(), confirm);
            } else {
                tmp = confirm;
            }
            confirmButton.setText(tmp);
        }
        if(Boolean.parseBoolean(enableConfirm)) {
            confirmButton.setEnabled(true);
        }else{
            confirmButton.setEnabled(false);
        }
        dialog = new Dialog(Global.instance().getCurrentPage(), R.style.all_dialog);
        // Boolean.parseBoolean makes any value other than a case-insensitive "true" disallow
        // cancelling by an outside touch.
        dialog.setCanceledOnTouchOutside(Boolean.parseBoolean(allowCancle));
        dialog.setContentView(dialogView);
        // "system" places the dialog in a system alert window.
        if ("system".equals(type)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        if ("left".equals(position)) {
            dialog.getWindow().setGravity(Gravity.LEFT);
        } else if ("right".equals(position)) {
            dialog.getWindow().setGravity(Gravity.RIGHT);
        } else if ("bottom".equals(position)) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        } else if ("top".equals(position)) {
            dialog.getWindow().setGravity(Gravity.TOP);
        } else {
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        // Both close() and a system cancel come through here, so clear() is the single cleanup
        // path.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clear();
            }
        });

        // The ringtone is stopped by the button handlers and released in clear().
        if (playRing != null && playRing.equals("true")) {
            // Releases a player left from an earlier show before creating a new one.
            if (mp != null) {
                mp.release();
            }
            mp = new MediaPlayer();
            try {
                mp.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
                mp.release();
                mp = null;
            }
        }
        // "false" hides the title but keeps its space, "gone" removes it from the layout, and any
        // other text leaves it as inflated.
        if (!TextUtils.isEmpty(showTitle)) {
            if ("true".equals(showTitle)) {
                titleView.setVisibility(View.VISIBLE);
            } else if ("false".equals(showTitle)) {
                titleView.setVisibility(View.INVISIBLE);
            }else if ("gone".equals(showTitle)) {
                titleView.setVisibility(View.GONE);
            }
        }
        if (!TextUtils.isEmpty(showCancle)) {
            if ("true".equals(showCancle)) {
                cancleButton.setVisibility(View.VISIBLE);
            } else if ("false".equals(showCancle)) {
                cancleButton.setVisibility(View.INVISIBLE);
            }else if ("gone".equals(showCancle)) {
                cancleButton.setVisibility(View.GONE);
            }
        }
        dialog.show();
        // w equal to -100000 means no width was given, so the content fills its parent; otherwise
        // w is rounded with Util.getRound. Nothing changes when the layout has no params.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (w != -100000) {
                params.width = Util.getRound(w);
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        // Wired after the dialog exists, because a "back" listener registers a key listener on it.
        setEventListener();
        isShowing = true;
        Global.instance().setAppDialog(dialog);
    }

    @Override
    public void close() {
        // cancel() fires the cancel listener set in show(), which calls clear(); before show()
        // this does nothing.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void clear() {
        isShowing = false;
        if (mp != null) {
            mp.release();
            mp = null;
        }
        // When show() never ran, only the flag and the player are reset.
        if (dialog != null) {
            layout.removeAllViews();
            dialog.dismiss();
            if (children != null) {
                for (BaseView bv : children) {
                    bv.close();
                }
            }
            Global.instance().setAppDialog(null);
        }
    }

    /**
     * Has no effect until show() has created the button.
     */
    public void enableConfirm(boolean enable) {
        if(confirmButton != null){
            confirmButton.setEnabled(enable);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
