/*
 * Counts a numeric variable on a java.util.Timer. perform evaluates the start value with
 * initValue, then schedules a task that fires at once and then every interval seconds. Each tick
 * adds step to the counter and runs condition; when the counter equals end, it runs endCondition
 * and cancels. perform, the task, isRunning and clear all share the timer field, and null means
 * stopped. getValue exposes the current count, and the actions run on the Timer's background
 * thread.
 */
package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器
 * 每隔一段时间执行一次Action.
 * <br/>var: 需要变化的变量, 为动态值, 计算结果须为数字
 * <br/>step: 每次变化的值, 数字. 默认为1.
 * <br/>interval: 间隔时间, 默认1秒
 * <br/>condition: 间隔时间到了之后, 需要执行的ChangeAction或SendAction等.
 * <br/>end: 终值, 数字<br/>
 *  当var = end时, 提前销毁Timer任务<br/>
 * <br/>endCondition: 如果var=end, 则需要执行的Action, 在销毁之前执行.
 * 
 *
 */
public class TimerAction extends BaseAction{
	
	private static final String TAG = TimerAction.class.getSimpleName();

	/**
	 * 单位为s;
	 */
	private String interval = "1";
	/**
	 * 计时变量的表达式
	 */
	private String var = null;
	
	private String step = null;
	
	private String end = null;
	
	/**
	 * The current count, overwritten by initValue on each perform and advanced by the task.
	 */
	private long intVar = 1;
	
	private int intStep = 1;
	
	/**
	 * Stays 0 unless end passes Util.isDigit.
	 */
	private long intEnd = 0;
	
	/**
	 * 每个interval之后需要执行的任务
	 */
	private Condition condition = null;
	
	private Condition endCondition = null;
	
	/**
	 * volatile because the task on the Timer thread clears it while other callers read it in
	 * isRunning and clear.
	 */
	private volatile Timer timer = null;
	
	@Override
	public boolean perform(final XmlContainer container, Context context, Object... objects) {
		boolean result = false;
		if (this.var != null) {
			// A second perform while running only reloads the values; the existing task keeps
			// going with the new start, step and end.
			if (timer != null) {
				Log.e(TAG, "Timer 正在执行中.");
				if( !initValue(container) ) {
					return result;
				}
			} else {
				if( !initValue(container) ) {
					return result;
				}
			}
			// Seconds become milliseconds: interval "2" gives a 2000 ms period, and the first run
			// has no delay.
			final int intInterval = Integer.parseInt(this.interval);
			if( timer == null ) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// If the counter already equals end when a tick starts, condition runs
						// once more without a step and the timer stops; endCondition is not run on
						// this path.
						if( TimerAction.this.intVar == TimerAction.this.intEnd ) {
							ActionUtil.performAction(container, condition);
							Timer current = timer;
							if( current != null ) {
								current.cancel();
							}
							timer = null;
						} else {
							// Only exact equality stops the timer: start 0, step 1 and end 3 run
							// condition three times, and the last run is followed by endCondition.
							TimerAction.this.intVar = TimerAction.this.intVar + TimerAction.this.intStep;
							ActionUtil.performAction(container, condition);
		    				if( TimerAction.this.intVar == TimerAction.this.intEnd ) {
		    					ActionUtil.performAction(container, endCondition);
		    					Timer current = timer;
		    					if( current != null ) {
		    						current.cancel();
		    					}
		    					timer = null;
		    					Log.e(TAG, "Timer因为时间到而销毁.");
		    				}
						}
					}
				}, 0, intInterval * 1000);
			}
			result = true;
		}
		
		return result;
	}
	/**
	 * 初始化计时参数
	 * @param container
	 */
	private boolean initValue(XmlContainer container) {
		boolean result = false;
		Log.i(TAG, "Init timer value.");
		// The expression is evaluated with 0 decimals and rounding "down"; the result must pass
		// Util.isDigit, or perform returns false.
		String var = ParserUtil.calcExpress(container, this.var, 0, "down");
		if( var == null || !Util.isDigit(var) ) {
			Log.e(TAG, "timer 参数 var=" + this.var + "格式错误");
		} else {
			this.intVar = Long.parseLong(var);
			// A missing or non-digit step or end keeps its previous value, initially 1 and 0.
			if( this.step != null && Util.isDigit(this.step) ) {
				this.intStep = Integer.parseInt(this.step);
			}
			if( this.end != null && Util.isDigit(this.end) ) {
				this.intEnd = Long.parseLong(this.end);
			}
			result = true;
		}
		return result;
	}
	
	public void setCondition(Condition condition) {
		this.condition = condition;
	}
	
	public void setEndCondition(Condition endCondition) {
		this.endCondition = endCondition;
	}
	
	@Override
	public String getValue() {
		return String.valueOf(intVar);
	}
	/**
	 * 根据timer是否为空, 判断其是否正在执行.
	 * @return boolean
	 */
	public boolean isRunning() {
		return timer != null;
	}
	
	@Override
	public void clear() {
		Timer current = timer;
		if( current != null ) {
			current.cancel();
			timer = null;
			Log.e(TAG, "Timer " + this.name + "销毁.");
		}
	}
}
