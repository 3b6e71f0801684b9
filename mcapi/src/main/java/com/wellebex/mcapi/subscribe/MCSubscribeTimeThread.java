/*
 * Periodically calls TimeFunc on every registered subscriber, sleeping 100 ms between passes.
 * Other threads add or remove subscribers by number while it runs; stopthread ends the loop.
 */
package com.wellebex.mcapi.subscribe;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 订阅心跳时间线程
 */
public class MCSubscribeTimeThread extends Thread {
	public volatile boolean m_runflag;

	private Map<Integer, MCSubscriber> m_mapSubscribers; // 订阅者列表

	public MCSubscribeTimeThread() {
		m_runflag = true;
		// Concurrent map, so adding or removing during a pass throws no
		// ConcurrentModificationException.
		m_mapSubscribers = new ConcurrentHashMap<Integer, MCSubscriber>();
	}

	/**
	 * Every registered subscriber's TimeFunc runs about every 100 ms, plus the time one pass
	 * takes.
	 */
	public void run() {
		while (m_runflag) {
			// 迭代处理订阅者超时时间
			Iterator iter = m_mapSubscribers.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				MCSubscriber pSubscriber = (MCSubscriber) entry.getValue();
				pSubscriber.TimeFunc(); // 检测订阅者的心跳时间
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	public void stopthread() {
		// Volatile, so run sees this and exits after its current pass and sleep.
		m_runflag = false;
	}

	// 设置订阅者，将订阅者映射在本地mapMap中
	public void AddSubscriber(int nNo,MCSubscriber pSubscriber)
	{
		// A reused number replaces the earlier subscriber.
		m_mapSubscribers.put(nNo, pSubscriber);
	}

	// 清空对应本地号的订阅者
	public void DelSubscriber(int nNo)
	{
		m_mapSubscribers.remove(nNo);
	}
}
