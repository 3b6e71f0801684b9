/*
 * Runs a dispatch loop that takes session events from a shared MCBlockingQueue and hands each one
 * to the MCSubscriber registered under the event's own connection number. Other threads add and
 * remove subscribers in a ConcurrentHashMap while run reads it. When an event matches no
 * subscriber, or its connection numbers disagree outside a handshake, a reset event is sent back.
 * Exceptions during handling are logged with a Base64 dump of the event, and the loop continues
 * until stopthread clears the flag.
 */
package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.MCServers;
import com.wellebex.mcapi.util.Base64;
import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.mcapi.util.MCFunction;
import com.wellebex.mcapi.util.MCLogFactory;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.mcapi.util.MCTag;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.common.share.event.CommonEvent_1;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MCSubscribeThread extends Thread {

	private MCBlockingQueue<IEvent> m_subscribeQueue = null;//数据输入队列
	/**
	 * Volatile so that a stopthread call from another thread is seen; the loop then exits within
	 * about one 100 ms poll.
	 */
	public volatile boolean m_runflag = true;//运行标志，为true时运行，当为false时终止线程

	public Map<Integer, MCSubscriber> m_mapSubscribers = new ConcurrentHashMap<Integer, MCSubscriber>();

	/**
	 * 功能描述：构造函数
	 * @param argSubscribeQueue 数据输入队列
	 */
	public MCSubscribeThread(MCBlockingQueue<IEvent> argSubscribeQueue) {
		m_subscribeQueue = argSubscribeQueue;
	}

	/**
	 * 功能描述：线程方法
	 */
	public void run() {
		while (m_runflag) {
			IEvent event = null;
			try {
				// An interrupt is swallowed and the resulting null event just loops again, so only
				// m_runflag stops the thread.
				event = m_subscribeQueue.poll(100);//超时等待100ms，如果超过时间则认为没包，则重新从队列中获取
			} catch (InterruptedException e) {
			}

			if (event == null) {
				continue;
			}

			try {
				DealEvent(event); //deal packet
			} catch (Exception e) {
				try {
					MCLogFactory.WriteLog(
							"MCSubscribeThread deal event error ["
									+ parseEventToBase64(event) + "] : ",
							getExceptionToString(e));
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Returns an empty string for events that are not CommonEvent_1 or that fail to pack, so a
	 * packing failure does not break the log call.
	 */
	private String parseEventToBase64(IEvent event) {
		String base64Str = "";
		if (event != null && event instanceof CommonEvent_1) {
			try {
				//直接转成base64的字符串
				CommonEvent_1 commonEvent = (CommonEvent_1) event;
				byte[] data = commonEvent.packAllAttributes("gbk");
				base64Str = Base64.encode(data);
			} catch (Throwable e) {
			}
		}
		return base64Str;
	}

	private String getExceptionToString(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

	private void DealEvent(IEvent event) {
		long iFunction = event.getIntegerAttributeValue("5");
		long iReturnCode = event.getIntegerAttributeValue("7");
		long ConnectStutas = event.getIntegerAttributeValue(MCTag.TAG_MCSESSION_CONNECT);
		String[] conn = event.getStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO);

		// conn holds two connection numbers whose order depends on direction. When attribute "7"
		// is not 1, ["5","9"] gives self 9 and opposite 5; when "7" is 1 the pair is swapped to
		// self 5 and opposite 9. A missing or non-numeric entry throws, and run logs it.
		int selfno = Integer.parseInt(conn[1]);
		int opperno = Integer.parseInt(conn[0]);
		if (iReturnCode == 1) {
			selfno = Integer.parseInt(conn[0]);
			opperno = Integer.parseInt(conn[1]);
		}

		if (m_mapSubscribers.containsKey(selfno)) {
			MCSubscriber dstSub = m_mapSubscribers.get(selfno);

			// Handshake events (SYN or SYN_ACK) are delivered on the self number alone; every
			// other event must also match both numbers stored in the subscriber.
			if (iFunction == MCFunction.MC_FUNC_SESSION_CONNECT
					&& (ConnectStutas == MCTag.CONNECT_SYN_ACK || ConnectStutas == MCTag.CONNECT_SYN)) {
				dstSub.RecvFunc(event);
				return;
			}

			if (selfno == dstSub.m_subscribeNo
					&& opperno == dstSub.m_OppositeNo) {
				dstSub.RecvFunc(event);
				return;
			}
		}
		SendRST(opperno, selfno, "会话信息错误");
	}

	/**
	 * Returns 0 once the reset is handed to AsySend, -103 when no subscriber or client name is
	 * registered for selfID, and -102 when the asynchronous send throws.
	 */
	private int SendRST(int oppositeID, int selfID, String errorinfo) {
		String clientName = null;
		if (m_mapSubscribers.containsKey(selfID)) {
			clientName = m_mapSubscribers.get(selfID).clientName;
		}
		if (clientName == null) {
			String info = "发送数据失败：没有对应的连接";
			MCServers.WriteLog("SendRST()", info);
			return -103;
		}

		IEvent event = ContextUtil.getServiceContext()
				.getEventFactory()
				.getEventByAlias(String.valueOf(MCFunction.MC_FUNC_SESSION_CONNECT), 1);
		event.setIntegerAttributeValue(MCTag.TAG_MCSESSION_CONNECT, MCTag.CONNECT_RESET);
		String[] ConnectInfo = new String[2];
		ConnectInfo[MCTag.IDX_SELF_CONNECTNO] = String.valueOf(selfID);
		ConnectInfo[MCTag.IDX_OPPOSITE_CONNECTNO] = String.valueOf(oppositeID);

		event.setStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO, ConnectInfo);
		// Sets "7" to 1, the same value DealEvent treats as the signal to swap the two connection
		// numbers; "20" carries errorinfo.
		event.setIntegerAttributeValue("7", 1);
		event.setIntegerAttributeValue("19", 1);
		event.setStringAttributeValue("20", errorinfo);

		try {
			MCT2sdkServer.AsySend(clientName, event);
		} catch (T2SDKException e) {
			String info = "发送数据失败：" + e.getErrorInfo();
			MCServers.WriteLog("SendRST()", info);
			return -102;
		}

		return 0;
	}

	public void stopthread() {
		m_runflag = false;
	}

	public void AddSubscriber(int subno, MCSubscriber subscriber) {
		m_mapSubscribers.put(subno, subscriber);
	}

	public void DelSubscriber(int subno) {
		m_mapSubscribers.remove(subno);
	}

}
