package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.MCServers;
import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.HashMap;

/**
 * 订阅通讯消息处理线程
 */
public class MCSubscribeThread extends Thread {
	private MCBlockingQueue<IEvent> m_subscribeQueue;
	public boolean m_runflag;
	public HashMap<Integer, MCSubscriber> m_mapSubscribers; // 订阅者列表

	public MCSubscribeThread(MCBlockingQueue<IEvent> subscribeQueue) {
		m_subscribeQueue = null;
		m_runflag = true;
		m_mapSubscribers = new HashMap<Integer, MCSubscriber>();
		m_subscribeQueue = subscribeQueue;
	}

	public void run() {// 循环处理接收包

		while (m_runflag) {
			// 消息处理
			IEvent pEvent = null;
			try {
				// Waiting at most 100 ms keeps m_runflag rechecked at least that often after
				// stopthread.
				pEvent = m_subscribeQueue.poll(100);
			} catch (InterruptedException e) {
				pEvent = null;
			}

			if (pEvent != null) {
				DealEvent(pEvent);
			}
		}
	}

	/**
	 * 事件处理 订阅包格式分为 订阅和发布 订阅方： 主动发起：订阅请求包 响应： 确认或拒绝 RST包 发布方： 主动发起：订阅响应包
	 * 主动发送发布包：如发布终止或数据 响应：记录确认包或拒绝RST
	 * 
	 * @param evtRecv
	 *            接收包
	 */
	private void DealEvent(IEvent evtRecv) {
		long req = evtRecv.getIntegerAttributeValue("5");
		long type = evtRecv.getIntegerAttributeValue("7");
		long rst = evtRecv.getIntegerAttributeValue("89");
		String[] DestNo = evtRecv.getStringArrayAttributeValue("90");
		// Events with fewer than two entries in "90", or with non-numeric ones, are dropped
		// without a reply.
		if (DestNo == null || DestNo.length < 2) {
			return;
		}
		int BySubcribeNo;
		int OppositeNo;
		try {
			// Entry 1 is taken as the local subscription number and entry 0 as the peer's. They
			// are swapped when "7" is 1.
			BySubcribeNo = Integer.parseInt(DestNo[1]);
			OppositeNo = Integer.parseInt(DestNo[0]);
		} catch (NumberFormatException e) {
			return;
		}

		if (type == 1) {
			int nTemp = BySubcribeNo;
			BySubcribeNo = OppositeNo;
			OppositeNo = nTemp;
		}

		// 寻找本地ID号对应的订阅者
		if (m_mapSubscribers.containsKey(BySubcribeNo)) {
			MCSubscriber pSubscriber = (MCSubscriber) m_mapSubscribers
					.get(BySubcribeNo);

			// 如果是服务器返回的RST包
			if ((req == 620705) && (rst == 2 || rst == 1)) {
				pSubscriber.RecvFunc(evtRecv);
			}
			// 如果订阅者本地号相同
			else if ((BySubcribeNo == pSubscriber.m_subscribeNo)
					&& (OppositeNo == pSubscriber.m_OppositeNo)) {
				pSubscriber.RecvFunc(evtRecv);
			}
			// 本本地订阅号码不正常 返回RST
			else {
				// A known local number paired with the wrong peer number is answered with an RST
				// to the sender.
				SendRST(OppositeNo, BySubcribeNo, "\ufffd\u1ef0\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd");
			}

		}
		// 本地没有订阅者
		else {
			// A local number with no registered subscriber is also answered with an RST.
			SendRST(OppositeNo, BySubcribeNo, "\ufffd\u1ef0\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd");
		}
	}

	/**
	 * Returns 0 when the send succeeds, -102 when AsySend throws; the failure is logged.
	 */
	private int SendRST(int Oppositeno, int SubNo, String szReason) {
		int ret = 0;
		IEvent RST = ContextUtil.getServiceContext().getEventFactory()
				.getEventByAlias(String.valueOf(620705), 1);

		// 设置RST的标识
		RST.setIntegerAttributeValue("89", 4);
		// Entry 0 carries SubNo and entry 1 Oppositeno, and "7" is set to 1, the case in which
		// DealEvent swaps the two entries.
		String[] MesType = { String.valueOf(SubNo), String.valueOf(Oppositeno) };

		RST.setStringArrayAttributeValue("90", MesType);
		RST.setIntegerAttributeValue("7", 1);
		RST.setIntegerAttributeValue("19", 1);
		RST.setStringAttributeValue("20", szReason);
		try {
			MCT2sdkServer.AsySend(RST);
		} catch (T2SDKException exception) {

			MCServers.WriteLog("SendRST()", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffd"
					+ exception.getErrorInfo());
			ret = -102;
		}
		return ret;
	}

	public void stopthread() {
		m_runflag = false;
	}

	// 设置订阅者，将订阅者映射在本地mapMap中
	public void AddSubscriber(int nNo, MCSubscriber pSubscriber) {
		m_mapSubscribers.put(nNo, pSubscriber);
	}

	// 清空对应本地号的订阅者
	public void DelSubscriber(int nNo) {
		m_mapSubscribers.remove(nNo);
	}

}
