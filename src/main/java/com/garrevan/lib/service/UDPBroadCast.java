/*
 * Each run sends one search datagram and then reads replies until none arrives for WAIT_TIME, so a
 * round ends two seconds after the last answer. A reply is matched to DeviceManager by its "did",
 * and only a listed device that is not yet LAN-online gets MessageManager.connect, with the
 * reply's "ip" or else the sender's address. Every run opens and closes its own socket.
 */
package com.garrevan.lib.service;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer task that broadcasts the LAN discovery datagram {"cmd":"search"} to
 * Constant.LAN_SEARCH_ADDR:LAN_SEARCH_PORT and, for each answer {"cmd":"search","did","model","ip",
 * "port"} of a device in the user's list that is not yet on the LAN, opens its LAN link.
 */
public class UDPBroadCast extends TimerTask {
	private static final String TAG = UDPBroadCast.class.getSimpleName();
	/** 每轮等待设备回应的时间 */
	private static final int WAIT_TIME = 2000;

	@Override
	public void run() {
		// With no listed devices no reply could match, so no datagram is sent.
		if (DeviceManager.instance().empty()) {
			return;
		}
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(WAIT_TIME);
			byte[] data = Util.getJsonString(new String[] { "cmd" }, new Object[] { "search" }).getBytes("utf-8");
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(Constant.LAN_SEARCH_ADDR),
					Constant.LAN_SEARCH_PORT));
			// The buffer is reused for every reply; longer replies are cut to 1024 bytes.
			byte[] buf = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				// The receive timeout's SocketTimeoutException is the loop's normal exit.
				socket.receive(packet);
				try {
					JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "utf-8"));
					Device device = DeviceManager.instance().getDevice(json.optString("did"));
					// A reply without "port" throws JSONException in the connect call; it is
					// logged and the loop goes on to the next reply.
					if ("search".equals(json.optString("cmd")) && device != null && !device.isLanOnline()) {
						Log.i(TAG, "发现局域网设备" + device.getId());
						MessageManager.instance().connect(device.getId(),
								json.optString("ip", packet.getAddress().getHostAddress()), json.getInt("port"));
					}
				} catch (JSONException e) {
					Log.e(TAG, "设备回应格式错误");
				}
			}
		} catch (SocketTimeoutException e) {
			// 本轮发现结束
		} catch (IOException e) {
			Log.e(TAG, "局域网广播失败：" + e.getMessage());
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
