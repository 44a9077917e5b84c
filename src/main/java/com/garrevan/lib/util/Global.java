/*
 * Holds process-wide app state in one lazily created instance: the current user, the app and page
 * contexts, open dialogs, a timer, a string variable map and assorted flags. Callers reach it
 * through instance(). The constructor creates the message handler and an empty User, so sendMsg
 * and the user methods work from the first call. The user-update methods change the in-memory User
 * and then write the same columns through DBUtil, keyed by the current username. getLocale depends
 * on setContext having been called first.
 */
package com.garrevan.lib.util;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.domain.UserExtension;
import com.garrevan.lib.service.CacheManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/** 全局类 */
public class Global {

    private CloudDialog dialog = null;
    private Dialog appDialog = null;
    private Context context = null; // ctl中的全局context

    private Locale locale = null; // 多语言，默认取系统配置

    private Context currentPage;// 当前所在页面的上下文

    private BaseHandler handler = null;

    /**
     * Free-form string variables. Putting a name again overwrites its value, and getVar returns
     * null for names never added or removed by clearVars.
     */
    private Map<String, String> varMap = new HashMap<String, String>();

    private boolean shouldEncrypt = false;

    private boolean isGetOffline = false;

    private static Global globalService = null;

    /**
     * Static counter behind nid() and id(), shared by every caller.
     */
    private static int id = 0;
    /**
     * Two independent counters that cycle through notification and intent numbers.
     */
    private static int notifyID = 1;
    private static int notifyIntent = 1;

    private boolean isAddingDevice;

    /**
     * Hands out IDs from 1 up to 101. The reset happens only once a value above 100 has been
     * stored, so at 101 the call returns 101 and leaves 102, and the next call restarts at 1.
     */
    public int getNotifyID() {
        if (notifyID > 100) {
            notifyID = 1;
        }
        return notifyID++;
    }

    /**
     * Same cycle as getNotifyID but on its own counter, so the two sequences advance
     * independently.
     */
    public int getNotifyIntent() {
        if (notifyIntent > 100) {
            notifyIntent = 1;
        }
        return notifyIntent++;
    }

    public void addVar(String name, String value) {
        varMap.put(name, value);
    }

    public String getVar(String name) {
        return varMap.get(name);
    }

    public void clearVars() {
        varMap.clear();
    }

    public View getCoverView() {
        return coverView;
    }

    public void setCoverView(View coverView) {
        this.coverView = coverView;
    }

    private View coverView;

    private boolean testMode = false;

    private Timer timer;

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * Cancels and forgets the timer. Calling it again, or with no timer set, does nothing.
     */
    public void closeTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Wraps what and obj in a message obtained from the handler created by the constructor and
     * hands it to BaseHandler.sendMsg.
     */
    public void sendMsg(int what, Object obj) {
        handler.sendMsg(handler.obtainMessage(what, obj));
    }

    public void sendMsg(int what) {
        handler.sendMsg(handler.obtainMessage(what));
    }

    public boolean isAddingDevice() {
        return isAddingDevice;
    }

    public void setAddingDevice(boolean isAddingDevice) {
        this.isAddingDevice = isAddingDevice;
    }

    public CloudDialog getDialog() {
        return this.dialog;
    }

    /**
     * Cancels the app dialog and drops the reference, so later calls do nothing until setAppDialog
     * stores a new one; closeDialog does the same for the CloudDialog using dismiss.
     */
    public void closeAppDialog() {
        if (appDialog != null) {
            appDialog.cancel();

            appDialog = null;
        }
    }

    public void setAppDialog(Dialog appDialog) {
        this.appDialog = appDialog;
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Reads the locale from the context's current configuration on every call instead of returning
     * the stored field, so it follows configuration changes. setContext must have been called
     * first or the context dereference fails.
     */
    public Locale getLocale() {

        locale = context.getResources().getConfiguration().locale;

        return locale;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Context currentPage) {
        this.currentPage = currentPage;
    }

    public void setDialog(CloudDialog dialog) {
        this.dialog = dialog;
    }

    private String sessionId;

    /**
     * Pre-increments the shared counter, so the first call returns "1"; id() then returns that
     * same value without advancing it.
     */
    public static String nid() {
        return String.valueOf(++id);
    }

    public static String id() {
        return String.valueOf(id);
    }

    public boolean isGetOffline() {
        return isGetOffline;
    }

    public void setGetOffline(boolean isGetOffline) {
        this.isGetOffline = isGetOffline;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean shouldEncrypt() {
        return shouldEncrypt;
    }

    public void setShouldEncrypt(boolean shouldEncrypt) {
        this.shouldEncrypt = shouldEncrypt;
    }

    /**
     * Private so that instance() is the only way to obtain the object.
     */
    private Global() {
        handler = new BaseHandler();
        user = new User();
    }

    /**
     * Creates the single instance on first use and returns that same object afterwards.
     */
    public static Global instance() {

        if (globalService == null)
            globalService = new Global();
        return globalService;
    }

    private boolean isConnecting;

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Besides storing the flag, posts NET_RECONNECTING when true and NET_RECONNECTING_CANCLE
     * otherwise, so every call notifies the handler even if the value did not change.
     */
    public void setConnecting(boolean isConnecting) {
        this.isConnecting = isConnecting;
        if (isConnecting == true) {
            instance().sendMsg(ID.NET_RECONNECTING);
        } else {
            instance().sendMsg(ID.NET_RECONNECTING_CANCLE);
        }

    }

    private User user;

    public User getUser() {
        return user;
    }

    /**
     * Replaces the user with a blank one but carries the username over. Password, API key and
     * profile fields are dropped, while the last login name stays available.
     */
    public void clearUser() {
        String tmpName = this.user.getUsername();
        this.user = new User();
        this.user.setUsername(tmpName);
    }

    /**
     * A saved login means a non-empty stored password; null and "" both count as not saved.
     */
    public boolean isSaveLogin() {
        return !TextUtils.isEmpty(this.user.getPassword()) ? true : false;
    }

    /**
     * The database update is keyed by user.getUsername() while it still holds the old name. Only
     * afterwards is the username switched to the new number, which also becomes the telephone, and
     * the username cache entry is set to match. Reversing these steps would look the row up by the
     * new number.
     */
    public void updatePhone(String username) {
        this.user.setTelephone(username);
        ContentValues cv = new ContentValues();
        cv.put("USERNAME", username);
        cv.put("TELEPHONE", username);
        DBUtil.getInstance().updateUser(user.getUsername(), cv);
        this.user.setUsername(username);
        CacheManager.addCache(new String[] { "username" }, new String[] { username });
    }

    public void updateNickname(String nickname) {
        this.user.setNickname(nickname);
        ContentValues cv = new ContentValues();
        cv.put("NICKNAME", nickname);
        DBUtil.getInstance().updateUser(user.getUsername(), cv);
    }

    /**
     * Stores the extension object in memory but persists only its getString() form in the EXTPROP
     * column.
     */
    public void updateExtProp(UserExtension userExtent) {
        this.user.setUserExtent(userExtent);
        ContentValues cv = new ContentValues();
        cv.put("EXTPROP", userExtent.getString());
        DBUtil.getInstance().updateUser(user.getUsername(), cv);
    }

    /**
     * Sets the credentials in memory, records the username in the cache, then passes the whole
     * User to addUser. All other fields keep whatever values the current user already had.
     */
    public void addOrUpdateUser(String username, String password, String apiKey) {
        this.user.setUsername(username);
        this.user.setPassword(password);
        this.user.setAPIkey(apiKey);
        CacheManager.addCache(new String[] { "username" }, new String[] { username });
        DBUtil.getInstance().addUser(user);
    }

    /**
     * Copies profile fields from the argument into the current user and writes each copied value,
     * so null fields in the argument overwrite existing ones. Only the API key is kept when the
     * argument's value is null. The row is located by the current username, which this method does
     * not change.
     */
    public void updateUserInfo(User user) {
        ContentValues cv = new ContentValues();
        this.user.setAvatar(user.getAvatar());
        String avatar = this.user.getAvatar();
        cv.put("AVATAR", avatar);
        this.user.setTelephone(user.getTelephone());
        cv.put("TELEPHONE", this.user.getTelephone());
        this.user.setNickname(user.getNickname());
        cv.put("NICKNAME", this.user.getNickname());
        this.user.setEmail(user.getEmail());
        cv.put("EMAIL", this.user.getEmail());
        this.user.setExtProp(user.getExtProp());
        this.user.setUserExtent(user.getUserExtent());
        cv.put("EXTPROP", this.user.getExtProp());
        if (user.getAPIkey() != null) {
            this.user.setAPIkey(user.getAPIkey());
            cv.put("APIKEY", this.user.getAPIkey());
        }
        this.user.setUserType(user.getUserType());
        this.user.setSubscribe(user.getSubscribe());
        cv.put("USERTYPE", Integer.valueOf(this.user.getUserType()));
        cv.put("SUBSCRIBE", this.user.getSubscribe());
        DBUtil.getInstance().updateUser(this.user.getUsername(), cv);
    }

    /** 刷新用户资料 */
    public void refreshUserInfo() {
        // Writes every persisted field of the in-memory user back to its row, including APIKEY
        // even when it is null, whereas updateUserInfo skips a null key.
        ContentValues cv = new ContentValues();
        cv.put("AVATAR", user.getAvatar());
        cv.put("TELEPHONE", user.getTelephone());
        cv.put("NICKNAME", user.getNickname());
        cv.put("EMAIL", user.getEmail());
        cv.put("EXTPROP", user.getExtProp());
        cv.put("APIKEY", user.getAPIkey());
        cv.put("USERTYPE", Integer.valueOf(user.getUserType()));
        cv.put("SUBSCRIBE", user.getSubscribe());
        DBUtil.getInstance().updateUser(user.getUsername(), cv);
    }

    /** 修改密码 */
    public void updatePassword(String password) {
        // A non-empty password set here also makes isSaveLogin return true.
        this.user.setPassword(password);
        ContentValues cv = new ContentValues();
        cv.put("PASSWORD", password);
        DBUtil.getInstance().updateUser(user.getUsername(), cv);
    }

}
