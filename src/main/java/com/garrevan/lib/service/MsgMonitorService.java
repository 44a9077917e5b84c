/*
 * Runs as a sticky foreground Android service that keeps the MessageManager thread going and
 * handles pushed messages through a BaseHandler registered in onCreate. Device, fault, official
 * and notify messages are written to the database via DBUtil. Each is then announced with
 * Global.sendMsg and broadcast with the new row id under "msgIdInfo". Module updates are only
 * broadcast, not stored. Bound clients get MyBinder to open the server connection or stop the
 * service, and onDestroy unregisters the handler before shutting the manager down.
 */
package com.garrevan.lib.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.R;
import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.FaultInfo;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.domain.OfficialInfo;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.TYPE;

import org.json.JSONObject;

public class MsgMonitorService extends Service {
    private final static String TAG = MsgMonitorService.class.getSimpleName();
    private  MyBinder mBinder = new MyBinder();
    /**
     * Overrides dispatchMessage itself, so each message goes straight to this switch, and any what
     * value not listed is dropped.
     */
    private BaseHandler handler = new BaseHandler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case ID.TRY_RELOGIN:
                    // Starts a fresh login for the current user, tagged as coming from the
                    // background.
                    new UserLoginService(TYPE.LOGIN_FROM_BACK, Global.instance().getUser()).start();
                    break;
                case ID.MSG_DEVICE:
                    Log.i(TAG, "Receive device msg.");
                    dealDeviceMsg((Msg) msg.obj);
                    break;
                case ID.MSG_FAULT:
                    Log.i(TAG, "Receive fault msg.");
                    dealFaultMsg(msg);
                    break;
                case ID.MSG_OFFICIAL:
                    Log.i(TAG, "Receive official msg.");
                    dealOfficialMsg(msg);
                    break;
                case ID.MSG_MODULE:
                    Log.i(TAG, "Receive module msg.");
                    dealModuleMsg(msg);
                    break;
                case ID.MSG_NOTIFY:
                    Log.i(TAG, "Receive notify msg");
                    dealNotifyMsg(msg);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "service binded...", true);
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service create...", true);

        // A dead manager thread is replaced by reset() plus start(); a live one only has
        // startThread() called on it.
        if (!MessageManager.instance().isAlive()) {
            // 开启消息管理
            MessageManager.reset();
            MessageManager.instance().start();
            Log.i(TAG, "Start message manager thread.");
        } else {
            Log.i(TAG, "Restart message manager thread.");
            MessageManager.instance().startThread();
        }
        // Registers the handler after the manager is running.
        handler.addSelf(handler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        Intent it = new Intent("app_launcher");
        // The request code is startId and the flags are 0; tapping the notification fires an
        // "app_launcher" activity intent.
        PendingIntent pit = PendingIntent.getActivity(this, startId, it, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.app_tip))
                .setContentIntent(pit);
        // Not 0 (no foreground) and not a small number: MsgReceiver posts each stored message
        // under its row id (1, 2, ...) and UpdateService uses 101.
        startForeground(Integer.MAX_VALUE, builder.build());
        return START_STICKY;
    }

    /**
     * stopSelf leads to onDestroy, which does the cleanup, once the system destroys the service.
     */
    public void stopService() {
        Log.e(TAG, "exit msg monitor service");

        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "================Service destroyed==================", true);
        super.onDestroy();
        // Removes the notification, then unregisters the handler so no more messages reach it,
        // then closes the manager's connection and stops its thread.
        stopForeground(true);
        handler.removeSelf(handler);
        MessageManager.instance().close();
        MessageManager.instance().stopThread();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG, "~MEMORY LOW~");
        System.gc();
    }

    private void connect(String host, int port) {
        // The connection is always registered under the name "server".
        MessageManager.instance().connect("server", host, port);
    }

    /**
     * 处理设备信息 更改状态
     */
    private void dealDeviceMsg(Msg msg) {
        // Drops null messages, and messages whose device is unknown to DeviceManager, without
        // saving them.
        if (msg == null) {
            return;
        }
        Device d = DeviceManager.instance().getDevice(msg.getDeviceId());
        if (d == null) {
            return;
        }

        // saveMsg changes msg in place (title, unread, type "2", user) and returns the database id
        // as text.
        String msgId = saveMsg(msg, d);
        // 发送广播更新用户的消息列表
        Intent intent = new Intent();
        // Levels 3, 6 and 7 broadcast "msgAlarm" and levels 4 and 5 "msgNotify"; any other level
        // leaves the action unset, yet the intent is still sent.
        if (msg.getLevel().equals("3") || msg.getLevel().equals("6") || msg.getLevel().equals("7")) {
            intent.setAction("msgAlarm");
        } else if (msg.getLevel().equals("4") || msg.getLevel().equals("5")) {
            intent.setAction("msgNotify");
        }
        intent.putExtra("msgIdInfo", msgId);
        sendBroadcast(intent);
        // 设备更改状态
        ActionUtil.deviceMsgChange(d.getId());
    }

    /**
     * 处理故障码 更改状态
     */
    private void dealFaultMsg(Message message) {
        FaultInfo faultInfo = null;
        // An obj that is null or not a FaultInfo is ignored silently.
        if (message.obj != null) {
            if (message.obj instanceof FaultInfo) {
                faultInfo = (FaultInfo) message.obj;
            }
        }
        if (faultInfo == null) {
            return;
        }
        Device d = DeviceManager.instance().getDevice(faultInfo.getDid());
        if (d == null) {
            return;
        }
        String msgId = saveMsg(faultInfo, d);
        // 发送广播更新用户的消息列表
        Intent intent = new Intent();
        intent.setAction("msgFault");
        intent.putExtra("msgIdInfo", msgId);
        sendBroadcast(intent);

        ActionUtil.deviceMsgChange(d.getId());
    }

    /**
     * 处理官方消息
     */
    private void dealOfficialMsg(Message message) {
        OfficialInfo officialInfo = null;
        if (message.obj != null) {
            if (message.obj instanceof OfficialInfo) {
                officialInfo = (OfficialInfo) message.obj;
            }
        }
        if (officialInfo == null) {
            return;
        }
        // Official messages need no device, so there is no DeviceManager check here.
        String msgId = saveMsg(officialInfo);
        // 发送广播更新用户的消息列表
        Intent intent = new Intent();
        intent.setAction("msgOfficial");
        intent.putExtra("msgIdInfo", msgId);
        sendBroadcast(intent);
    }

    /**
     * 处理模块更新信息
     */
    private void dealModuleMsg(Message message) {
        ModuleUpdateMessage obj = null;
        if (message.obj != null) {
            if (message.obj instanceof ModuleUpdateMessage) {
                obj = (ModuleUpdateMessage) message.obj;
            }
        }
        // Module updates are not stored; the object travels as a Serializable extra under
        // "moduleInfo", and no Global.sendMsg is made.
        if (obj != null) {
            // 发送广播更新用户的消息列表
            Intent intent = new Intent();
            intent.setAction("msgModule");
            Bundle bundle = new Bundle();
            bundle.putSerializable("moduleInfo", obj);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    /**
     * 处理设备用户信息 更改状态
     */
    private void dealNotifyMsg(Message message) {
        // The cast throws ClassCastException when obj is not a JSONObject.
        JSONObject obj = (JSONObject) message.obj;
        if (obj == null) {
            Log.e(TAG, "设备用户消息为null");
            return;
        }
        String type = obj.optString("type");
        int notifyId;
        Device d;
        int recId;
        Msg notifyMsg = new Msg();
        User user = Global.instance().getUser();
        if ("unbind".equals(type)) {
            // For "unbind", the device is read from the stored records of the current user, not
            // from DeviceManager, and the message gets type "1" with no device id.
            d = DBUtil.getInstance().getDeviceByDid(obj.optString("did"), user.getUsername());
            notifyMsg.setType("1");
            recId = R.string.notify_host_unbind_client;
            notifyId = ID.MSG_NEW_OFFICIAL;
        } else if ("bind".equals(type) || "transfer".equals(type)) {
            // "bind" and "transfer" use type "2" and MSG_NEW_DEVICE, and differ only in the text
            // resource.
            d = DeviceManager.instance().getDevice(obj.optString("did"));
            notifyMsg.setType("2");
            if (d != null) {
                notifyMsg.setDeviceId(d.getId());
            }
            if ("bind".equals(type)) {
                recId = R.string.notify_client_bind;
            } else {
                recId = R.string.notify_host_transfer;
            }
            notifyId = ID.MSG_NEW_DEVICE;
        } else {
            Log.e(TAG, "notify msg from server wrong");
            return;
        }
        // The message is stored even when the device is not found, with the name "unknown" as
        // title and in the text.
        String devName = d != null ? d.getName() : "unknown";
        notifyMsg.setOfficialId(type);
        notifyMsg.setLevel("3");
        // The nickname and device name fill the resource's two format arguments.
        notifyMsg.setContent(getString(recId, obj.optString("nickName"), devName));
        notifyMsg.setTitle(devName);
        notifyMsg.setRecvTime(String.valueOf(System.currentTimeMillis()));
        notifyMsg.setUser(user.getUsername());
        // Marked read only when the app is in the foreground and the message is not offline; a
        // missing "isOffline" counts as false.
        if (CloudWindowApp.isForeground && !obj.optBoolean("isOffline")) {
            notifyMsg.setIsRead("1");
        } else {
            notifyMsg.setIsRead("0");
        }
        long id = DBUtil.getInstance().addMsg(notifyMsg);
        Global.instance().sendMsg(notifyId);
        Intent intent = new Intent();
        intent.setAction("deviceUserNotify");
        intent.putExtra("msgIdInfo", "" + id);
        intent.putExtra("isOffline", obj.optBoolean("isOffline"));
        sendBroadcast(intent);
    }

    /**
     * 保存设备消息到数据库
     */
    private String saveMsg(Msg msg, Device d) {
        Log.i(TAG, "Save msg:did=" + d.getId());
        msg.setTitle(d.getName());
        msg.setIsRead("0");
        // Keeps the receive time the server sent and uses the current time in milliseconds only
        // when it is empty.
        if (!TextUtils.isEmpty(msg.getRecvTime())) {
            msg.setRecvTime(msg.getRecvTime());
        } else {
            msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
        }
        msg.setType("2");
        msg.setUser(Global.instance().getUser().getUsername());
        // The id returned by addMsg is turned into text for the broadcast extra.
        String id = "" + DBUtil.getInstance().addMsg(msg);
        Global.instance().sendMsg(ID.MSG_NEW_DEVICE);
        return id;
    }

    /**
     * 保存官方消息到数据库
     */
    private String saveMsg(OfficialInfo officialInfo) {
        Msg msg = new Msg();
        msg.setContent(officialInfo.getUrl());
        msg.setTitle(officialInfo.getTitle());
        msg.setIsRead("0");
        if (!TextUtils.isEmpty(officialInfo.getTime())) {
            msg.setRecvTime(officialInfo.getTime());
        } else {
            msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
        }
        msg.setType("1");
        // The official type, whatever its kind, becomes the level as text.
        msg.setLevel(officialInfo.getType() + "");
        msg.setOfficialId(officialInfo.getMsgId());
        msg.setUser(Global.instance().getUser().getUsername());

        String id = "" + DBUtil.getInstance().addMsg(msg);
        Global.instance().sendMsg(ID.MSG_NEW_OFFICIAL);
        return id;
    }

    /**
     * Fault entries always take the current time and level "100", and carry the device id set
     * explicitly.
     */
    private String saveMsg(FaultInfo faultInfo, Device d) {
        Log.i(TAG, "Save msg:did=" + d.getId());
        Log.i("debug", "d.getName():" + d.getName() + " d.getId():" + d.getId() + " info.getInfo():"
                + faultInfo.getInfo() + " ");
        Msg msg = new Msg();
        msg.setTitle(d.getName());
        msg.setDeviceId(d.getId());

        msg.setDescription(faultInfo.getDescription());
        msg.setContent(faultInfo.getInfo());
        msg.setIsRead("0");
        msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
        msg.setType("2");
        msg.setLevel("100");
        msg.setUser(Global.instance().getUser().getUsername());

        String id = "" + DBUtil.getInstance().addMsg(msg);
        Global.instance().sendMsg(ID.MSG_NEW_DEVICE);
        return id;
    }


    /**
     * Returned from onBind, so bound clients can open the long connection or stop this service.
     */
    public class MyBinder extends Binder {

        public void connectLongServer(String host, int port) throws RemoteException {
            connect(host, port);
        }

        public void stopService() {
            MsgMonitorService.this.stopService();
        }
    }
}
