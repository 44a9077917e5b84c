/*
 * Shows the child views inside a Dialog built from the dialog_border layout. show() inflates the
 * layout, applies the background, creates the dialog and runs the base show, then adds and shows
 * each child, applies the cancel, window type and gravity options, and registers the dialog with
 * Global. close() cancels the dialog, and the cancel listener routes that to clear(), which
 * empties the layout, dismisses the dialog, closes the children and unregisters it.
 */
package com.garrevan.lib.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garrevan.lib.R;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

public class DialogView extends BaseView {
    public static final String TAG = DialogView.class.getSimpleName();
    private Dialog dialog;
    private LinearLayout layout;
    private String type;
    /**
     * Only "yes" or "true" enable cancelling by an outside touch; otherwise show() leaves that
     * setting untouched.
     */
    private String allowCancle;
    private String position;

    public DialogView(Context context) {
        super(context);
        this.position = "center";
    }

    @SuppressLint("InflateParams")
    @Override
    public void show() {
        if (Global.instance().getCurrentPage() == null) {
            Log.i(TAG, "currentPage of Global is null");
        }
        // Marks the view as fitted before the base show() runs.
        this.hasFit = true;
        layout = (LinearLayout) LayoutInflater.from(Global.instance().getCurrentPage()).inflate(R.layout.dialog_border, null);
        // A leading "#" means a colour string parsed with Color.parseColor; any other text is
        // loaded as an image and set as the layout background.
        if (bkImg != null) {
            if (bkImg.startsWith("#")) {
                layout.setBackgroundColor(Color.parseColor(bkImg));
            } else {
                Util.setBackgroundCompatible(layout, loadImg(bkImg));
            }
        }
        // view and dialog are set before super.show(), so the base show works on this inflated
        // layout.
        view = layout;
        dialog = new Dialog(Global.instance().getCurrentPage(), R.style.all_dialog);
        dialog.setContentView(layout);
        super.show();
        if (children != null) {
            for (BaseView bv : children) {
                layout.addView(bv.view);
                bv.setHasFit(true);
                bv.show();
            }
        }
        if (allowCancle != null && (allowCancle.equals("yes") || allowCancle.equals("true"))) {
            dialog.setCanceledOnTouchOutside(true);
        }

        if ("system".equals(type)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        if ("left".equals(position)) {
            dialog.getWindow().setGravity(Gravity.LEFT);

        } else if ("right".equals(position)) {
            dialog.getWindow().setGravity(Gravity.RIGHT);

        } else if ("bottom".equals(position)) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // A bottom dialog with no background of its own gets a white one.
            if (bkImg == null) {
                layout.setBackgroundColor(Color.WHITE);
            }

        } else if ("top".equals(position)) {
            dialog.getWindow().setGravity(Gravity.TOP);

        } else {
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        // Both close() and a system cancel reach clear() through this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clear();
            }
        });
        dialog.show();
        isShowing = true;
        Global.instance().setAppDialog(dialog);
    }

    @Override
    public void close() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void clear() {
        isShowing = false;
        // When show() never created the dialog, only the showing flag is reset.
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

}
