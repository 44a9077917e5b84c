package com.garrevan.lib.domain;

/**
 * Address of the message server assigned at login.
 */
public class ConnectInfo {
	private String id;
	private String ip;
	private int port;

	public ConnectInfo(String id, String ip, int port) {
		this.id = id;
		this.ip = ip;
		this.port = port;
	}

	public String getId() {
		return id;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
