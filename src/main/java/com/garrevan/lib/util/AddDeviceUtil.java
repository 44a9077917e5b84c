/*
 * Adds a device to the account over Wi-Fi in three ways, and reports progress and outcome mostly
 * by posting message IDs through Global. smartStart runs three cooperating threads. One opens a
 * TCP server on a random port and keeps sending the phone's IP, that port and the router's
 * password and SSID, encoded in multicast group addresses and in broadcast packet lengths. The
 * other two wait for the device to answer, either by UDP on the next port up or by connecting to
 * that server; the shared addOver, port and server fields coordinate and stop all three. start
 * instead joins a device hotspot, hands it the router credentials over a socket, reads the
 * device's id, pin and type, and switches back to the router. tryAddDevice broadcasts an add
 * request on the local network and answers the first accepted response.
 */
package com.garrevan.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.garrevan.lib.R;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.message.AddDeviceMessage;
import com.garrevan.lib.service.DeviceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceUtil {
    private static final String TAG = AddDeviceUtil.class.getSimpleName();

    /**
     * Shared stop flag for the smartStart threads: each loop polls it, and any thread that
     * succeeds, times out or fails sets it so the others wind down.
     */
    private boolean addOver = false;
    /**
     * TCP server opened by SearchDeviceThread; WaitConnectThread accepts on it, and
     * WaitBroadcastThread closes it on success.
     */
    private ServerSocket server = null;
    /**
     * Zero means no server port is bound yet; WaitBroadcastThread polls this until
     * SearchDeviceThread sets it, so it is volatile.
     */
    private volatile int port = 0;
    private Context context = null;
    /**
     * Router SSID and password, sent to the device by both flows; start overwrites them,
     * smartStart relies on the three-argument constructor.
     */
    private String ssid = null;
    private String password = null;
    private WifiUtil wifiUtil = null;
	/**
	 * Either "bind" (checks for duplicates and product type) or "rebind" (reports a Wi-Fi update
	 * instead of re-login), as read by BindDeviceThread.
	 */
	private String bindType	= "bind";
	private String scanCode = null;
    /**
     * Hotspot chosen in start, either automatically or from the dialog, and read by
     * BindDeviceThread.
     */
    private String deviceSSID;

    /**
     * Leaves ssid and password null, so only the start flow, which sets them itself, suits this
     * constructor.
     */
    public AddDeviceUtil(Context context) {
        this.context = context;
    }

    public AddDeviceUtil(Context context, String ssid, String password) {
        this.context = context;
        this.ssid = ssid;
        this.password = password;
    }

	/**
	 * Accepts exactly three alphanumeric groups of 12, 18 and 32 characters joined by dashes, 64
	 * characters in all; anything else, including surrounding spaces, fails.
	 */
	public static boolean canAddDirect(String code) {
		String patten = "^[a-zA-Z0-9]{12}-[a-zA-Z0-9]{18}-[a-zA-Z0-9]{32}$";
		Pattern p = Pattern.compile(patten);
		return p.matcher(code).matches();
	}

	/**
	 * True only for exactly 32 letters or digits, so a direct-add code, with its dashes, never
	 * matches.
	 */
	public static boolean isShareCode(String code) {
		String patten = "^[a-zA-Z0-9]{32}$";
		Pattern p = Pattern.compile(patten);
		return p.matcher(code).matches();
	}

    /**
     * Twelve characters: a digit 1 to 5, then "00", then nine letters or digits; for example
     * "300abcdefghi" passes, "600abcdefghi" and "300abcdefgh" fail.
     */
    public static boolean checkScanCode(String code) {
        String patten = "^[1-5]{1}00[a-zA-Z0-9]{9}$";
        Pattern p = Pattern.compile(patten);
        return p.matcher(code).matches();
    }

    /**
     * Returns the type to store for a bound device, or null when the device must be rejected.
     * Without a scan ("noScan") the device's own code is kept only if it starts with "400" or
     * "300" and has at least 12 characters; otherwise characters 6 to 8 of both codes must match.
     * Example: scan "100abc123def" and product "200xyz123qqq" both give "123", so the scan code is
     * returned.
     */
    public static String getRealCode(String scanCode, String proCode) {
        String realCode = null;
        Log.e(TAG, "Scan code = " + scanCode + "    product code = " + proCode);
        if (scanCode.equals("noScan")) {
            if ((proCode.startsWith("400") || proCode.startsWith("300")) && proCode.length() >= 12) {
                realCode = proCode;
            }
            else {
                realCode = null;
            }
        } else {
            // Both codes must be at least 9 characters long here, or substring throws.
            String proType = proCode.substring(6, 9);
            String scanProType = scanCode.substring(6, 9);
            if (proType.equals(scanProType))
                realCode = scanCode;
            else {
                realCode = null;
            }
        }
        return realCode;
    }

    /**
     * Maps a type prefix to one of three fixed return codes: "200" first, then "400" or "500", and
     * every other type falls to the last.
     */
    public static int isSupportUpdate(String type) {
        int retCode;
        if (type.startsWith("200")) {
            retCode = 10013;
        } else {
            if (type.startsWith("400") || type.startsWith("500")) {
                retCode = 10011;
            } else {
                retCode = 10010;
            }
        }
        return retCode;
    }

    /**
     * Only raises addOver; the smartStart threads stop at their next check, and a thread blocked
     * in a receive or accept first waits out its timeout.
     */
    public void cancle() {
        this.addOver = true;
    }

    /**
     * The flags are reset before the threads start so a previous cancel or timeout does not end
     * the new run at once; the two waiting threads depend on port and server, which
     * SearchDeviceThread fills in.
     */
    public void smartStart() {
        this.addOver = false;
        this.port = 0;
        new SearchDeviceThread().start();
        new WaitBroadcastThread().start();
        new WaitConnectThread().start();
    }

    /**
     * A device already known to DeviceManager is reported as existing rather than added, and the
     * message travels with either ID.
     */
    private void processDeviceMsg(AddDeviceMessage msg) {
		String did = msg.getDid();
		Device d = DeviceManager.instance().getDevice(did);
		if (d != null) {
			Global.instance().sendMsg(ID.MSG_CHECK_DEVICE_EXIST, msg);
		} else {
			Global.instance().sendMsg(ID.MSG_CHECK_ADD_OK, msg);
		}
    }

    /**
     * Builds three zero-filled packets whose lengths alone carry one value: the first length is
     * the position, plus 64 when the value is 128 or more; the second is the value, plus 128 when
     * it is below 128; the third is the low seven bits of their XOR with bit 7 set. Example: value
     * 5 at position 2 gives lengths 2, 133 and ((2 ^ 133) & 127) | 128 = 135.
     */
    private DatagramPacket[] getPackage(int data, int pos)
            throws UnknownHostException {
        int length1 = data >= 128 ? (pos + 64) : pos;
        byte[] data1 = new byte[length1];
        int length2 = (data < 128) ? 128 + data : data;
        byte[] data2 = new byte[length2];
        byte[] data3 = new byte[((length1 ^ length2) & 127) | 128];
        return new DatagramPacket[] {
                new DatagramPacket(data1, length1,
                        InetAddress.getByName(Constant.BROADCAST_ADDR), Constant.SMART_CONFIG_PORT),
                new DatagramPacket(data2, length2,
                        InetAddress.getByName(Constant.BROADCAST_ADDR), Constant.SMART_CONFIG_PORT),
                new DatagramPacket(data3, data3.length,
                        InetAddress.getByName(Constant.BROADCAST_ADDR), Constant.SMART_CONFIG_PORT) };
    }

    /**
     * Sends three empty packets as a leading marker, then for each position a length-encoded
     * triple with 5 ms gaps: position 0 carries the array length and position i carries result[i -
     * 1].
     */
    private void sendBroadcast(int[] result) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] tmp = new byte[0];
            DatagramPacket pack = new DatagramPacket(tmp, 0, InetAddress.getByName(Constant.BROADCAST_ADDR), Constant.SMART_CONFIG_PORT);
        	socket.send(pack);
	        socket.send(pack);
	        socket.send(pack);
            Thread.sleep(5);
            for (int i = 0; i <= result.length; i++) {
                // Positions above 63 are skipped, which caps one round at 64 encoded values.
                if (i <= 63) {
                    DatagramPacket[] packages;
                    if (i == 0) {
                        packages = getPackage(result.length, 1);
                    } else {
                        packages = getPackage(result[i - 1], i + 1);
                    }
                    socket.send(packages[0]);
                    Thread.sleep(5);
                    socket.send(packages[1]);
                    Thread.sleep(5);
                    socket.send(packages[2]);
                    Thread.sleep(5);
                }
            }
        } catch (Exception e) {
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Packs the payload that both sender methods encode: four IP bytes taken low byte first, the
     * port high byte then low byte, then the bytes of the password, a NUL and the SSID, and a
     * final XOR checksum of everything before it. Example: port 12345 (0x3039) gives 48 then 57. A
     * null password turns into the text "null" through String.valueOf.
     */
    private int[] makeData(int ip, int port) {
        int[] ipInfo = { ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF,
                (ip >> 24) & 0xFF, (port >> 8) & 0xFF, (port & 0xFF) };
        String wifiInfo = String.valueOf(this.password) + '\0' + this.ssid;
        // One slot more than the header and text need; that last slot starts at zero and becomes
        // the checksum.
        int[] newBuffer = new int[wifiInfo.getBytes().length + 7];
        for (int i = 0; i < wifiInfo.getBytes().length + 6; ++i) {
            if (i < 6) {
                newBuffer[i] = ipInfo[i];
            } else {
                newBuffer[i] = wifiInfo.getBytes()[i - 6];
            }
            // Only the text bytes can be negative here, since the IP and port values are already
            // masked to 0..255.
            if (newBuffer[i] < 0) { //保证所有值都为非负数
                newBuffer[i] += 256;
            }
        }
        // calculate checksum
        int length = newBuffer.length;
        // XOR-ing every earlier value into the zero-initialised last slot yields the checksum.
        for (int i = 0; i < length - 1; i++) {
            newBuffer[(length - 1)] = (newBuffer[(length - 1)] ^ newBuffer[i]);
        }
        return newBuffer;
    }

    /**
     * Carries the payload in the group addresses themselves: a one-byte packet to port 1234 is
     * sent twice to prefix + "126." + length + ".170" as a start marker, then once per pair of
     * values to prefix + index + "." + first + "." + second, with 0 filling an odd tail. Example:
     * a 9-value array ends with prefix + "8." + result[8] + ".0".
     */
    private void sendMuiltcast(int[] result) {
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket();
            InetAddress groupAddress = InetAddress
                    .getByName(Constant.SMART_MULTICAST_PREFIX + "126." + result.length + ".170");
            DatagramPacket pack = new DatagramPacket(" ".getBytes(), 1,
                    groupAddress, 1234);
            for (int i = 0; i < result.length; i += 2) {
                if (i == 0) {
                    pack.setAddress(groupAddress);
                    socket.send(pack);
                    Thread.sleep(5);
                    socket.send(pack);
                    Thread.sleep(5);
                }

                if (i + 1 < result.length) {
                    groupAddress = InetAddress.getByName(Constant.SMART_MULTICAST_PREFIX + i + "."
                            + result[i] + "." + result[(i + 1)]);
                } else {
                    groupAddress = InetAddress.getByName(Constant.SMART_MULTICAST_PREFIX + i + "."
                            + result[i] + ".0");
                }
                pack.setAddress(groupAddress);
                socket.send(pack);
                Thread.sleep(5);
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, "UnknownHostException." + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,
                    "sendMuiltcast===>Communication exception."
                            + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    // 直接添加设备
	public static void tryAddDevice() {
//		这个可以异常处理，不需要连接设备ap
		new Thread() {
			// Blocks on each receive for at most 2 seconds; a timeout or an unparsable reply
			// throws out of the loop, and the finally block then reports failure.
			public void run() {
				boolean addSuccess = false;
				DatagramSocket broadSocket = null;
				try {
					Log.i(TAG, "发送添加设备广播包");
					broadSocket = new DatagramSocket();
					broadSocket.setSoTimeout(2000);
//					在局域网内广播添加请求包
					AddDeviceMessage msg = new AddDeviceMessage();
					// The add request goes to the broadcast address on port 7682, and both the
					// request and the reply are sent three times 200 ms apart.
					DatagramPacket sendPacket = new DatagramPacket(msg.getAddMsg(), msg.getAddMsg().length, InetAddress.getByName(Constant.BROADCAST_ADDR), 7682);
					for (int i = 0; i < 3; i++) {
//						发三次,使用的是通用udp局域网发送，没有做回复处理
						broadSocket.send(sendPacket);
						sleep(200);
					}
					boolean ok = false;
					byte[] recvBuff = new byte[512];
					JSONObject resultJson;
					// Replies that msg.handle rejects are skipped, so the wait lasts as long as
					// packets keep arriving within the timeout.
					while (!ok) {
						DatagramPacket recvPacket = new DatagramPacket(recvBuff, recvBuff.length);
						broadSocket.receive(recvPacket);
						String recvMessage = new String(recvPacket.getData(), 0, recvPacket.getLength());
						Log.i(TAG, recvMessage);
						resultJson = new JSONObject(recvMessage);
						ok = msg.handle(resultJson);
					}
//					同意添加
					sendPacket = new DatagramPacket(msg.getReplyMsg(), msg.getReplyMsg().length, InetAddress.getByName(Constant.BROADCAST_ADDR), 7682);
					for (int i = 0; i < 3; i++) {
						broadSocket.send(sendPacket);
						sleep(200);
					}
					// Set only after the reply is sent, so the finally block reports failure for
					// any exception before this point.
					addSuccess = true;
					Log.e(TAG, "设备回复成功，可以直接添加.");
					Global.instance().sendMsg(ID.MSG_CHECK_ADD_OK, msg);
				} catch (Exception e) {
				} finally {
					if (!addSuccess) {
						Log.e(TAG, "设备没有回应，不能直接添加.");
						Global.instance().sendMsg(ID.MSG_CHECK_ADD_FAIL);
					}
					if (broadSocket != null) {
						broadSocket.close();
					}
				}
			}
		}.start();
	}

	/** 
	* @Title: checkWifiDevice 
	* @Description: 检查wifi环境中是否有产品
	* @param context
	*/
	public static void checkWifiDevice(final Context context) {
//		这个可以异常处理，不需要连接设备ap
		new Thread() {
			// Runs off the calling thread because the availability check works through WifiUtil;
			// the result arrives only as a success or failure message for a fixed SSID.
			public void run() {
				WifiUtil wifiUtil = new WifiUtil(context);
				if(Util.isSSIDAvailable(wifiUtil,"YuuLink")){
					Global.instance().sendMsg(ID.DEVICE_SEARCH_SUCCESS);
				}else{
					Global.instance().sendMsg(ID.DEVICE_SEARCH_FAILURE);
				}
			}
		}.start();
	}
    
	/**  
	* @Title: getWifiUtil 
	* @Description: 获取wifi工具
	* @return WifiUtil          
	*/
	public WifiUtil getWifiUtil(){
		// Creates the helper once, switching Wi-Fi on and starting a scan; start reuses the same
		// instance, so its SSID list comes from this scan.
		if(wifiUtil == null){
			wifiUtil= new WifiUtil(context);
			wifiUtil.openWifi();
			wifiUtil.startScan();
		}
		return wifiUtil;
	}
	
    //设备绑定的流程，首先查找设备热点，然后判断设备热点和路由wifi是不是在线；
    //然后连接上设备的热点，通过socket的方式获取设备信息
    //连接到路由器的wifi上绑定设备
	public boolean start(String bindType, String scanCode, String ssid, String pwd) {
		this.ssid = ssid;
        this.password = pwd;
		this.bindType = bindType;
		this.scanCode = scanCode;
		if(wifiUtil==null){
			wifiUtil= new WifiUtil(context);
			wifiUtil.openWifi();
			wifiUtil.startScan();
		}
        // find device ap ssid
        List<String> ssidList = (List<String>) wifiUtil.getmWifiSSIDList().clone();
        ArrayList<String> tmpList = new ArrayList<String>();
//		1、获取到环境中的wifi列表，并把非设备热点加入另外的tmpList
		for (String tmpSSID : ssidList) {
			if (!tmpSSID.startsWith("CloudAP_")) {
				tmpList.add(tmpSSID);
			}
		}
//		2、把非设备热点从wifi列表移除
        ssidList.removeAll(tmpList);
//		3、没有设备热点，不能绑定
        if (ssidList.size() == 0) {
            return false;
        }
//		4、如果设备热点只有一个，不需要用户选择直接连接设备热点
        else if (ssidList.size() == 1) { //只有一个用户不需要选择
            // 只有一个 新建线程连接AP，获取设备信息
            deviceSSID = ssidList.get(0);
            new BindDeviceThread().start();
        } else if (ssidList.size() > 1) {
//			5、如果有多个设备热点，需要弹出框，用户手动选择热点，然后连接热点
            final CloudDialog dialog = DialogUtil.createDialog(context, DialogUtil.TYPE_LIST);
            String[] apSSIDArray = new String[ssidList.size()];
            ssidList.toArray(apSSIDArray);
            dialog.setListviewAdapter(apSSIDArray);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes ssidList because the dialog adapter was built from the
                    // same list in the same order.
                    deviceSSID = ssidList.get(position);
                    new BindDeviceThread().start();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        return true;
    }

//    更新弹出框消息
    private void updateTip(String update) {
        // Sends the progress text to the UI as a message instead of touching views from the worker
        // thread.
        Global.instance().sendMsg(ID.MSG_MOD_BIND_TIP, update);
    }

//    开始添加设备，打个标志位
    private void addDeviceStart(){
    	// BindDeviceThread sets this flag, and nothing in this class clears it, so callers must
    	// call addDeviceOver when binding ends.
    	Global.instance().setAddingDevice(true);
    }
    
    public void addDeviceOver(){
    	Global.instance().setAddingDevice(false);
    }

    // 连接AP获取AP信息,把设备加入列表
	class BindDeviceThread extends Thread {
        /**
         * Number of extra reads allowed while waiting for the device's answer to setWifi before
         * giving up.
         */
        private static final int MAX_TIMES_RECEIVE_DEVICE_SOCKET_RESPONSE = 20;

        public void run() {
            Resources res = context.getResources();
            long start = System.currentTimeMillis();//当前时间毫秒
            updateTip(res.getString(R.string.tip_device_detecting));
            // Checks first that the device hotspot and then that the router are visible, so the
            // phone is never switched away while the router cannot be reached afterwards.
            if (!Util.isSSIDAvailable(wifiUtil, deviceSSID)) {
//            	wifi发现设备Device失败，探测设备热点是否在线
                Global.instance().sendMsg(ID.DEVICE_WIFI_NOT_OPEN);
            } else {
                updateTip(res.getString(R.string.tip_check_wifi));
                Log.i(TAG, "Device wifi is online: " + deviceSSID);
                // 发现设备AP，判断是否能连接到路由器的wifi
                if (!Util.isSSIDAvailable(wifiUtil, ssid)) {
                    Global.instance().sendMsg(ID.ROUTE_WIFI_NOT_OPEN);
                } else {
                	Log.i(TAG, "验证设备是否开启用时："+(System.currentTimeMillis()-start),true);
                    Log.i(TAG, "Route wifi is online :" + ssid);
                    // 发现路由器wifi获取原手机连接wifi
                    String oldSSID = wifiUtil.getCurrentSSID();
                    //开始添加设备
                    addDeviceStart();
        			Log.i(TAG, "绑定前手机wifi="+oldSSID);
        			start = System.currentTimeMillis();
                    updateTip(res.getString(R.string.tip_switch_wifi));
        			// 连接热点
        			// 1、使用默认密码连接设备热点
        			boolean connectFlag = wifiUtil.connect(deviceSSID, "a12345678");
                    if (connectFlag) {
                        // 2、等待连接成功
                        connectFlag = wifiUtil.isConnectWifiSuccess(deviceSSID);
                    }
                    //连接不成功，重新连接原来wifi
                    if (!connectFlag) { //wifi连接超时
                		wifiUtil.connect(oldSSID, null);
                        Log.i(TAG, "Connect to ap failed: " + deviceSSID);
                        Global.instance().sendMsg(ID.CONNECT_DEVICE_WIFI_FAILED);
                    } else {
                        updateTip(res.getString(R.string.tip_connect_device));
                        Log.i(TAG, "Connect to ap success: " + deviceSSID);
                        Log.i(TAG, "切换到设备ap用时："+(System.currentTimeMillis()-start),true);
                		start = System.currentTimeMillis();
                        // 连接设备AP
                        Log.i(TAG, "ap 分配 ip=" + NetworkUtil.intToIp(wifiUtil.getCurrWifiInfo().getIpAddress()),true);
                        SocketUtil socket = new SocketUtil();
                        // The device is reached at a fixed address and port on its own hotspot
                        // network.
                        boolean connect = socket.connect(Constant.DEVICE_AP_ADDR, Constant.DEVICE_AP_PORT);
                        if (!connect) { // socket连接超时
                    		wifiUtil.connect(oldSSID, null);
                            Global.instance().sendMsg(ID.CONNECT_DEVICE_WIFI_FAILED);
                        } else {
                            Log.i(TAG, "Device socket connected success");
                            // 连接AP成功获取AP的信息
                            updateTip(res.getString(R.string.tip_check_device_info));
                            // Returns null on a send or read error or when no setWifi answer
                            // arrives, and the socket is closed either way.
                            String deviceResponse = getDeviceInfoFromAP(socket);//配网过程，通过socket发路由器wifi信息给到设备，并接收设备信息
                            if (deviceResponse == null) {
                        		wifiUtil.connect(oldSSID, null);
                                Global.instance().sendMsg(ID.CONNECT_DEVICE_WIFI_FAILED);
                            } else {
                                AddDeviceMessage msg = new AddDeviceMessage();
                                try {
                                    JSONObject strJson = new JSONObject(deviceResponse);
                                    // getString throws for a missing key, which the JSONException
                                    // handler treats like a failed connection; keys that are
                                    // present but empty are caught by the check below.
                                    String deviceId = strJson.getString("did");
                                    String pin = strJson.getString("pin");
                                    String type = strJson.getString("type");
                                    if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(pin) || TextUtils.isEmpty(type)) {
                                		wifiUtil.connect(oldSSID, null);
                                        Global.instance().sendMsg(ID.CONNECT_DEVICE_WIFI_FAILED);
										return;
                                    } else {
                                        msg.setDid(deviceId);
                                        msg.setPin(pin);
                                        msg.setType(type);
										if ("bind".equals(bindType)) {
                                            // In bind mode a device already in DeviceManager is
                                            // reported as existing and the product type is checked
                                            // against the scan; rebind skips both checks.
                                            if(DeviceManager.instance().getDevice(deviceId) != null) {
                                                Log.e(TAG, "设备已经存在，不需要重新绑定.");
                                        		wifiUtil.connect(oldSSID, null);
												Global.instance().sendMsg(ID.MSG_CHECK_DEVICE_EXIST);
												return;
                                            }
                                            String realCode = getRealCode(scanCode, type);
                                            if (realCode == null) {
                                                Log.e(TAG, "绑定设备时，校验设备的类型不正确.");
                                        		wifiUtil.connect(oldSSID, null);
                                                Global.instance().sendMsg(ID.MSG_CHECK_DEVICE_TYPE_FAIL);
                                                return;
                                            }
                                            // Stores the verified code as the type, which is the
                                            // scan code whenever a scan was made.
                                            msg.setType(realCode);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                            		wifiUtil.connect(oldSSID, null);
                                    Global.instance().sendMsg(ID.CONNECT_DEVICE_WIFI_FAILED);
                                    return;
                                }
                                Log.i(TAG, "Parse infomation from device success");
                                Log.i(TAG, "与设备ap通信用时："+(System.currentTimeMillis()-start),true);
                				start = System.currentTimeMillis();
                                updateTip(res.getString(R.string.tip_restore_wifi));
                                // The router password is needed again here because the phone is
                                // still on the device hotspot.
                                connectFlag = wifiUtil.connect(ssid, password);
                                if (connectFlag) {
                                	connectFlag = wifiUtil.isConnectWifiSuccess(ssid);
                                }
                                Log.i(TAG, "8、重新连接到路由wifi:" + connectFlag);
                                if (!connectFlag) {
                                    // When the router connection fails, its saved configuration is
                                    // dropped from WifiUtil's list, and the phone goes back to the
                                    // old network unless that network is the router.
                                    WifiConfiguration config = wifiUtil.isExsits(ssid);
                                    if (config != null) {
                                    	wifiUtil.getConfiguration().remove(config);
                                    }
                                    if(!ssid.equals(oldSSID))
                                    	wifiUtil.connect(oldSSID, null);
                                    Global.instance().sendMsg(ID.RECONNECT_ROUTE_WIFI_FAILED);
                                } else {
                                	// After a successful switch the device hotspot's configuration
                                	// is dropped from that list.
                                	wifiUtil.getConfiguration().remove(wifiUtil.isExsits(deviceSSID));
									if ("rebind".equals(bindType)) {
										Global.instance().sendMsg(ID.MSG_DEVICE_WIFI_UPDATE);
									} else {
										updateTip(res.getString(R.string.tip_relogin));
										Log.i(TAG, "路由分配 ip=" + NetworkUtil.intToIp(wifiUtil.getCurrWifiInfo().getIpAddress()),true);
										Log.i(TAG, "切换到路由用时："+(System.currentTimeMillis()-start),true);
										// Ordinary binding hands the parsed message on for
										// re-login; rebind only reports that the device's Wi-Fi
										// was updated.
										Global.instance().sendMsg(ID.MSG_SOCKET_RELOGIN, msg);
									}
                                }
                            }
                        }
                    }
                }
            }
        }

        private String getDeviceInfoFromAP(SocketUtil socket) {
            // Sends {cmd: "setWifi", ssid, pwd, auth}, where auth is WifiUtil's cipher index for
            // the router, built from these parallel key and value arrays.
            String[] strs = new String[] { "cmd", "ssid", "pwd", "auth" };
            int wifiCipherType = wifiUtil.checkWifiCipherIndex(ssid);
            Object[] objects = new Object[] { "setWifi", ssid, password,
                    wifiCipherType };
            String orderJson = Util.getJsonString(strs, objects);
            String deviceResponse = null;
            try {
                try {
                    socket.sendData(orderJson);
                    deviceResponse = socket.receiveData();
                    Log.i(TAG, "Response from ap:" + deviceResponse);
                    int connectCount = 1;
                    // Reads until an answer contains "setWifi": one first read plus up to 20 more,
                    // since connectCount starts at 1 and the loop stops once it passes 20.
                    while (!deviceResponse.contains("setWifi")) {// 等待AP对setWifi的回复
                        if (connectCount > MAX_TIMES_RECEIVE_DEVICE_SOCKET_RESPONSE) {
                            return null;
                        }
                        connectCount++;
                        deviceResponse = socket.receiveData();
                        Log.i(TAG, "Result  come from ap:" + deviceResponse);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } finally {
                // Closes the device socket even on early returns, so the caller never closes it.
                socket.closeSocket();
            }
            return deviceResponse;
        }
    }

    class SearchDeviceThread extends Thread {

        /**
         * Tries up to five random ports from 10000 to 49999; port is written only after the server
         * binds, so a nonzero port always means a live server.
         */
        public void run() {
            // 建立 ServerSocket
            int retry = 5;
            while (retry > 0) {
                retry -= 1;
                try {
                    int nextRand = (int) (Math.random() * 40000) + 10000;
                    server = new ServerSocket(nextRand);
                    port = nextRand;
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Can not listen to:" + e);
                }
            }
            // If every try fails, addOver is set so the two waiting threads exit rather than poll
            // forever.
            if (port == 0) { // 监听端口失败
                addOver = true;
                Global.instance().sendMsg(ID.MSG_ADD_EXCEPTION);
                return;
            }
            int ip = NetworkUtil.getLocalIp(context);
            // The advertised payload holds this port, and the device can answer by TCP on it or by
            // UDP on the port one above it.
            int[] result = makeData(ip, port);

            long startTime = System.currentTimeMillis();
            boolean sendBroadcast = false;
            while (!addOver) {
                long period = System.currentTimeMillis() - startTime;
                // The whole exchange is limited to 60 seconds from the first round, after which a
                // timeout is posted.
                if (period > (60 * 1000)) {
                    addOver = true;
                    Global.instance().sendMsg(ID.MSG_CHECK_ADD_TIMEOUT);
                    break;
                }
                // Rounds alternate between multicast and broadcast, starting with multicast, until
                // addOver is set by another thread, a cancel or the timeout.
                if (sendBroadcast) {
                    Log.e(TAG,"添加设备之广播包");
                    sendBroadcast(result);
                } else {
                    Log.e(TAG,"添加设备之多播包");
                    sendMuiltcast(result);
                }
                if (sendBroadcast) {
                    sendBroadcast = false;
                } else {
                    sendBroadcast = true;
                }
            }
            // Closes the server when the loop ends; if it is still set, any accept waiting in
            // WaitConnectThread then throws and that thread ends.
            if (server != null) {
                try {
                    server.close();
                    server = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class WaitBroadcastThread extends Thread {
        public void run() {
            Log.i(TAG, "接收添加设备广播包");
//            监听广播包的端口，普通局域网udp通信
            DatagramSocket receSocket;
            // Polls once a second until SearchDeviceThread publishes the port, or until the run is
            // stopped first.
            while (port == 0 && !addOver) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (port == 0) {
                return;
            }
			try {
				// Binds one above the advertised TCP port; the 5-second timeout lets the loop
				// recheck addOver, and a bind failure is retried once before the run aborts.
				receSocket = new DatagramSocket(port + 1);
				receSocket.setSoTimeout(5000);
			} catch (SocketException e1) {
				try {
	            	receSocket = new DatagramSocket(port + 1);
					receSocket.setSoTimeout(5000);
				} catch (SocketException e) {
					Log.e(TAG, "广播包创建监听失败." + e.getMessage());
					addOver = true;
					Global.instance().sendMsg(ID.MSG_ADD_EXCEPTION);
					return;
				}
			}
            boolean ok = false;
            JSONObject resultJson;
            // One message object is reused, so handle may keep state from earlier packets until it
            // accepts one.
            AddDeviceMessage msg = new AddDeviceMessage();
            byte[] recvBuff = new byte[512];
            while (!addOver) {
                DatagramPacket recvPacket = new DatagramPacket(recvBuff, recvBuff.length);
                try {
                	receSocket.receive(recvPacket);
                	String recvMessage = new String(recvPacket.getData(), 0, recvPacket.getLength());
                	Log.i(TAG, recvMessage);
                	resultJson = new JSONObject(recvMessage);
                	ok = msg.handle(resultJson);
                	if (ok) {
                		Log.i(TAG, "Receive add success broadcast.");
                		processDeviceMsg(msg);
                		addOver = true;
                		// 添加设备成功，关闭等待设备连接的端口
                		if (server != null) {
                			try {
                				server.close();
                				server = null;
                			} catch (IOException e) {
                				e.printStackTrace();
                			}
                		}
                		break;
                	} else {
                		continue;
                	}
                } catch (Exception e) {
                	Log.i(TAG, "Broadcast recv exception "+e.getMessage());
                	continue;
                }
            }
            if (receSocket != null) {
            	receSocket.close();
            }
        }
    }

    /**
     * Handles at most one device connection: it waits for the server, accepts with a 60-second
     * timeout, reads one JSON line, and on acceptance replies, reports the device and sets
     * addOver.
     */
    class WaitConnectThread extends Thread {
        public void run() {
            DataOutputStream dos = null;
            BufferedReader din = null;
            Socket socket = null;
            try {
                while (!addOver) {
                    // Sleeps a second at a time until SearchDeviceThread has created the server.
                    if (server != null) {
                        server.setSoTimeout(60000);
                        socket = server.accept();
                        Log.i(TAG, "Accept success, device connecting.");
//                        端口是服务器端口
                        if (dos == null) {
                            dos = new DataOutputStream(socket.getOutputStream());
                        }
                        if (din == null) {
                            din = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        }
                        // The device must end its JSON with a line break, or this read blocks
                        // until the device closes the connection.
                        String recvMessage = din.readLine();
                        JSONObject resultJson = new JSONObject(recvMessage);
                        AddDeviceMessage msg = new AddDeviceMessage();
                        boolean ok = msg.handle(resultJson);
                        if (ok) {
                            dos.write(msg.getReplyMsg());
                            dos.flush();
                            processDeviceMsg(msg);
                            //停止广播包接收线程
                            addOver = true;
                        }
                        // Leaves after the first connection whether or not it was accepted; a
                        // rejected connection does not stop the other threads.
                        break;
                    } else {
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Accept exception " + e.getMessage());
            } finally {
                Log.i(TAG, "AddWaitThread over.");
                try {
                    if (din != null) {
                        din.close();
                    }
                    if (dos != null) {
                        dos.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    // Also closes the shared server, so later connections on that port are
                    // refused.
                    if (server != null) {
                        server.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }
}
