/*
 * Keeps non-blocking TCP links to the server (connection id "server") and to LAN devices, queues
 * outgoing messages on each link, and dispatches incoming newline-terminated JSON lines. connect()
 * only records a ConnectInfo. Each loop() pass then does these steps in order: carry out pending
 * close requests, open the queued connections, expire or requeue stale messages, drop links whose
 * last receive is too old, run one selector round for connect, read and write events, and ask for
 * a re-login when the server link is down. Request methods build a message and hand it to sendMsg,
 * which routes it to a device link or falls back to the server link. writeMessage later writes the
 * message out, and replies are matched back to it by "mid". Callers on other threads share state
 * through the copy-on-write connections list, the connectInfos list locked on itself, and the
 * close flags.
 */
package com.garrevan.lib.service;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.domain.ConnectInfo;
import com.garrevan.lib.domain.Connection;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.message.AddDevMessage;
import com.garrevan.lib.message.AddGroupMessage;
import com.garrevan.lib.message.BindMessage;
import com.garrevan.lib.message.ConnectMessage;
import com.garrevan.lib.message.DelGroupMessage;
import com.garrevan.lib.message.DeleteDeviceMessage;
import com.garrevan.lib.message.DeviceInfoReportMessage;
import com.garrevan.lib.message.DeviceListMessage;
import com.garrevan.lib.message.FaultMessage;
import com.garrevan.lib.message.GetOffLineMessage;
import com.garrevan.lib.message.GetOtaMessage;
import com.garrevan.lib.message.HeartMessage;
import com.garrevan.lib.message.HeartRespMessage;
import com.garrevan.lib.message.Message;
import com.garrevan.lib.message.ModDeviceMessage;
import com.garrevan.lib.message.ModGroupMessage;
import com.garrevan.lib.message.ModuleProgressMessage;
import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.message.NotifyMessage;
import com.garrevan.lib.message.OfficialMessage;
import com.garrevan.lib.message.OfflineMessage;
import com.garrevan.lib.message.OnlineMessage;
import com.garrevan.lib.message.PostMessage;
import com.garrevan.lib.message.QueryDeviceMessage;
import com.garrevan.lib.message.SaveGroupMessage;
import com.garrevan.lib.message.UnbindMessage;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton worker thread. reset() only clears the static reference, so the next instance() call
 * builds a new manager.
 */
public class MessageManager extends BaseThread {
	private static final String TAG = MessageManager.class.getSimpleName();
	/**
	 * The same 10 s limit serves three checks: expiry of queued messages, the staleness test in
	 * keepLive, and the server login timeout in judgeConnect.
	 */
	private static final int MESSAGE_TIMEOUT = 10 * 1000; // 消息发送最长等待时间
	private static final int RECONNECT_TIME = 15 * 1000; // 重连时间隔
	public static final String SERVER_ID = "server"; // 服务器连接ID
	private static volatile MessageManager manager = null;
	private long lastReconnectTime = 0; // 最后一次进行重连的时间
	private long timestamp = 0; // 时间戳，记录最后一次循环执行时间
	/**
	 * A nonzero value means a server connect is in flight. judgeConnect then applies the 10 s
	 * login timeout instead of the heartbeat timeout. It is zeroed when the connect completes,
	 * fails or times out.
	 */
	private long startConnectTime = 0; // 服务器连接开始时间
	private List<Connection> connections = null; // 连接列表
	private List<ConnectInfo> connectInfos = null; // 准备连接的信息列表
	private Selector selector = null; // 设备连接选择器
	/**
	 * close() and closeServerConnect() only set these flags. The channels are closed later on the
	 * message thread, in tryClose and tryCloseServer at the start of loop().
	 */
	private boolean closeOpera = false; // 是否关闭连接操作

	private boolean closeServerOpera = false; // 是否关闭服务器连接操作

	/** 设备心跳间隔 */
	private final int DEVICE_HEARTBEAT = 15000;
	/** 服务器心跳间隔 */
	private final int SERVER_HEARTBEAT = 25000;
	/** 是否发送过网络出错通知 */
	private boolean hasSendNetError = false;

	private MessageManager() {
		// The copy-on-write list lets the loop iterate over connections while other threads call
		// sendMsg or isConnected, and while removals happen during the iteration.
		connections = new CopyOnWriteArrayList<Connection>();
		connectInfos = new ArrayList<ConnectInfo>();
		sleepTime = 50;
		// Backdates the last attempt so the first re-login check can pass about 1 s after
		// construction. With t0 as the construction time, elapsed = now - (t0 - 15000 + 1000) =
		// now - t0 + 14000, which exceeds 15000 once 1 s has passed.
		lastReconnectTime = System.currentTimeMillis() - RECONNECT_TIME + 1000;
		setName("MessageManager");
	}

	/**
	 * Reports false when loop() has not stamped timestamp within the last 10 s, or when the thread
	 * is not alive. For example, a timestamp 12 s old gives false.
	 */
	public boolean keepLive() {
		boolean ret = true;
		// 消息线程有异常
		if ((System.currentTimeMillis() - timestamp) > MESSAGE_TIMEOUT || !isAlive()) {
			ret = false;
			Log.e(TAG, "Message manager die, restart it.");
		}
		return ret;
	}

	/**
	 * Only changes the inherited sleepTime, from 50 ms to 5000 ms. runInFront restores 50 ms.
	 */
	public void runInBackGroud() {
		Log.i(TAG, "后台运行中...");
		sleepTime = 5000;
	}

	public void runInFront() {
		sleepTime = 50;
	}

	/**
	 * Double-checked locking on the volatile field, so concurrent first calls create only one
	 * manager.
	 */
	public static MessageManager instance() {
		if (manager == null) {
			synchronized (MessageManager.class) {
				if (manager == null) {
					manager = new MessageManager();
				}
			}
		}
		return manager;
	}

	public static void reset() {
		manager = null;
	}

	public void close() {
		closeOpera = true;
	}

	/**
	 * Closes only the first connection whose id is "server": it cancels the selector key, closes
	 * the channel and removes the link. Unlike disconnect, it does not mark devices offline or
	 * send NETWORK_ERROR.
	 */
	public void tryCloseServer() {
		if (closeServerOpera) {
			closeServerOpera = false;

			Connection conn = null;
			for (Connection connection : connections) {
				if (connection.getId().equals(SERVER_ID)) {
					conn = connection;
					break;
				}
			}
			if (conn != null) {
				SocketChannel socketChannel = conn.getChannel();
				if (socketChannel != null) {
					SelectionKey selectionKey = socketChannel.keyFor(selector);
					if (selectionKey != null) {
						selectionKey.cancel();
					}
					try {
						socketChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				connections.remove(conn);

			}

		}
	}

	public void closeServerConnect() {
		closeServerOpera = true;
	}

	/**
	 * Closes every link and empties the list. Pending connectInfos are left alone, so
	 * buildConnect, which runs right after this in loop(), still opens them in the same pass.
	 */
	private void tryClose() {
		if (closeOpera) {
			closeOpera = false;
			for (Connection connection : connections) {
				SocketChannel socketChannel = connection.getChannel();
				if (socketChannel != null) {
					SelectionKey selectionKey = socketChannel.keyFor(selector);
					if (selectionKey != null) {
						selectionKey.cancel();
					}
					try {
						socketChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			connections.clear();
		}
	}

	/**
	 * Looks only at the first connection flagged isServer and stops there, whether or not that one
	 * is connected.
	 */
	public boolean isConnected() {
		boolean connected = false;
		for (Connection connection : connections) {
			if (connection.isServer()) {
				if (connection.isConnected()) {
					connected = true;
				}
				break;
			}
		}
		return connected;
	}

	/** 查询设备列表 */
	public void queryDeviceList() {
		sendMsg(new DeviceListMessage());
	}

	/** 查询设备状态 */
	public void queryDeviceStatus(String did) {
		// When the app is in the background nothing is sent. The flag only records that the status
		// query should happen when the UI opens.
		if (CloudWindowApp.isForeground) {
			// 前台时，直接发送消息获取所有设备状态
			CloudWindowApp.queryDevStatusWhenLaunch = false;
			QueryDeviceMessage message = new QueryDeviceMessage(did);
			sendMsg(message);
		} else {
			// 后台时，等待界面打开时再发送消息去获取设备状态
			CloudWindowApp.queryDevStatusWhenLaunch = true;
		}
	}

	public void queryAllModule() {
		GetOtaMessage message = new GetOtaMessage();
		sendMsg(message);
	}

	/**
	 * A sub-device is deleted through its parent: the message is addressed to the pid, so sendMsg
	 * uses the parent's LAN link if it is connected, otherwise the server. Top-level devices send
	 * an UnbindMessage, flagged as a gateway when pid is "1".
	 */
	public void unbindDevice(Device device) {
		if (device != null) {
			if (device.isSubDevice()) {
				DeleteDeviceMessage message = new DeleteDeviceMessage();
				message.setDid(device.getId());
				message.setTo(device.getPid());
				sendMsg(message);
			} else {
				if (device.getPid().equals("1")) {
					UnbindMessage message = new UnbindMessage();
					message.setDid(device.getId());
					message.setGateway(true);
					sendMsg(message);
				} else {
					UnbindMessage message = new UnbindMessage();
					message.setDid(device.getId());
					sendMsg(message);
				}
			}
		}

	}

	/**
	 * The device's pid is sent as the group id.
	 */
	public void modDevice(Device d) {
		if (d != null) {
			ModDeviceMessage message = new ModDeviceMessage();
			message.setDid(d.getId());
			message.setName(d.getName());
			message.setGid(d.getPid());
			sendMsg(message);
		}
	}

	public void bindDevice(String did, String dpin, String model) {
		BindMessage message = new BindMessage();
		message.setDid(did);
		message.setDpin(dpin);
		message.setModel(model);
		sendMsg(message);
	}

	public void addGroup(String name, JSONArray ids) {
		AddGroupMessage message = new AddGroupMessage();
		message.setName(name);
		message.setDids(ids);
		sendMsg(message);
	}

	public void modGroup(int id, String name) {
		ModGroupMessage modGroupMessage = new ModGroupMessage();
		modGroupMessage.setId(id);
		modGroupMessage.setName(name);
		sendMsg(modGroupMessage);
	}

	public void delGroup(int id) {
		DelGroupMessage delGroupMessage = new DelGroupMessage();
		delGroupMessage.setId(id);
		sendMsg(delGroupMessage);
	}

	public void saveGroup(int id, JSONArray ids) {
		SaveGroupMessage saveGroupMessage = new SaveGroupMessage();
		saveGroupMessage.setId(id);
		saveGroupMessage.setDids(ids);
		sendMsg(saveGroupMessage);
	}

	/**
	 * Reuses BindMessage carrying only a share code and the share flag, with no device id, pin or
	 * model.
	 */
	public void shareDevice(String code) {
		BindMessage message = new BindMessage();
		message.setShareCode(code);
		message.setShareDevice(true);
		sendMsg(message);
	}

	public void bindGateway(String did, String dpin, String model) {
		BindMessage message = new BindMessage();
		message.setDid(did);
		message.setDpin(dpin);
		message.setModel(model);
		message.setGateway(true);
		sendMsg(message);
	}

	public void getOffLineMessage() {
		sendMsg(new GetOffLineMessage());
	}

	public void updateModuleMessage(ModuleUpdateMessage message) {
		sendMsg(message);
		Log.i("dev", "-------------:" + message.getJson());
	}

	/**
	 * Removes duplicates only against entries still pending in connectInfos, not against live
	 * connections. If a server entry is already pending and the server is connected, the
	 * connecting flag is cleared.
	 */
	public void connect(String id, String server, int port) {
		if (id != null) {
			synchronized (connectInfos) {
				for (ConnectInfo connectInfo : connectInfos) {
					if (connectInfo.getId() != null && connectInfo.getId().equals(id)) {
						/** 如果服务器连接建立成功，去掉正在连接标志 */
						if (id.equals(SERVER_ID)) {
							if (isConnected()) {
								Global.instance().setConnecting(false);
							}
						}
						return;
					}
				}
				// 暂时放在列表里，等待循环执行中去连接服务器
				connectInfos.add(new ConnectInfo(id, server, port));
			}
		} else {
			Log.e(TAG, "无效的设备，建立局域网连接失败");
		}
	}

	/**
	 * Returns the first connection with a matching id, or null when id is null or nothing matches.
	 */
	private Connection getConnectionById(String id) {
		if (id != null) {
			for (Connection connection : connections) {
				if (connection.getId().equals(id)) {
					return connection;
				}
			}
		}
		return null;
	}

	/**
	 * 创建连接，并尝试登录
	 */
	private void buildConnect() {
		// Holds the connectInfos lock for the whole pass, so connect() callers wait until it
		// finishes. Every entry is consumed, whether it succeeds or not.
		synchronized (connectInfos) {
			for (ConnectInfo connectInfo : connectInfos) {
				Connection connection = getConnectionById(connectInfo.getId());
				if (connection == null) {
					if (connectInfo.getId().equals(SERVER_ID)) {
						// Starts the login timer that judgeConnect checks against MESSAGE_TIMEOUT.
						startConnectTime = System.currentTimeMillis();
					}
					SocketChannel socketChannel = null;
					try {
						SocketAddress socketAddress = new InetSocketAddress(connectInfo.getIp(), connectInfo.getPort());
						socketChannel = SocketChannel.open();
						if (selector == null) {
							selector = Selector.open();
						}
						socketChannel.configureBlocking(false);
						// The connection id is attached to the key so select() can map the
						// channel's events back to its Connection.
						SelectionKey selectionKey = socketChannel.register(selector, SelectionKey.OP_CONNECT);
						selectionKey.attach(connectInfo.getId());
						// A non-blocking connect normally returns before the link is up. select()
						// completes it with finishConnect when OP_CONNECT fires.
						socketChannel.connect(socketAddress);

						// The Connection is listed while still unconnected. sendMsg skips it until
						// select() marks it connected.
						connections.add(new Connection(connectInfo.getId(), socketChannel));
					} catch (Exception e) {
						if (socketChannel != null) {
							try {
								socketChannel.close();
							} catch (IOException ce) {
								ce.printStackTrace();
							}
						}
						if (SERVER_ID.equals(connectInfo.getId())) {
							Global.instance().setConnecting(false);
						}
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "连接已经存在" + connectInfo.getId());
					if (SERVER_ID.equals(connectInfo.getId())) {
						// 连接已经存在，去掉正在连接标识
						Global.instance().setConnecting(false);
						Global.instance().setShouldEncrypt(true);
						MessageManager.instance().queryDeviceList();
					}

				}
			}
			connectInfos.clear();
		}
	}

	@Override
	protected void loop() throws InterruptedException {
		timestamp = System.currentTimeMillis();

		tryCloseServer(); // 关闭服务器连接
		tryClose();
		buildConnect(); // 连接新设备
		judgeMessage(); // 重发消息
		judgeConnect(); // 判断连接状态
		select();
		reconnect();
	}

	/** 重连 */
	private void reconnect() throws InterruptedException {
		boolean isAvailable = NetworkUtil.isNetworkAvailable(Global.instance().getContext());
		if (!isAvailable) {
			if (!hasSendNetError) {
				Global.instance().sendMsg(ID.NO_NETWORK); // 网络不可用通知
				hasSendNetError = true;
			}
			Thread.sleep(1500);

		} else {
			if (hasSendNetError) {
				hasSendNetError = false;
				Global.instance().sendMsg(ID.NETWORK_RECOVER); // 网络恢复通知
			}

			// 未连接服务器时尝试重连
			if (!isConnected() && isAvailable) {
				long currentTime = System.currentTimeMillis();
				long time = (currentTime - lastReconnectTime);
				if (!Global.instance().isConnecting() && !Global.instance().isAddingDevice()
						&& (time > RECONNECT_TIME)) {
					// The timestamp is updated even when canLogin() is false, so the next check
					// waits another full 15 s.
					lastReconnectTime = System.currentTimeMillis();
					if (Global.instance().getUser().canLogin()) {
						Log.i(TAG, "正在重连中..");
						Global.instance().sendMsg(ID.TRY_RELOGIN); // 重连请求
					}
				}
			}
		}
	}

	/**
	 * 判断消息，是否需要重发
	 */
	private void judgeMessage() {
		if (connections == null || connections.size() == 0) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		for (Connection connection : connections) {
			List<Message> msgs = connection.getMsgs();
			if (msgs == null || msgs.size() == 0) {
				continue;
			}
			List<Message> removes = new ArrayList<Message>();
			// Locks the same list object that sendMsg, writeMessage and dealMsgById lock, so the
			// scan and the removal are not interleaved with their changes.
			synchronized (msgs) {
				for (Message msg : msgs) {
					long sendTime = msg.getTime();
					if ((currentTime - sendTime) > MESSAGE_TIMEOUT) {
						Log.e(TAG, "Message timeout, remove it(" + msg.getContent() + ").", true);
						msg.timeout();
						removes.add(msg);
					}
				}
				msgs.removeAll(removes);

				// 可重发消息重新发送
				for (Message msg : removes) {
					if (msg.isNeedResend() && msg.getSendCount() > 0 && connection.isConnected()) {
						Log.e(TAG, "重发消息" + msg.getContent());
						msg.reset();
						msgs.add(msg);
					}
				}
			}
		}
	}

	/**
	 * 判断连接状态
	 */
	private void judgeConnect() {
		ArrayList<Connection> removeCons = new ArrayList<Connection>();
		for (Connection connection : connections) {
			// 为服务器连接
			if (connection.isServer()) {
				// 服务器连接超时
				if (startConnectTime != 0 && connection.recvTimeout(MESSAGE_TIMEOUT)) {
					Log.e(TAG, "与服务器的连接超时！");
					Global.instance().setConnecting(false); // 连接失败，去除正在连接标记
					startConnectTime = 0; // 连接超时，置零
					// Passes false because the removal happens in the batch at the end of this
					// method.
					disconnect(connection, false); // 断开连接
					removeCons.add(connection); // 去除当前连接
					Global.instance().sendMsg(ID.LOGIN_TIMEOUT); // 服务器连接超时
				} else {
					// 服务器心跳超时
					if (connection.recvTimeout(SERVER_HEARTBEAT)) {
						Log.e(TAG, "与服务器的心跳超时，连接断开！");
						disconnect(connection, false); // 断开连接
						removeCons.add(connection); // 去除当前连接
					}
				}
			} else {
				// 设备心跳超时
				if (connection.recvTimeout(SERVER_HEARTBEAT)) {
					Log.e(TAG, "与设备" + connection.getId() + "的心跳超时，连接断开！");
					disconnect(connection, false); // 断开连接
					removeCons.add(connection); // 去除当前连接
				}
			}
		}
		connections.removeAll(removeCons); // 删除断线端口
	}

	/**
	 * Waits up to 2 s for events. A connected socket is usually writable, so once links are up
	 * this returns quickly and writeMessage runs on most passes. That is how queued messages and
	 * heartbeats go out without an explicit wakeup.
	 */
	private void select() {
		try {
			if (selector != null) {
				selector.select(2000);
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> it = selectedKeys.iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					if (key.isConnectable()) {
						Log.i(TAG, "Client connect");
						SocketChannel socketChannel = (SocketChannel) key.channel();
						if (socketChannel.isConnectionPending()) {
							try {
								socketChannel.finishConnect();
							} catch (IOException e) {
								Log.e(TAG, "连接失败" + e.getMessage());
								// The attached id finds the failed link. disconnect with delete
								// removes it. A server failure also clears the login timer and
								// reports LOGIN_TIMEOUT.
								Connection failed = getConnectionById((String) key.attachment());
								if (failed != null) {
									disconnect(failed, true);
									if (failed.isServer()) {
										startConnectTime = 0;
										Global.instance().sendMsg(ID.LOGIN_TIMEOUT); // 服务器连接超时
									}
								} else {
									key.cancel();
									try {
										socketChannel.close();
									} catch (IOException ce) {
										ce.printStackTrace();
									}
								}
								// Skips the read and write handling for this key in this pass.
								continue;
							}
							Log.i(TAG, "正在连接中...!");
						}
						if (socketChannel.isConnected()) {
							String id = (String) key.attachment();
							Connection connection = getConnectionById(id);
							connection.setConnected(true); // 连接上
							// The receive timer starts at connect time, so judgeConnect's limits
							// count from here.
							connection.setLastRecvTime(System.currentTimeMillis());
							if (connection.isServer()) {
								startConnectTime = 0;
								Log.i(TAG, "与服务器建立长连接成功，发送账户信息，验证用户！");
								// Once the server link is up, the first queued message is the
								// account login. It carries the username and "AES".
								sendMsg(new ConnectMessage(Global.instance().getUser().getUsername(), "AES"));
							} else {
								// 启动与设备心跳
								DeviceManager.instance().setDeviceOnline(id, false);
							}
							// Registering an already registered channel with the same selector
							// replaces the key's interest set with read and write. The id is
							// attached again for the handlers below.
							SelectionKey readKey = socketChannel.register(selector, SelectionKey.OP_READ
									| SelectionKey.OP_WRITE);
							readKey.attach(id);
						}
						// Connect events never fall through to the read and write handling in the
						// same pass.
						continue;
					}
					if (key.isReadable()) {
						readMessage(key);
					}
					// readMessage may have disconnected the link and cancelled the key, so
					// validity is checked before writing.
					if (key.isValid()) {
						if (key.isWritable()) {
							writeMessage(key);
						}
					} else {
						Log.e(TAG, "Socket通道无效");
					}
				}
				// The iterator does not remove keys, so the selected set is cleared here to keep
				// these events from being handled again on the next select.
				selectedKeys.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param isDelete
	 *            传入true为删除，传入false为不删除
	 */
	private void disconnect(Connection connection, boolean isDelete) {
		SocketChannel channel = connection.getChannel();
		if (channel != null) {
			connection.setConnected(false); // 设置为断开
			SelectionKey selectionKey = channel.keyFor(selector);
			if (selectionKey != null) {
				selectionKey.cancel();
			}
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection.isServer()) {
				Global.instance().setConnecting(false);
				DeviceManager.instance().devicesOffline();
				Global.instance().sendMsg(ID.NETWORK_ERROR); // 服务器连接断开
				Global.instance().setShouldEncrypt(false);
				ActionUtil.onlyLanOnlineChange(null);

			} else {
				DeviceManager.instance().setDeviceOffline(connection.getId(), false);
				ActionUtil.onlyLanOnlineChange(connection.getId());
			}
			if (isDelete) {
				connections.remove(connection);
			}
		}
	}

	/**
	 * Reads one byte at a time into the connection's persistent buffer and skips '\r'. It stops
	 * when no more bytes are available, at end of stream, or at '\n'. At most one line is handled
	 * per call, and further bytes wait for the next select. For example, "{0}\r\n" leaves "{0}" in
	 * the buffer, which queues a heartbeat reply.
	 */
	private boolean readMessage(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		String id = (String) key.attachment();
		Connection connection = getConnectionById(id);
		if (connection == null) {
			return false;
		}
		if (connection != null) {
			// Any readable event, even one that does not complete a line, refreshes the receive
			// time used by judgeConnect.
			connection.setLastRecvTime(System.currentTimeMillis()); // 更新最后一次协议包接收时间
		}

		try {
			ByteBuffer readBuffer = ByteBuffer.allocate(1);
			readBuffer.clear();
			ArrayList<Byte> buffer = connection.getBuffer();
			while (true) {
				int ret = socketChannel.read(readBuffer);
				if (ret < 0) {
					Log.e(TAG, "读取时Socket错误，删除连接");
					disconnect(connection, true);
					return false;
				}
				if (ret == 0) {
					break;
				}
				if (ret > 0) {
					if (readBuffer.get(0) == '\n') {
						// 防止出现UTF-8汉字拆开情况
						byte[] b = new byte[buffer.size()];
						for (int s = 0; s < buffer.size(); s++) {
							b[s] = buffer.get(s);
						}

						String result = new String(b, "utf-8");
						if (result.equals("{0}")) {
							sendMsg(new HeartRespMessage());
						}
						// Only non-heartbeat lines from the server are decrypted, and only while
						// encryption is on. A null result drops the line.
						if (SERVER_ID.equals(id) && !isHeartbeat(result) && Global.instance().shouldEncrypt()) {
							String pwd = Global.instance().getUser().getPassword();
							result = Util.decrypt(result, pwd);
						}
						if (result == null) {
							buffer.clear();
							break;
						}
						Log.i(TAG, "RECV:" + result);
						recvMsg(id, result);
						buffer.clear();
						return true;
					} else if (readBuffer.get(0) != '\r') {
						buffer.add(readBuffer.get(0));
					}

					readBuffer.clear();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "读取时Socket连接异常，删除连接" + e.getMessage());
			disconnect(connection, true);
			return false;
		}
		return false;
	}

	// 服务器请求：{0}
	// APP回复：{1}
	// 设备请求：{0}
	// APP回复：{1}
	private boolean writeMessage(SelectionKey key) {
		boolean ret = true;
		SocketChannel socketChannel = (SocketChannel) key.channel();
		String id = (String) key.attachment();
		Connection connection = getConnectionById(id);
		if (connection == null) {
			Log.e(TAG, "发送消息时，连接为空");
			return false;
		} else if (connection != null) {
			// 每隔15秒发心跳包
			Message heartbeat = null;
			long currentTime = 0;
			try {
				if (!connection.isServer()) {
					// 设备
					Device device = DeviceManager.instance().getDevice(id);
					if (device != null) {
						currentTime = System.currentTimeMillis();
						if ((currentTime - connection.getLastSendTime()) > DEVICE_HEARTBEAT) {
							Log.e(TAG, "Device " + device.getName() + " send heartbeat.");
							heartbeat = new HeartMessage();
							heartbeat.setTime(currentTime);
							connection.setLastSendTime(currentTime);
						}
					}
				}

				List<Message> msgs = connection.getMsgs();
				if (heartbeat != null) {
					connection.addMsg(heartbeat);
				}

				if (msgs.size() != 0) {
					synchronized (msgs) {
						for (Message msg : msgs) {
							if (!msg.isSend()) {
								byte[] data;
								String msgContent = msg.getContent();
								// Server traffic except heartbeats is encrypted with the user's
								// password while shouldEncrypt() is true. This mirrors the
								// decryption in readMessage.
								if (SERVER_ID.equals(id) && !isHeartbeat(msgContent)
										&& Global.instance().shouldEncrypt()) {
									String pwd = Global.instance().getUser().getPassword();
									String encryptContent = Util.encrypt(msgContent, pwd);
									data = (encryptContent + "\n").getBytes();
								} else {
									data = (msgContent + "\n").getBytes();
								}
								// At least 2048 bytes, and larger when the encoded line needs it,
								// so the whole line always fits.
								ByteBuffer writeBuffer = ByteBuffer.allocate(Math.max(2048, data.length));
								writeBuffer.clear();
								writeBuffer.put(data);

								writeBuffer.flip();
								// Keeps calling write until every byte is out, so a message is
								// never left half-written across calls.
								while (writeBuffer.hasRemaining()) {
									int r = socketChannel.write(writeBuffer);
									if (r < 0) {
										disconnect(connection, true);
										Log.e(TAG, "写入时Socket错误，删除连接");
										return false;
									}
								}
								Log.i(TAG, "SEND:" + msgContent);
								msg.setSend(true);
								if (isHeartbeat(msgContent)) {
									msgs.remove(msg);
								}
								return true;
							}
						}
						// 没有待发送的消息
						return false;
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "写入时Socket连接异常，删除连接" + e.getMessage());
				disconnect(connection, true);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Routes to the connected link named by getTo(). If there is none, it falls back to the
	 * server, and if that is not connected either the message is dropped. A PostMessage is also
	 * dropped when one with the same dvid and value is already queued. For example, a second
	 * identical post for dvid "2" while the first awaits its reply is discarded.
	 */
	public void sendMsg(Message msg) {
		String id = msg.getTo();
		Connection connection = getConnectionById(id);

		if (connection == null || !connection.isConnected()) {
			connection = getConnectionById(SERVER_ID);
		}

		if (connection == null || !connection.isConnected()) {
			Log.e(TAG, "没有有效连接，消息丢弃");
			return;
		}

		if (msg instanceof PostMessage) {
			PostMessage tmpMsg = (PostMessage) msg;
			List<Message> tmpMsgs = connection.getMsgs();
			boolean same = false;
			synchronized (tmpMsgs) {
				for (Message m : tmpMsgs) {
					if (m instanceof PostMessage) {
						PostMessage pMsg = (PostMessage) m;
						if (pMsg.getDvid() != null && pMsg.getValue() != null
								&& pMsg.getDvid().equals(tmpMsg.getDvid()) && pMsg.getValue().equals(tmpMsg.getValue())) {
							same = true;
							break;
						}
					}
				}
			}
			if (same) {
				Log.e(TAG, "相同的消息已经在发送中，请等待结果后，再尝试发送.");
				return;
			}
		}

		// 记录发送时间，标记为未发送
		msg.setTime(System.currentTimeMillis());
		msg.setSend(false);
		if (connection != null && connection.isConnected()) {
			if (connection.isServer()) {
				Log.i(TAG, "广域网消息");
			} else {
				Log.i(TAG, "局域网内消息");
			}
			connection.addMsg(msg);
		} else {
			Log.e(TAG, "没有连接，消息丢弃。");
		}

	}

	/**
	 * Refreshes the receive time and ignores heartbeats and blank lines. A line with a "mid" is
	 * first offered to dealMsgById. If no queued message matches, it falls through to the cmd
	 * dispatch below.
	 */
	private void recvMsg(String id, String content) {
		Connection connection = getConnectionById(id);
		// 更新上次获取消息的时间
		if (connection != null) {
			connection.setLastRecvTime(System.currentTimeMillis());
		}
		if (isHeartbeat(content)) {
			return;
		}

		JSONObject json;
		Message message = null;
		try {
			if (content.trim().equals("")) {
				return;
			}
			json = new JSONObject(content);
			if (json.has("mid")) {
				// 执行成功/错误回复，处理后续操作
				if (dealMsgById(connection, json)) {
					return;
				}
			}

			if (json.has("cmd")) {
				String cmd = json.getString("cmd");
				if (cmd.equals("post")) {
					// A post from the server takes its source from "from". A post from a LAN link
					// uses that link's id.
					if (SERVER_ID.equals(id)) {
						if (json.has("from")) {
							message = new PostMessage(json.getString("from"));
						}
					} else {
						message = new PostMessage(id);
					}
				} else if (cmd.equals("online")) {
					message = new OnlineMessage();
				} else if (cmd.equals("offline")) {
					message = new OfflineMessage();
				} else if (cmd.equals("bind")) {
					message = new BindMessage();
				} else if (cmd.equals("unbind")) {
					message = new UnbindMessage();
				} else if (cmd.equals("addDev")) {
					message = new AddDevMessage();
				} else if (cmd.equals("message")) {
					message = new OfficialMessage();
				} else if (cmd.equals("pushrom")) {
					message = new ModuleUpdateMessage();
				} else if (cmd.equals("otaPost")) {
					message = new ModuleProgressMessage();
				} else if (cmd.equals("fault")) {
					message = new FaultMessage();
				} else if (cmd.equals("offmsg")) {
					message = new GetOffLineMessage();
				} else if (cmd.equals("report")) {
					message = new DeviceInfoReportMessage();
				} else if (cmd.equals("notify")) {
					message = new NotifyMessage();
				} else {
					message = new Message();
				}
			} else {
				message = new Message();
			}
			if (id.equals(SERVER_ID)) {
				message.setWan(true);
			}

			// An explicit "from" wins. Device links otherwise use their own id, and server
			// messages without "from" keep none.
			if (json.has("from")) {
				message.setFrom(json.getString("from"));
			} else if (!connection.isServer()) {
				message.setFrom(id);
			}

			message.handle(json);

		} catch (JSONException e) {
			Log.e(TAG, "接收数据格式错误：" + content);
			e.printStackTrace();
		}
	}

	/**
	 * Finds the first queued message whose mid equals the reply's. That message handles the reply
	 * and is then removed. Returns false when nothing matches. For example, a reply with mid "7"
	 * completes the queued message with mid "7" and logs the time elapsed since it was queued.
	 */
	private boolean dealMsgById(Connection connection, JSONObject json) throws JSONException {
		boolean handleOver = false;
		List<Message> msgs = connection.getMsgs();
		if (msgs != null && msgs.size() != 0) {
			Message oldMsg = null;
			synchronized (msgs) {
				for (Message message : msgs) {
					if (message.getMid().equals(json.getString("mid"))) {
						oldMsg = message;
						break;
					}
				}
			}
			// 执行成功/错误回复，处理后续操作
			if (oldMsg != null) {
				long time = System.currentTimeMillis() - oldMsg.getTime();
				Log.v(TAG, "收发指令耗时：" + time + "毫秒", true);
				if (json.has("from")) {
					oldMsg.setFrom(json.getString("from"));
				} else if (!connection.isServer()) {
					oldMsg.setFrom(connection.getId());
				}
				if (connection.isServer()) {
					oldMsg.setWan(true);
				}
				oldMsg.handle(json);
				synchronized (msgs) {
					msgs.remove(oldMsg);
				}
				handleOver = true;
			}
		}
		return handleOver;
	}

	/**
	 * Exact "{0}" request or "{1}" reply. These skip encryption, are never parsed as JSON and are
	 * removed from the queue as soon as they are written.
	 */
	private boolean isHeartbeat(String s) {
		if ("{0}".equals(s) || "{1}".equals(s)) { // 判断是否为心跳包
			return true;
		}
		return false;
	}
}
