/*
 * Holds the state of one socket link: its id, the NIO channel, a byte buffer that grows one byte
 * at a time, a list of messages and send/receive timestamps. The receive timestamp starts at
 * construction and is refreshed only through setLastRecvTime, and recvTimeout measures elapsed
 * time from it.
 */
package com.garrevan.lib.domain;

import com.garrevan.lib.message.Message;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class Connection {

    private String id = "0";
    private SocketChannel channel = null;
    /**
     * Filled byte by byte through pushBuffer; getBuffer returns this same list, so changes the
     * caller makes to it are seen here.
     */
    private ArrayList<Byte> buffer = null;
    private List<Message> msgs = null;

    private boolean connected = false;
    private long lastSendTime = 0;
    private long lastRecvTime = 0;

    public Connection(String id, SocketChannel channel) {
        buffer = new ArrayList<Byte>();
        msgs = new ArrayList<Message>();
        this.channel = channel;
        // Starting the receive clock at creation lets a connection that never receives anything
        // still time out, counted from when it was built.
        lastRecvTime = System.currentTimeMillis();
        this.id = id;
    }


    public SocketChannel getChannel() {
        return channel;
    }

    public ArrayList<Byte> getBuffer() {
        return buffer;
    }

    public void pushBuffer(Byte buffer) {
        this.buffer.add(buffer);
    }

    public List<Message> getMsgs() {
        return msgs;
    }

    /**
     * Locks on the list object itself; getMsgs hands out that same list, so code that reads it
     * alongside addMsg has to synchronize on the returned list.
     */
    public void addMsg(Message msg) {
        synchronized (msgs) {
            msgs.add(msg);
        }
    }


    public boolean isConnected() {
        return connected;
    }


    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    public long getLastSendTime() {
        return lastSendTime;
    }


    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }


    public long getLastRecvTime() {
        return lastRecvTime;
    }

    public void setLastRecvTime(long lastRecvTime) {
        this.lastRecvTime = lastRecvTime;
    }

    /**
     * Strictly greater than: with lastRecvTime 1000, a call at 6000 with time 5000 gives 5000 >
     * 5000, so false; at 6001 it is true.
     */
    public boolean recvTimeout(int time) {
        if (System.currentTimeMillis() - lastRecvTime > time) {
            return true;
        }

        return false;
    }

    /**
     * Only the exact id "server" counts as the server link.
     */
    public boolean isServer() {
        return id.equals("server");
    }

    public String getId() {
        return id;
    }

}
