/*
 * Wraps one TCP connection that carries text, one message per line. connect opens the socket with
 * a thirty-second connect limit and a fifteen-second read timeout, then creates the writer and
 * reader once. sendData writes one line, and receiveData reads one line and answers a "{0}"
 * heartbeat with "{1}". closeSocket clears the socket and both streams, so the next connect builds
 * new ones.
 */
package com.garrevan.lib.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtil {
    private Socket socket = null;
    private DataOutputStream dos = null;
    private BufferedReader din = null;

    private static final String TAG = SocketUtil.class.getSimpleName();

    private boolean isConnected = false;

    public boolean connect(String sites, int port) {
        int connectCount = 0;
        InetAddress theAddress = null;
        InetSocketAddress inetSocketAddress = null;
        // connectCount < 1 allows a single attempt; a failure raises the count and ends the loop.
        // If a socket is already connected, the loop is skipped and that socket is reused.
        while ((socket == null || !socket.isConnected()) && connectCount < 1) {
            Log.i(TAG, "第" + (connectCount + 1) + "次连接socket，ip:" + sites + " and port:" + port);
            try {
                theAddress = InetAddress.getByName(sites);
                inetSocketAddress = new InetSocketAddress(theAddress, port);
                socket = new Socket();
                socket.connect(inetSocketAddress, 30 * 1000);
                socket.setSoTimeout(15 * 1000);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                connectCount++;
            }
        }
        // If a stream cannot be created, the error is only logged and true is still returned;
        // sendData then does nothing and receiveData throws.
        if (socket != null && socket.isConnected()) {
            isConnected = true;
            try {
                if (dos == null) {
                    dos = new DataOutputStream(socket.getOutputStream());
                }
                if (din == null) {
                    din = new BufferedReader(new InputStreamReader(socket
                            .getInputStream()));
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isConnected() {
        return socket != null && isConnected && socket.isConnected();
    }

    public void sendData(String data) throws IOException {
        // With no writer, the data is dropped silently.
        if (dos != null) {
            // Adds "\n" so that each message is one line.
            dos.write((data + "\n").getBytes());
            dos.flush();
            Log.i(TAG, "Send data:" + data);
        }
    }

    public String receiveData() throws IOException {
        BufferedReader reader = din;
        if (reader == null) {
            throw new IOException("Socket Closed!");
        }
        // Blocks for up to the fifteen-second read timeout, then throws SocketTimeoutException.
        String result = reader.readLine();
        Log.i(TAG, "Recv data:" + result);
        // readLine returns null once the peer has closed the stream.
        if (result == null) {

            throw new IOException("Error Response From Server!");
        } else {
            // Heartbeat from the server: acknowledge it
            if ("{0}".equals(result)) {
                sendData("{1}");
                result = "{0}";
            }
        }
        return result;
    }

    public synchronized void closeSocket() {
        // Cleared first, so isConnected reports false as soon as closing starts.
        isConnected = false;
        try {
            if (socket != null) {

                socket.close();
                socket = null;
            }
            if (din != null) {
                din.close();
                din = null;
            }
            if (dos != null) {
                dos.close();
                dos = null;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
