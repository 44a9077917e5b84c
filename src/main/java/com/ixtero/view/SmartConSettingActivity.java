/*
 * Lets the user choose one device and then set either the trigger condition or the actions of a
 * linkage rule, and hands the edited rule JSON back to the calling screen. processLogic reads the
 * mode and the prior rule from the intent, keeps only devices whose type offers condition or
 * action dvids, shows the dvids of the saved or first device in MyAdapter, and restores earlier
 * picks through initSelected or seeds a default through selectFirstCon. Tapping a row opens
 * NumberRelationDialog for numeric dvids or a list dialog for switch and enum dvids, and each
 * confirmed choice goes through generateData into toServerMap under the row position. The
 * selection state (selected, selectedValues, enumSelected, toServerMap) is shared by these
 * handlers and by the adapter, and the finish button packs toServerMap into fromData or toData.
 * Condition mode keeps a single pick, while action mode toggles rows up to ten.
 */
package com.ixtero.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.DeviceTypeManager;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.util.font.TypefaceLoader;
import com.garrevan.lib.view.BaseActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联动选择页面，可以选择满足某个条件，执行对应的联动动作
 */
public class SmartConSettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shows the chosen device's name; tapping it opens the device chooser, and when no device
     * qualifies it is disabled, its drawables are cleared and it shows a message instead.
     */
    private TextView curDeviceView;
    private View back;
    private View btnFinish;
    private TextView title;

    /**
     * Rule JSON passed in through the result extra and returned as the data extra; this screen
     * writes did, dname and either fromData or toData, and leaves any other keys as they arrived.
     */
    private JSONObject result;
    /**
     * Devices whose type has condition dvids (condition mode) or action dvids (action mode); it is
     * filled once by initDeviceList, and selectedDevPos and the chooser dialog positions index
     * into it.
     */
    private List<Device> deviceList = new ArrayList<Device>();
    /**
     * Stays null when the first shown device has no dvids, because processLogic returns before
     * creating it.
     */
    private MyAdapter adapter;
    private ListView dvidListView;
    /**
     * Also compared in the device chooser, so picking the same device again changes nothing.
     */
    private int selectedDevPos = 0;// 当前选择的设备，默认第一个
    private TextView labelDevice;// 列表上方的字段提示
    private TextView labelDvid;// 列表上方的字段提示
    /**
     * Placeholder that is shown in place of the dvid list when no device qualifies.
     */
    private View noSmartCon;
    
    /**选择项列表*/
    private List<String> selected;
    /**选中项对应的值*/
    private Map<String, String> selectedValues;
    /**特殊枚举值数据*/
    private JSONObject enumSelected;
    /**最终updatedatajson格式数据*/
    private Map<String, JSONObject> toServerMap;
    /**判断条件的值类型：数值型*/
    private static final int TYPE_NUM = 1;
    /**判断条件的值类型：是否型*/
    private static final int TYPE_SWITCH = 2;
    /**判断条件的值类型：枚举型*/
    private static final int TYPE_ENUM = 5;
    
    /**
     * Ordinal plus one gives the operator code sent as opt: gt=1, lt=2, eq=3, ge=4, le=5. This
     * follows the order of NumberRelationDialog's relation array, so relation picker index + 1
     * yields the same code.
     */
    public enum OPT {gt,lt,eq,ge,le}
    
    /**
     * 1代表从条件页面跳入，2代表联动动作
     */
    private int from;// 1代表条件，2代表动作

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_con_setting);
    }

    

    /**
     * Binds the header, the labels, the device selector, the dvid list and the finish button that
     * the handlers below use.
     */
    @Override
    protected void findViewById() {
        this.back = this.findViewById(R.id.back_img);
        this.title = (TextView) this.findViewById(R.id.title);
        this.labelDevice = (TextView) this.findViewById(R.id.device_label);
        this.labelDvid = (TextView) this.findViewById(R.id.dvid_label);

        this.curDeviceView = (TextView) this.findViewById(R.id.cur_device);
        this.dvidListView = (ListView) this.findViewById(R.id.dvid_list);
        this.btnFinish = this.findViewById(R.id.finish_txt);
        this.noSmartCon = this.findViewById(R.id.no_con);
    }

    /**
     * The activity itself handles the back, device selector and finish clicks and the dvid row
     * taps.
     */
    @Override
    protected void setListener() {
        this.back.setOnClickListener(this);
        this.curDeviceView.setOnClickListener(this);
        this.dvidListView.setOnItemClickListener(this);
        this.btnFinish.setOnClickListener(this);
    }

    /**
     * Copies qualifying devices from the shared DeviceManager list into deviceList and skips
     * devices whose type DeviceTypeManager does not know. The from flag must already be read,
     * because it decides whether condition or action dvids count.
     */
    private void initDeviceList() {
        ArrayList<Device> deviceList0 = DeviceManager.instance().getDeviceList();
        // Holds the shared list's monitor while iterating, so other code that synchronizes on the
        // same list cannot change it during the loop.
        synchronized (deviceList0) {
            for (Device device : deviceList0) {
                DeviceType deviceType = DeviceTypeManager.instance().get(device.getType());
                if (deviceType != null) {
                    if (from == 1) {
                        if (!deviceType.isConditionEmpty()) {
                            deviceList.add(device);
                        }
                    } else {
                        if (!deviceType.isActionEmpty()) {
                            deviceList.add(device);
                        }

                    }
                }
            }
        }
    }

    /**
     * Sets up one visit to the page: it creates the selection state, reads the mode and prior rule
     * from the intent, labels the page, builds the device list and shows the dvids of the
     * preselected device.
     */
    @Override
    protected void processLogic() throws Exception {
    	// The selection collections are created here and not at declaration, so every handler that
    	// touches them depends on this method having run.
    	selected = new ArrayList<String>();
    	selectedValues = new HashMap<String, String>();
    	toServerMap = new HashMap<String, JSONObject>();
        Intent intent = getIntent();
        // Any value other than 1 is treated as action mode everywhere below, and a missing extra
        // defaults to condition mode.
        from = intent.getIntExtra("from", 1);
        String tmpResult = intent.getStringExtra("result");
        if (tmpResult == null) {
            result = new JSONObject();
        } else {
            // A malformed string throws JSONException, which propagates out of this method.
            result = new JSONObject(tmpResult);
        }
        enumSelected = new JSONObject();
        if (from == 1)// 来自条件
        {
            title.setText(R.string.condition);
            labelDevice.setText(R.string.label_con_device);
            labelDvid.setText(R.string.label_set_con_device);
        } else {
            title.setText(R.string.action);
            labelDevice.setText(R.string.label_action_device);
            labelDvid.setText(R.string.label_set_action_device);
        }
        initDeviceList();
        JSONArray dvidArray = null;
        // deviceList is never null at this point, so the empty check is what decides. It turns the
        // selector into a static message and hides the list.
        if (deviceList == null || deviceList.size() <= 0) {
            this.curDeviceView.setText(R.string.no_smart_scene_device);
            this.curDeviceView.setEnabled(false);
            this.curDeviceView.setCompoundDrawables(null, null, null, null);
            this.noSmartCon.setVisibility(View.VISIBLE);
            this.dvidListView.setVisibility(View.GONE);
        } else {
            // optString gives an empty string when did is absent, which matches no device and
            // yields -1. A saved did that is no longer in the qualifying list also falls back to
            // the first device.
            selectedDevPos = getDevPos(result.optString("did"));
            
            if (selectedDevPos == -1)
            {
                selectedDevPos = 0;
            }
            
            Device curDevice = deviceList.get(selectedDevPos);
            this.curDeviceView.setText(curDevice.getName());
            // Writes the chosen device into result right away, so the returned rule carries it
            // even if the user never opens the device chooser.
            result.put("dname", curDevice.getName());
            result.put("did", curDevice.getId());
            dvidArray = getDvidInfo(curDevice);
            
            // With no dvids the method stops before building any selection or the adapter, and the
            // list stays empty.
            if (dvidArray == null || dvidArray.length() <= 0)
            {
                return ;
            }
            // Selection state must be restored before the adapter is attached, because getView
            // reads selected and selectedValues for each row.
            initSelected(dvidArray, curDevice.getId());
            adapter = new MyAdapter(dvidArray);
            this.dvidListView.setAdapter(adapter);
        }
    }
    
    /**
     * Linear search by device id that returns the first match, or -1. equals is called on each
     * device's id, so a null did never matches.
     */
    private int getDevPos(String did)
    {
        for (int i = 0; i < deviceList.size(); i++)
        {
            if (deviceList.get(i).getId().equals(did))
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * 根据上次保存的联动规则初始化选择项
     */
    private void initSelected(JSONArray dvidList, String did)
    {
        try
        {
            // Condition mode restores from fromData and action mode from toData; the other array
            // stays untouched in result.
            JSONArray data = null;
            if (from == 1)
                {data = result.optJSONArray("fromData");}
            else
                {data = result.optJSONArray("toData");}
            // When nothing is saved, the first dvid is preselected so the page never opens with an
            // empty rule.
            if (data == null)// 条件从未设置的情况
            {
                // Reads row 0, which processLogic ensures exists by checking the array length
                // before calling.
                JSONObject tmp = dvidList.getJSONObject(0);
                selectFirstCon(tmp, did);
            }
            else
            {
                // Each saved entry is matched to a list row by dvid. Rows are tracked by position,
                // so a saved entry whose dvid is no longer offered restores nothing.
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject oldData = data.getJSONObject(i);
                    int dvid = oldData.getInt("dvid");
                    // getString throws when value is missing, and the catch below then abandons
                    // the rest of the restore.
                    String value = oldData.getString("value");
                    for (int j = 0; j < dvidList.length(); j++)
                    {
                        JSONObject item = dvidList.getJSONObject(j);
                        if (item.getInt("dvid") == dvid)
                        {
                        	// Positions are stored as strings because the same string keys index
                        	// selectedValues and toServerMap.
                        	selected.add("" + j);
                            // The branches rebuild the row text. An enum shows the name whose key
                            // equals the saved value, and a switch shows off for "0" and on
                            // otherwise. A numeric dvid with a negative min or max stored a
                            // 1-based picker index, so the display is min + value - 1; for
                            // example, min -5 and saved "9" show 3. Any other numeric value is
                            // shown as it is.
                            if (item.getInt("dvtype") == TYPE_ENUM)// 枚举类型
                            {
                            	enumSelected.put("" + dvid, value);
                                JSONArray valueList = item.getJSONArray("valuelist");
                                for (int k = 0; k < valueList.length(); k++)
                                {
                                    JSONObject enumItem = valueList.getJSONObject(k);
                                    // Each valuelist element is an object whose first key is the
                                    // enum key and whose value is the display name.
                                    String key = enumItem.keys().next();
                                    if (value.equals(key))
                                        {selectedValues.put("" + j, enumItem.getString(key));}
                                }
                            }
                            else if(item.getInt("dvtype") == TYPE_SWITCH)
                            {
                            	selectedValues.put(j + "", (("0").equals(value)?getString(R.string.switch_off):getString(R.string.switch_on)));
                            	// Switch and enum values are remembered by dvid so the list dialog
                            	// can tick the saved choice when reopened.
                            	enumSelected.put("" + dvid, value);
                            }
                            else if (item.getInt("dvtype") == TYPE_NUM && (item.getInt("min") < 0 || item.getInt("max") < 0))
                                {selectedValues.put("" + j, String.valueOf(item.getInt("min") + Integer.parseInt(value) - 1));}
                            else
                                {selectedValues.put("" + j, value);}
                            // The saved entry is reused unchanged, so its opt and info stay as
                            // they were until the user edits that row.
                            toServerMap.put("" + j, oldData);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // A parse error is only logged, and rows restored before it stay selected.
            e.printStackTrace();
        }
    }
    
    /**
     * 防止无条件选择，默认选择列表第一个值
     * 
     * @param tmp
     * @param did
     * @throws JSONException
     */
    private void selectFirstCon(JSONObject tmp, String did) throws JSONException
    {
        // Seeds a single pick at row 0 with the eq operator. It writes entry 0 without clearing
        // other rows, and both callers start from empty state.
        int dvType = tmp.getInt("dvtype");
        
        if (dvType == TYPE_NUM)// 数值类型
        {
            selected.add("0");
            // For numeric dvids the display text is min, read as a string from the dvid.
            selectedValues.put("0", tmp.getString("min"));
            
            // A leading minus means the value picker will run in index mode, where the stored
            // value is the 1-based index and min sits at index 0, so the value sent is "1". For
            // example, min "-10" stores "1" but shows "-10".
            if (tmp.getString("min").startsWith("-"))
                {generateData(0, did, tmp, OPT.eq.ordinal() + 1, "1", tmp.getString("min"));}
            else
                {generateData(0, did, tmp, OPT.eq.ordinal() + 1, tmp.getString("min"), tmp.getString("min"));}
        }
        else
        {
            // Switch and enum dvids use the same key and name lists that the list dialog shows, so
            // keys[0] and names[0] are its first option.
            List<String> nameList = new ArrayList<String>();
            List<String> keyList = new ArrayList<String>();
            initKeyValue(tmp, keyList, nameList);
            
            String[] names = new String[nameList.size()];
            String[] keys = new String[keyList.size()];
            nameList.toArray(names);
            keyList.toArray(keys);
            
            selected.add("0");
            selectedValues.put("0", names[0]);
            
            if (dvType == TYPE_ENUM)// 枚举类型
            {
                // Enum defaults are remembered by dvid so the list dialog ticks the first option.
                enumSelected.put(tmp.getString("dvid"), keys[0]);
            }
            else if(dvType == TYPE_SWITCH)// 是否类型
            {
                // A switch defaults to key 0, the off entry that initKeyValue adds first.
                enumSelected.put(tmp.getString("dvid"), 0);
            }
            // 默认选择第一条
            generateData(0, did, tmp, OPT.eq.ordinal() + 1, keys[0], names[0]);
        }
    }
    
    /**
     * Handles a tap on a dvid row. Action mode toggles rows and caps them at ten, condition mode
     * replaces the single pick, and the value itself is chosen in a dialog whose callback records
     * it through generateData.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            final JSONObject item = adapter.getData().getJSONObject(position);
            // In action mode a second tap on a selected row removes it from every selection
            // structure, including the enum memory kept by dvid.
            if (from != 1 && selected.contains("" + position))// 动作列表的多选择
            {
            	selected.remove("" + position);
            	selectedValues.remove("" + position);
            	toServerMap.remove("" + position);
            	try
                {
                    enumSelected.remove(item.getString("dvid"));// 移除
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            	// Finish is disabled once the last action is removed, and the next tap that opens
            	// a value dialog enables it again.
            	if (selected.size() == 0)
                {
                    btnFinish.setEnabled(false);
                }
            	adapter.notifyDataSetChanged();
            	return ;
            }
            
            // The cap is checked only after the deselect case, so removal always works; with ten
            // selected, tapping an eleventh row shows a toast and changes nothing.
            if (from != 1 && selected.size() >= 10)
            {
                Util.showToast(R.string.tip_max_action);
                return ;
            }
            
            // Enabled before the dialog opens, so it stays on even if the dialog closes without a
            // choice.
            btnFinish.setEnabled(true);
            
            // Captured as final so the dialog callbacks use this device's id.
            final Device curDevice = deviceList.get(selectedDevPos);
            // dvtype picks the editor: 1 opens the number wheels, 2 and 5 open the list dialog,
            // and anything else only redraws.
            final int dvType = item.getInt("dvtype");
            if (dvType == TYPE_NUM)// 数值类型
            {
                // The constructor takes max before min.
                final NumberRelationDialog dialogNumber =
                        new NumberRelationDialog(this, item.getInt("max"), item.getInt("min"));
                dialogNumber.setTitle(item.getString("dvname"));
                dialogNumber.setUnitSymbol(item.optString("symbol"));
                // Only conditions pick a relation; actions always send equality, so the relation
                // wheel is hidden.
                if (from == 1)
                {
                    dialogNumber.setRelationVisiable(View.VISIBLE);
                }
                else
                {
                    dialogNumber.setRelationVisiable(View.GONE);
                    
                }
                // This callback runs from the dialog's confirm click in
                // NumberRelationDialog.onClick, before the dialog is dismissed.
                dialogNumber.setPositiveButton(null, new CloudDialog.DialogCallback()
                {
                    
                    @Override
                    public void perform()
                    {
                        // In index mode getDispValue returns the shown number and getDvidValue the
                        // 1-based index. Otherwise the display is null and falls back to the raw
                        // picker value.
                        String dispValue = dialogNumber.getDispValue();
                        String value = dialogNumber.getDvidValue() + "";
                        if (dispValue == null)
                        {
                            dispValue = value;
                        }
                        int opt = -1;
                        
                        // Condition mode clears everything first so only this row remains, and the
                        // row text is the relation symbol followed by the value. For example, ">="
                        // and "26" give ">=26", and opt is picker index 3 plus one, which is 4
                        // (ge).
                        if (from == 1)// 条件
                        {
                            // 操作符编号为选择位置加1
                            opt = dialogNumber.getRelationValue() + 1;
                            
                            selected.clear();
                            selectedValues.clear();
                            toServerMap.clear();
                            selected.add(0, "" + position);
                            selectedValues.put("" + position, dialogNumber.getRelation() + dispValue);
                        }
                        else
                        {
                            // 3 is OPT.eq's ordinal plus one. generateData leaves opt out for
                            // actions but still uses it to word the info text.
                            opt = 3;// eq
                            // The toggle check above ensures this row was not already in selected.
                            selected.add("" + position);
                            selectedValues.put("" + position, "=" + dispValue);
                            
                        }
                        
                        // Entries are keyed by row position, so choosing again for the same row
                        // replaces its earlier entry.
                        generateData(position, curDevice.getId(), item, opt, value, dispValue);
                        adapter.notifyDataSetChanged();
                    }
                });
                dialogNumber.show();
            }
            else if (dvType == TYPE_ENUM || dvType == TYPE_SWITCH)// 枚举或开关类型
            {
                // dialog is not declared in this class and is shared with the device chooser
                // below.
                dialog =
                        DialogUtil.createDialog(this, DialogUtil.TYPE_LIST);

                List<String> nameList = new ArrayList<String>();
                List<String> keyList = new ArrayList<String>();
                // keys and names stay parallel, so the tapped dialog position pos selects both.
                initKeyValue(item, keyList, nameList);
                
                final String[] names = new String[nameList.size()];
                final String[] keys = new String[keyList.size()];
                nameList.toArray(names);
                keyList.toArray(keys);
                
                dialog.setTitle(item.getString("dvname"));
                // The listener is set before the adapter, and the adapter lists names in the same
                // order as keys.
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                    {
                        // As with numbers, a condition replaces any earlier pick and an action is
                        // appended.
                        if (from == 1)// 条件
                        {
                            selected.clear();
                            toServerMap.clear();
                            selectedValues.clear();
                            selected.add(0, position + "");
                        }
                        else
                        {
                            selected.add(position + "");
                        }
                        
                        try
                        {
                            // The row text is the option name alone, with no relation symbol.
                            selectedValues.put(position + "", names[pos]);
                            // Remembered even for switches, so reopening this dialog ticks the
                            // choice just made.
                            enumSelected.put(item.getString("dvid"), keys[pos]);// 保存
                            generateData(position, curDevice.getId(), item, OPT.eq.ordinal() + 1,
                                    keys[pos], names[pos]);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        
                        dialog.dismiss();
                        adapter.notifyDataSetChanged();
                        
                    }
                });
                
                // Stays 0 when nothing is stored for this dvid or the stored value is not an
                // integer, so in those cases key 0 is ticked.
                int enumValue = 0;
                try
                {
                    // getInt accepts both the int 0 stored for a switch default and numeric
                    // strings from restored data.
                    enumValue = enumSelected.getInt(item.getString("dvid"));// 保存的值
                }
                catch (Exception e)
                {
                    
                }
                
                // selectPos stays -1 when no key matches, and DialogAdapter then ticks no row.
                int selectPos = -1;
                for (int i = 0; i < keys.length; i++)
                {
                    // Keys are compared as integers. A non-numeric key found before a match logs
                    // an error and leaves without showing the dialog, even though the tap listener
                    // is already set.
                    if (!Util.isNumeric(keys[i]))
                    {
                        Log.e(TAG, "枚举值只能设置整数，请到服务器修改，model:" + curDevice.getType() + " name="
                                + names[i]);
                        return;
                        

                    }
                    // valueOf returns an Integer that is unboxed for the comparison, so keys are
                    // compared by numeric value; for example, "01" matches 1.
                    if (Integer.valueOf(keys[i]) == enumValue)
                    {
                        selectPos = i;
                        break;
                    }
                }
                dialog.getListView().setAdapter(new DialogAdapter(names, selectPos));
                dialog.show();
            }
            else
            {
                // Other dvtypes open no dialog, and the list is only redrawn.
                adapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills parallel key and name lists with the options of a switch or enum dvid, and adds
     * nothing for other dvtypes. A switch always yields off and on with keys "0" and "1".
     */
    private void initKeyValue(JSONObject item, List<String> keys, List<String> names)
        throws JSONException
    {
        if (item.getInt("dvtype") == TYPE_SWITCH) //开关
        {
            names.add(getString(R.string.switch_off));
            names.add(getString(R.string.switch_on));
            keys.add("0");
            keys.add("1");
        }
        else if (item.getInt("dvtype") == TYPE_ENUM)// 枚举类型
        {
            JSONArray valueArray = item.getJSONArray("valuelist");
            for (int i = 0; i < valueArray.length(); i++)
            {
                // Only the first key of each valuelist object is read, and any further keys in the
                // same object are ignored.
                Iterator<String> keyIt = valueArray.getJSONObject(i).keys();
                String key = keyIt.next();
                names.add(valueArray.getJSONObject(i).getString(key));
                keys.add(key);
            }
        }
    }
    
    // "did" : "dcd4ejd",//设备id
    // "dvid" : "1",//属性编号
    // "opt" : 3,//操作符:大于,小于,等于,大于等于,小于等于，枚举情况下等于:"为三种
    // "value" : "26",//触发值
    // "info" : "AC_space_temp等于50",//描述
    private void generateData(int position, String did, JSONObject dvid, int opt, String value,
        String valueDisp)
    {
        try
        {
            // Builds one server entry for a row and stores it in toServerMap under the row
            // position, replacing any earlier entry for that row. On a JSON error nothing is
            // stored.
            JSONObject toServer = new JSONObject();
            toServer.put("did", did);
            toServer.put("dvid", dvid.getString("dvid"));
            // Action entries carry no opt key, but opt still picks the info wording below.
            if (from == 1)// 条件才设置opt
            {
                toServer.put("opt", opt);
            }
            toServer.put("value", value);
            // info joins the dvname, a relation word and the display value. For example, dvname
            // "temp", opt 1 and "26" give temp, the greater-than word, then 26.
            if (opt == OPT.gt.ordinal() + 1)
            {
                toServer.put("info", dvid.getString("dvname") + "大于" + valueDisp);
            }
            else if (opt == OPT.lt.ordinal() + 1)
            {
                toServer.put("info", dvid.getString("dvname") + "小于" + valueDisp);
            }
            else if (opt == OPT.eq.ordinal() + 1)
            {
                toServer.put("info", dvid.getString("dvname") + "等于" + valueDisp);
            }
            else if (opt == OPT.ge.ordinal() + 1)
            {
                toServer.put("info", dvid.getString("dvname") + "大于等于" + valueDisp);
            }
            else
            {
                // Any code not matched above, including 5 (le), lands here.
                toServer.put("info", dvid.getString("dvname") + "小于等于" + valueDisp);
            }
            toServerMap.put(position + "", toServer);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "拼装联动规则出错");
            e.printStackTrace();
        }
    }
    
    /**
     * Routes header clicks: back leaves without setting a result, finish returns the edited rule,
     * and the device label opens a chooser that resets the selection.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back_img:
                finish();
                break;
            case R.id.finish_txt:
                try
                {
                    JSONArray dataArray = new JSONArray();
                    // Entries are copied in HashMap iteration order, which is not tied to row
                    // position, so the array order can differ from the list order.
                    Iterator<String> it = toServerMap.keySet().iterator();
                    int i = 0;
                    while (it.hasNext())
                    {
                        String pos = it.next();
                        dataArray.put(i, toServerMap.get(pos));
                        i++;
                    }
                    
                    // Refuses to finish with nothing chosen and stays on the page.
                    if (dataArray.length() <= 0)
                    {
                        Util.showToast(R.string.no_device_dvid_select);
                        return;// 选择条件或动作
                    }
                    
                    // Only the array for the current mode is replaced; the other mode's array in
                    // result is kept as received.
                    if (from == 1)
                    {
                        result.put("fromData", dataArray);
                    }
                    else
                    {
                        result.put("toData", dataArray);
                    }
                    
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
                // A JSONException above is only logged, and the result is still returned with
                // whatever was written before it.
                Intent intent = new Intent();
                // The caller receives the whole rule as a JSON string under the data extra, with
                // RESULT_OK.
                intent.putExtra("data", result.toString());
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                
                break;
            case R.id.cur_device:
                dialog =
                        DialogUtil.createDialog(this, DialogUtil.TYPE_LIST);
                
                // Names are built in deviceList order, so the tapped chooser position also serves
                // as the new selectedDevPos.
                String[] names = new String[deviceList.size()];
                for (int i = 0; i < deviceList.size(); i++)
                {
                    names[i] = deviceList.get(i).getName();
                }
                
                if (from == 1)
                {
                    dialog.setTitle(R.string.label_select_con_device);
                }
                else
                {
                    dialog.setTitle(R.string.label_select_action_device);
                    
                }
                
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Picking the current device again keeps every existing selection.
                        if (selectedDevPos == position)// 设备未发生变更
                        {
                            dialog.dismiss();// 不作处理
                            return;
                        }
                        // Set before the rebuild so later row taps read the new device from
                        // deviceList.
                        selectedDevPos = position;
                        
                        // Switching device drops every pick, because positions and dvids refer to
                        // the old device's list.
                        selected.clear();
                        selectedValues.clear();
                        toServerMap.clear();
                        // Replaced with an empty object so remembered choices for the old device's
                        // dvids cannot tick options for the new one.
                        enumSelected = new JSONObject();
                        
                        Device d = deviceList.get(position);
                        curDeviceView.setText(d.getName());
                        try
                        {
                            // result gets the new device even when that device has no dvids.
                            result.put("dname", d.getName());
                            result.put("did", d.getId());
                            JSONArray dvidList = getDvidInfo(d);// 获取属性编号
                            
                            // When no adapter exists because the first device had no dvids, the
                            // list is not rebuilt here, and only the label and result change.
                            if (adapter != null)
                            {
                                // An empty array gives an empty list, and nothing is selected for
                                // this device.
                                if (dvidList == null || dvidList.length() <= 0)
                                {
                                    toServerMap.clear();// 这里是无含有动作联动的设备
                                    adapter.setData(new JSONArray());
                                }
                                else
                                {
                                    // A device with dvids gets its first dvid preselected, and
                                    // finish is enabled again because a default entry now exists.
                                    JSONObject tmp = dvidList.getJSONObject(0);
                                    selectFirstCon(tmp, d.getId());
                                    btnFinish.setEnabled(true);
                                    
                                    adapter.setData(dvidList);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
                // The current device is ticked in the chooser.
                dialog.getListView().setAdapter(new DialogAdapter(names, selectedDevPos));
                dialog.show();

                break;
        }
    }
    
    /**
     * Returns the condition or action dvid array of the device's type, depending on the mode. It
     * returns null when the type is unknown or has none of that kind, and callers treat null and
     * empty alike.
     */
    private JSONArray getDvidInfo(Device device) throws JSONException
    {
        DeviceType type = DeviceTypeManager.instance().get(device.getType());
        JSONArray array = null;
        if (type != null)
        {
            if (from == 1)
            {
                if (!type.isConditionEmpty())
                {
                    array = type.getConditionDvids();
                }
                
            }
            else
            {
                if (!type.isActionEmpty())
                {
                    array = type.getActionDvids();
                }
                
            }
        }
        
        return array;
        
    }
    
    /**
     * Dialog with two wheels: a relation wheel over five operator symbols and a value wheel over
     * the dvid's min..max range. When either limit is negative, the value wheel runs over indexes
     * with generated labels, and getDvidValue and getDispValue translate back.
     */
    class NumberRelationDialog extends CloudDialog implements View.OnClickListener,
            NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener
    {
        /**
         * 判断条件
         */
        private String[] relation = { ">", "<", "=", ">=", "<=" };
        private NumberPicker relationPicker;
        private NumberPicker valuePicker;
        
        /**
         * Shared by both wheels; while it is true, onValueChange leaves the input field hidden.
         */
        private boolean isScrolling;
        
        private TextView unitSymbol;
        /**
         * Labels for index mode. It is null when both limits are non-negative, and getDvidValue
         * and getDispValue branch on it.
         */
        private String[] dispVal;
        
        public NumberRelationDialog(Context context, int max, int min)
        {
            super(context);
            this.isTimer = false;
            
            dialog.setContentView(R.layout.number_relation_dialog);
            
            title = (TextView) dialog.findViewById(R.id.title);
            unitSymbol = (TextView) dialog.findViewById(R.id.symbol);
            positive = (TextView) dialog.findViewById(R.id.confirm);
            positive.setOnClickListener(this);
            
            // Paint that is put into the wheels' drawing through reflection; Paint text sizes are
            // in pixels, so the wheel text is 24px.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(24);
            
            
            // When no default typeface exists, loads the one named by the font_face string;
            // typeFace also styles the input fields below.
            Typeface typeFace = TypefaceLoader.getDefaultTypeface();
            if(typeFace != null)
            {
                paint.setTypeface(typeFace);
            }
            else
            {
                typeFace =  TypefaceLoader.getTypeface(context, SmartConSettingActivity.this.getString(R.string.font_face));
                paint.setTypeface(typeFace);
            }
            
            relationPicker = (NumberPicker) dialog.findViewById(R.id.relation_picker);
            // The range 0..length-1 gives one symbol per index, and index i + 1 is the matching
            // OPT code.
            relationPicker.setDisplayedValues(relation);
            relationPicker.setMinValue(0);
            relationPicker.setMaxValue(relation.length - 1);
            // Keeps focus off the inner input field so the wheel cannot be typed into.
            relationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // These are private NumberPicker fields set by name; when no field has the name,
            // resetProperty changes nothing.
            resetProperty(relationPicker, "mSelectionDivider", SmartConSettingActivity.this.getResources().getDrawable(
                R.drawable.divider_horizontal));
            
            resetProperty(relationPicker, "mSelectionDividerHeight", 2);
            resetProperty(relationPicker, "mSelectorWheelPaint", paint);
            // Styles the wheel's first EditText child, its in-place input field. setTextSize unit
            // 0 is pixels, so the centre value is drawn at 38px.
            for (int i = 0; i < relationPicker.getChildCount(); i++)
            {
                View child = relationPicker.getChildAt(i);
                if (child instanceof EditText)
                {
                    EditText et = (EditText) child;
                    et.setFocusable(true);
                    et.setGravity(Gravity.CENTER);
                    et.setTextSize(0, 38);
                    et.setTypeface(typeFace);
                    et.setTextColor(SmartConSettingActivity.this.getResources().getColor(R.color.text_selected));
                    break;
                }
            }
            
            relationPicker.setOnValueChangedListener(this);
            relationPicker.setOnScrollListener(this);
            
            valuePicker = (NumberPicker) dialog.findViewById(R.id.value_picker);
            // With an inverted range the constructor stops early: the value wheel keeps its
            // default range and has no listeners, and cancel on outside touch is not set.
            if (max < min)
            {
                Log.e(SmartConSettingActivity.TAG, "最大值<最小值，无法渲染数值选择dialog，请到服务器上修改属性配置:max=" + max + " min=" + min);
                return;
            }
            
            // 最大最小值出现负数时，按从0开始的索引渲染，显示值单独生成
            if (max < 0 || min < 0)
            {
                // For example, min -5 and max 10 give 16 labels, "-5" to "10", at indexes 0 to 15.
                dispVal = generateDispValues(min, max, 1);
                valuePicker.setMaxValue(dispVal.length - 1);
                valuePicker.setMinValue(0);
                valuePicker.setDisplayedValues(dispVal);
            }
            else
            {
                // Non-negative ranges use the picker values directly, so the chosen number is also
                // the stored value.
                valuePicker.setMaxValue(max);
                valuePicker.setMinValue(min);
            }
            
            valuePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            resetProperty(valuePicker, "mSelectionDivider", SmartConSettingActivity.this.getResources().getDrawable(
                R.drawable.divider_horizontal));
            resetProperty(valuePicker, "mSelectionDividerHeight", 2);
            resetProperty(valuePicker, "mSelectorWheelPaint", paint);
            for (int i = 0; i < valuePicker.getChildCount(); i++)
            {
                View child = valuePicker.getChildAt(i);
                if (child instanceof EditText)
                {
                    EditText et = (EditText) child;
                    et.setFocusable(true);
                    et.setGravity(Gravity.CENTER);
                    et.setTextSize(0, 38);
                    et.setTypeface(typeFace);
                    et.setTextColor(SmartConSettingActivity.this.getResources().getColor(R.color.text_selected));
                    break;
                }
            }
            
            // Both wheels share this dialog's listeners, which tell them apart by view id.
            valuePicker.setOnValueChangedListener(this);
            valuePicker.setOnScrollListener(this);
            
            // Tapping outside closes the dialog without running the confirm callback, which only
            // the confirm click calls.
            dialog.setCanceledOnTouchOutside(true);
        }
        
        /**
         * Shows the input field again after a value change, but only when no scroll is in
         * progress, so it does not reappear mid-fling.
         */
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            if (picker.getId() == relationPicker.getId())
            {
                for (int i = 0; i < relationPicker.getChildCount(); i++)
                {
                    View child = relationPicker.getChildAt(i);
                    if (child instanceof EditText)
                    {
                        if (!isScrolling)
                        {
                            child.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
            else if (picker.getId() == valuePicker.getId())
            {
                for (int i = 0; i < valuePicker.getChildCount(); i++)
                {
                    View child = valuePicker.getChildAt(i);
                    if (child instanceof EditText)
                    {
                        if (!isScrolling)
                        {
                            child.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
            
        }
        
        /**
         * Hides a wheel's input field while it is touched or flung and shows it again when idle,
         * so only the wheel drawing shows while moving. isScrolling records the state for
         * onValueChange.
         */
        @Override
        public void onScrollStateChange(NumberPicker picker, int scrollState)
        {
            if (picker.getId() == relationPicker.getId())
            {
                for (int i = 0; i < relationPicker.getChildCount(); i++)
                {
                    View child = relationPicker.getChildAt(i);
                    if (child instanceof EditText)
                    {
                        EditText et = (EditText) child;
                        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
                        {
                            isScrolling = false;
                            et.setVisibility(View.VISIBLE);
                        }
                        else if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                        {
                            isScrolling = true;
                            et.setVisibility(View.GONE);
                        }
                        else if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_FLING)
                        {
                            isScrolling = true;
                            et.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }
            else if (picker.getId() == valuePicker.getId())
            {
                for (int i = 0; i < valuePicker.getChildCount(); i++)
                {
                    View child = valuePicker.getChildAt(i);
                    if (child instanceof EditText)
                    {
                        EditText et = (EditText) child;
                        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
                        {
                            isScrolling = false;
                            et.setVisibility(View.VISIBLE);
                        }
                        else if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                        {
                            isScrolling = true;
                            et.setVisibility(View.GONE);
                        }
                        else if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_FLING)
                        {
                            isScrolling = true;
                            et.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
                
            }
            
        }
        
        /**
         * Called only for the relation wheel; the value wheel is always shown.
         */
        public void setRelationVisiable(int visibility)
        {
            relationPicker.setVisibility(visibility);
        }
        
        /**
         * valuePicker是NumberPicker，最大值不允许为负 所以在这里需要根据最大值最小值动态渲染
         * 
         * @param min 最小值
         * @param max 最大值
         * @param step 步长
         * @return 显示的列表
         */
        private String[] generateDispValues(int min, int max, int step)
        {
            int dispCount;
            // When the span is not a multiple of step, one extra label is added and clamped to
            // max; for example, min 0, max 10, step 3 give 5 labels: 0, 3, 6, 9, 10. With step 1,
            // as used here, the count is max - min + 1.
            if ((max - min) % step == 0)
                dispCount = (max - min) / step + 1;
            else
                dispCount = (max - min) / step + 2;// 多渲染一位，然后显示处理成与max一致
                
            String[] dispValues = new String[dispCount];
            for (int i = 0; i < dispCount; i++)
            {
                int val = min + step * i;
                if (val <= max)
                    dispValues[i] = String.valueOf(val);
                else
                {// 如果超出最大范围，显示成最大值
                    dispValues[i] = String.valueOf(max);
                }
            }
            
            return dispValues;
        }
        
        /**
         * 通过反射修改NumberPicker的私有属性，改变分割线和文字画笔
         * 
         * @param o NumberPicker对象
         * @param propertyName 属性名，如mSelectionDivider、mSelectionDividerHeight或mSelectorWheelPaint
         * @param t 属性值
         */
        private void resetProperty(Object o, String propertyName, Object t)
        {
            // Looks only at fields declared on the object's own runtime class, not its
            // superclasses. The first field with the name is set and the loop ends, and any
            // failure is only logged.
            Field[] pickerFields = o.getClass().getDeclaredFields();
            for (Field pf : pickerFields)
            {
                if (pf.getName().equals(propertyName))
                {
                    pf.setAccessible(true);
                    try
                    {
                        pf.set(o, t);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Resources.NotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        
        public void setUnitSymbol(String symbol)
        {
            unitSymbol.setText(symbol);
        }
        
        /**
         * Symbol for the current relation index, which is put before the value in the row text.
         */
        public String getRelation()
        {
            return relation[relationPicker.getValue()];
        }
        
        /**
         * 0-based relation index; callers add 1 to get the OPT code.
         */
        public int getRelationValue()
        {
            return relationPicker.getValue();
        }
        
        /**
         * In index mode returns index + 1, so index 0 (min) gives 1; initSelected reverses this
         * with min + value - 1.
         */
        public int getDvidValue()
        {
            return dispVal == null ? valuePicker.getValue() : valuePicker.getValue() + 1;
        }
        
        /**
         * The shown label in index mode, or null otherwise, so the caller falls back to the
         * numeric value.
         */
        public String getDispValue()
        {
            return dispVal != null ? dispVal[valuePicker.getValue()] : null;
        }
        
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.confirm:
                    // The callback runs before the dialog closes, so it can still read the picker
                    // values.
                    if (positiveCallback != null)
                    {
                        positiveCallback.perform();
                    }
                    
                    if (dialog != null)
                    {
                        dismiss();
                    }
                    
                    break;
            }
            
        }
    }
    
    /**
     * List adapter for the chooser dialogs that shows each string and ticks the row at the
     * selected index. A value of -1 ticks no row.
     */
    public class DialogAdapter extends BaseAdapter
    {
        private String[] data;
        private int selected = -1;
        
        public DialogAdapter(String[] data, int selected)
        {
            this.data = data;
            this.selected = selected;
        }
        
        public void setSelected(int selected)
        {
            this.selected = selected;
        }
        
        @Override
        public int getCount()
        {
            return data.length;
        }
        
        @Override
        public Object getItem(int postion)
        {
            return data[postion];
        }
        
        @Override
        public long getItemId(int postion)
        {
            return postion;
        }
        
        @Override
        public View getView(int postion, View convertView, ViewGroup parent)
        {
            DialogHolder holder = null;
            if (convertView == null)
            {
                convertView = View.inflate(context, R.layout.listview_item, null);
                
                holder = new DialogHolder();
                holder.name = (TextView) convertView.findViewById(R.id.listview_item_name);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            }
            else
            {
                holder = (DialogHolder) convertView.getTag();
            }
            
            holder.name.setText(data[postion]);
            holder.icon.setImageResource(R.drawable.icon_selected);
            // The icon image is set on every call because rows are recycled; visibility alone
            // marks the chosen row.
            if (postion == selected)
            {
                holder.icon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.icon.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        public class DialogHolder
        {
            public TextView name;
            public ImageView icon;
        }
        
    }
    
    /**
     * Adapter for the dvid rows that reads names from its JSON array and the selection state from
     * the activity's collections. Calling notifyDataSetChanged after any change to selected or
     * selectedValues refreshes the ticks and values.
     */
    public class MyAdapter extends BaseAdapter
    {
        private JSONArray data;
        
        public MyAdapter(JSONArray data)
        {
            this.data = data;
        }
        
        /**
         * Replaces the rows and redraws without touching selection state, so callers reset or
         * reseed that state first.
         */
        public void setData(JSONArray data)
        {
            this.data = data;
            notifyDataSetChanged();
        }
        
        public JSONArray getData()
        {
            return data;
        }
        
        @Override
        public int getCount()
        {
            // data must not be null; the device chooser passes an empty array instead.
            return data.length();
        }
        
        @Override
        public Object getItem(int position)
        {
            if (data != null)
            {
                try
                {
                    return data.get(position);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            
            return null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                convertView = View.inflate(context, R.layout.condition_list_item, null);
                
                holder = new ViewHolder();
                holder.dvidName = (TextView) convertView.findViewById(R.id.dvid_name);
                holder.dvidValue = (TextView) convertView.findViewById(R.id.dvid_value);
                holder.selectFlag = (ImageView) convertView.findViewById(R.id.flag_select);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.arrowIcon = convertView.findViewById(R.id.icon_second_select);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            try
            {
                JSONObject item = data.getJSONObject(position);
                holder.dvidName.setText(item.getString("dvname"));
                // selectedValues is keyed by row position, the same keys the tap handler uses.
                String value = selectedValues.get(position + "");
                if (value != null)
                {
                    holder.dvidValue.setText(value);
                }
                else
                {
                    holder.dvidValue.setText("");
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "智能场景设置过程中，解析值属性失败");
                e.printStackTrace();
            }
            
            // Condition rows show a tick only when chosen and use INVISIBLE, so unchosen rows keep
            // the same layout. Action rows always show a checkbox, either checked or empty.
            if (from == 1)
            {
                holder.selectFlag.setImageResource(R.drawable.icon_selected);
                if (selected.contains("" + position))
                {
                    holder.selectFlag.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.selectFlag.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                holder.selectFlag.setVisibility(View.VISIBLE);
                if (selected.contains("" + position))
                {
                    holder.selectFlag.setImageResource(R.drawable.checkbox_pressed);
                }
                else
                {
                    holder.selectFlag.setImageResource(R.drawable.checkbox_normal);
                }
                
            }
            
            return convertView;
        }
        
        class ViewHolder
        {
            public TextView dvidName;
            public TextView dvidValue;
            public ImageView selectFlag;
            public View arrowIcon;
            public View divider;
            
        }
        
    }

}
