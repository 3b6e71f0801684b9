package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.MCServers;
import com.wellebex.mcapi.exception.MCSubscribeException;
import com.wellebex.mcapi.interfaces.ISubCallback;
import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.util.MCByteArrayUtil;
import com.wellebex.mcapi.util.MCFile;
import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.mcapi.util.MCTopic;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MCSubscriber implements ISubscriber {

	public static final int MAX_RECVWINCOUNT = 64;

	public int m_subscribeNo = 0;// 订阅者号码，由MCServers分配得到
	public int m_OppositeNo = 0;// 对方的号码
	IEvent[] m_RecvWindows = new IEvent[MAX_RECVWINCOUNT];
	private Object lockRecvWindows = new Object();

	public int m_RecvWinIndex = 0;// 下一个要接收的数据存放位置
	public int m_SendSequeNo = 0;// 发送序号
	public int m_NextRecvSequeNo = 0;// 下一个接收序号，从1开始，每次递增

	public static final int SESSION_DISCONNECT = 0;// 连接状态，“断开”
	public static final int SESSION_CONECTING = 1;// 连接状态,“连接中”
	public static final int SESSION_CONECTED = 2;// 连接状态,“已连接”

	private int m_SubSessionStutas = SESSION_DISCONNECT;// 本订阅者和普通广播员的连接状态
	private String[] m_RouteInfo;
	private int m_HeatbeatTime = 200; // 空闲超过该计数就重置会话
	private int m_nIdleTime = 0;
	private int m_uNotSendAckCount = 0;
	private int m_uNotSendAckTime = 0;
	private String m_subscribeName;
	private ISubCallback m_subcallBack;
	private Object m_connectEvent = new Object();
	private int m_connectErrNo = 0;
	private boolean m_bTimeFlag = false;
	private int m_nSubscribeIndex = 0;
	public Map<Integer, MCSubscribeInfo> m_mapSubscribeInfos = new HashMap<Integer, MCSubscribeInfo>();// 已订阅的信息列表
	private Object lockSubscribeInfos = new Object();
	public Map<Integer, MCSubscribeInfo> m_mapSubscribeIngInfos = new HashMap<Integer, MCSubscribeInfo>();
	private Object lockSubscribeIngInfos = new Object();
	public Map<Integer, MCSubscribeInfo> m_mapReplySubscribeInfos = new HashMap<Integer, MCSubscribeInfo>();// 断连后等待重新订阅的列表
	private Object lockReplySubscribeInfos = new Object();
	public Map<String, List<MCSubscribeGlobalNo>> m_mapSubscribeGloalNo = new HashMap<String, List<MCSubscribeGlobalNo>>();
	private Object lockSubscribeGloalNo = new Object();
	private MCFile m_GlobalFile = new MCFile();
	private int m_reconnectTime = 0;
	private int m_reSubscribeTime = 0; // 重发间隔
	private int m_nDisConnectCount = 0; // 本地通道断开次数统计

	public MCSubscriber(String Name, ISubCallback callback) {
		m_subscribeNo = MCServers.GetSubscriberNo();
		m_subscribeName = Name;
		m_subcallBack = callback;
		for (int i = 0; i < MAX_RECVWINCOUNT; i++) {
			m_RecvWindows[i] = null;
		}

		try {
			m_GlobalFile.Create(MCServers.g_CacheFileDir
					+ "/SubscribeGlobalMap.dat");
			LoadFromFile();
		} catch (IOException e) {
		}

	}

	/**
	 * 订阅一个主题，如果订阅者有子主题订阅的时候，会替换部分订阅信息
	 * 
	 * @param parameter
	 *            订阅参数
	 * @param ntimeout
	 *            超时时间
	 * @return int 返回值
	 * @throws MCSubscribeException
	 */
	public int SubscribeTopic(MCSubscribeParameter parameter, int ntimeout)
			throws MCSubscribeException {
		MCTopic pTopic = MCServers.g_topicServer.GetTopicInfoByName(parameter
				.GetTopicName());
		if (pTopic == null) {
			// 指定的主题不存在
			return -101;
		}
		if (parameter.GetReplace() == false) {
			// 查看子订阅是否存在，如果存在就不重新发送订阅请求
			int nsetindex = HavaSubsciebeParam(parameter);
			if (nsetindex > 0) {

				return nsetindex;
			}
		}
		// 生成订阅请求
		IEvent pEvent = MakeSubscribeEvent(parameter);
		if (pEvent == null) {
			// 生成订阅请求失败
			return -102;
		}
		pEvent.setStringArrayAttributeValue("9", m_RouteInfo);
		String subIndex = pEvent.getStringArrayAttributeValue("91")[0];
		int nsubIndex = Integer.parseInt(subIndex);
		// 把要订阅的数据放入到订阅中的列表
		AddSubscribeInfo2Subing(pTopic.m_TopicNo, nsubIndex, parameter, false);
		IEvent pReply = null;
		try {
			pReply = MCT2sdkServer.SynSendRecv(pEvent, ntimeout);
		} catch (T2SDKException e) {
			throw new MCSubscribeException("" + e.getErrorInfo());
		}
		if (pReply == null) {
			// 订阅发送成功，但超时没有回应
			return -103;
		}

		int nRet = pReply.getReturnCode();
		if (nRet != 0) {
			// 订阅发送成功，但没有成功
			DelSubscribeInfo2Subing(nsubIndex);
			if (nRet == 1) {
				return -104;
			}
			return nRet;
		}

		if (parameter.GetReplace()) {
			// 替换子主题订阅
			DelAllSubscribeInfo();
		} else {
			// 删除主题名相同、而且过滤条件是本订阅子集的订阅
			DelChildSubscribeInfo(parameter);
		}
		return DealSubSuccessAns(nsubIndex, pReply, false);
	}

	public int CancelSubscribeTopic(int nRef) throws MCSubscribeException {

		if (!m_mapSubscribeInfos.containsKey(nRef)) {
			// 取消订阅的的主题还没有订阅
			return -106;
		}
		MCSubscribeInfo pSub = m_mapSubscribeInfos.get(nRef);
		RelSend(MakeCancelSubscribeEvent(nRef, pSub.m_szTopicName,
				pSub.m_subscribeParam.GetFilter()));
		m_mapSubscribeInfos.remove(nRef);
		return 0;
	}

	public void GetSubcribeTopic(IDataset pDataset) {
		synchronized (lockSubscribeInfos) {
			pDataset.addColumn("SubcribeIndex");
			pDataset.addColumn("IsBornTopic");
			pDataset.addColumn("TopicName");
			pDataset.addColumn("TopicNo");
			pDataset.addColumn("FilterRaw");
			pDataset.addColumn("Appdata");
			pDataset.addColumn("SendInterval");
			pDataset.addColumn("ReturnFileds");
			pDataset.addColumn("isReplace");
			pDataset.addColumn("isFromNow");
			pDataset.addColumn("Stutas");
			pDataset.addColumn("QueueCount");
			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				int nFromIndex = (Integer) entry.getKey();
				MCSubscribeInfo pInfo = (MCSubscribeInfo) entry.getValue();
				pDataset.appendRow();
				pDataset.updateInt("SubcribeIndex", nFromIndex);
				if (pInfo.m_bBronSubscribe) {
					pDataset.updateInt("IsBornTopic", 1);
				} else {
					pDataset.updateInt("IsBornTopic", 0);
				}
				pDataset.updateString("TopicName", pInfo.m_szTopicName);
				pDataset.updateInt("TopicNo", pInfo.m_nTopicNo);
				pDataset.updateString("FilterRaw", pInfo.m_subscribeParam
						.GetFilter().GetStringValue());
				pDataset.updateByteArray("Appdata",
						pInfo.m_subscribeParam.GetAppData());
				pDataset.updateInt("SendInterval",
						pInfo.m_subscribeParam.GetSendInterval());
				pDataset.updateString("ReturnFileds",
						pInfo.m_subscribeParam.GetReturnFiled());
				if (pInfo.m_subscribeParam.GetReplace()) {
					pDataset.updateInt("isReplace", 1);
				} else {
					pDataset.updateInt("isReplace", 0);
				}
				if (pInfo.m_subscribeParam.GetFromNow()) {
					pDataset.updateInt("isFromNow", 1);
				} else {
					pDataset.updateInt("isFromNow", 0);
				}
				pDataset.updateInt("Stutas", pInfo.m_nStutas);
				pDataset.updateInt("QueueCount", pInfo.m_listRebulding.size());
			}
		}
	}

	public int OnInit(int ntimeout) {
		int nRet = SendSYN();
		if (nRet != 0) {
			return nRet;
		}

		synchronized (m_connectEvent) {
			long starTime = System.currentTimeMillis();
			try {
				m_connectEvent.wait(ntimeout);
			} catch (InterruptedException e) {

			}
			long escapeTime = System.currentTimeMillis() - starTime;
			if (escapeTime > ntimeout) {
				return -107;
			}
		}
		return m_connectErrNo;
	}

	/**
	 * 定时处理：重连、重新订阅、空闲检测和延迟ACK
	 */
	public void TimeFunc() {
		if (m_bTimeFlag == false)
			return;

		if (m_SubSessionStutas != SESSION_CONECTED)// 没连接起来的不管它
		{
			m_reconnectTime++;
			if (m_reconnectTime > 100) {
				SendSYN();
				m_reconnectTime = 0;
			}
		}

		if (m_SubSessionStutas != SESSION_CONECTED) // 没连接起来的不管它
		{
			return;
		}
		m_nIdleTime++;
		m_reSubscribeTime++;
		// 检测长时间重发的数据：如果要发布的主题长时间没有响应，就需要重发了
		if (m_reSubscribeTime > 20) {
			ReSubscribe();
			m_reSubscribeTime = 0;
		}
		// 空闲超时，重置会话
		if (m_nIdleTime > m_HeatbeatTime) {

			RecvRST();
			return;
		}
		if (m_uNotSendAckCount > 0) {
			m_uNotSendAckTime++;
			if (m_uNotSendAckTime > 1) {
				SendACK();
			}
		}
	}

	/**
	 * 处理接收到的数据包
	 * 
	 * @param pEvent
	 *            数据请求
	 * @return void 返回值
	 */
	public void RecvFunc(IEvent pEvent) {
		m_nIdleTime = 0;
		int nType = (int) pEvent.getIntegerAttributeValue("5");
		switch (nType) {
		case 620701: // 订阅
			RecvSubscribe(pEvent);
			break;
		case 620702: // 取消订阅
			RecvCancelSubscribe(pEvent);
			break;
		case 620703:// 心跳
			RecvHeartBeat(pEvent);
			break;
		case 620705: {
			String stateflag = pEvent.getStringAttributeValue("89");
			int nStateFlag = Integer.parseInt(stateflag);
			if (nStateFlag == 2) {
				RecvSynAck(pEvent);
			}
			break;
		}
		case 620706: // 有效数据包
			RecvSessionPub(pEvent);
			break;
		case 620715:
			RecvTickSubscribe(pEvent);
			break;
		}
	}

	/**
	 * 收到SYN+ACK
	 * 
	 * @param pEvent
	 *            数据请求
	 * @return void 返回值
	 */
	private void RecvSynAck(IEvent pEvent) {
		// 要判断是否真是一个应答，如果要已经连接成功，就可以不理了
		if (m_SubSessionStutas == SESSION_CONECTED) {
			// 已经主动进入连接状态过不要响应
			SendSYNACKACK(false);
			return;
		}
		long nRet = pEvent.getIntegerAttributeValue("7");
		if (nRet != 0) {
			m_connectErrNo = (int) nRet;
		} else {
			// 获得对方号码、心跳时间和路由信息
			String[] reply = pEvent.getStringArrayAttributeValue("90");
			m_OppositeNo = Integer.parseInt(reply[0]);
			m_HeatbeatTime = Integer.parseInt(reply[5]) + 50;
			m_RouteInfo = pEvent.getStringArrayAttributeValue("10");
			m_connectErrNo = 0;
			m_SubSessionStutas = SESSION_CONECTED;
			SendSYNACKACK(true);
			m_bTimeFlag = true;
		}
		synchronized (m_connectEvent) {
			m_connectEvent.notify();
		}
		if (nRet == 0) {
			// 处理连接后，要立即处理的内容，比如不能等待的订阅项目
			DealBornSubcribe(pEvent);
		}
	}

	/**
	 * 处理普通广播员心跳，返回心跳
	 * 
	 * @param pEvent
	 *            数据请求
	 * @return void 返回值
	 */
	private void RecvHeartBeat(IEvent pEvent) {
		// 返回心跳
		pEvent.changeToresponse();
		String[] recvinfo = new String[2];
		recvinfo[0] = String.valueOf(m_subscribeNo);
		recvinfo[1] = String.valueOf(m_OppositeNo); // 把广播员ID也带过去
		pEvent.setStringArrayAttributeValue("90", recvinfo);
		try {
			MCT2sdkServer.AsySend(pEvent);
		} catch (T2SDKException e) {
			MCServers.WriteLog(
					"RecvHeartBeat()",
					"" + e.getErrorInfo());
		}

	}

	/**
	 * 处理P2P推送信息
	 * 
	 * @param pEvent
	 *            数据请求
	 * @return void 返回值
	 */
	private void RecvSessionPub(IEvent pEvent) {
		String[] reply = pEvent.getStringArrayAttributeValue("90");
		// 没有序号的消息直接交给回调处理
		if (reply[2].length() > 0 || reply[3].length() > 0) {
			int nSendNo = Integer.parseInt(reply[2]);
			if (nSendNo == m_NextRecvSequeNo) {
				m_RecvWindows[m_RecvWinIndex] = pEvent;
				int nIndex = m_RecvWinIndex;
				do {
					if (m_RecvWindows[m_RecvWinIndex] == null) {
						break;
					}
					PushMsgToUp(m_RecvWindows[m_RecvWinIndex]);
					m_RecvWindows[m_RecvWinIndex] = null;
					m_NextRecvSequeNo++;
					m_RecvWinIndex++;
					// 滚动到开始位置
					m_RecvWinIndex = (m_RecvWinIndex % MAX_RECVWINCOUNT);
					m_uNotSendAckCount++;
					if (m_uNotSendAckCount > (MAX_RECVWINCOUNT / 2)) {
						SendACK();
					}
				} while (m_RecvWinIndex != nIndex);
			} else if (m_NextRecvSequeNo < nSendNo) {
				int MaxReplyCount = nSendNo - m_NextRecvSequeNo;
				if (MaxReplyCount <= MAX_RECVWINCOUNT) {
					int nIndex = (m_RecvWinIndex + MaxReplyCount)
							% MAX_RECVWINCOUNT;
					m_RecvWindows[nIndex] = pEvent;
					m_uNotSendAckCount++;
					if (m_uNotSendAckCount > (MAX_RECVWINCOUNT / 2)) {
						SendACK();
					}
				}
			} else {
				// 发送一个ACK告诉对方不要重发了
				SendACK();
			}
		} else {
			String szTopicName = pEvent.getStringAttributeValue("88");
			m_subcallBack.OnReceived(szTopicName, pEvent);
		}

	}

	/**
	 * 订阅主题返回数据包处理
	 * 
	 * @param pEvent
	 *            数据请求
	 * @return void 返回值
	 */
	private void RecvSubscribe(IEvent pEvent) {

		int nFConnectID = 0;
		int nCode = pEvent.getReturnCode();
		String topicRef = pEvent.getStringArrayAttributeValue("91")[0];
		nFConnectID = Integer.parseInt(topicRef);

		if (nCode == 0) {

			boolean bIsReply = false;
			if (DelReplySubscribeInfo(nFConnectID) == 0) {
				bIsReply = true;
			}
			DealSubSuccessAns(nFConnectID, pEvent, bIsReply);
		} else {

			DelSubscribeInfo2Subing(nFConnectID);
		}
	}

	/**
	 * 退订返回，暂不处理
	 * 
	 * @param pEvent
	 *            数据请求
	 * @return void 返回值
	 */
	private void RecvCancelSubscribe(IEvent pEvent) {
	}

	/**
	 * 返回订阅TICK主题的运行状态
	 * 
	 * @param pEvent
	 *            数据请求
	 * @return void 返回值
	 */
	private void RecvTickSubscribe(IEvent pEvent) {
		String string = pEvent.getStringArrayAttributeValue("91")[0];
		int nFConnectID = Integer.parseInt(string);
		synchronized (lockSubscribeInfos) {
			if (m_mapSubscribeInfos.containsKey(nFConnectID)) {
				MCSubscribeInfo pSub = (MCSubscribeInfo) m_mapSubscribeInfos
						.get(nFConnectID);
				m_subcallBack.OnRecvTickMsg(pSub.m_subscribeParam,
						pEvent.getErrorInfo());
				m_mapSubscribeInfos.remove(nFConnectID);
			}
		}
	}

	/**
	 * 重置会话：断开连接，并把已订阅项移入待重新订阅的列表
	 * 
	 * @return void 返回值
	 */
	private void RecvRST() {
		m_SubSessionStutas = SESSION_DISCONNECT;
		m_nDisConnectCount++;
		MCSubscriber pSub = MCServers.g_subscribeThread.m_mapSubscribers
				.get(m_subscribeNo);
		MCServers.g_subscribeThread.m_mapSubscribers.remove(m_subscribeNo);
		m_subscribeNo |= (m_nDisConnectCount << 28);
		if (pSub != null) {
			MCServers.g_subscribeThread.m_mapSubscribers.put(m_subscribeNo,
					pSub);
		}

		m_OppositeNo = 0;

		m_RecvWinIndex = 0;
		m_SendSequeNo = 0;
		m_NextRecvSequeNo = 0;
		m_HeatbeatTime = 0;
		m_nIdleTime = 0;
		m_uNotSendAckCount = 0;
		m_uNotSendAckTime = 0;
		for (int i = 0; i < MAX_RECVWINCOUNT; i++) {
			m_RecvWindows[i] = null;
		}

		synchronized (lockSubscribeInfos) {
			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				int nFromIndex = (Integer) entry.getKey();
				MCSubscribeInfo pInfo = (MCSubscribeInfo) entry.getValue();
				m_mapReplySubscribeInfos.put(nFromIndex, pInfo);
			}

			m_mapSubscribeInfos.clear();
		}
		synchronized (lockSubscribeIngInfos) {
			m_mapSubscribeIngInfos.clear();
		}

	}

	/**
	 * 发送SYN头请求
	 * 
	 * @return int 返回值
	 */
	private int SendSYN() {
		IEvent pEvent = ContextUtil
				.getServiceContext()
				.getEventFactory()
				.getEventByAlias(
						String.valueOf(620705), 0);

		pEvent.setStringAttributeValue("95", m_subscribeName);
		pEvent.setIntegerAttributeValue("89", 1);// 第一次请求连接

		String[] sendinfo = new String[4];
		sendinfo[0] = String.valueOf(m_subscribeNo);
		sendinfo[1] = "0";
		sendinfo[2] = "0";
		sendinfo[3] = "0";
		pEvent.setStringArrayAttributeValue("90", sendinfo);
		m_SubSessionStutas = SESSION_CONECTING;
		try {
			MCT2sdkServer.AsySend(pEvent);
		} catch (T2SDKException e) {
			m_SubSessionStutas = SESSION_DISCONNECT;
			MCServers.WriteLog(
					"",
					"" + e.getErrorInfo());

			return -102;
		}
		return 0;
	}

	/**
	 * 发送第三次握手
	 * 
	 * @return int 返回值
	 */
	private int SendSYNACKACK(boolean bOK) {
		IEvent pEvent = ContextUtil
				.getServiceContext()
				.getEventFactory()
				.getEventByAlias(
						String.valueOf(620705), 1);
		pEvent.setIntegerAttributeValue("89", 3);// 告诉对方，这是一个三次握手
		String[] sendinfo = new String[4];
		sendinfo[0] = String.valueOf(m_subscribeNo);
		sendinfo[1] = String.valueOf(m_OppositeNo);
		sendinfo[2] = "1";
		sendinfo[3] = "1";
		pEvent.setStringArrayAttributeValue("90", sendinfo);
		pEvent.setStringArrayAttributeValue("9", m_RouteInfo);
		try {
			MCT2sdkServer.AsySend(pEvent);
		} catch (T2SDKException e) {

			MCServers.WriteLog(
					"SendSYNACKACK()",
					"" + e.getErrorInfo());
			return -102;
		}
		if (bOK) {
			m_SubSessionStutas = SESSION_CONECTED;
			m_SendSequeNo = 1;
			m_NextRecvSequeNo = 1;
		}
		return 0;
	}

	/**
	 * 发送ACK信息
	 * 
	 * @return int 返回值
	 */
	private int SendACK() {
		IEvent pEvent = ContextUtil
				.getServiceContext()
				.getEventFactory()
				.getEventByAlias(
						String.valueOf(620706), 1);

		pEvent.setIntegerAttributeValue("89", 5);// 简单应答包
		String[] sendinfo = new String[4];
		sendinfo[0] = String.valueOf(m_subscribeNo);
		sendinfo[1] = String.valueOf(m_OppositeNo);
		sendinfo[2] = String.valueOf(m_SendSequeNo);
		sendinfo[3] = String.valueOf(m_NextRecvSequeNo);
		pEvent.setStringArrayAttributeValue("90", sendinfo);
		RelSend(pEvent);
		m_uNotSendAckCount = 0;
		m_uNotSendAckTime = 0;
		return 0;
	}

	/**
	 * 包头封装，然后直接发送
	 * 
	 * @param pCent
	 *            IEvent
	 */
	private void RelSend(IEvent pCent) {
		pCent.setStringArrayAttributeValue("9", m_RouteInfo);
		try {
			MCT2sdkServer.AsySend(pCent);
		} catch (T2SDKException e) {
			MCServers.WriteLog(
					"",
					"" + e.getErrorInfo());
		}
	}

	/**
	 * 检测是否有包含订阅参数的订阅,如果有就返回其订阅号，否则返回-1
	 * 
	 * @param gparam
	 *            订阅参数
	 * @return int 返回值
	 */
	private int HavaSubsciebeParam(MCSubscribeParameter gparam) {
		synchronized (lockSubscribeInfos) {
			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				MCSubscribeInfo pChild = (MCSubscribeInfo) entry.getValue();
				if (pChild.CmpChildSubParam(gparam)) {
					return (Integer) entry.getKey();
				}
			}
		}
		return -1;
	}

	private synchronized int GetSubscribeIndex() {
		m_nSubscribeIndex++;
		return m_nSubscribeIndex;
	}

	private IEvent MakeSubscribeEvent(MCSubscribeParameter pSubscribeParam) {
		return MakeSubscribeEvent(pSubscribeParam, GetSubscribeIndex());
	}

	/*
	 * 说明： dwFromIndex：订阅的自动编号
	 */
	private IEvent MakeSubscribeEvent(
			MCSubscribeParameter pSubscribeParam, int dwFromIndex) {
		String topicName = pSubscribeParam.GetTopicName();
		MCTopic pTopic = MCServers.g_topicServer
				.GetTopicInfoByName(topicName);
		pSubscribeParam.SetTopicNo(pTopic.m_TopicNo);
		if (pSubscribeParam.GetFilter().GetCount() > 0) {
			if (!IsFilterRight(pSubscribeParam.GetFilter(), pTopic)) {
				return null;
			}
		}

		if (pTopic.m_bReliableLevel < 3) {
			pSubscribeParam.SetFromNow(false);
		} else {
			if (pSubscribeParam.GetSendInterval() > 0) {
				pSubscribeParam.SetFromNow(false);
			}
		}

		IEvent pEvent = ContextUtil
				.getServiceContext()
				.getEventFactory()
				.getEventByAlias(
						String.valueOf(620701), 0);

		pEvent.setStringAttributeValue("95", m_subscribeName);
		pEvent.setStringAttributeValue("88", pSubscribeParam.GetTopicName());
		pEvent.setIntegerAttributeValue("87", pSubscribeParam.GetTopicNo());
		if (pSubscribeParam.GetAppData() != null) {
			pEvent.setByteArrayAttributeValue("92",
					pSubscribeParam.GetAppData());

		}

		String[] sendinfo = new String[2];
		sendinfo[0] = String.valueOf(m_subscribeNo);
		sendinfo[1] = String.valueOf(m_OppositeNo);
		pEvent.setStringArrayAttributeValue("90", sendinfo);

		if (pSubscribeParam.GetFilter().GetCount() > 0) {
			String[] infos = new String[20];
			int nCnt = 16;// nCnt在16-20之间

			Iterator iter = pSubscribeParam.GetFilter().m_filterValueMap
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String nFindKey = (String) entry.getKey();
				String nFindValue = (String) entry.getValue();
				boolean bFined = false;
				for (int i = 0; i < 16; i++) {
					if (pTopic.m_szFilterFilelds[i].length() <= 0) {
						break;
					}
					if (nFindKey.equals(pTopic.m_szFilterFilelds[i])) {
						infos[i] = nFindValue;
						bFined = true;
						break;
					}
				}
				if (!bFined && nCnt < 20) {
					infos[nCnt] = nFindKey;
					nCnt++;
					infos[nCnt] = nFindValue;
					nCnt++;
				}
			}

			pEvent.setStringArrayAttributeValue("94", infos);
		}
		String[] subinfo = new String[5];
		subinfo[0] = String.valueOf(dwFromIndex);// 订阅编号，递增

		if (pSubscribeParam.GetSendInterval() > 0) {
			subinfo[1] = String.valueOf(pSubscribeParam.GetSendInterval());// 发送间隔
		}

		if (pSubscribeParam.GetReturnFiled().length() > 0) {
			subinfo[2] = pSubscribeParam.GetReturnFiled();// 返回字段
		}
		if (pSubscribeParam.GetReplace()) {
			// 替换子订阅
			subinfo[3] = String.valueOf(1);
		} else {
			subinfo[3] = String.valueOf(0);
		}
		if (pSubscribeParam.GetFromNow()) {
			// 从当前开始订阅
			subinfo[4] = String.valueOf(1);
		} else {
			subinfo[4] = String.valueOf(0);
		}
		pEvent.setStringArrayAttributeValue("91", subinfo);
		if (pTopic.m_bReliableLevel > 2) {
			if (pSubscribeParam.GetFromNow()) {
				AddGlobalNo(topicName, pEvent);
			}

		}
		return pEvent;
	}

	/*
	 * 说明： iTopicNo - 发送出去的订阅的编号
	 */
	private IEvent MakeCancelSubscribeEvent(int iTopicNo, String TopicName,
			MCFilter cParam) {
		IEvent pEvent = ContextUtil
				.getServiceContext()
				.getEventFactory()
				.getEventByAlias(
						String.valueOf(620702), 0);
		pEvent.setStringAttributeValue("95", m_subscribeName);
		pEvent.setStringAttributeValue("88", TopicName);
		String[] infos = new String[2];
		infos[0] = String.valueOf(m_subscribeNo);
		infos[1] = String.valueOf(m_OppositeNo);
		pEvent.setStringArrayAttributeValue("90", infos);
		String[] t = new String[1];
		t[0] = String.valueOf(iTopicNo);
		pEvent.setStringArrayAttributeValue("91", t);
		MCTopic pTopic = MCServers.g_topicServer
				.GetTopicInfoByName(TopicName);
		if (cParam.GetCount() > 0) {
			String[] mypara = new String[20];
			int nCnt = 16;
			Iterator iter = cParam.m_filterValueMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String nFindKey = (String) entry.getKey();
				String nFindValue = (String) entry.getValue();
				boolean bFined = false;
				for (int i = 0; i < 16; i++) {
					if (pTopic.m_szFilterFilelds[i].length() <= 0) {
						break;
					}
					if (nFindKey.equals(pTopic.m_szFilterFilelds[i])) {
						mypara[i] = nFindValue;
						bFined = true;
						break;
					}
				}

				if ((bFined == false) && (nCnt < 20)) {
					mypara[nCnt] = nFindKey;
					nCnt++;
					mypara[nCnt] = nFindValue;
					nCnt++;
				}
			}
			pEvent.setStringArrayAttributeValue("94", mypara);
		}
		return pEvent;
	}

	private int AddSubscribeInfo2Subing(int iTopicNo, int nValue,
			MCSubscribeParameter smparam, boolean isbornTopic) {
		synchronized (lockSubscribeIngInfos) {
			if (!m_mapSubscribeIngInfos.containsKey(nValue)) {
				MCSubscribeInfo pInfo = new MCSubscribeInfo();
				if (isbornTopic) {
					pInfo.m_bBronSubscribe = true;
				}
				pInfo.m_nTopicNo = iTopicNo;
				pInfo.m_szTopicName = smparam.GetTopicName();
				pInfo.m_subscribeParam = smparam;
				m_mapSubscribeIngInfos.put(nValue, pInfo);
				return 0;
			}
			return -1;
		}

	}

	private int DelSubscribeInfo2Subing(int xFromIndex) {
		synchronized (lockSubscribeIngInfos) {
			if (!m_mapSubscribeIngInfos.containsKey(xFromIndex)) {
				return -1;
			}
			m_mapSubscribeIngInfos.remove(xFromIndex);
			return 0;
		}

	}

	private void DelAllSubscribeInfo() {
		synchronized (lockSubscribeInfos) {
			m_mapSubscribeInfos.clear();
		}
	}

	private int DelReplySubscribeInfo(int xSubIndex) {
		synchronized (lockReplySubscribeInfos) {
			if (!m_mapReplySubscribeInfos.containsKey(xSubIndex)) {
				return -1;
			}
			m_mapReplySubscribeInfos.remove(xSubIndex);
			return 0;
		}
	}

	private void DelChildSubscribeInfo(MCSubscribeParameter xParent) {
		List<Integer> queueDelChildIndex = new ArrayList<Integer>();

		synchronized (lockSubscribeInfos) {
			Iterator iter = m_mapSubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				MCSubscribeInfo pInfo = (MCSubscribeInfo) entry.getValue();
				if (pInfo.CmpParentSubParam(xParent)) {
					queueDelChildIndex.add((Integer) entry.getKey());
				}
			}
			if (queueDelChildIndex.size() > 0) {
				for (int i = 0; i < queueDelChildIndex.size(); i++)
				{
					m_mapSubscribeInfos.remove(queueDelChildIndex.get(i)); 
				}
			}
		}
	}

	private int DealSubSuccessAns(int index, IEvent pEvent, boolean IsBornTopic) {
		MCSubscribeInfo pSub = null;
		long nNoticeSubType = pEvent.getIntegerAttributeValue("93");
		synchronized (lockSubscribeIngInfos) {
			if (!m_mapSubscribeIngInfos.containsKey(index)) {// 意外情况，退订主题？
				return -105;
			}

			pSub = (MCSubscribeInfo) m_mapSubscribeIngInfos.get(index);
			m_mapSubscribeIngInfos.remove(index);

		}
		synchronized (lockSubscribeInfos) {
			IDataset pDataset = pEvent.getEventDatas().getDataset(0); // 子主题名
			if (pDataset != null) {
				pDataset.beforeFirst();
				while (pDataset.hasNext()) {
					pDataset.next();
					String ConnectIndex = (String) pDataset
							.getString("lpTopicName");
					pSub.m_listChildName.add(ConnectIndex);
				}
			}

			if (pSub.m_subscribeParam.GetFromNow()) {
				if (nNoticeSubType == 1) {
					pSub.m_nStutas = 1;
				}else {
					pSub.m_nStutas = 0;
				}
			}else{
				pSub.m_nStutas= 1;
			}
			m_mapSubscribeInfos.put(index, pSub);
			if (pSub.m_listSubing.size() > 0) {
				int queueCount = pSub.m_listSubing.size();
				List<IEvent> queue = pSub.m_listSubing;
				for (int i = 0; i < queueCount; i++) {
					IEvent pSubEvent = queue.get(i);
					String szTopicName = pSubEvent
							.getStringAttributeValue("88");
					if (pSubEvent.getIntegerAttributeValue("93") == 2) {
						pSub.m_nStutas = 1;
					} else {
						SavePubMsgNo(szTopicName,
								pSubEvent.getStringAttributeValue("95"),
								pSubEvent.getIntegerAttributeValue("96"));
						m_subcallBack.OnReceived(szTopicName, pSubEvent);
					}
				}
				queue.clear();
			}

		}
		return index;
	}

	/**
	 * 处理断连前未成功的主题再次发送
	 */
	private void ReSubscribe() {
		if (m_SubSessionStutas != SESSION_CONECTED) {
			return;
		}
		if (m_mapReplySubscribeInfos.size() <= 0) {
			return;
		}
		synchronized (lockReplySubscribeInfos) {

			Iterator iter = m_mapReplySubscribeInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Integer dwFromIndex = (Integer) entry.getKey();
				MCSubscribeInfo pInfo = (MCSubscribeInfo) entry.getValue();
				IEvent pEvent = MakeSubscribeEvent(pInfo.m_subscribeParam,
						(int) dwFromIndex);

				AddSubscribeInfo2Subing(pInfo.m_subscribeParam.GetTopicNo(),
						dwFromIndex, pInfo.m_subscribeParam, false);
				RelSend(pEvent);

			}
		}
	}

	private void DealBornSubcribe(IEvent pEvent) {
		IDataset pdataset = pEvent.getEventDatas().getDataset(0); // 主题名
		if (pdataset == null) {
			return;
		}
		pdataset.beforeFirst();
		while (pdataset.hasNext()) {
			pdataset.next();
			MCSubscribeParameter mySubParam = new MCSubscribeParameter();
			String tmpTopicName = pdataset.getString("TopicName");
			String[] tmpitem = new String[16];
			tmpitem[0] = pdataset.getString("FilterFValue1");
			tmpitem[1] = pdataset.getString("FilterFValue2");
			tmpitem[2] = pdataset.getString("FilterFValue3");
			tmpitem[3] = pdataset.getString("FilterFValue4");
			tmpitem[4] = pdataset.getString("FilterFValue5");
			tmpitem[5] = pdataset.getString("FilterFValue6");
			tmpitem[6] = pdataset.getString("FilterFValue7");
			tmpitem[7] = pdataset.getString("FilterFValue8");
			tmpitem[8] = pdataset.getString("FilterFValue9");
			tmpitem[9] = pdataset.getString("FilterFValue10");
			tmpitem[10] = pdataset.getString("FilterFValue11");
			tmpitem[11] = pdataset.getString("FilterFValue12");
			tmpitem[12] = pdataset.getString("FilterFValue13");
			tmpitem[13] = pdataset.getString("FilterFValue14");
			tmpitem[14] = pdataset.getString("FilterFValue15");
			tmpitem[15] = pdataset.getString("FilterFValue16");
			if (tmpTopicName == null) {
				continue;
			}
			MCTopic pTopic = MCServers.g_topicServer
					.GetTopicInfoByName(tmpTopicName);
			if (pTopic == null) {
				continue;
			}
			mySubParam.SetTopicName(tmpTopicName);
			for (int j = 0; j < 16; j++) {
				String fildname = pTopic.m_szFilterFilelds[j];
				if (fildname == null || tmpitem[j] == null) {
					break;
				}
				if (fildname.length() > 0 && tmpitem[j].length() > 0) {
					mySubParam.SetFilter(fildname, tmpitem[j]);
				} else {
					break;
				}
			}
			mySubParam.SetFromNow(true);

			IEvent pSubEvent = MakeSubscribeEvent(mySubParam);
			if (pSubEvent != null) {
				RelSend(pSubEvent);
			}
		}
	}

	private boolean IsFilterRight(MCFilter cParam, MCTopic pTopic) {
		return true;
	}

	private void AddGlobalNo(String topicName, IEvent pEvent) {
		String szKey = m_subscribeName + topicName;
		IDataset pdataset = DatasetService.getDefaultInstance().getDataset();
		pdataset.addColumn("TopicName");
		pdataset.addColumn("");
		pdataset.addColumn("MsgNo");
		synchronized (lockSubscribeGloalNo) {
			if (m_mapSubscribeGloalNo.containsKey(szKey)) {
				List<MCSubscribeGlobalNo> pSub = m_mapSubscribeGloalNo
						.get(szKey);
				int count = pSub.size();
				for (int i = 0; i < count; i++) {
					MCSubscribeGlobalNo pInfo = pSub.get(i);
					pdataset.appendRow();
					pdataset.updateString("TopicName", topicName);
					pdataset.updateString("", pInfo.m_senderName);
					pdataset.updateInt("MsgNo", (int) pInfo.m_senderNo);

				}
			}

			MCTopic pTopic = MCServers.g_topicServer
					.GetTopicInfoByName(topicName);
			ArrayList childTopic = pTopic.m_arrayChildTopic;

			String szChild = null;
			int childCount = childTopic.size();
			for (int i = 0; i < childCount; i++) {
				szChild = (String) childTopic.get(i);
				String childKey = m_subscribeName + szChild;
				if (m_mapSubscribeGloalNo.containsKey(childKey)) {
					List<MCSubscribeGlobalNo> pChildSub = m_mapSubscribeGloalNo
							.get(childKey);
					int childMapCount = pChildSub.size();
					for (int j = 0; j < childMapCount; j++) {
						MCSubscribeGlobalNo pInfo = pChildSub.get(j);
						pdataset.appendRow();
						pdataset.updateString("TopicName", topicName);
						pdataset.updateString("", pInfo.m_senderName);
						pdataset.updateInt("MsgNo", (int) pInfo.m_senderNo);
					}
				}
			}
		}
		// 添加到事件一个新的事件上
		pEvent.putEventData(pdataset);
	}

	private void SavePubMsgNo(String szTopicName, String szSender,
			long currentNo) {
		MCTopic pTopic = MCServers.g_topicServer
				.GetTopicInfoByName(szTopicName);
		String szKey = m_subscribeName + szTopicName;
		synchronized (lockSubscribeGloalNo) {
			// 已有的
			if (m_mapSubscribeGloalNo.containsKey(szKey)) {
				List<MCSubscribeGlobalNo> pSub = m_mapSubscribeGloalNo
						.get(szKey);
				int count = pSub.size();
				for (int i = 0; i < count; i++) {
					MCSubscribeGlobalNo pInfo = pSub.get(i);
					if (pInfo.m_senderName.equals(szSender)) {
						pInfo.m_senderNo = (int) currentNo;
						if (pTopic.m_bReliableLevel <= 2) {
							return;
						}
						UpdateToFile(pInfo);
						return;
					}
				}
				// 新发送方
				MCSubscribeGlobalNo pInfo = new MCSubscribeGlobalNo();
				pInfo.m_senderName = szSender;
				pInfo.m_senderNo = (int) currentNo;
				pSub.add(pInfo);
				if (pTopic.m_bReliableLevel <= 2) {
					return;
				}
				int offset = AddToFile(szTopicName, pInfo);
				if (offset >= 0) {
					pInfo.m_fileOffset = offset;
				}
			}
			// 没有主题
			else {
				List<MCSubscribeGlobalNo> pSub = new ArrayList<MCSubscribeGlobalNo>();
				MCSubscribeGlobalNo pInfo = new MCSubscribeGlobalNo();
				pInfo.m_senderName = szSender;
				pInfo.m_senderNo = (int) currentNo;
				pSub.add(pInfo);
				if (pTopic.m_bReliableLevel <= 2) {
					return;
				}
				int offset = AddToFile(szTopicName, pInfo);
				if (offset >= 0) {
					pInfo.m_fileOffset = offset;
				}
				m_mapSubscribeGloalNo.put(szKey, pSub);
			}
		}
	}

	private boolean RemoveReplyMsg(String szTopic, String szPubName, long currentNo) {
		String szKey = m_subscribeName + szTopic;
		synchronized (lockSubscribeGloalNo) {
			if (m_mapSubscribeGloalNo.containsKey(szKey)) {
				List<MCSubscribeGlobalNo> pSub = m_mapSubscribeGloalNo
						.get(szKey);
				int count = pSub.size();
				for (int i = 0; i < count; i++) {
					MCSubscribeGlobalNo pInfo = pSub.get(i);
					if (pInfo.m_senderName.equals(szPubName)) {
						if ((int) currentNo <= pInfo.m_senderNo) {
							return true;
						}
						return false;
					}
				}
			}
		}
		return false;

	}

	private void PushMsgToUp(IEvent pEvent) {
		String szTopic = pEvent.getStringAttributeValue("88");// 获得主题名
		long nMsgType = pEvent.getIntegerAttributeValue("93");
		String szPubName = pEvent.getStringAttributeValue("95");
		long currentNo = pEvent.getIntegerAttributeValue("96");
		MCTopic pTopic = MCServers.g_topicServer
				.GetTopicInfoByName(szTopic);
		if (pTopic.m_bReliableLevel > 2 && nMsgType == 0)// 高可靠级别的保序动作
		{
			if (RemoveReplyMsg(szTopic, szPubName,currentNo)) {
				return;// 丢弃已经收到的消息
			}
			
		}
		String[] reply = pEvent.getStringArrayAttributeValue("90");
		String tmpFConnect = reply[4];
		int nFConnectID = Integer.parseInt(tmpFConnect);

		synchronized (lockSubscribeInfos) {
			if (!m_mapSubscribeInfos.containsKey(nFConnectID)) {
				
				synchronized (lockSubscribeIngInfos) {
					
					if (m_mapSubscribeIngInfos.containsKey(nFConnectID)) {
						MCSubscribeInfo pSub = m_mapSubscribeIngInfos
								.get(nFConnectID);						
						if (nMsgType != 1) {
							pSub.m_listSubing.add(pEvent);
						}else {
							pSub.m_listRebulding.add(pEvent);
						}
					} else{
						RelSend(MakeCancelSubscribeEvent(nFConnectID, szTopic,
								new MCFilter()));
					}
				}
				return;
			}

			MCSubscribeInfo pSub = m_mapSubscribeInfos.get(nFConnectID);

			
			if (!pSub.ContainTopicName(szTopic)) {
				return;
			}
			
			if (nMsgType == 2) {
				pSub.m_nStutas = 1;
				if (pSub.m_listRebulding.size() > 0) {
					int queueRebuildCount = pSub.m_listRebulding.size();
					List<IEvent> queue = pSub.m_listRebulding;
					for (int i = 0; i < queueRebuildCount; i++) {
						IEvent pPubEvent = queue.get(i);
						String szPubTopic = pPubEvent
								.getStringAttributeValue("88");
						String szQueuedPubName = pPubEvent.getStringAttributeValue("95");
						long queuedNo = pPubEvent.getIntegerAttributeValue("96");
						if (RemoveReplyMsg(szPubTopic, szQueuedPubName, queuedNo)) {
							//重复包
						}else {
							SavePubMsgNo(szPubTopic, szQueuedPubName, queuedNo);
							m_subcallBack.OnReceived(szPubTopic, pPubEvent);
						}
						
					}
					queue.clear();
				}
				return;
			} else {
				if (nMsgType == 1
						&& pSub.m_nStutas == 0) {
					pSub.m_listRebulding.add(pEvent);
					return;
				}	
				SavePubMsgNo(szTopic, szPubName, currentNo);
				m_subcallBack.OnReceived(szTopic, pEvent);
			}
		}

	}

	private int AddToFile(String topicName, MCSubscribeGlobalNo pInfo) {
		MCSubscribeFileNode node = new MCSubscribeFileNode();
		node.m_senderNo = pInfo.m_senderNo;
		node.m_subscriberName = m_subscribeName;
		node.m_senderName = pInfo.m_senderName;
		node.m_topicName = topicName;
		node.m_lastTime = System.currentTimeMillis();
		byte[] arrayOut = node.GetByteArray();
		long offset = 0;
		try {
			offset = m_GlobalFile.Append(arrayOut);
		} catch (IOException e) {
			MCServers.WriteLog(
					"MCSubscriber::AddToFile",
					""
							);
			return -1;
		}
		return (int) offset;
	}

	private void UpdateToFile(MCSubscribeGlobalNo pInfo) {
		if (pInfo.m_fileOffset < 0) {
			return;
		}
		// 发送方号码在节点中的偏移
		int updateOffset = pInfo.m_fileOffset + 348;
		byte[] writingArray = MCByteArrayUtil.intToByteArray(pInfo.m_senderNo);
		byte[] writingTimeArray = MCByteArrayUtil.longToByteArray(System
				.currentTimeMillis());
		try {
			m_GlobalFile.Write(writingArray, updateOffset);
			m_GlobalFile.Write(writingTimeArray, updateOffset + 4);
		} catch (IOException e) {
			MCServers
					.WriteLog(
							"MCSubscriber::UpdateToFile",
							"");
		}
	}

	private int LoadFromFile() {

		// 每个节点占360字节
		byte[] recvArray = new byte[360];
		int offset = 0;
		while (true) {
			try {
				if (m_GlobalFile.IsFileEnd()) {
					return 0;
				}
				long ret = m_GlobalFile.Read(recvArray, offset,
						recvArray.length);
				if (ret <= 0) {
					return 0;
				}
				MCSubscribeFileNode node = new MCSubscribeFileNode();
				node.SetFromByteArray(recvArray);
				MCSubscribeGlobalNo pInfo = new MCSubscribeGlobalNo();
				pInfo.m_senderNo = node.m_senderNo;
				pInfo.m_senderName = node.m_senderName;
				pInfo.m_fileOffset = offset;
				String szNodeKey = node.m_subscriberName + node.m_topicName;
				if (m_mapSubscribeGloalNo.containsKey(szNodeKey)) {
					List<MCSubscribeGlobalNo> pSub = m_mapSubscribeGloalNo
							.get(szNodeKey);
					pSub.add(pInfo);
				} else {
					List<MCSubscribeGlobalNo> pSub = new ArrayList<MCSubscribeGlobalNo>();
					pSub.add(pInfo);
					m_mapSubscribeGloalNo.put(szNodeKey, pSub);
				}
			} catch (IOException e) {

				return 0;
			}
			offset += 360;
		}

	}
}
