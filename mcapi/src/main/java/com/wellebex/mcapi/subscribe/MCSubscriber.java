/*
 * Runs one subscriber session over a T2SDK connection. OnInit finds the topic server for
 * clientName and waits for a SYN handshake, and SubscribeTopic throws until OnInit has run. After
 * that, RecvFunc dispatches each incoming event by function number, and TimeFunc drives
 * reconnects, re-subscribes, the idle timeout and delayed ACKs. Subscriptions move between three
 * maps keyed by subscribe index: pending, established, and a reply map that is resent after a
 * reset. Sequenced publications pass through a 32-slot receive window before PushMsgToUp routes
 * each one. Per-sender last message numbers are kept in memory and, above LEVEL_MEM, in a cache
 * file, so replayed messages can be skipped.
 */
package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.MCServers;
import com.wellebex.mcapi.exception.MCSubscribeException;
import com.wellebex.mcapi.interfaces.ISubCallback;
import com.wellebex.mcapi.interfaces.ISubConfirm;
import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.util.MCByteArrayUtil;
import com.wellebex.mcapi.util.MCFile;
import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.mcapi.util.MCFunction;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.mcapi.util.MCTag;
import com.wellebex.mcapi.util.MCTopic;
import com.wellebex.mcapi.util.MCTopicServer;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.common.share.event.PackService;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;
import com.wellebex.t2sdk.interfaces.share.event.IPack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MCSubscriber implements ISubscriber {
	/**
	 * Our own connection number, sent as the self number in every session packet; RecvRST ORs a
	 * disconnect count into its high bits after each reset.
	 */
	public int m_subscribeNo = 0;
	/**
	 * Peer connection number taken from a successful SYN-ACK; it is zero before that and again
	 * after a reset.
	 */
	public int m_OppositeNo = 0;
	/**
	 * Ring of received publications positioned relative to m_RecvWinIndex: the slot at
	 * m_RecvWinIndex takes the message numbered m_NextRecvSequeNo, and later numbers sit at their
	 * distance from it.
	 */
	IEvent[] m_RecvWindows = new IEvent[MAX_RECVWINCOUNT];
	private Object lockRecvWindows = new Object();
	public int m_RecvWinIndex = 0;
	public int m_SendSequeNo = 0;
	/**
	 * Sequence number of the next in-order publication; a publication numbered below it is not
	 * stored but answered with an immediate ACK.
	 */
	public int m_NextRecvSequeNo = 0;

	public static final int MAX_RECVWINCOUNT = 32;

	public static final int SESSION_DISCONNECT = 0;
	public static final int SESSION_CONNECTING = 1;
	public static final int SESSION_CONNECTED = 2;

	/**
	 * Set to CONNECTING when a SYN goes out, CONNECTED after the SYN-ACK is acknowledged, and
	 * DISCONNECT on a failed SYN send or a reset; TimeFunc and ReSubscribe key their work off it.
	 */
	private int m_SubSessionStutas = SESSION_DISCONNECT;

	/**
	 * Route info from the SYN-ACK, copied into attribute "9" of outgoing events by RelSend,
	 * SendSYNACKACK and SubscribeTopic.
	 */
	private String[] m_RouteInfo;

	/**
	 * Idle limit in TimeFunc ticks; a successful SYN-ACK sets it to the peer's heartbeat value
	 * plus 50, and RecvRST sets it to 0.
	 */
	private int m_HeartbeatTime = 200;
	private int m_nIdleTime = 0;
	/**
	 * Publications counted since the last ACK; an ACK is forced once it passes 16, or by TimeFunc
	 * on the second tick after it became nonzero.
	 */
	private int m_uNotSendAckCount = 0;
	private int m_uNotSendAckTime = 0;

	private String m_subscribeName;
	private ISubCallback m_subcallBack;
	private ISubConfirm subConfirm = null;

	/**
	 * Monitor that OnInit waits on and RecvSynAck notifies; the handshake result travels in
	 * m_connectErrNo.
	 */
	private Object m_connectEvent = new Object();
	private int m_connectErrNo = 0;
	/**
	 * Set only by a successful SYN-ACK and never cleared here, so TimeFunc does nothing until the
	 * first handshake succeeds.
	 */
	private boolean m_bTimeFlag = false;
	/**
	 * Counter behind GetSubscribeIndex, so subscribe indexes start at 1.
	 */
	private int m_nSubscribeIndex = 0;

	public Map<Integer, MCSubscribeInfo> m_mapSubscribeInfos = new HashMap<Integer, MCSubscribeInfo>();
	private Object lockSubscribeInfos = new Object();

	/**
	 * Subscriptions sent but not yet answered; PushMsgToUp buffers their early messages in these
	 * entries.
	 */
	public Map<Integer, MCSubscribeInfo> m_mapSubscribeIngInfos = new HashMap<Integer, MCSubscribeInfo>();
	private Object lockSubscribeIngInfos = new Object();

	/**
	 * Established subscriptions lost at a reset; ReSubscribe resends them under their old indexes
	 * until RecvSubscribe removes them on success.
	 */
	public Map<Integer, MCSubscribeInfo> m_mapReplySubscribeInfos = new HashMap<Integer, MCSubscribeInfo>();
	private Object lockReplySubscribeInfos = new Object();

	/**
	 * Keyed by subscriber name plus topic name, holding one entry per sender with its last message
	 * number and its cache file offset.
	 */
	public Map<String, List<MCSubscribeGlobalNo>> m_mapSubscribeGlobalNo = new HashMap<String, List<MCSubscribeGlobalNo>>();
	private Object lockSubscribeGlobalNo = new Object();

	private MCFile m_GlobalFile = new MCFile();

	private int m_reconnectTime = 0;
	private int m_reSubscribeTime = 0;
	private int m_nDisConnectCount = 0;

	public String clientName = null;

	private MCTopicServer mcTopicSvr = null;

	
	/**
	 * When set, RecvSessionPub sends an ACK after every in-order delivery instead of waiting for
	 * 16 messages or the timer.
	 */
	private boolean quickAckMode = false;

	public void openQuickAckMode() {
		this.quickAckMode = true;
	}
	
	/**
	 * 新建订阅者
	 * 
	 * @param subscribeName
	 *            订阅者名称
	 * @param callback
	 *            订阅者回调实例
	 * @param szclientName
	 *            连接名称
	 */
	public MCSubscriber(String subscribeName, ISubCallback callback,
			String szclientName) {
		clientName = szclientName;
		m_subscribeNo = MCServers.GetSubscriberNo();
		m_subscribeName = subscribeName;
		m_subcallBack = callback;
		for (int i = 0; i < MAX_RECVWINCOUNT; i++) {
			m_RecvWindows[i] = null;
		}
		// The cache file is g_CacheFileDir/clientName/SubscribeGlobalMap.dat. If Create throws,
		// the exception is swallowed, LoadFromFile never runs, and the sender-number map starts
		// empty.
		try {
			m_GlobalFile.Create(MCServers.g_CacheFileDir+"/"+clientName+"/"+"SubscribeGlobalMap.dat");
			LoadFromFile();
		} catch (IOException e) {

		}

	}

	public void setSubConfirmCallback(ISubConfirm subConfirm) {
		this.subConfirm = subConfirm;
	}

	/**
	 * 发起一个订阅请求，本方法是同步调用。注意：1、在订阅对应发布主题之前无法接收消息。 2、在本订阅者上针对本主题不能有重复的订阅请求。
	 * 
	 * @param subParam
	 *            订阅请求参数
	 * @param iTimeout
	 *            超时时间，单位为毫秒
	 * @return 返回>= 0 则标示订阅请求编号，<0 则标示错误编号
	 */
	@Override
	public int SubscribeTopic(MCSubscribeParameter subParam, int iTimeout)
			throws MCSubscribeException {
		// mcTopicSvr is set only by OnInit, so calling this before OnInit throws.
		if (null == mcTopicSvr)
			throw new MCSubscribeException("没有对应连接的主题服务");

		MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(subParam
				.GetTopicName());
		if (topicInfo == null)
			return -101;

		// Unless the request replaces, an established subscription that CmpChildSubParam matches
		// returns its index and nothing is sent. Indexes start at 1, so any match is positive, and
		// -1 means there is none.
		if (!subParam.GetReplace()) {
			int iRet = HaveSubscribeParam(subParam);
			if (iRet > 0)
				return iRet;
		}
		// MakeSubscribeEvent allocates a fresh index and returns null only when IsFilterRight
		// rejects the filter, which is reported as -102.
		IEvent subscribeEvent = MakeSubscribeEvent(subParam);
		if (subscribeEvent == null)
			return -102;

		subscribeEvent.setStringArrayAttributeValue("9", m_RouteInfo);

		// The allocated index is read back from the event. The pending entry is made before
		// sending, so publications that arrive before the answer are buffered by PushMsgToUp
		// instead of being cancelled as unknown.
		String subinfo[] = subscribeEvent.getStringArrayAttributeValue(MCTag.TAG_MCSUBCRIBE_INFO);
		int subIndex = Integer.parseInt(subinfo[MCTag.IDX_MCSUBCRIBE_INDEX]);
		AddSubscribeInfo2Subing(topicInfo.m_TopicNo, subIndex, subParam, false);

		IEvent subscribeAnsEvent = null;
		try {
			subscribeAnsEvent = MCT2sdkServer.SynSendRecv(clientName,
					subscribeEvent, iTimeout);
		} catch (T2SDKException e) {
			throw new MCSubscribeException("底层发送失败：" + e.getErrorInfo());
		}

		// A null answer means nothing came back within iTimeout.
		if (null == subscribeAnsEvent)
			return -103;

		int iRet = subscribeAnsEvent.getReturnCode();
		// A nonzero return code drops the pending entry; code 1 is reported as -104, and any other
		// code is returned unchanged.
		if (iRet != 0) {
			DelSubscribeInfo2Subing(subIndex);
			if (iRet == 1)
				return -104;
			return iRet;
		}

		// On success a replace request clears every established subscription; otherwise only those
		// that CmpParentSubParam finds covered by the new one are removed. DealSubSuccessAns then
		// records the new one.
		if (subParam.GetReplace()) {
			DelAllSubscribeInfo();
		} else {
			DelChildSubscribeInfo(subParam);
		}
		if (subConfirm != null) {
			subConfirm.OnSubConfirm(subParam.GetTopicName(), m_subscribeName,
					subscribeAnsEvent);
		}
		// Returns subIndex, or -105 if the pending entry disappeared meanwhile, for example
		// because RecvRST cleared the map during the wait.
		return DealSubSuccessAns(subIndex, subscribeAnsEvent, false);

	}

	/**
	 * 取消订阅请求
	 * 
	 * @param subIndex
	 *            订阅请求编号
	 * @return 错误编号。0为成功
	 */
	@Override
	public int CancelSubscribeTopic(int subIndex) throws MCSubscribeException {
		// The lookup, the send and the removal all happen under lockSubscribeInfos. RelSend only
		// logs send failures, so any known index yields 0; an unknown one yields -106.
		synchronized (lockSubscribeInfos) {
			if (!m_mapSubscribeInfos.containsKey(subIndex))
				return -106;

			MCSubscribeInfo subInfo = m_mapSubscribeInfos.get(subIndex);
			IEvent cancelEvent = MakeCancelSubscribeEvent(subIndex,
					subInfo.m_szTopicName, subInfo.m_subscribeParam.GetFilter());
			// The proxy company goes into attribute "71", as MakeSubscribeEvent does for the
			// original request.
			if (subInfo.m_subscribeParam.getProxyCompany() != null && !subInfo.m_subscribeParam.getProxyCompany().equals(""))
	            cancelEvent.setStringAttributeValue("71", subInfo.m_subscribeParam.getProxyCompany());
			RelSend(cancelEvent);
			m_mapSubscribeInfos.remove(subIndex);
		}
		return 0;
	}

	/**
	 * 获取当前已建立的订阅请求
	 * 
	 * @param outDataSet
	 *            数据集，用于保存当前已建立的订阅请求
	 */
	@Override
	public void GetSubcribeTopic(IDataset outDataSet) {
		// Adds twelve columns and one row per established subscription only; pending and reply-map
		// entries are not listed. Flags are written as 1 or 0, and QueueCount is the size of the
		// rebuild queue.
		synchronized (lockSubscribeInfos) {
			outDataSet.addColumn("SubcribeIndex");
			outDataSet.addColumn("IsBornTopic");
			outDataSet.addColumn("TopicName");
			outDataSet.addColumn("TopicNo");
			outDataSet.addColumn("FilterRaw");
			outDataSet.addColumn("Appdata");
			outDataSet.addColumn("SendInterval");
			outDataSet.addColumn("ReturnFileds");
			outDataSet.addColumn("isReplace");
			outDataSet.addColumn("isFromNow");
			outDataSet.addColumn("Stutas");
			outDataSet.addColumn("QueueCount");

			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Integer key = (Integer) entry.getKey();
				MCSubscribeInfo value = (MCSubscribeInfo) entry.getValue();

				outDataSet.appendRow();
				outDataSet.updateInt("SubcribeIndex", key);
				if (value.m_bBornSubscribe) {
					outDataSet.updateInt("IsBornTopic", 1);
				} else {
					outDataSet.updateInt("IsBornTopic", 0);
				}
				outDataSet.updateString("TopicName", value.m_szTopicName);
				outDataSet.updateInt("TopicNo", value.m_nTopicNo);
				outDataSet.updateString("FilterRaw", value.m_subscribeParam
						.GetFilter().GetStringValue());

				outDataSet.updateByteArray("Appdata",
						value.m_subscribeParam.GetAppData());
				outDataSet.updateInt("SendInterval",
						value.m_subscribeParam.GetSendInterval());
				outDataSet.updateString("ReturnFileds",
						value.m_subscribeParam.GetReturnFiled());
				if (value.m_subscribeParam.GetReplace()) {
					outDataSet.updateInt("isReplace", 1);
				} else {
					outDataSet.updateInt("isReplace", 0);
				}
				if (value.m_subscribeParam.GetFromNow()) {
					outDataSet.updateInt("isFromNow", 1);
				} else {
					outDataSet.updateInt("isFromNow", 0);
				}
				outDataSet.updateInt("Stutas", value.m_nStutas);
				outDataSet.updateInt("QueueCount", value.m_listRebulding.size());
			}

		}

	}

	/**
	 * Returns -101 when no topic server is registered for clientName, the SendSYN error, or -107
	 * on interrupt or timeout; otherwise it returns m_connectErrNo as RecvSynAck left it.
	 */
	public int OnInit(int iTimeOut) {
		mcTopicSvr = MCServers.g_mapTopicServers.get(clientName);
		if (mcTopicSvr == null)
			return -101;

		synchronized (m_connectEvent) {
			// Sent under the lock, so RecvSynAck cannot notify before wait begins.
			int iRet = SendSYN();
			if (iRet != 0) {
				return iRet;
			}
			long start = System.currentTimeMillis();
			try {
				m_connectEvent.wait(iTimeOut);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -107;
			}
			long now = System.currentTimeMillis();
			// wait() does not say whether it ended by notify or by timeout, so the elapsed time
			// decides. A wakeup within the limit returns the handshake result, which is 0 or the
			// peer's error code.
			if (now - start > iTimeOut) {
				return -107;
			}
			// 超时时间是wait()的参数
		}
		return m_connectErrNo;
	}

	/**
	 * Called once per tick. It does nothing until the first successful handshake sets m_bTimeFlag.
	 * While not connected, a SYN is retried every 101 ticks. While connected, a re-subscribe pass
	 * runs every 21 ticks, and the session is reset when no event arrived for more than
	 * m_HeartbeatTime ticks.
	 */
	public void TimeFunc() {
		if (m_bTimeFlag == false)
			return;

		// Only while not connected does the counter grow, and it is zeroed after each retry; a SYN
		// that is out but unanswered still counts as not connected, so the SYN is resent.
		if (m_SubSessionStutas != SESSION_CONNECTED) {
			m_reconnectTime += 1;
			if (m_reconnectTime > 100) {
				SendSYN();
				m_reconnectTime = 0;
			}
		}

		if (m_SubSessionStutas != SESSION_CONNECTED)
			return;

		m_nIdleTime += 1;
		m_reSubscribeTime += 1;
		if (m_reSubscribeTime > 20) {
			ReSubscribe();
			m_reSubscribeTime = 0;
		}
		// RecvFunc zeroes m_nIdleTime on every event, so this fires only after a silent peer. The
		// reset returns before ACK handling, since RecvRST has already zeroed the ACK counters.
		if (m_nIdleTime > m_HeartbeatTime) {
			RecvRST();
			return;
		}

		// Covers ACKs held back below the 16-message threshold: with messages pending, the second
		// tick sends the ACK, and SendACK zeroes both counters.
		if (m_uNotSendAckCount > 0) {
			m_uNotSendAckTime += 1;
			if (m_uNotSendAckTime > 1) {
				SendACK();
			}
		}
	}

	public void RecvFunc(IEvent event) {
		// Every incoming event counts as activity for the idle timeout, whatever its function
		// number; function numbers not listed are ignored.
		m_nIdleTime = 0;
		int functionNo = (int) event.getIntegerAttributeValue("5");
		switch (functionNo) {
		case MCFunction.MC_FUNC_SUBCRIBE:
			RecvSubscribe(event);
			break;
		case MCFunction.MC_FUNC_CANCELSUBCRIBE:
			RecvCancelSubscribe(event);
			break;
		case MCFunction.MC_FUNC_HEARTBEAT:
			RecvHeartBeat(event);
			break;
		case MCFunction.MC_FUNC_SESSION_CONNECT: {
			String connectstutas = event.getStringAttributeValue(MCTag.TAG_MCSESSION_CONNECT);
			// SYN and SYN-ACK both go to RecvSynAck. A reset is honoured only when attribute "3"
			// equals 1, and other connect states are ignored.
			long packType = event.getIntegerAttributeValue("3");
			if (Integer.parseInt(connectstutas) == MCTag.CONNECT_SYN_ACK
					|| Integer.parseInt(connectstutas) == MCTag.CONNECT_SYN)
				RecvSynAck(event);
			else {
				if (Integer.parseInt(connectstutas) == MCTag.CONNECT_RESET
						&& packType == 1) {
					RecvRST();
				}
			}
		}
			break;
		case MCFunction.MC_FUNC_SESSION_PUB:
			RecvSessionPub(event);
			break;
		case MCFunction.MC_FUNC_TICKSUBSCRIBE:
			RecvTickSubscribe(event);
			break;

		}
	}

	private void RecvSynAck(IEvent event) {
		// A SYN or SYN-ACK arriving while already connected only gets the final ack resent;
		// passing false keeps the sequence counters as they are.
		if (m_SubSessionStutas == SESSION_CONNECTED) {
			SendSYNACKACK(false);
			return;
		}

		// A nonzero result code is stored for OnInit, the state stays CONNECTING and m_bTimeFlag
		// is left unchanged.
		long iRet = event.getIntegerAttributeValue("7");
		if (iRet != 0) {
			m_connectErrNo = (int) iRet;
		} else {
			String[] conn = event.getStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO);
			m_OppositeNo = Integer.parseInt(conn[MCTag.IDX_SELF_CONNECTNO]);
			// Example: a peer heartbeat of 150 gives an idle limit of 200 TimeFunc ticks.
			m_HeartbeatTime = Integer.parseInt(conn[MCTag.IDX_HEART_TIME]) + 50;
			m_RouteInfo = event.getStringArrayAttributeValue("10");
			m_connectErrNo = 0;
			m_SubSessionStutas = SESSION_CONNECTED;
			// SendSYNACKACK(true) moves to CONNECTED and sets both sequence numbers to 1, but only
			// if its send succeeds; the state is already set just above.
			SendSYNACKACK(true);
			m_bTimeFlag = true;
		}

		// Notify runs on success and on failure, so OnInit stops waiting either way; during a
		// reconnect started by TimeFunc nobody waits and it has no effect.
		synchronized (m_connectEvent) // 获取对象的锁
		{
			m_connectEvent.notify(); // 唤醒在此对象上调用wait()方法的一个线程
		}

		// Born subscriptions listed in the SYN-ACK's dataset are requested only after a successful
		// handshake.
		if (iRet == 0)
			DealBornSubcribe(event);

	}

	private void RecvHeartBeat(IEvent event) {
		// The heartbeat is answered by turning the same event into a response and filling in both
		// connection numbers; it is sent without adding route info.
		event.changeToresponse();
		String[] ConnectInfo = new String[2];
		ConnectInfo[MCTag.IDX_SELF_CONNECTNO] = String.valueOf(m_subscribeNo);
		ConnectInfo[MCTag.IDX_OPPOSITE_CONNECTNO] = String.valueOf(m_OppositeNo);
		event.setStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO, ConnectInfo);
		try {
			MCT2sdkServer.AsySend(clientName, event);
		} catch (T2SDKException e) {
			String info = "发送数据失败：" + e.getErrorInfo();
			MCServers.WriteLog("RecvHeartBeat()", info);
		}

	}

	private void RecvSessionPub(IEvent event) {
		String[] conninfo = event.getStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO);
		// When both sequence fields are empty the publication is unsequenced. It goes straight to
		// the callback, bypassing the window, PushMsgToUp's replay check and subscription routing.
		if (conninfo[MCTag.IDX_SEND_SEQUENO].length() <= 0 && conninfo[MCTag.IDX_NEXTRECV_SEQUENO].length() <= 0) {
			// 无需反馈
			String topicName = event.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
			m_subcallBack.OnReceived(topicName, event);
			return;
		}

		int SendSequeNo = Integer.parseInt(conninfo[MCTag.IDX_SEND_SEQUENO]);
		// For an in-order arrival the event is stored in the current slot, and the loop then
		// delivers consecutive filled slots. Example: expecting 5 at slot 3, with 6 and 7 parked
		// in slots 4 and 5, receiving 5 delivers three messages. The loop then stops at empty slot
		// 6, leaving m_NextRecvSequeNo at 8.
		if (SendSequeNo == m_NextRecvSequeNo) {
			m_RecvWindows[m_RecvWinIndex] = event;
			int nstart = m_RecvWinIndex;
			int i = m_RecvWinIndex;
			while (true) {
				if (m_RecvWindows[i] == null) {
					m_RecvWinIndex = i;
					break;
				}
				PushMsgToUp(m_RecvWindows[i]);
				m_RecvWindows[i] = null;
				m_NextRecvSequeNo++;
				i = (i+1)%MAX_RECVWINCOUNT;
				m_uNotSendAckCount++;
				
				if(quickAckMode || m_uNotSendAckCount > MAX_RECVWINCOUNT / 2)
					SendACK();
				// Stops after one full turn of 32 slots, so a completely filled ring cannot loop
				// forever.
				if(i==nstart)
					break;
			}
		} else if (m_NextRecvSequeNo < SendSequeNo) {
			// An early arrival is parked by its distance from the expected number. Example:
			// expecting 5 at slot 3, sequence 7 lands in slot (3 + 2) % 32 = 5. Anything more than
			// 31 ahead is dropped without an ACK.
			int inx = SendSequeNo - m_NextRecvSequeNo;
			if (inx < MAX_RECVWINCOUNT) {
				int index = (m_RecvWinIndex + inx) % MAX_RECVWINCOUNT;
				m_RecvWindows[index] = event;
				// Parked messages count toward the ACK threshold even though they are not
				// delivered yet.
				m_uNotSendAckCount++;
				if (m_uNotSendAckCount > MAX_RECVWINCOUNT / 2)
					SendACK();
			}
		} else
			SendACK();

	}

	private void RecvSubscribe(IEvent event) {
		// Handles asynchronous subscribe answers, such as those for ReSubscribe and
		// DealBornSubcribe requests. DelReplySubscribeInfo returns 0 only when it removed the
		// index, so bBorn ends up true exactly for a resubscription. A failure drops the pending
		// entry.
		int iRetCode = event.getReturnCode();
		String[] subInfo = event.getStringArrayAttributeValue(MCTag.TAG_MCSUBCRIBE_INFO);
		int subscribeIndex = Integer.parseInt(subInfo[MCTag.IDX_MCSUBCRIBE_INDEX]);
		if (iRetCode == 0) {
			boolean bBorn = false;
			if (DelReplySubscribeInfo(subscribeIndex) == 0)
				bBorn = true;
			DealSubSuccessAns(subscribeIndex, event, bBorn);
		} else {
			DelSubscribeInfo2Subing(subscribeIndex);
		}

	}

	private void RecvCancelSubscribe(IEvent event) {

	}

	private void RecvTickSubscribe(IEvent event) {
		// If the index is still established, the callback gets its parameters and the error text,
		// and the entry is then removed; unknown indexes are ignored.
		String[] subInfo = event.getStringArrayAttributeValue(MCTag.TAG_MCSUBCRIBE_INFO);
		int subscribeIndex = Integer.parseInt(subInfo[MCTag.IDX_MCSUBCRIBE_INDEX]);
		synchronized (lockSubscribeInfos) {
			if (m_mapSubscribeInfos.containsKey(subscribeIndex)) {
				MCSubscribeInfo subscribeInfo = m_mapSubscribeInfos
						.get(subscribeIndex);
				m_subcallBack.OnRecvTickMsg(subscribeInfo.m_subscribeParam,
						event.getErrorInfo());
				m_mapSubscribeInfos.remove(subscribeIndex);
			}
		}

	}

	private void RecvRST() {
		m_SubSessionStutas = SESSION_DISCONNECT;
		m_nDisConnectCount++;
		// 模拟重建更换SubscribeNo
		MCSubscriber sub = MCServers.g_subscribeThread.m_mapSubscribers
				.get(m_subscribeNo);
		// The subscriber is re-registered in the global map under its new number, so lookups by
		// the changed number still find this object.
		MCServers.g_subscribeThread.m_mapSubscribers.remove(m_subscribeNo);
		// Example: number 5 becomes 5 | (1 << 28) = 268435461 after the first reset. The second
		// reset ORs in 2 << 28, giving 805306373, because earlier bits are kept.
		m_subscribeNo = m_subscribeNo | (m_nDisConnectCount << 28);
		if (sub != null)
			MCServers.g_subscribeThread.m_mapSubscribers.put(m_subscribeNo,
					sub);

		m_OppositeNo = 0;
		m_RecvWinIndex = 0;
		m_SendSequeNo = 0;
		m_NextRecvSequeNo = 0;
		// A limit of 0 does no harm while disconnected, since TimeFunc checks idle time only when
		// connected and the next SYN-ACK sets it again.
		m_HeartbeatTime = 0;
		m_nIdleTime = 0;
		m_uNotSendAckCount = 0;
		m_uNotSendAckTime = 0;
		// Publications parked in the window are dropped; after the next handshake numbering starts
		// again at 1.
		for (int i = 0; i < MAX_RECVWINCOUNT; i++) {
			m_RecvWindows[i] = null;
		}
		// Established subscriptions move to the reply map so ReSubscribe sends them again once
		// reconnected. Born ones are left to the next SYN-ACK, which carries them again.
		// Subscriptions still awaiting an answer are dropped.
		synchronized (lockSubscribeInfos) {
			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			// Wherever this class nests these locks, lockSubscribeInfos is taken before
			// lockReplySubscribeInfos or lockSubscribeIngInfos.
			synchronized (lockReplySubscribeInfos) {
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					Integer key = (Integer) entry.getKey();
					MCSubscribeInfo value = (MCSubscribeInfo) entry.getValue();
					if (!value.m_bBornSubscribe)
						m_mapReplySubscribeInfos.put(key, value);
				}
			}
			m_mapSubscribeInfos.clear();
		}
		// Pending requests are forgotten, so a late answer for one makes DealSubSuccessAns return
		// -105, and messages buffered for it are discarded.
		synchronized (lockSubscribeIngInfos) {
			m_mapSubscribeIngInfos.clear();
		}
	}

	private int SendSYN() {

		// The SYN carries our number with every other field set to 0. State is CONNECTING before
		// the send and falls back to DISCONNECT with -102 if the send throws.
		IEvent event = ContextUtil.getServiceContext().getEventFactory()
				.getEventByAlias(
						String.valueOf(MCFunction.MC_FUNC_SESSION_CONNECT),
						0);
		event.setStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME, m_subscribeName);
		event.setIntegerAttributeValue(MCTag.TAG_MCSESSION_CONNECT, MCTag.CONNECT_SYN);
		String ConnectInfo[] = new String[4];
		ConnectInfo[MCTag.IDX_SELF_CONNECTNO] = String.valueOf(m_subscribeNo);
		ConnectInfo[MCTag.IDX_OPPOSITE_CONNECTNO] = "0";
		ConnectInfo[MCTag.IDX_SEND_SEQUENO] = "0";
		ConnectInfo[MCTag.IDX_NEXTRECV_SEQUENO] = "0";
		event.setStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO, ConnectInfo);
		m_SubSessionStutas = SESSION_CONNECTING;
		try {
			MCT2sdkServer.AsySend(clientName, event);
		} catch (T2SDKException e) {
			m_SubSessionStutas = SESSION_DISCONNECT;
			String info = "发送数据失败：" + e.getErrorInfo();
			MCServers.WriteLog("SendSYN()", info);
			return -102;
		}

		return 0;
	}

	/**
	 * Both sequence fields are sent as 1, the value the session starts from. State and counters
	 * change only after a successful send, and only when bSetStutas is true.
	 */
	private int SendSYNACKACK(boolean bSetStutas) {
		IEvent event = ContextUtil.getServiceContext().getEventFactory()
				.getEventByAlias(
						String.valueOf(MCFunction.MC_FUNC_SESSION_CONNECT),
						1);
		event.setIntegerAttributeValue(MCTag.TAG_MCSESSION_CONNECT, MCTag.CONNECT_SYN_ACK_ACK);
		String ConnectInfo[] = new String[4];
		ConnectInfo[MCTag.IDX_SELF_CONNECTNO] = String.valueOf(m_subscribeNo);
		ConnectInfo[MCTag.IDX_OPPOSITE_CONNECTNO] = String.valueOf(m_OppositeNo);
		ConnectInfo[MCTag.IDX_SEND_SEQUENO] = "1";
		ConnectInfo[MCTag.IDX_NEXTRECV_SEQUENO] = "1";

		event.setStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO, ConnectInfo);
		event.setStringArrayAttributeValue("9", m_RouteInfo);

		try {
			MCT2sdkServer.AsySend(clientName, event);
		} catch (T2SDKException e) {
			String info = "发送数据失败：" + e.getErrorInfo();
			MCServers.WriteLog("SendSYNACKACK()", info);
			return -102;
		}

		if (bSetStutas) {
			m_SubSessionStutas = SESSION_CONNECTED;
			m_SendSequeNo = 1;
			m_NextRecvSequeNo = 1;
		}
		return 0;

	}

	/**
	 * A pure ACK reporting m_NextRecvSequeNo as the next expected number. Both pending-ACK
	 * counters are reset even if the send failed, because RelSend only logs failures.
	 */
	private int SendACK() {

		IEvent event = ContextUtil.getServiceContext().getEventFactory()
				.getEventByAlias(
						String.valueOf(MCFunction.MC_FUNC_SESSION_PUB),
						1);
		event.setIntegerAttributeValue(MCTag.TAG_MCSESSION_CONNECT, MCTag.CONNECT_PUREACK);
		String ConnectInfo[] = new String[4];
		ConnectInfo[MCTag.IDX_SELF_CONNECTNO] = String.valueOf(m_subscribeNo);
		ConnectInfo[MCTag.IDX_OPPOSITE_CONNECTNO] = String.valueOf(m_OppositeNo);
		ConnectInfo[MCTag.IDX_SEND_SEQUENO] = String.valueOf(m_SendSequeNo);
		ConnectInfo[MCTag.IDX_NEXTRECV_SEQUENO] = String.valueOf(m_NextRecvSequeNo);

		event.setStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO, ConnectInfo);

		RelSend(event);
		m_uNotSendAckCount = 0;
		m_uNotSendAckTime = 0;

		return 0;
	}

	/**
	 * Attaches the current route info and sends asynchronously; a send failure is logged and
	 * swallowed.
	 */
	private void RelSend(IEvent event) {
		event.setStringArrayAttributeValue("9", m_RouteInfo);

		try {
			MCT2sdkServer.AsySend(clientName, event);
		} catch (T2SDKException e) {
			String info = "发送数据失败：" + e.getErrorInfo();
			MCServers.WriteLog("RelSend()", info);
		}

	}

	/**
	 * Returns the key of the first established subscription that CmpChildSubParam matches, or -1.
	 * When several match, HashMap iteration order decides which one.
	 */
	private int HaveSubscribeParam(MCSubscribeParameter subParam) {
		synchronized (lockSubscribeInfos) {
			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				MCSubscribeInfo value = (MCSubscribeInfo) entry.getValue();
				if (value.CmpChildSubParam(subParam))
					return (Integer) entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * Synchronized on this instance, so concurrent callers always get distinct, increasing
	 * indexes.
	 */
	private synchronized int GetSubscribeIndex() {
		m_nSubscribeIndex += 1;
		return m_nSubscribeIndex;
	}

	private IEvent MakeSubscribeEvent(MCSubscribeParameter subParam) {
		int subIndex = GetSubscribeIndex();
		return MakeSubscribeEvent(subParam, subIndex);
	}

	private IEvent MakeSubscribeEvent(MCSubscribeParameter subParam,
			int subIndex) {
		String topicName = subParam.GetTopicName();
		// SubscribeTopic and DealBornSubcribe return or skip when the topic is unknown before
		// reaching this lookup.
		MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
		// Updates the caller's parameter object itself: its topic number here, and possibly its
		// FromNow flag below.
		subParam.SetTopicNo(topicInfo.m_TopicNo);
		if (subParam.GetFilter().GetCount() > 0) {
			if (!IsFilterRight(subParam.GetFilter(), topicInfo))
				return null;
		}

		// FromNow survives only for topics at LEVEL_FILE or above with no send interval. Example:
		// on such a topic, interval 0 keeps the caller's flag, while interval 5 forces it to
		// false.
		if (topicInfo.m_bReliableLevel < MCTopic.LEVEL_FILE) {
			subParam.SetFromNow(false);
		} else {
			if (subParam.GetSendInterval() > 0)
				subParam.SetFromNow(false);
		}

		IEvent event = ContextUtil
				.getServiceContext()
				.getEventFactory()
				.getEventByAlias(
						String.valueOf(MCFunction.MC_FUNC_SUBCRIBE),
						0);
		event.setStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME, m_subscribeName);
		event.setStringAttributeValue(MCTag.TAG_MC_TOPICNAME, subParam.GetTopicName());
		event.setIntegerAttributeValue(MCTag.TAG_MC_TOPICNO, subParam.GetTopicNo());

		if (subParam.GetAppData() != null)
			event.setByteArrayAttributeValue(MCTag.TAG_MCADDITION_DATA, subParam.GetAppData());

		// 设置连接信息
		String conninfo[] = new String[2];
		conninfo[MCTag.IDX_SELF_CONNECTNO] = String.valueOf(m_subscribeNo);
		conninfo[MCTag.IDX_OPPOSITE_CONNECTNO] = String.valueOf(m_OppositeNo);
		event.setStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO, conninfo);

		// 设置过滤值
		if (subParam.GetFilter().GetCount() > 0) {
			// Slots 0-15 hold values for filter fields the topic declares, at the field's
			// position. Undeclared fields go as key/value pairs in slots 16-19, so at most two are
			// sent and any others are dropped. Example: fields [A,B] and filter {B=x, C=y} give
			// slot 1 = x and slots 16-17 = C, y.
			String filterInfo[] = new String[20];
			int index = 16;
			MCFilter filter = subParam.GetFilter();
			Map<String, String> filterValueMap = filter.m_filterValueMap;
			Iterator iter = filterValueMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				boolean find = false;
				for (int i = 0; i < 16; i++) {
					if (topicInfo.m_szFilterFields[i].length() <= 0)
						break;
					if (key.equals(topicInfo.m_szFilterFields[i])) {
						filterInfo[i] = value;
						find = true;
						break;
					}
				}

				if (find == false && index < 20) {
					filterInfo[index] = key;
					index++;
					filterInfo[index] = value;
					index++;
				}
			}
			event.setStringArrayAttributeValue(MCTag.TAG_MCFILTER_INFO, filterInfo);
		}

		// 设置订阅信息
		String subinfo[] = new String[5];
		subinfo[MCTag.IDX_MCSUBCRIBE_INDEX] = String.valueOf(subIndex);
		if (subParam.GetSendInterval() > 0)
			subinfo[MCTag.IDX_SENDINTERVAL] = String.valueOf(subParam.GetSendInterval());
		if (subParam.GetReturnFiled().length() > 0)
			subinfo[MCTag.IDX_RETURNFILEDS] = subParam.GetReturnFiled();
		if (subParam.GetReplace())
			subinfo[MCTag.IDX_REPLACE] = String.valueOf(1);
		else
			subinfo[MCTag.IDX_REPLACE] = String.valueOf(0);
		if (subParam.GetFromNow())
			subinfo[MCTag.IDX_REBULID] = String.valueOf(1);
		else
			subinfo[MCTag.IDX_REBULID] = String.valueOf(0);

		event.setStringArrayAttributeValue(MCTag.TAG_MCSUBCRIBE_INFO, subinfo);

		if (topicInfo.m_bReliableLevel > MCTopic.LEVEL_MEM && subParam.GetFromNow()) {
			// 说明需要可靠传输及在多冗余情况下避免重启接收重复消息
			// 计算每一个发送者最后接收的消息序号
			AddGlobalNo(topicName, event);
		}

		// A business check dataset is packed with the GBK charset into attribute "59".
		IDataset checkData = subParam.GetBizCheck();
		if (checkData != null) {
			IPack packer = PackService.getPacker(2, "gbk");
			packer.addDataset(checkData);
			byte[] checkBody = packer.Pack();
			event.setByteArrayAttributeValue("59", checkBody);
		}
		if (subParam.getProxyCompany() != null
				&& !subParam.getProxyCompany().equals(""))
			event.setStringAttributeValue("71", subParam.getProxyCompany());

		return event;
	}

	private IEvent MakeCancelSubscribeEvent(int subIndex, String topicName,
			MCFilter filter) {
		IEvent event = ContextUtil
				.getServiceContext()
				.getEventFactory()
				.getEventByAlias(
						String.valueOf(MCFunction.MC_FUNC_CANCELSUBCRIBE),
						0);

		event.setStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME, m_subscribeName);
		event.setStringAttributeValue(MCTag.TAG_MC_TOPICNAME, topicName);
		// 设置连接信息
		String conninfo[] = new String[2];
		conninfo[MCTag.IDX_SELF_CONNECTNO] = String.valueOf(m_subscribeNo);
		conninfo[MCTag.IDX_OPPOSITE_CONNECTNO] = String.valueOf(m_OppositeNo);
		event.setStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO, conninfo);

		// 设置订阅信息
		String subinfo[] = new String[1];
		subinfo[MCTag.IDX_MCSUBCRIBE_INDEX] = String.valueOf(subIndex);
		event.setStringArrayAttributeValue(MCTag.TAG_MCSUBCRIBE_INFO, subinfo);

		// The topic lookup is used only when the filter has entries; PushMsgToUp passes an empty
		// filter.
		MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
		// 设置过滤值
		if (filter.GetCount() > 0) {
			String filterInfo[] = new String[20];
			int index = 16;
			Map<String, String> filterValueMap = filter.m_filterValueMap;
			Iterator iter = filterValueMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				boolean find = false;
				for (int i = 0; i < 16; i++) {
					if (topicInfo.m_szFilterFields[i].length() <= 0)
						break;
					if (key.equals(topicInfo.m_szFilterFields[i])) {
						filterInfo[i] = value;
						find = true;
						break;
					}
				}

				if (find == false && index < 20) {
					filterInfo[index] = key;
					index++;
					filterInfo[index] = value;
					index++;
				}
			}
			event.setStringArrayAttributeValue(MCTag.TAG_MCFILTER_INFO, filterInfo);
		}

		return event;
	}

	private int AddSubscribeInfo2Subing(int topicNo, int subIndex,
			MCSubscribeParameter subParam, boolean isBorn) {
		synchronized (lockSubscribeIngInfos) {
			// An index that is already pending keeps its first entry and -1 is returned;
			// ReSubscribe ignores this result when it resends.
			if (m_mapSubscribeIngInfos.containsKey(subIndex))
				return -1;
			MCSubscribeInfo subInfo = new MCSubscribeInfo();
			if (isBorn)
				subInfo.m_bBornSubscribe = true;
			subInfo.m_nTopicNo = topicNo;
			subInfo.m_szTopicName = subParam.GetTopicName();
			subInfo.m_subscribeParam = subParam;
			m_mapSubscribeIngInfos.put(subIndex, subInfo);
		}
		return 0;
	}

	private int DelSubscribeInfo2Subing(int subIndex) {
		synchronized (lockSubscribeIngInfos) {
			if (!m_mapSubscribeIngInfos.containsKey(subIndex))
				return -1;
			m_mapSubscribeIngInfos.remove(subIndex);
		}
		return 0;
	}

	private void DelAllSubscribeInfo() {
		synchronized (lockSubscribeInfos) {
			m_mapSubscribeInfos.clear();
		}
	}

	/**
	 * Returns 0 only when the index was present and removed, and -1 otherwise; RecvSubscribe
	 * relies on this distinction.
	 */
	private int DelReplySubscribeInfo(int subscribeIndex) {
		synchronized (lockReplySubscribeInfos) {
			if (!m_mapReplySubscribeInfos.containsKey(subscribeIndex))
				return -1;
			m_mapReplySubscribeInfos.remove(subscribeIndex);
		}
		return 0;
	}

	private void DelChildSubscribeInfo(MCSubscribeParameter subParam) {
		// Keys are collected first and removed after the iteration, since removing from the map
		// directly while iterating its entrySet would throw ConcurrentModificationException.
		List<Integer> m_listRemoveKey = new ArrayList<Integer>();
		synchronized (lockSubscribeInfos) {
			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				MCSubscribeInfo value = (MCSubscribeInfo) entry.getValue();
				if (value.CmpParentSubParam(subParam))
					m_listRemoveKey.add((Integer) entry.getKey());
			}

			if (m_listRemoveKey.size() > 0) {
				for (int i = 0; i < m_listRemoveKey.size(); ++i) {
					m_mapSubscribeInfos.remove(m_listRemoveKey.get(i));
				}
			}
		}
	}

	private int DealSubSuccessAns(int subIndex, IEvent event, boolean bBorn) {
		long subcribeStutas = event.getIntegerAttributeValue(MCTag.TAG_MCNOTIFY_STATUS);
		MCSubscribeInfo subInfo = null;

		synchronized (lockSubscribeInfos) {
			synchronized (lockSubscribeIngInfos) {
				// If the index is no longer pending, for example after RecvRST cleared the map,
				// nothing is recorded and -105 is returned.
				if (!m_mapSubscribeIngInfos.containsKey(subIndex))
					return -105;
				subInfo = m_mapSubscribeIngInfos.get(subIndex);
				m_mapSubscribeIngInfos.remove(subIndex);
			}

			// 记录订阅信息
			IDataset childDataSet = event.getEventDatas().getDataset(0);
			if (childDataSet != null) {
				childDataSet.beforeFirst();
				while (childDataSet.hasNext()) {
					childDataSet.next();
					String topicName = childDataSet.getString("lpTopicName");
					subInfo.m_listChildName.add(topicName);
				}
			}

			// 设置订阅状态
			if (subInfo.m_subscribeParam.GetFromNow()) {
				if (subcribeStutas == 1)
					subInfo.m_nStutas = MCSubscribeInfo.SUBCRIBE_PUBLISH;
				else
					subInfo.m_nStutas = MCSubscribeInfo.SUBCRIBE_REBULID;
			} else {
				subInfo.m_nStutas = MCSubscribeInfo.SUBCRIBE_PUBLISH;
			}

			// Recorded before the buffer is drained, so PushMsgToUp, called below for a status 2
			// message, finds the subscription established.
			m_mapSubscribeInfos.put(subIndex, subInfo);

			// 投递订阅过程中已收到的消息
			if (subInfo.m_listSubing.size() > 0) {
				int nCount = subInfo.m_listSubing.size();
				List<IEvent> listEvent = subInfo.m_listSubing;
				for (int i = 0; i < nCount; ++i) {
					IEvent popevent = listEvent.get(i);
					String poptopicName = popevent
							.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
					long popStatus = popevent.getIntegerAttributeValue(MCTag.TAG_MCNOTIFY_STATUS);
					// A status 2 message marks the end of the rebuild: PushMsgToUp delivers the
					// rebuild queue. Other buffered messages have their sender number saved before
					// delivery.
					if (popStatus == 2) {
						PushMsgToUp(popevent);
					} else {
						String senderName = popevent
								.getStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME);
						long msgNo = popevent.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
						SavePubMsgNo(poptopicName, senderName, msgNo);
						m_subcallBack.OnReceived(poptopicName, popevent);
					}
				}
				listEvent.clear();
			}
		}

		return subIndex;
	}

	/**
	 * Called by TimeFunc every 21 ticks. Each pass resends every reply-map entry under its
	 * original index until RecvSubscribe removes it on success.
	 */
	private void ReSubscribe() {
		if (m_SubSessionStutas != SESSION_CONNECTED)
			return;
		// The size is read without the lock, only as a quick exit before iterating.
		if (m_mapReplySubscribeInfos.size() <= 0)
			return;

		synchronized (lockReplySubscribeInfos) {
			Iterator iter = m_mapReplySubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Integer key = (Integer) entry.getKey();
				MCSubscribeInfo value = (MCSubscribeInfo) entry.getValue();

				IEvent event = MakeSubscribeEvent(value.m_subscribeParam,
						key.intValue());
				// A pending entry is recreated, so the answer and any early publications find the
				// subscription.
				AddSubscribeInfo2Subing(value.m_subscribeParam.GetTopicNo(),
						key, value.m_subscribeParam, false);
				RelSend(event);
			}
		}

	}

	private void DealBornSubcribe(IEvent event) {
		// Each row of the SYN-ACK's first dataset names a topic and up to 16 filter values; rows
		// with no topic name or an unknown topic are skipped.
		IDataset borndataset = event.getEventDatas().getDataset(0);
		if (borndataset == null)
			return;
		borndataset.beforeFirst();
		while (borndataset.hasNext()) {
			borndataset.next();
			String topicName = borndataset.getString("TopicName");
			String filterValue[] = new String[16];
			filterValue[0] = borndataset.getString("FilterFValue1");
			filterValue[1] = borndataset.getString("FilterFValue2");
			filterValue[2] = borndataset.getString("FilterFValue3");
			filterValue[3] = borndataset.getString("FilterFValue4");
			filterValue[4] = borndataset.getString("FilterFValue5");
			filterValue[5] = borndataset.getString("FilterFValue6");
			filterValue[6] = borndataset.getString("FilterFValue7");
			filterValue[7] = borndataset.getString("FilterFValue8");
			filterValue[8] = borndataset.getString("FilterFValue9");
			filterValue[9] = borndataset.getString("FilterFValue10");
			filterValue[10] = borndataset.getString("FilterFValue11");
			filterValue[11] = borndataset.getString("FilterFValue12");
			filterValue[12] = borndataset.getString("FilterFValue13");
			filterValue[13] = borndataset.getString("FilterFValue14");
			filterValue[14] = borndataset.getString("FilterFValue15");
			filterValue[15] = borndataset.getString("FilterFValue16");
			if (topicName == null)
				continue;
			MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
			if (topicInfo == null)
				continue;
			MCSubscribeParameter subParam = new MCSubscribeParameter();
			subParam.SetTopicName(topicName);
			// Filters are taken in field order and stop at the first missing or empty field name
			// or value. Example: fields [A,B,C] with values [x,"",z] yield only A=x.
			for (int i = 0; i < 16; i++) {
				String filterName = topicInfo.m_szFilterFields[i];
				if (filterName == null)
					break;
				if (filterValue[i] == null)
					break;
				if (filterName.length() <= 0 || filterValue[i].length() <= 0)
					break;
				subParam.SetFilter(filterName, filterValue[i]);
			}

			// Born requests always ask for FromNow, which MakeSubscribeEvent may still clear
			// depending on the topic's reliability level.
			subParam.SetFromNow(true);
			IEvent subscribeEvent = MakeSubscribeEvent(subParam);
			int subIndex = Integer.parseInt(subscribeEvent.getStringArrayAttributeValue(MCTag.TAG_MCSUBCRIBE_INFO)[MCTag.IDX_MCSUBCRIBE_INDEX]);
			// Marked born, so RecvRST does not move the subscription to the reply map and
			// CancelSubscribeTopicEx refuses it with -132.
			AddSubscribeInfo2Subing(topicInfo.m_TopicNo, subIndex, subParam, true);
			// Sent without waiting; the answer is handled by RecvSubscribe.
			RelSend(subscribeEvent);
		}

	}

	private boolean IsFilterRight(MCFilter filter, MCTopic topicInfo) {
		// 暂不校验过滤条件
		return true;
	}

	private void AddGlobalNo(String topicName, IEvent event) {
		String key = m_subscribeName + topicName;

		IDataset dataset = DatasetService.getDefaultInstance().getDataset();
		dataset.addColumn("TopicName");
		dataset.addColumn("BizName");
		dataset.addColumn("MsgNo");

		boolean addData = false;
		synchronized (lockSubscribeGlobalNo) {
			// First, a row for each sender stored under this subscriber and topic.
			if (m_mapSubscribeGlobalNo.containsKey(key)) {
				List<MCSubscribeGlobalNo> listGlobal = m_mapSubscribeGlobalNo
						.get(key);
				int nCount = listGlobal.size();
				for (int i = 0; i < nCount; ++i) {
					MCSubscribeGlobalNo subGlobalNo = listGlobal
							.get(i);
					dataset.appendRow();
					dataset.updateString("TopicName", topicName);
					dataset.updateString("BizName", subGlobalNo.m_senderName);
					dataset.updateInt("MsgNo", subGlobalNo.m_senderNo);
				}
			}

			// Then rows for the senders of each child topic, still labelled with the parent topic
			// name. The dataset is attached even with no rows.
			MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
			ArrayList<String> listChild = topicInfo.m_arrayChildTopic;
			String childKey = null;
			int nCount = listChild.size();
			for (int i = 0; i < nCount; ++i) {
				String childTopicName = listChild.get(i);
				childKey = m_subscribeName + childTopicName;
				if (m_mapSubscribeGlobalNo.containsKey(childKey)) {
					List<MCSubscribeGlobalNo> listGlobal = m_mapSubscribeGlobalNo
							.get(childKey);
					int nChildCount = listGlobal.size();
					for (int j = 0; j < nChildCount; ++j) {
						MCSubscribeGlobalNo subGlobalNo = listGlobal
								.get(j);
						dataset.appendRow();
						dataset.updateString("TopicName", topicName);
						dataset.updateString("BizName", subGlobalNo.m_senderName);
						dataset.updateInt("MsgNo", subGlobalNo.m_senderNo);
					}
				}
			}
		}
		event.putEventData(dataset);
	}

	private void SavePubMsgNo(String topicname, String sendername, long msgno) {
		// Messages without a sender name are not tracked.
		if(null == sendername) return;
		MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicname);
		String key = m_subscribeName + topicname;
		synchronized (lockSubscribeGlobalNo) {
			if (m_mapSubscribeGlobalNo.containsKey(key)) {
				List<MCSubscribeGlobalNo> listGlobalNo = m_mapSubscribeGlobalNo
						.get(key);
				int nCount = listGlobalNo.size();
				for (int i = 0; i < nCount; i++) {
					MCSubscribeGlobalNo subGlobalNo = listGlobalNo.get(i);
					// A known sender's number is overwritten in memory; above LEVEL_MEM its file
					// record is also rewritten in place and the method returns.
					if (subGlobalNo.m_senderName.equals(sendername)) {
						subGlobalNo.m_senderNo = (int) msgno;
						if (topicInfo.m_bReliableLevel > MCTopic.LEVEL_MEM) {
							UpdateToFile(subGlobalNo);
							return;
						}
					}
				}
				MCSubscribeGlobalNo subGlobalNo = new MCSubscribeGlobalNo();
				subGlobalNo.m_senderName = sendername;
				subGlobalNo.m_senderNo = (int) msgno;
				listGlobalNo.add(subGlobalNo);

				if (topicInfo.m_bReliableLevel <= MCTopic.LEVEL_MEM)
					return;
				// Above LEVEL_MEM the entry is appended to the cache file and remembers its offset
				// for later in-place updates; a -1 from AddToFile leaves m_fileOffset unchanged.
				int iRet = AddToFile(topicname, subGlobalNo);
				if (iRet >= 0)
					subGlobalNo.m_fileOffset = iRet;

			} else {
				List<MCSubscribeGlobalNo> listGlobalNo = new ArrayList<MCSubscribeGlobalNo>();
				MCSubscribeGlobalNo subGlobalNo = new MCSubscribeGlobalNo();
				subGlobalNo.m_senderName = sendername;
				subGlobalNo.m_senderNo = (int) msgno;
				listGlobalNo.add(subGlobalNo);

				if (topicInfo.m_bReliableLevel <= MCTopic.LEVEL_MEM)
					return;
				// Written to the file before the list is put in the map, with the same offset
				// handling as above.
				int iRet = AddToFile(topicname, subGlobalNo);
				if (iRet >= 0)
					subGlobalNo.m_fileOffset = iRet;
				m_mapSubscribeGlobalNo.put(key, listGlobalNo);
			}
		}
	}

	private boolean RemoveReplyMsg(String topicname, String sendername,
			long msgno) {
		// Returns true when msgno is at or below the last number saved for that sender under this
		// subscriber and topic, marking a replay. Example: saved 120 makes 118 true and 121 false;
		// an unknown key or sender gives false.
		String key = m_subscribeName + topicname;
		synchronized (lockSubscribeGlobalNo) {
			if (m_mapSubscribeGlobalNo.containsKey(key)) {
				List<MCSubscribeGlobalNo> listGlobalNo = m_mapSubscribeGlobalNo
						.get(key);
				int nCount = listGlobalNo.size();
				for (int i = 0; i < nCount; i++) {
					MCSubscribeGlobalNo subGlobalNo = listGlobalNo.get(i);
					if (subGlobalNo.m_senderName.equals(sendername)) {
						if ((int) msgno <= subGlobalNo.m_senderNo)
							return true;
						else
							return false;
					}
				}
			}
		}

		return false;
	}

	private void PushMsgToUp(IEvent event) {
		String topicName = event.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
		long Status = event.getIntegerAttributeValue(MCTag.TAG_MCNOTIFY_STATUS);
		String senderName = event.getStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME);
		long msgNo = event.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);

		MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
		// Here only status 0 messages on topics above LEVEL_MEM are dropped as replays; queued
		// rebuild messages are checked when their queue drains.
		if (topicInfo.m_bReliableLevel > MCTopic.LEVEL_MEM && Status == 0
				&& RemoveReplyMsg(topicName, senderName, msgNo))
			return;

		String[] conninfo = event.getStringArrayAttributeValue(MCTag.TAG_MCSESSION_INFO);
		// The subscribe index in the session info decides which subscription receives the message.
		int SubIndex = Integer.parseInt(conninfo[MCTag.IDX_SUBCRIBE_INDEX]);
		synchronized (lockSubscribeInfos) {
			if (m_mapSubscribeInfos.containsKey(SubIndex)) {
				MCSubscribeInfo subInfo = m_mapSubscribeInfos.get(SubIndex);
				// A topic that this subscription does not contain is dropped silently.
				if(false == subInfo.ContainTopicName(topicName)) return;
						
				// Status 2 switches to PUBLISH and drains the rebuild queue with replay filtering;
				// the status 2 event itself is not passed to the callback.
				if (Status == 2) {
					subInfo.m_nStutas = MCSubscribeInfo.SUBCRIBE_PUBLISH;
					// 通知将队列中数据给订阅者
					if (subInfo.m_listRebulding.size() > 0) {
						int nCount = subInfo.m_listRebulding.size();
						List<IEvent> listEvent = subInfo.m_listRebulding;
						for (int i = 0; i < nCount; ++i) {
							IEvent popevent = listEvent.get(i);
							String poptopicName = popevent
									.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
							String popsenderName = popevent
									.getStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME);
							long popmsgNo = popevent
									.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
							if (RemoveReplyMsg(poptopicName, popsenderName,
									popmsgNo))
								continue;
							SavePubMsgNo(poptopicName, popsenderName, popmsgNo);
							m_subcallBack.OnReceived(poptopicName, popevent);
						}
						listEvent.clear();
					}
					return;
				} 
				else if (Status == 1) {
					// A status 1 message is queued while rebuilding; once publishing, it is
					// delivered like any other message after its number is saved.
					if(subInfo.m_nStutas == MCSubscribeInfo.SUBCRIBE_REBULID)
						subInfo.m_listRebulding.add(event);
					else {
						SavePubMsgNo(topicName, senderName, msgNo);
						m_subcallBack.OnReceived(topicName, event);
					}
				} 
				else {
					SavePubMsgNo(topicName, senderName, msgNo);
					m_subcallBack.OnReceived(topicName, event);
				}
			} else {
				// For a pending subscription, status 1 messages go to the rebuild list and the
				// rest to m_listSubing, which DealSubSuccessAns drains. For an index in neither
				// map, a cancel with an empty filter is sent back.
				synchronized (lockSubscribeIngInfos) {
					if (m_mapSubscribeIngInfos.containsKey(SubIndex)) {
						MCSubscribeInfo subInfo = m_mapSubscribeIngInfos
								.get(SubIndex);
						if (Status != 1)
							subInfo.m_listSubing.add(event);
						else
							subInfo.m_listRebulding.add(event);

					} else {
						// 回退订阅消息
						MCFilter filter = new MCFilter();
						IEvent cancelevent = MakeCancelSubscribeEvent(
								SubIndex, topicName, filter);
						RelSend(cancelevent);
					}
				}
			}
		}
	}

	/*
	 * 文件操作补充
	 */

	private int AddToFile(String mctopicName, MCSubscribeGlobalNo subGlobalNo) {
		MCSubscribeFileNode fileNode = new MCSubscribeFileNode();
		fileNode.m_senderNo = subGlobalNo.m_senderNo;
		fileNode.m_subscriberName = m_subscribeName;
		fileNode.m_senderName = subGlobalNo.m_senderName;
		fileNode.m_topicName = mctopicName;
		fileNode.m_lastTime = System.currentTimeMillis();
		
		// With no sender name, the node's text and a timestamp are appended to mc-error.dat under
		// the temp directory, and -1 is returned. Write errors are only logged.
		if(fileNode.m_senderName == null){
			// senderName为空时把异常信息输出到文件
			String fileName = System.getProperty("java.io.tmpdir") + File.separator
					+ "jres-t2sdk" + File.separator 
					+ "mc-error.dat";
			try {
				OutputStream out = this.openOutputStream(new File(fileName), true);
                String data = dateToStamp(System.currentTimeMillis()) + " - " + fileNode.toString() + " " + "\r\n ";
                out.write(data.getBytes("utf-8"));
                out.close();
			}
			catch (Exception e) {
				MCServers.WriteLog("MCSubscriber::AddToFile", "senderName为空，已输出异常消息至" + fileName);
			}
			
			return -1;
		}
		
		byte[] fileData = fileNode.GetByteArray();
		int iRet = 0;
		try {
			// Append's return value, cast to int, is taken as the record's offset in the cache
			// file.
			iRet = (int) m_GlobalFile.Append(fileData);
		} catch (IOException e) {
			MCServers.WriteLog("MCSubscriber::AddToFile", "添加新的序号节点失败");
			return -1;
		}
		return iRet;
	}
	
	private String dateToStamp(long time) throws Exception {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        String res = simpleDateFormat.format(date);
        return res;
    }

	/**
	 * Refuses a directory or an unwritable file; otherwise creates missing parent directories,
	 * accepting a false from mkdirs when the directory exists anyway.
	 */
	private FileOutputStream openOutputStream(File file, boolean append)
			throws IOException {
		if (file.exists()) {
			if (file.isDirectory())
				throw new IOException("File '" + file + "' exists but is a directory");
			if (file.canWrite() == false) {
				throw new IOException("File '" + file + "' cannot be written to");
			}
		} else {
			File parent = file.getParentFile();
			if (parent != null && parent.mkdirs() == false
					&& parent.isDirectory() == false) {
				throw new IOException("Directory '" + parent
						+ "' could not be created");
			}
		}
		return new FileOutputStream(file, append);
	}

	private void UpdateToFile(MCSubscribeGlobalNo subGlobalNo) {
		// A negative offset means the entry has no record in the file, so nothing is written.
		if (subGlobalNo.m_fileOffset >= 0) {
			// Overwrites only the 4-byte sender number at byte 348 of the record and the current
			// time right after it. Example: the record at 720 gets its number at 1068 and its time
			// at 1072.
			int offset = (subGlobalNo.m_fileOffset + 348);
			byte[] buff = MCByteArrayUtil.intToByteArray(subGlobalNo.m_senderNo);
			byte[] timebuff = MCByteArrayUtil.longToByteArray(System.currentTimeMillis()) ;
			try {
				m_GlobalFile.Write(buff, offset);
				m_GlobalFile.Write(timebuff, offset+4);
			} catch (IOException e) {
				MCServers.WriteLog("MCSubscriber::UpdateToFile", "更新序号节点失败");
				return;
			}
		}
	}

	/**
	 * Runs only from the constructor, before the object is shared, so the map is filled without
	 * lockSubscribeGlobalNo.
	 */
	private int LoadFromFile() {
		MCSubscribeFileNode node;
		// Reads consecutive 360-byte records from the start, stopping at end of file or at a short
		// or failed read, keeping the records read so far. Each entry keeps its record's offset
		// for UpdateToFile.
		byte[] buff = new byte[360];
		int offset = 0;
		while (true) {
			long iret = 0;
			try {
				if (m_GlobalFile.IsFileEnd())
					break;
				iret = m_GlobalFile.Read(buff, offset,
						360);
				if (iret <= 0)
					break;
			} catch (IOException e) {
				break;
			}
			node = new MCSubscribeFileNode();
			node.SetFromByteArray(buff);
			MCSubscribeGlobalNo subGlobalNo = new MCSubscribeGlobalNo();
			subGlobalNo.m_senderNo = node.m_senderNo;
			subGlobalNo.m_senderName = node.m_senderName;
			subGlobalNo.m_fileOffset = offset;

			// Records for every subscriber and topic are loaded, keyed the same way as in
			// SavePubMsgNo.
			String key = node.m_subscriberName + node.m_topicName;
			if (m_mapSubscribeGlobalNo.containsKey(key)) {
				List<MCSubscribeGlobalNo> listGlobal = m_mapSubscribeGlobalNo
						.get(key);
				listGlobal.add(subGlobalNo);
			} else {
				List<MCSubscribeGlobalNo> listGlobal = new ArrayList<MCSubscribeGlobalNo>();
				listGlobal.add(subGlobalNo);
				m_mapSubscribeGlobalNo.put(key, listGlobal);
			}

			offset += 360;
		}
		return 0;
	}

	/**
	 * 取消指定主题指定过滤器的订阅
	 * 
	 * @param topicName
	 *            主题名称
	 * @param filter
	 *            主题过滤条件
	 * @return 错误编号。0为成功
	 */
	@Override
	public int CancelSubscribeTopicEx(String topicName, MCFilter filter)
			throws MCSubscribeException {
		// Returns -130 for a null or empty topic, -108 for an unknown one, -132 when the match is
		// born and -129 when nothing matches; otherwise it returns CancelSubscribeTopic's result.
		MCTopic lpTopicInfo = null;
        int index = -2;
		if (topicName != null && topicName.length() > 0) {
			lpTopicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
			if (lpTopicInfo == null)
				return -108;

			// The first established entry with the same topic name and an equal filter is chosen.
			// The lock is released before CancelSubscribeTopic takes it again, so the entry may be
			// gone by then, giving -106.
			synchronized (lockSubscribeInfos) {
				Iterator itor = m_mapSubscribeInfos.entrySet().iterator();
				while (itor.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry entry = (Map.Entry) itor.next();
                    int key = (Integer) entry.getKey();
    				MCSubscribeInfo value = (MCSubscribeInfo) entry.getValue();
                    boolean isEqual = value.m_szTopicName.equals(lpTopicInfo.m_szTopicName);
                    if (isEqual == false) 
                        continue;
                    
                    boolean isFilterEqual = value.m_subscribeParam.GetFilter().equal(filter);
                    if (isFilterEqual == false)
                        continue;
                    
                    if (value.m_bBornSubscribe == true)
                        return -132;
                    
                    index = key;
                    break;
                  
				}

			}
            if (index == -2)
                return -129;

            return CancelSubscribeTopic(index);
		} else {
			return -130;
		}
	}

}
