/*
 * Shows the smart-scene rules held in the shared MainActivity.dataArray, with pull-to-refresh, tap
 * or long-press to edit, long-press to delete, and add buttons. It never fetches the list itself:
 * refreshes send ID.REFRESH_SMART_SCENE_LIST through Global, and handleMsg reacts to the list,
 * edit and delete result messages by rebinding dataArray to the adapter and calling resetUI.
 * resetUI chooses the list, loading, failure or empty layout from whether dataArray is null or
 * empty and from isLoading. Editing hands the item's JSON and position to SmartSceneAddActivity,
 * and deleting sends an HTTP DELETE whose reply onSuccess turns into messages.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.AnimatorUtil;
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
 * 智能场景列表
 */

public class SmartSceneListActivity extends BaseActivity implements View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    private View back;
    private ListView listView;
    private SceneListAdapter adapter;
    private View noDataLayout;
    private View loadFailLayout;
    private View loadingLayout;
    private View add;
    private View add1;
    private View exceptionLayout;
    //自定义实例变量

    public static final String EXTRA_KEY_SCENE_ITEM = "scene_item";
    /**
     * Carries the tapped row index to SmartSceneAddActivity, which returns it as "pos" after an
     * edit.
     */
    public static final String EXTRA_KEY_SCENE_ITEM_POS = "scene_item_pos";

    /**
     * Values match the order of the long-press menu array: edit first, delete second.
     */
    private static final int MENU_EDIT = 0;
    private static final int MENU_DEL = 1;
    private static final int HTTP_CODE_DEL = 1;

    /**
     * Set only by the retry tap and cleared by a list result; when dataArray is null it decides
     * between the loading and the failure layout.
     */
    private boolean isLoading = false;
    private SwipeRefreshLayout pullRefresh;
    /**
     * Position of the last long-pressed row, added as "pos" to a delete success; a plain tap does
     * not update it.
     */
    private int curPos;

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
        // 获取规则列表成功
            case ID.VIEW_SMART_SCENE_SUCCESS:
                // The adapter is created here if processLogic found no data yet; if dataArray is
                // still null, no adapter is set and resetUI shows the exception layout.
                isLoading = false;
                pullRefresh.setRefreshing(false);
                if (MainActivity.dataArray != null) {
                    if (adapter == null) {
                        adapter = new SceneListAdapter(SmartSceneListActivity.this, MainActivity.dataArray);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.setData(MainActivity.dataArray);
                    }
                }
                resetUI(MainActivity.dataArray);
                break;
            // 获取规则列表失败/删除规则失败
            case ID.VIEW_SMART_SCENE_FAIL:
            case ID.DEL_SMART_SCENE_FAIL:
                pullRefresh.setRefreshing(false);
                isLoading = false;
                // msg.obj is cast to String, so any failure message must carry a String or null.
                String error = (String) msg.obj;
                if (error != null) {
                    Util.showToast(error);
                }
                resetUI(MainActivity.dataArray);
                break;
            // 删除规则成功/修改规则成功
            case ID.DEL_SMART_SCENE_SUCCESS:
            // These only rebind and redraw from dataArray, leaving isLoading and the refresh
            // spinner as they are.
            case ID.EDIT_SMART_SCENE_SUCCESS:
                if (adapter != null) {
                    adapter.setData(MainActivity.dataArray);
                }
                resetUI(MainActivity.dataArray);
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_list);

    }

    @Override
    protected void findViewById() {
        back = findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.smart_scene_list);
        pullRefresh = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
        noDataLayout = findViewById(R.id.no_smart_scene);
        loadFailLayout = findViewById(R.id.loading_fail);
        loadingLayout = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        add = findViewById(R.id.smart_add);
        add1 = findViewById(R.id.btn_smart_add);
    }

    @Override
    protected void setListener() {
        back.setOnClickListener(this);
        add.setOnClickListener(this);
        add1.setOnClickListener(this);
        loadFailLayout.setOnClickListener(this);
        pullRefresh.setOnRefreshListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Stored before the menu opens so a later delete reply can report which row it
                    // was.
                    curPos = pos;
                    String[] menuArray =new String[]{getString(R.string.edit_scene), getString(R.string.del_smart_scene)};
                    // The item is read from the shared array by the clicked index, so the adapter
                    // must show dataArray in the same order.
                    final JSONObject item = MainActivity.dataArray.getJSONObject(pos);
                    dialog = DialogUtil.createDialog(SmartSceneListActivity.this, DialogUtil.TYPE_LIST);
                    dialog.setTitle(item.getString("name"));
                    dialog.setListviewAdapter(menuArray);
                    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                            switch (position) {
                            case MENU_EDIT:
                                edit(pos, item);
                                break;
                            case MENU_DEL:
                                try {
                                    delete(item.getString("name"), item.getString("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                            }

                            // The menu closes after either choice; delete then opens its own
                            // confirmation dialog.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject item = MainActivity.dataArray.getJSONObject(position);
                    edit(position, item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the editor only when the rule's devices are known locally; otherwise a toast says the
     * scene cannot be edited.
     */
    private void edit(int pos, JSONObject item) {
        if (isSceneDeviceExist(item)) {
            Intent intent = new Intent(SmartSceneListActivity.this, SmartSceneAddActivity.class);
            intent.putExtra(EXTRA_KEY_SCENE_ITEM, item.toString());
            intent.putExtra(EXTRA_KEY_SCENE_ITEM_POS, pos);
            startActivity(intent);
        } else {
            Util.showToast(SmartSceneListActivity.this, R.string.tip_smart_scene_cannot_edit);
        }
    }

    /**
     * Checks only the first entry of fromData and of toData; a missing key or an empty array
     * throws JSONException and counts as not existing.
     */
    private boolean isSceneDeviceExist(JSONObject item) {
        try {
            String did = item.getJSONArray("fromData").getJSONObject(0).getString("did");
            Device d = DeviceManager.instance().getDevice(did);
            if (d == null) {
                return false;
            }

            did = item.getJSONArray("toData").getJSONObject(0).getString("did");
            d = DeviceManager.instance().getDevice(did);
            if (d == null) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The confirmation text is formatted with the scene name; confirming sends DELETE
     * /v1.0/rules/{sceneId} with call code 1 and the API key, reporting with the DEL ids.
     */
    private void delete(String sceneName, final String sceneId) {
        CloudDialog normalDialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
        normalDialog.setTitle(R.string.del_smart_scene);
        String content = getString(R.string.del_smart_scene_confirm);
        normalDialog.setContent(String.format(content, sceneName));
        normalDialog.show();

        normalDialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
            @Override
            public void perform() {
                String url = Constant.HTTP_SERVER + "/v1.0/rules/" + sceneId;
                HttpParam param = new HttpParam(url, 1, SmartSceneListActivity.this);
                param.setNeedApikey(true);
                param.setShowNetworkError(true);
                param.setMethod("delete");
                sendHttp(param, ID.DEL_SMART_SCENE_SUCCESS, ID.DEL_SMART_SCENE_FAIL);
            }
        });
    }

    @Override
    protected void processLogic() throws Exception {
        // If data is already loaded, the adapter is bound at once; otherwise handleMsg binds it
        // when the list arrives.
        pullRefresh.setColorSchemeResources(R.color.relation_icon);
        if (MainActivity.dataArray != null) {
            adapter = new SceneListAdapter(SmartSceneListActivity.this, MainActivity.dataArray);
            listView.setAdapter(adapter);
        }
        
        resetUI(MainActivity.dataArray);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.smart_add:
            case R.id.btn_smart_add:
                if (MessageManager.instance().isConnected()) {
                    startActivity(new Intent(this, SmartSceneAddActivity.class));
                } else if (Global.instance().isConnecting()) {
                    Util.showToast(R.string.tip_connectting_server);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            // Retry marks loading, asks for a refresh, and redraws so the loading animation
            // replaces the failure view.
            case R.id.loading_fail:
                isLoading = true;
                Global.instance().sendMsg(ID.REFRESH_SMART_SCENE_LIST);
                resetUI(MainActivity.dataArray);
                break;
            default:
                break;
        }
    }

    private void resetUI(JSONArray data) {
        // The animator is stopped first so it only runs again in the null-and-loading case.
        AnimatorUtil.stopGPlusLoadingAnimator(loadingLayout);
        
        // null means not loaded: show loading or failure by isLoading. Non-empty shows the list.
        // Empty shows the no-data view and hides the add view; add1 is never toggled here.
        if (data == null) {
            exceptionLayout.setVisibility(View.VISIBLE);
            pullRefresh.setVisibility(View.GONE);
            
            if (isLoading) {
                AnimatorUtil.startGPlusLoadingAnimator(loadingLayout);
                loadingLayout.setVisibility(View.VISIBLE);
                loadFailLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.GONE);
                loadFailLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
            }
            
            add.setVisibility(View.VISIBLE);
        } else if (data.length() > 0) {
            pullRefresh.setVisibility(View.VISIBLE);
            exceptionLayout.setVisibility(View.GONE);
            
            add.setVisibility(View.VISIBLE);
        } else {
            exceptionLayout.setVisibility(View.VISIBLE);
            pullRefresh.setVisibility(View.GONE);
            
            noDataLayout.setVisibility(View.VISIBLE);
            loadFailLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            
            add.setVisibility(View.GONE);
        }
    }

    /**
     * Same reply handling as the add screen, except that every success gets "pos" set to curPos.
     */
    @Override
    public void onSuccess(String result, int callCode) {
        JSONObject json;
        try {
            json = new JSONObject(result);
            if (json != null && json.has("success")) {
                int success = json.getInt("success");
                if (success == 1) {
                    json.put("pos", curPos);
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

    @Override
    public void onRefresh() {
        Global.instance().sendMsg(ID.REFRESH_SMART_SCENE_LIST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loading animation so it does not keep running after the screen is gone.
        AnimatorUtil.stopGPlusLoadingAnimator(loadingLayout);
    }
}
