/*
 * Turns broadcasts into alerts for the user. A msgModule broadcast carries a ModuleUpdateMessage
 * in the intent. With the post style it becomes a notification that opens ModuleUpdateActivity;
 * with the check style ModuleView opens at once. Each other action carries only a message id, and
 * the receiver reads the stored Msg for that id. It then posts a notification that opens
 * MsgDetailActivity. For deviceUserNotify it shows an in-app dialog instead when the app is in the
 * foreground. The two sendNotify overloads build the same notification and differ only in the
 * target activity and the extra key.
 */
package com.ixtero.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixtero.view.HostHelpActivity;
import com.ixtero.view.ModuleUpdateActivity;
import com.ixtero.view.ModuleView;
import com.ixtero.view.MsgDetailActivity;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.R;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

public class MsgReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String actionType = intent.getAction();
        // Module-update broadcasts carry their data in the intent. Every other action carries only
        // a message id, which is looked up below.
        if("msgModule".equals(actionType)){
            ModuleUpdateMessage info = (ModuleUpdateMessage)intent.getSerializableExtra("moduleInfo");
            if (info != null) {
                Log.i("ccj", "info.getStyle()" + info.getStyle());
                if (info.getStyle() == ID.MODEULE_UPDATE_POST) {
                    String version = null;
                    // The cloud version takes precedence over the module version. If both are
                    // empty, version stays null and append writes the text null into the content.
                    if (!TextUtils.isEmpty(info.getNewCloudVersion())) {
                        version = info.getNewCloudVersion();
                    } else if (!TextUtils.isEmpty(info.getNewModuleVersion())) {
                        version = info.getNewModuleVersion();
                    }
                    // Content is the name, a localized new-version phrase, the version, a
                    // full-width comma and a tap-to-upgrade phrase.
                    String content = (new StringBuilder(String.valueOf(info.getName())))
                            .append(Util.getString(R.string.module_new))
                            .append(version).append("，")
                            .append(Util.getString(R.string.click_to_upgrade))
                            .toString();
                    // The module's mid becomes the notification id, so it must parse as an int in
                    // sendNotify.
                    sendNotify(context, Util.getString(R.string.module_need_upgrade), content, info.getMid(), info);
                } else if (info.getStyle() == ID.MODEULE_UPDATE_CHECK) {
                    Intent it = new Intent(context, ModuleView.class);
                    // NEW_TASK is needed because a receiver's context is not an Activity.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("moduleInfo", info);
                    it.putExtras(bundle);
                    context.startActivity(it);
                }
            }
        } else {
            String id = intent.getStringExtra("msgIdInfo");
            // The message must already be stored, because only its id travels in the intent.
            Msg msg = DBUtil.getInstance().getMsgWithId(id, null);
            // An id with no stored message ends the broadcast with no alert.
            if (msg == null)
                return;
            if ("msgAlarm".equals(actionType)) {
                sendNotify(context, msg.getTitle(), msg.getContent(), msg.getId(), msg);
            } else if ("msgNotify".equals(actionType)) {
                sendNotify(context, msg.getTitle(), msg.getContent(), msg.getId(), msg);
            } else if ("msgOfficial".equals(actionType)) {
                sendNotify(context, msg.getTitle(), msg.getContent(), msg.getId(), msg);
            } else if ("msgFault".equals(actionType)) {
                // Fault messages show their description instead of their content.
                sendNotify(context, msg.getTitle(), msg.getDescription(), msg.getId(), msg);
            } else if ("deviceUserNotify".equals(actionType)) {
                boolean isOffline = intent.getBooleanExtra("isOffline", false);
                // The dialog is used only while the app is in the foreground and the event is not
                // marked offline. Otherwise the user gets a notification.
                if (CloudWindowApp.isForeground && !isOffline) {
                    showDialog(msg);
                } else {
                    sendNotify(context, msg.getTitle(), msg.getContent(), msg.getId(), msg);
                }
            }
        }
    }

    /**
     * Posts a notification that opens ModuleUpdateActivity with the update under the moduleInfo
     * key. Auto-cancel removes the notification when it is tapped.
     */
    private void sendNotify(Context context, String title, String content,
                            String msgId, ModuleUpdateMessage info) {
        NotificationManager mNotifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setContentTitle(title).setContentText(content)
                .setSmallIcon(com.ixtero.view.R.drawable.ic_launcher).setTicker(title)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);
        Intent intent = new Intent(context, ModuleUpdateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("moduleInfo", info);
        intent.putExtras(bundle);
        // If a PendingIntent already exists for this request code and the same target,
        // FLAG_UPDATE_CURRENT keeps it and gives it the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                Global.instance().getNotifyIntent(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Integer.parseInt throws NumberFormatException for a non-numeric id. A repeated id
        // replaces the earlier notification instead of adding a second one.
        mNotifyManager.notify(Integer.parseInt(msgId), builder.build());
    }

    /**
     * Same notification as the module overload, but a tap opens MsgDetailActivity with the Msg
     * under the msgInfo key.
     */
    private void sendNotify(Context context, String title, String content,
                            String msgId, Msg msg) {
        NotificationManager mNotifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setContentTitle(title).setContentText(content)
                .setSmallIcon(com.ixtero.view.R.drawable.ic_launcher).setTicker(title)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);
        Intent intent = new Intent(context, MsgDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("msgInfo", msg);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                Global.instance().getNotifyIntent(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        mNotifyManager.notify(Integer.parseInt(msgId), builder.build());
    }

    private void showDialog(Msg msg) {
        // The dialog is built on the shared context from Global rather than on the receiver's
        // context. It has one acknowledge button and no title.
        CloudDialog dialog = DialogUtil.createDialog(Global.instance().getContext(), DialogUtil.TYPE_NORMAL);
        dialog.hideNegativeButton();
        dialog.hideTitle();
        dialog.setPositiveButton(R.string.i_know, null);
        // For transfer messages the content gets a blue underlined hint, rendered with
        // Html.fromHtml, and a tap on the content opens HostHelpActivity.
        if ("transfer".equals(msg.getOfficialId())) {
            dialog.setContent(Html.fromHtml(msg.getContent() + "<br><br><font color=blue><u>" + Global.instance().getContext().getString(R.string.tip_host_power) + "</u></font>"));
            dialog.getContent().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = Global.instance().getContext();
                    Intent intent = new Intent(context, HostHelpActivity.class);
                    context.startActivity(intent);
                }
            });
        } else {
            dialog.setContent(msg.getContent());
        }
        dialog.show();
    }
}
