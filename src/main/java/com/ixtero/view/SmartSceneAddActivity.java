/*
 * Lets the user create a new smart-scene rule or edit an existing one by picking a condition and
 * an action in SmartConSettingActivity, then naming the rule and posting it to the server.
 * processLogic fills the screen from a rule's JSON when SmartSceneListActivity passes one, and
 * otherwise starts empty in add mode. onActivityResult stores each picked JSON in
 * conResult/actionResult and fromData/toData and redraws the matching card. The finish button
 * builds the request body from fromData, toData and the typed name. onSuccess turns the server
 * reply into a message, and handleMsg closes the screen on success or shows the error.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能场景规则添加与编辑
 */

public class SmartSceneAddActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = SmartSceneAddActivity.class.getSimpleName();

    private View back;
    private TextView title;
    private View conBtn;
    private View actionBtn;
    private View finishBtn;
    private TextView conDevName;
    private TextView conDevDesc;
    private View conBtnContainer;
    private TextView actionDevName;
    private TextView actionDevDesc;
    private View actionBtnContainer;
    private View actionDescContainer;
    //自定义实例变量

    // 条件：输入
    public static final int CONDITION = 1;
    // 动作：输出
    public static final int ACTION = 2;

    public static final int CODE_REQUEST_CONDITION = 1000;
    public static final int CODE_REQUEST_ACTION = 1001;

    public static final String EXTRA_KEY_FROM = "from";
    public static final String EXTRA_KEY_RESULT = "result";

    /**
     * JSON string of the current condition, shaped with "fromData", "dname" and "did"; it goes
     * back to SmartConSettingActivity under EXTRA_KEY_RESULT when the condition is reopened, and
     * stays null until a condition is loaded or picked.
     */
    private String conResult;
    private String actionResult;
    /**
     * Action array sent as "toData"; while it or fromData is null, the finish button shows a toast
     * and sends nothing.
     */
    private JSONArray toData;
    private JSONArray fromData;
    /**
     * True only when the intent carried an existing rule; it selects the update URL and edit
     * message ids, and makes onSuccess attach the saved parameters.
     */
    private boolean isEdit = false;
    private String rid;
    private String rname;
    /**
     * Body of the last save request, kept so onSuccess can add "enable" to it and return it with
     * an edit success.
     */
    private JSONObject jsonParam;
    /**
     * Enable flag of the edited rule; it is not part of the request body and is only merged into
     * jsonParam after a successful edit.
     */
    private int enable;
    /**
     * List position of the edited rule (0 when absent), returned as "pos" in the edit success
     * payload.
     */
    private int curPos;

    @Override
    protected void handleMsg(Message msg) {
        // Both success ids close the screen and both failure ids show msg.obj; every message,
        // handled or not, still reaches the base class afterwards.
        switch (msg.what) {
        // 添加场景规则成功/修改场景规则成功
            case ID.ADD_SMART_SCENE_SUCCESS:
            case ID.EDIT_SMART_SCENE_SUCCESS:
                finish();
                break;
            // 添加场景规则失败/修改场景规则失败
            case ID.ADD_SMART_SCENE_FAIL:
            case ID.EDIT_SMART_SCENE_FAIL:
                showErrorMsg(msg.obj);
                break;
            default:
                break;
        }
        super.handleMsg(msg);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_add);
    }

    @Override
    protected void findViewById() {
        conBtn = findViewById(R.id.conditon_btn);
        actionBtn = findViewById(R.id.action_btn);
        back = findViewById(R.id.back_img);
        finishBtn = findViewById(R.id.finish_txt);
        conDevName = (TextView) findViewById(R.id.con_dev_name);
        conDevDesc = (TextView) findViewById(R.id.con_dev_desc);
        actionDevName = (TextView) findViewById(R.id.action_dev_name);
        actionDevDesc = (TextView) findViewById(R.id.action_dev_desc);
        title = (TextView) findViewById(R.id.title);
        conBtnContainer = findViewById(R.id.condition_btn_container);
        actionBtnContainer = findViewById(R.id.action_btn_container);
        actionDescContainer = findViewById(R.id.action_desc_container);
    }

    @Override
    protected void setListener() {
        conBtn.setOnClickListener(this);
        actionBtn.setOnClickListener(this);
        back.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        conDevDesc.setOnClickListener(this);
        actionDevDesc.setOnClickListener(this);
        actionDevDesc.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void processLogic() throws Exception {
        // A non-null extra means edit mode, for example
        // {"id":..,"name":..,"enable":1,"fromData":[{"did":..,"info":..}],"toData":[..]};
        // getString/getInt throw if a key is missing, which aborts processLogic.
        String editResult = getIntent().getStringExtra(SmartSceneListActivity.EXTRA_KEY_SCENE_ITEM);
        curPos = getIntent().getIntExtra(SmartSceneListActivity.EXTRA_KEY_SCENE_ITEM_POS, 0);
        Log.i(TAG, "editJson=" + editResult);
        if (editResult != null) {
            isEdit = true;
            finishBtn.setEnabled(true);
            title.setText(R.string.edit_smart_scene);
            JSONObject editJson = new JSONObject(editResult);
            rid = editJson.getString("id");
            rname = editJson.getString("name");
            enable = editJson.getInt("enable");

            // Rebuilds the same shape that onActivityResult receives, so cards and a later reopen
            // behave alike for loaded and picked data. Only the first entry's did is looked up; if
            // that device is unknown, the card stays hidden and conResult stays null, but fromData
            // is still set.
            JSONObject condition = new JSONObject();
            fromData = editJson.getJSONArray("fromData");
            String conDid = fromData.getJSONObject(0).getString("did");
            Device d = DeviceManager.instance().getDevice(conDid);
            if (d != null) {
                condition.put("fromData", fromData);
                condition.put("dname", d.getName());
                condition.put("did", conDid);
                conResult = condition.toString();
                updateConditionCard(condition);
            }
            
            JSONObject action = new JSONObject();
            toData = editJson.getJSONArray("toData");
            String actionDid = toData.getJSONObject(0).getString("did");
            d = DeviceManager.instance().getDevice(actionDid);
            if (d != null) {
                action.put("toData", toData);
                action.put("dname", d.getName());
                action.put("did", actionDid);
                actionResult = action.toString();
                updateActionCard(action);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.finish_txt:
                if (fromData == null || toData == null) {
                    Util.showToast(R.string.tip_not_set_condition);
                    return;
                }

                // The dialog field is inherited from BaseActivity; in edit mode the old name is
                // prefilled, and names are capped at 10 characters.
                dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_EDIT);
                dialog.setTitle(R.string.add_smart_scene_name);
                if (isEdit) {
                    dialog.setContent(rname);
                }
                ((CloudDialog.NormalDialog) dialog).setEditMaxLength(10);
                dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
                    @Override
                    public void perform() {
                        String name = ((CloudDialog.NormalDialog) dialog).getEdit().getText().toString();
                        // An empty name only shows a toast and sends no request.
                        if (TextUtils.isEmpty(name)) {
                            Util.showToast(R.string.scene_name_not_null);
                        } else {
                            jsonParam = new JSONObject();
                            try {
                                jsonParam.put("fromData", fromData);
                                jsonParam.put("toData", toData);
                                jsonParam.put("name", name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String url;
                            int successCode;
                            int failCode;
                            // Edit posts to /v1.0/rules/{rid} and reports with the EDIT ids; add
                            // posts to /v1.0/rules/add and reports with the ADD ids. Both use POST
                            // with the API key.
                            if (isEdit) {
                                url = Constant.HTTP_SERVER + "/v1.0/rules/" + rid;
                                successCode = ID.EDIT_SMART_SCENE_SUCCESS;
                                failCode = ID.EDIT_SMART_SCENE_FAIL;
                            } else {
                                url = Constant.HTTP_SERVER + "/v1.0/rules/add";
                                successCode = ID.ADD_SMART_SCENE_SUCCESS;
                                failCode = ID.ADD_SMART_SCENE_FAIL;
                            }
                            HttpParam httpParam = new HttpParam(url, 0, SmartSceneAddActivity.this);
                            httpParam.setJsonParams(jsonParam.toString());
                            httpParam.setMethod("post");
                            httpParam.setNeedApikey(true);
                            httpParam.setShowNetworkError(true);
                            sendHttp(httpParam, successCode, failCode);
                        }
                    }
                });
                dialog.show();
                break;
            // 条件点击
            case R.id.conditon_btn:
            case R.id.con_dev_desc:
                // Connected opens the picker for a result; while connecting only a toast shows;
                // otherwise the login screen opens instead.
                if (MessageManager.instance().isConnected()) {
                    Intent conIntent = new Intent(SmartSceneAddActivity.this, SmartConSettingActivity.class);
                    conIntent.putExtra(EXTRA_KEY_RESULT, conResult);
                    conIntent.putExtra(EXTRA_KEY_FROM, CONDITION);
                    startActivityForResult(conIntent, CODE_REQUEST_CONDITION);
                } else if (Global.instance().isConnecting()) {
                    Util.showToast(R.string.tip_connectting_server);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            // 动作点击
            case R.id.action_btn:
            case R.id.action_dev_desc:
                if (MessageManager.instance().isConnected()) {
                    Intent actionIntent = new Intent(SmartSceneAddActivity.this, SmartConSettingActivity.class);
                    actionIntent.putExtra(EXTRA_KEY_RESULT, actionResult);
                    actionIntent.putExtra(EXTRA_KEY_FROM, ACTION);
                    startActivityForResult(actionIntent, CODE_REQUEST_ACTION);
                } else if (Global.instance().isConnecting()) {
                    Util.showToast(R.string.tip_connectting_server);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent, as when the picker closes without setting data, leaves all state
        // untouched.
        if (data == null) {
            return;
        }

        // Any result code except RESULT_CANCELED is accepted.
        if (resultCode != RESULT_CANCELED) {
            String result = data.getExtras().getString("data");
            Log.i(TAG, "联动数据：" + result);
            JSONObject json;
            try {
                json = new JSONObject(result);
                // The card is drawn before the array is stored, so if "dname" or the array is
                // missing the exception leaves fromData/toData and the stored string unchanged.
                switch (requestCode) {
                    case CODE_REQUEST_CONDITION:
                        updateConditionCard(json);
                        fromData = json.getJSONArray("fromData");
                        conResult = result;
                        break;
                    case CODE_REQUEST_ACTION:
                        updateActionCard(json);
                        toData = json.getJSONArray("toData");
                        actionResult = result;
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The action button becomes enabled once a condition exists; finish is enabled only
            // when both condition and action strings are set.
            if (conResult != null) {
                actionBtn.setEnabled(true);
            }

            if (conResult != null && actionResult != null) {
                finishBtn.setEnabled(true);
            } else {
                finishBtn.setEnabled(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateConditionCard(JSONObject json) throws JSONException {
        conBtnContainer.setVisibility(View.GONE);
        conDevName.setText(json.getString("dname"));
        conDevDesc.setText(buildDescStr(json, CONDITION));
    }

    private void updateActionCard(JSONObject json) throws JSONException {
        actionBtnContainer.setVisibility(View.GONE);
        actionDescContainer.setVisibility(View.VISIBLE);
        actionDevName.setVisibility(View.VISIBLE);
        actionDevName.setText(json.getString("dname"));
        actionDevDesc.setText(buildDescStr(json, ACTION));
    }

    /**
     * Joins each entry's "info" with newlines and drops the trailing one, e.g. infos "A","B" give
     * "A\nB"; an empty array gives "". A missing "info" throws to the caller.
     */
    private String buildDescStr(JSONObject json, int type) throws JSONException {
        StringBuffer descSb = new StringBuffer();
        JSONArray data;
        if (type == CONDITION) {
            data = json.getJSONArray("fromData");
        } else {
            data = json.getJSONArray("toData");
        }

        for (int i = 0; i < data.length(); i++) {
            descSb.append(data.getJSONObject(i).getString("info")).append("\n");
        }
        if (descSb.length() > 0) {
            descSb.delete(descSb.length() - 1, descSb.length());
        }

        return descSb.toString();
    }

    /**
     * success == 1 posts the reply JSON as the success message, and in edit mode it adds "param"
     * (the body plus enable) and "pos". Any other value maps "errorcode" through Errors. An
     * unparsable reply, a reply without "success" or one missing "errorcode" ends in the
     * unknown_error failure.
     */
    @Override
    public void onSuccess(String result, int callCode) {
        JSONObject json;
        try {
            json = new JSONObject(result);
            if (json != null && json.has("success")) {
                int success = json.getInt("success");
                if (success == 1) {
                    if (isEdit) {
                        jsonParam.put("enable", enable);
                        json.put("param", jsonParam);
                        json.put("pos", curPos);
                    }
                    Global.instance().sendMsg(succMsgId, json);
                } else {
                    String errorCode = json.getString("errorcode");
                    Global.instance().sendMsg(failMsgId, Errors.instance().getError(errorCode));
                }
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        Global.instance().sendMsg(failMsgId, Util.getString(R.string.unknown_error));
    }
}
