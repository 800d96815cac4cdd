package com.norroro.commons.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 精简定时器工具（扩展虚拟类，抽象方法：doTask()）
 *
 */
public abstract class TimerTool {
	

	private TimerTask timerTask = null;// TimerTask：定义要执行的任务，每次只执行一次。
	private Timer timer = null;// Timer：为线程安排执行任务调度的设施。
	private boolean stop = false;// 为 true 时不再启动定时器
	
	//构造器中初始化定时器
	public TimerTool() {
		timer = new Timer();
	}
	
	/**
	 * 启动定时器
	 * @param timeMillis  延迟多少毫秒后执行
	 */
	public void startTimer(long timeMillis) {
		// Once stopTimer has run, stop stays true and every later start is ignored.
		if (!stop) {//未被强制停止，才运行定时器
			// Cancelling first keeps at most one pending task, so each call restarts the delay.
			cancelTimer();//先取消尚未执行的任务
			if (timer == null) {
				timer = new Timer();
			}
			//实例化任务对象
			timerTask = new TimerTask() {
				public void run() {
					doTask();//执行任务
				}
			};
			timer.schedule(timerTask, timeMillis);
		}
	}

	/**
	 * 取消定时器
	 */
	public void cancelTimer() {
		
		if (timerTask != null) {
			timerTask.cancel();//取消后 timerTask 必须重新实例化
			timerTask = null;
		}
	}

	/**
	 * 停止定时器，之后不再执行任务
	 */
	public void stopTimer() {
		// Set first so later startTimer calls schedule nothing.
		stop = true;//标记强制停止，不再执行任务
		cancelTimer();//取消任务
		
		if (timer != null) {
			// A cancelled Timer cannot schedule again, so the reference is dropped.
			timer.cancel();//释放资源
			timer = null;
		}
	}

	/**
	 * 执行的任务语句
	 * 
	 */
	public abstract void doTask();
}
