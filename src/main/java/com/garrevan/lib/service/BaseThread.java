package com.garrevan.lib.service;

/**
 * A worker thread that runs loop() and then sleeps sleepTime ms, until stopThread().
 */
public abstract class BaseThread extends Thread {
	protected int sleepTime;
	private volatile boolean running = true;

	/** 继续运行（线程仍存活时清除停止标记），尚未启动的线程则启动 */
	public void startThread() {
		running = true;
		if (getState() == State.NEW) {
			start();
		}
	}

	/** 本轮loop结束后退出；从其他线程调用时打断当前的等待 */
	public void stopThread() {
		running = false;
		if (Thread.currentThread() != this) {
			interrupt();
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				loop();
				if (running) {
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException e) {
				// stopThread() interrupts the wait; any other interrupt just ends this round
			}
		}
	}

	protected abstract void loop() throws InterruptedException;
}
