/*
 * Finds one device on the local network by SSDP multicast discovery and reports the result through
 * Global messages. The constructor opens a multicast socket, joins the group and holds a Wi-Fi
 * multicast lock. run then sends M-SEARCH requests repeatedly, waiting up to two seconds for each
 * reply, for at most sixty seconds. The first "200 OK" reply that carries a LOCATION header ends
 * the search: its path gives type, did and pin, which are posted as MSG_CHECK_ADD_OK. In every
 * other outcome MSG_CHECK_ADD_FAIL is posted. The lock is released only by close, which only run
 * calls, so the thread must be started.
 */
package com.garrevan.lib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.garrevan.lib.message.AddDeviceMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class SSDPUtil extends Thread {

    static final String HOST = "Host:239.255.255.250:1900";
    static final String ADDRESS = "239.255.255.250";
    static final int PORT = 1900;

    static final String MAN = "Man:\"ssdp:discover\"";
    static final String ST = "ST:SmartHomeDevice";

    static final String SL_NOTIFY = "NOTIFY * HTTP/1.1";
    static final String SL_MSEARCH = "M-SEARCH * HTTP/1.1";
    static final String SL_OK = "HTTP/1.1 200 OK";

    static final String NEWLINE = "\r\n";
    private static final String TAG = SSDPUtil.class.getSimpleName();

    private MulticastSocket mSSDPSocket;

    private InetAddress address;

    WifiManager.MulticastLock multicastLock;

    /**
     * If the socket cannot be set up it stays null, the loop in run is skipped, and failure is
     * reported.
     */
    public SSDPUtil(Context context) {
        try {
            mSSDPSocket = new MulticastSocket();
            address = InetAddress.getByName(Constant.SSDP_ADDR);
            mSSDPSocket.joinGroup(address);
        } catch (IOException e) {
            e.printStackTrace();
            if (mSSDPSocket != null) {
                mSSDPSocket.close();
                mSSDPSocket = null;
            }
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wm.createMulticastLock("multicastLock");
        // Reference counted, so each acquire needs exactly one release; close provides that
        // release.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    private void send(String data) throws IOException {
        // The discovery message is ASCII, so its character count equals its byte count.
        DatagramPacket dp = new DatagramPacket(data.getBytes(), data.length(), address, Constant.SSDP_PORT);
        mSSDPSocket.send(dp);
    }

    public DatagramPacket receive() throws IOException {
        // Any reply longer than 1024 bytes is cut off at 1024.
        byte[] buf = new byte[1024];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        // A timeout raises an IOException, which run catches before sending the request again.
        mSSDPSocket.setSoTimeout(2000);
        mSSDPSocket.receive(dp);
        Log.e(TAG, dp.getData().length + "      " + dp.getLength());
        return dp;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        boolean isSuccess = false;
        while (mSSDPSocket != null) {
            // The sixty-second limit is checked before each attempt; with two-second waits that
            // allows about thirty attempts.
            if (System.currentTimeMillis() - startTime > 60000L) {
                break;
            }
            try {
                send(getDiscoverMsg());

                DatagramPacket dp = receive();

                String c = new String(dp.getData(), 0, dp.getLength());
                Log.e(TAG, c);

                // A packet without the OK status line does not end the loop; a fresh M-SEARCH is
                // sent instead.
                if (!c.contains(SL_OK))
                    continue;
                Log.i(TAG, "获取返回信息成功");

                if (!c.contains("LOCATION:"))
                    continue;

                // Takes the text after "LOCATION:" up to the first "\n".
                String deviceInfo = c.substring(c.indexOf("LOCATION:") + "LOCATION:".length());
                deviceInfo = deviceInfo.substring(0, deviceInfo.indexOf("\n"));
                Log.i(TAG, "设备信息：" + deviceInfo);

                // Splits the location path on "/". For example, "x//T/p/q/D:P" splits into [x, "",
                // T, p, q, "D:P"], giving type T, did D and pin P.
                String array[] = deviceInfo.split("/");
                if (array.length >= 6) {
                    AddDeviceMessage msg = new AddDeviceMessage();

                    String didInfo = array[5];
                    Log.e(TAG, didInfo);
                    String[] didParts = didInfo.split(":");
                    if (didParts.length >= 2) {
                        String did = didParts[0];
                        String pin = didParts[1];

                        msg.setType(array[2]);
                        msg.setDid(did);
                        msg.setPin(pin);
                        Global.instance().sendMsg(ID.MSG_CHECK_ADD_OK, msg);
                        isSuccess = true;
                    }
                }
                // The search ends after the first OK reply that has a LOCATION, even when its
                // fields are too few; in that case isSuccess stays false and failure is reported.
                break;
            } catch (IOException e) {
                Log.e(TAG, "接受SSDP超时");
            }
        }

        // Covers the sixty-second timeout, a socket that could not be opened, and a location that
        // could not be parsed.
        if (!isSuccess) {
            Global.instance().sendMsg(ID.MSG_CHECK_ADD_FAIL);
        }
        close();
    }

    private void close() {
        if (mSSDPSocket != null) {
            mSSDPSocket.close();
        }
        multicastLock.release();
        multicastLock = null;
    }

    private String getDiscoverMsg() {
        StringBuilder content = new StringBuilder();
        content.append(SL_MSEARCH).append(NEWLINE);
        content.append(HOST).append(NEWLINE);
        content.append(MAN).append(NEWLINE);
        content.append(ST).append(NEWLINE);
        // By the SSDP rules, MX:3 lets responders wait up to three seconds before they answer; the
        // empty line that follows ends the headers.
        content.append("MX:3").append(NEWLINE);
        content.append(NEWLINE);

        Log.i("dev", "Send discover:" + content.toString());
        return content.toString();
    }
}
