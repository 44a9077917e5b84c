package com.garrevan.lib.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that registers itself so that Global.sendMsg reaches every registered page. Every
 * handler runs on the main looper, whichever thread creates it or sends to it.
 */
public class BaseHandler extends Handler {
	/** 已注册的消息接收者 */
	private static final List<BaseHandler> handlers = new ArrayList<BaseHandler>();
	protected Context context;

	public BaseHandler() {
		super(Looper.getMainLooper());
	}

	public BaseHandler(Activity activity) {
		super(Looper.getMainLooper());
		this.context = activity;
	}

	public void addSelf(BaseHandler handler) {
		synchronized (handlers) {
			if (!handlers.contains(handler)) {
				handlers.add(handler);
			}
		}
	}

	public void removeSelf(BaseHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	/** 分发给每个已注册的handler，各自收到一份副本 */
	public void sendMsg(Message msg) {
		List<BaseHandler> targets;
		synchronized (handlers) {
			targets = new ArrayList<BaseHandler>(handlers);
		}
		for (BaseHandler handler : targets) {
			handler.sendMessage(Message.obtain(msg));
		}
	}
}
