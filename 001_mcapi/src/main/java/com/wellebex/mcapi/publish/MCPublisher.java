package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.MCServers;
import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.interfaces.IPublisher;
import com.wellebex.mcapi.util.MCFile;
import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.mcapi.util.MCLogFactory;
import com.wellebex.mcapi.util.MCNet;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.mcapi.util.MCTopic;
import com.wellebex.mcapi.util.MCTranslate;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.common.share.event.CommonEvent_1;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MCPublisher implements IPublisher {

    public static final int IDENTITY_NAME_LENGTH = 32;
    public static final int MAX_MACADDRESS_LEN = 18;
    public static final int MAX_RAND_LEN = 4;
    public static final int MAX_BIZNAME_LEN = 58;
    public static final int MAX_FILTER_FIELDS = 16;
    public static final int MAX_FILTERFIELD_LEN = 63;

    private static final int SEND_TOPICNO_TIME = 120;
    
    private HashMap<String, MCPublishInfo> m_mapPublishInfo = null;
    private byte[] m_lockPubInfoMap = new byte[0];
    private int m_iMaxCacheCount = 0;
    private String m_strPubName = null;
    private boolean m_bNotInitFromFile;

    private long m_lRecodeTime[];
    private int m_iRecodeIndex;

    private HashMap<String, MCPubMsgFileNode> m_mapPubMsgNodes = null;
    private final byte[] m_lockPubFileNode = new byte[0];
    private MCFile m_PubMsgFile = null;
    private int m_iWriteNodeCount = 0;

    private final byte[] m_lock = new byte[0];

    private int m_iSendTopicNoCount = 0;
    private boolean m_bConnectionReset = false;

    private int m_iCurrenTime = 0;
    
    public HashMap<String, MCPublishInfo> getMapPublishInfo() {
		return m_mapPublishInfo;
	}

	public int getMaxCacheCount() {
		return m_iMaxCacheCount;
	}

	public void setMaxCacheCount(int m_iMaxCacheCount) {
		this.m_iMaxCacheCount = m_iMaxCacheCount;
	}

	public String getPubName() {
		return m_strPubName;
	}

	public void setPubName(String m_strPubName) {
		this.m_strPubName = m_strPubName;
	}

	public boolean IsInitFromFile() {
		return m_bNotInitFromFile;
	}

	public void setNotInitFromFile(boolean m_bNotInitFromFile) {
		this.m_bNotInitFromFile = m_bNotInitFromFile;
	}

	public long[] getRecodeTime() {
		return m_lRecodeTime;
	}

	public void setRecodeTime(long[] m_lRecodeTime) {
		this.m_lRecodeTime = m_lRecodeTime;
	}

	public int getRecodeIndex() {
		return m_iRecodeIndex;
	}

	public void setRecodeIndex(int m_iRecodeIndex) {
		this.m_iRecodeIndex = m_iRecodeIndex;
	}

	public HashMap<String, MCPubMsgFileNode> getMapPubMsgNodes() {
		return m_mapPubMsgNodes;
	}

	public void setMapPubMsgNodes(HashMap<String, MCPubMsgFileNode> m_mapPubMsgNodes) {
		this.m_mapPubMsgNodes = m_mapPubMsgNodes;
	}

	public MCFile getPubMsgFile() {
		return m_PubMsgFile;
	}

	public void setPubMsgFile(MCFile m_PubMsgFile) {
		this.m_PubMsgFile = m_PubMsgFile;
	}

	public int getWriteNodeCount() {
		return m_iWriteNodeCount;
	}

	public void setWriteNodeCount(int m_iWriteNodeCount) {
		this.m_iWriteNodeCount = m_iWriteNodeCount;
	}

	public int getSendTopicNoCount() {
		return m_iSendTopicNoCount;
	}

	public void setSendTopicNoCount(int m_iSendTopicNoCount) {
		this.m_iSendTopicNoCount = m_iSendTopicNoCount;
	}

	public boolean isConnectionReset() {
		return m_bConnectionReset;
	}

	public void setConnectionReset(boolean m_bConnectionReset) {
		this.m_bConnectionReset = m_bConnectionReset;
	}

	public int getCurrenTime() {
		return m_iCurrenTime;
	}

	public void setCurrenTime(int m_iCurrenTime) {
		this.m_iCurrenTime = m_iCurrenTime;
	}

	@Override
	public int PubMsg(String topicName, IDataset dataset, int time)
			throws MCPublishException {

		if(topicName == null || topicName.length() <= 0)
		{
			MCServers.WriteLog("CPublisher::PubMsg", "");
			return -111;
		}
		
		MCTopic topic = MCServers.g_topicServer.GetTopicInfoByName(topicName);
		if (topic == null) {
			MCServers.WriteLog("CPublisher::PubMsg", "");
			return -112;
		}

		MCPublishInfo publishInfo = null;
		synchronized (m_lockPubInfoMap) {
			if (m_mapPublishInfo.containsKey(topic.m_szTopicName)) {
				publishInfo = m_mapPublishInfo.get(topic.m_szTopicName);
			} else {
				publishInfo = new MCPublishInfo(topic.m_szTopicName);
				if (publishInfo != null) {
					if (topic.m_bReliableLevel > 2) {
						publishInfo.setCurrentMsgNo(GetMsgNoFromFile(topic.m_szTopicName));
						publishInfo.SetMaxQueueLen(getMaxCacheCount(),topic.m_szTopicName,MCServers.g_CacheFileDir,publishInfo.getCurrentMsgNo() - 1);
					} else {
						publishInfo.SetMaxQueueLen(getMaxCacheCount(),null,MCServers.g_CacheFileDir,0);
						publishInfo.setCurrentMsgNo(GetMsgNoFromFile(topic.m_szTopicName));
					}
					m_mapPublishInfo.put(topic.m_szTopicName, publishInfo);
				}
			}
		}
		
		if(publishInfo == null)
		{
			MCServers.WriteLog("CPublisher::PubMsg", "");
			return -113;
		}
		
		boolean bcall1000 = false;
		int iret = 0;

		if (publishInfo.getBusinessVerify() == 0) {
			try {
				iret = this.GetVerifyFromSvr(topic.m_szTopicName, time);
			} catch (T2SDKException e) {
			}

			if (iret <= 0) {
				MCServers.WriteLog("CPublisher::PubMsg", "");
				return iret;
			}
			publishInfo.setBusinessVerify(iret);
			bcall1000 = true;
		}

		if (dataset.getRowCount() == 1) {
			MCFilter filter = CheckFilter(dataset, topic);
			if (filter == null) {
				MCServers.WriteLog("CPublisher::PubMsg", "");
				return -115;
			}
			iret = PubOnePack(topic, filter, dataset, publishInfo, time, false, bcall1000, false);
		}
		else if (dataset.getRowCount() == 0) {
			MCServers.WriteLog("CPublisher::PubMsg", "");
			return -115;

		} else {
			// several rows are published one by one, each as its own single-row dataset
			int per_time = time / dataset.getRowCount();
			if (per_time < 100) 
				per_time = 100;
			
			dataset.beforeFirst();
			while (dataset.hasNext()) {
				dataset.next();

				IDataset PubDataSet = DatasetService.getDefaultInstance().getDataset();
				for (int i = 0; i < dataset.getColumnCount(); ++i) {
					PubDataSet.addColumn(dataset.getColumnName(i + 1),dataset.getColumnType(i + 1));
				}
				PubDataSet.appendRow();
				for(int i = 0; i < dataset.getColumnCount(); ++i)
				{
					if(dataset.getColumnType(i + 1) != 'R')
					{
						PubDataSet.updateString(i + 1, dataset.getString(i + 1));
					}else{
						PubDataSet.updateByteArray(i + 1, dataset.getByteArray(i + 1));
					}
				}
				
				MCFilter filter = CheckFilter(PubDataSet, topic);
				if (filter == null) {
					MCServers.WriteLog("CPublisher::PubMsg", "");
					iret = -115;
				} else {
					iret = PubOnePack(topic, filter, PubDataSet, publishInfo, per_time, true, bcall1000, false);
					if (bcall1000 == true) {
						bcall1000 = false;
					}
				}
			}
		}

		return iret;
	}

	public MCPublisher(String strAppGroupName,int iMaxCacheCount,boolean bForceNew) throws MCPublishException {
		// param init
		this.setCurrenTime(0);
		this.setConnectionReset(false);
		this.setSendTopicNoCount(0);
		this.setPubMsgFile(null);
		this.setWriteNodeCount(0);

		this.m_mapPublishInfo = new HashMap<String, MCPublishInfo>();
		this.m_mapPubMsgNodes = new HashMap<String, MCPubMsgFileNode>();

		this.m_lRecodeTime = new long[100];
		this.setRecodeIndex(0);

		if (iMaxCacheCount < 50) {
			iMaxCacheCount = 50;
		} else if (iMaxCacheCount > 1000) {
			iMaxCacheCount = 1000;
		}

		this.setMaxCacheCount(iMaxCacheCount);
		
		this.setNotInitFromFile(false);
		try {
			setPubName(this.GetPubNameFromFile(strAppGroupName, bForceNew));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (!this.IsInitFromFile()) {
			try {
				RecoveMsgNo(); // maxno,topic.
			} catch (IOException e) {
				throw new MCPublishException("");
			} catch (ClassNotFoundException e) {
				throw new MCPublishException("");
			}

			try {
				InitFromFile();// stage, reliabillevel, localno
			} catch (MCPublishException e) {
				throw new MCPublishException("");
			}
		}
		else
		{
			// a new publisher name was created, so the old cache files are dropped
			File directory = new File(MCServers.g_CacheFileDir + "/");
			File files[] = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					{
						String str = MCServers.g_CacheFileDir + "/" + files[i].getName();
						if(str.contains("CacheMesage"))
						{
							files[i].delete();
						}
						if(str.contains("") == true)
						{
							files[i].delete();
						}
					}
				}
			}
		}
	}

	public void SendLastMsg() throws MCPublishException {
		
		Iterator<MCPublishInfo> itror = null;
		MCPublishInfo publishinfo = null;
		itror = this.m_mapPublishInfo.values().iterator();
		while (itror.hasNext()) {
			publishinfo = itror.next();

			if (publishinfo.getPubFile() == null) {
				continue;
			}
			
			publishinfo.setCurrentMsgNo(publishinfo.getPubFile().getInitMaxMsgNo() + 1);
			boolean bcall1000 = false;
			if (publishinfo.getPubFile().getMapMsgToFile().size() > 0) {
				if (publishinfo.getBusinessVerify() == 0) {
					int ret = -1;
					try {
						ret = this.GetVerifyFromSvr(publishinfo.getTopicName(),1000);
					} catch (T2SDKException e) {
						MCServers.WriteLog("MCPublisher:SendLastMsg", "");
					}

					if (ret <= 0)
						continue;

					publishinfo.setBusinessVerify(ret);

					MCTopic topicinfo = null;
					topicinfo = MCServers.g_topicServer.GetTopicInfoByName(publishinfo.getTopicName());
					if (topicinfo.m_bReliableLevel <= 2)
						bcall1000 = true;
				}
				int iterror = 0;
				int iNo = publishinfo.getPubFile().getMapMsgToFile().size();
				Iterator<Integer> iterm = publishinfo.getPubFile().getMapMsgToFile().keySet().iterator();
				int ifirstnodeno = 0;
				if (iterm.hasNext()) {
					ifirstnodeno = iterm.next();
				}
				int localwincount = ifirstnodeno;
				while (iterror < iNo) {
					if (publishinfo.getPubFile().getMapMsgToFile().containsKey(localwincount)) {
						int j = localwincount;
						IEvent pEvent = null;
						try {
							pEvent = publishinfo.getPubFile().GetMsg(j,publishinfo.getTopicName());
						} catch (IOException e) {
							throw new MCPublishException("");
						} catch (ClassNotFoundException e) {
							throw new MCPublishException("");
						} catch (Exception e) {
							throw new MCPublishException("");
						}

						if (pEvent != null) {
							if (bcall1000 == true) {
								pEvent.setIntegerAttributeValue("99", 1);
								bcall1000 = false;
							}
							int iRet = -1;
							try {
								iRet = publishinfo.PushMsg(pEvent, 1000,this.getCurrenTime(), false, false);
							} catch (InterruptedException e) {
								throw new MCPublishException("");
							} catch (IOException e) {
								throw new MCPublishException("");
							}

							if (iRet == 0) {
								try {
									this.RelSend(pEvent);
								} catch (T2SDKException e) {
									try {
										MCLogFactory.WirteLog("SendLastMsg", "");
									} catch (IOException e1) {
									}
								}
							}
							iterror++;
						} else {
							// placeholder for a message that can no longer be read from the cache
							IEvent pNoEvent = ContextUtil.getServiceContext().getEventFactory().getEventByAlias("-1", 0);
							pNoEvent.setIntegerAttributeValue("96", localwincount);
							pNoEvent.setIntegerAttributeValue("5", -1);

							try {
								publishinfo.PushMsg(pNoEvent, 1000,this.getCurrenTime(), false, false);
							} catch (InterruptedException e) {
								throw new MCPublishException("");
							} catch (IOException e) {
								throw new MCPublishException("");
							}
						}
					}
					localwincount++;
				}
			}
		}
	}

	public void OnRecive(byte[] recvMsgEvent, int length) throws Exception {
		IEvent pMsg = null;
		byte[] abuffer = new byte[length];
		if (recvMsgEvent != null) {
			System.arraycopy(recvMsgEvent, 0, abuffer, 0, Math.min(length, recvMsgEvent.length));
		}
		pMsg = new CommonEvent_1(abuffer, Charset.defaultCharset().displayName());

		int msgType = (int) pMsg.getIntegerAttributeValue("5");
		int subType = (int) pMsg.getIntegerAttributeValue("3");
		if ((msgType == 620704 && subType == Integer.parseInt("1")) ||(msgType == 620711 && subType == Integer.parseInt("0"))) {
			if (MCServers.g_publishQueue != null) {
				MCServers.g_publishQueue.add(pMsg);
			}
		}
	}

	public void RecvFunc(IEvent pMsg) throws MCPublishException {
		if (pMsg == null) {
			return;
		}

		int msgType = (int) pMsg.getIntegerAttributeValue("5");
		int subType = (int) pMsg.getIntegerAttributeValue("3");

		if (msgType == 620711) {
			this.DealRebulidMsg(pMsg);
			return;
		}

		// only publish responses are handled below
		if (!(msgType == 620704 && subType == Integer.parseInt("1"))) {
			return;
		}

		long messageNo = pMsg.getIntegerAttributeValue("96");
		String strTopicName = pMsg.getStringAttributeValue("88");

		MCTopic topicinfo = MCServers.g_topicServer.GetTopicInfoByName(strTopicName);
		if (topicinfo.m_bReliableLevel < 2)
	 		return;

		MCPublishInfo publishinfo = null;
		synchronized (this.m_lockPubInfoMap) {
			if (this.getMapPublishInfo().containsKey(strTopicName)) {
				publishinfo = this.getMapPublishInfo().get(strTopicName);
			}
		}

		if (pMsg.hasAttribute("7")) {
			int iReturnCode = pMsg.getReturnCode();
			if (iReturnCode == 0) {
			} else if (iReturnCode == -3) {
			} else {
				return;
			}
		}

		if (publishinfo != null) {
			synchronized (publishinfo.m_lockWin) {
				// ACK!!!!
				int iret = -1;
				try {
					iret = publishinfo.AckMsgNo((int) messageNo);
					this.SaveMsgNoForLevel34(pMsg);
				} catch (IOException e) {
					throw new MCPublishException("");
				}

				if (iret == 0) {
					if (publishinfo.getSendQueue() != null && !this.isConnectionReset())
					{
						int canusecount = publishinfo.GetFreeWindowsCount();
						if (canusecount > 0)
						{
							int iUse = 0;
							while (iUse < canusecount) {

								IEvent pEvent = (IEvent) publishinfo.getSendQueue().Pop();
								if (pEvent == null) {
									break;
								}

								int iTopicStatus = (int) pEvent.getIntegerAttributeValue("5");
								if (iTopicStatus == -1) {
									// placeholder for a missing message: only the window slot is consumed
									publishinfo.getSendWindows()[publishinfo.getSendWinEndIndex()].Reset();
									publishinfo.setSendWinEndIndex((short)((publishinfo.getSendWinEndIndex() + 1) % 33));
									iUse++;
								} else if (iTopicStatus == -2) {
									continue;
								} else {
									publishinfo.getSendWindows()[publishinfo.getSendWinEndIndex()].setEvent(pEvent);
									publishinfo.getSendWindows()[publishinfo.getSendWinEndIndex()].setMsgTime(this.getCurrenTime());
									publishinfo.setSendWinEndIndex((short) ((publishinfo.getSendWinEndIndex() + 1) % 33));
									this.SaveMsgNo(pEvent);
									try {
										this.RelSend(pEvent);
									} catch (T2SDKException e) {
										try {
											MCLogFactory.WirteLog("RecvFunc", "");
										} catch (IOException e1) {
										}
									}
									iUse++;
								}
							}
						}
					}
				}
			}
		}
	}

	public void TimeFunc() throws MCPublishException {
		this.setCurrenTime(this.getCurrenTime() + 1);

		boolean iconnok = false;
		synchronized (this.m_lockPubInfoMap) {
			if (this.getMapPublishInfo().size() > 0) {

				Iterator<MCPublishInfo> itpubinfoList = null;
				MCPublishInfo pPublishinfo = null;
				itpubinfoList = this.getMapPublishInfo().values().iterator();

				while (itpubinfoList.hasNext()) {
					pPublishinfo = itpubinfoList.next();

					// after a connection reset every message still in the window is sent again
					if (this.isConnectionReset()) {
						synchronized (pPublishinfo.m_lockWin) {
							int flag1 = pPublishinfo.getSendWinFirstIndex();
							int iCount = 0;
							while (iCount < 33) {
								int index1 = (flag1 + iCount) % 33;
								if (pPublishinfo.getSendWindows()[index1].getEvent() != null) {
									try {
										this.RelSend(pPublishinfo.getSendWindows()[index1].getEvent());
									} catch (T2SDKException e) {
										try {
											MCLogFactory.WirteLog("TimeFunc", "");
										} catch (IOException e1) {
										}
									}
								}
								iCount++;
							}
						}

						iconnok = true;
					} else {
						synchronized (pPublishinfo.m_lockWin) {
							int k = 0;
							while (k < 33) {
								int flag1 = (pPublishinfo.getSendWinFirstIndex() + k) % 33;
								if (pPublishinfo.getSendWindows()[flag1].getEvent() == null) {
									k++;
									continue;
								}

								IEvent pEvent = pPublishinfo.getSendWindows()[flag1].getEvent();
								if ((this.getCurrenTime() - pPublishinfo.getSendWindows()[flag1].getMsgTime()) > 5) {
									try {
										this.RelSend(pEvent);
									} catch (T2SDKException e) {
									}
								}
								k++;
							}
						}
					}
				}
			} else {
				iconnok = true;
			}
		}

		if (this.isConnectionReset() && iconnok == true) {
			this.setConnectionReset(false);
		}

		this.setSendTopicNoCount(this.getSendTopicNoCount()+1);
		if (this.getSendTopicNoCount()	== SEND_TOPICNO_TIME) {
			this.SendAllTopicNo();
			this.setSendTopicNoCount(0);
		}
	}

	public void Destroy() {
		return;
	}

	private int PubOnePack(MCTopic topic, MCFilter filter, IDataset dataset,MCPublishInfo pPublishInfo, int iTime, boolean bbatch, boolean bcall1000,boolean bstart) throws MCPublishException {

		IEvent pMsg = MakePubMsg(topic, filter, pPublishInfo);
		if (pMsg == null) {
			return -114;
		}

		if (bstart) {
			pMsg.setStringAttributeValue("52", "start ");
		}

		pMsg.putEventData(dataset);

		if (bcall1000 == true && topic.m_bReliableLevel <= 2) {
			pMsg.setIntegerAttributeValue("99", 1);
		}

		if (topic.m_bReliableLevel >= 2) {
			int iRet = -1;
			try {
				iRet = pPublishInfo.PushMsg(pMsg, iTime,this.getCurrenTime(), bbatch, true);
			} catch (InterruptedException e) {
			} catch (IOException e) {
			}

			if (iRet == 0) {
				this.SaveMsgNo(pMsg);
				try {
					this.RelSend(pMsg);
				} catch (T2SDKException e) {
					try {
						MCLogFactory.WirteLog("PubOnePack", "");
					} catch (IOException e1) {
					}
				}
			}
			else if (iRet < 0) {
				MCServers.WriteLog("CPublisher::PubOnePack", "");
				return iRet;
			}
			return 0;
		} else {
			synchronized (pPublishInfo.m_lockSeqNo) {
				// the message id is assigned, the message sent and the sequence advanced under one lock
				pPublishInfo.GetMsgId(pMsg);
				this.SaveMsgNo(pMsg);
				try {
					this.RelSend(pMsg);
				} catch (T2SDKException e) {
				}
				pPublishInfo.IncreaseSeqNo();
			}
			return 0;
		}
	}

	private void RelSend(IEvent pInfo) throws T2SDKException {
		this.setSendTopicNoCount(0);
		MCT2sdkServer.AsySend(pInfo);
	}

	private IEvent SendRecvMsg(IEvent pInfo, int iTime) throws T2SDKException {
		return MCT2sdkServer.SynSendRecv(pInfo, iTime);
	}

	private void InitFromFile() throws MCPublishException {
		File directory = new File(MCServers.g_CacheFileDir + "/");
		File files[] = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) {
				String str = MCServers.g_CacheFileDir + "/" + files[i].getName();
				if (str.contains("-CacheMesageindex") == true)
				{
					// the topic name is the part of the file name before the index suffix
					int iend = str.indexOf("-CacheMesageindex");
					int istart = str.indexOf(files[i].getName());
					
					String topicName = files[i].getName().substring(0, iend - istart);
					if(MCServers.g_topicServer == null)
					{
						throw new MCPublishException("");
					}
					
					MCTopic sysTopic = MCServers.g_topicServer.GetTopicInfoByName(topicName);
					if (sysTopic != null) {
						MCPublishInfo publishinfo = new MCPublishInfo(topicName);
						if (publishinfo != null) {
							if (sysTopic.m_bReliableLevel > 2) {
								publishinfo.setCurrentMsgNo(GetMsgNoFromFile(sysTopic.m_szTopicName));
								publishinfo.SetMaxQueueLen(this.getMaxCacheCount(),sysTopic.m_szTopicName,MCServers.g_CacheFileDir,publishinfo.getCurrentMsgNo() - 1);
							} else {
								publishinfo.SetMaxQueueLen(this.getMaxCacheCount(), null, MCServers.g_CacheFileDir, 0);
								publishinfo.setCurrentMsgNo(GetMsgNoFromFile(sysTopic.m_szTopicName));
							}

							this.m_mapPublishInfo.put(sysTopic.m_szTopicName, publishinfo);
						}
					}
				}
			}
		}
	}

	private String GetPubNameFromFile(String strBizGroupName,boolean bCreate) throws IOException {
		MCFile file = new MCFile();
		int iret = 0;
		if (file.Open(MCServers.g_CacheFileDir + "/PublishName.dat") == true) {
			byte[] bName = new byte[MAX_BIZNAME_LEN];
			iret = (int) file.Read(bName, 0, bName.length);

			if (iret > 0) {
				String strName = new String(bName);
				if (strName.contains(strBizGroupName) && bCreate == false) {
					String sorder[] = strName.split("");
					return sorder[0];

				}
			}
			file.Close();
		}

		this.setNotInitFromFile(true);
		// new name: group name, MAC address and a random suffix
		StringBuffer sbname = new StringBuffer();
		sbname.delete(0, sbname.length());
		
		sbname.append(strBizGroupName);
		sbname.append('\u0002');
		sbname.append(GetMacAddress());
		sbname.append('\u0002');
		Random random = new Random();
		for (int i = 0; i < MAX_RAND_LEN; ++i) {
			char ch = (char) (random.nextInt() % 128);
			if (ch == '\0') 
				ch = '\u0001';	
			
			sbname.append(ch);
		}

		if (file.Create(MCServers.g_CacheFileDir + "/PublishName.dat") == true) {
			file.Append(sbname.toString().getBytes());
			file.Close();
		}

		return sbname.toString();
	}

	private String GetMacAddress() throws IOException {
		List<String> macList = null;
		String macAddress = null;
		macList = MCNet.getMacAddress();
		if (macList.size() > 0) {
			macAddress = macList.get(0);
		}

		return macAddress;
	}

	private MCFilter CheckFilter(IDataset dataset, MCTopic topic) {
		if (dataset == null) {
			return null;
		}

		MCFilter filter = new MCFilter();
		for (int i = 0; i < MAX_FILTER_FIELDS; i++) {
			if (topic.m_szFilterFilelds[i] == null || topic.m_szFilterFilelds[i].length() <= 0)
				return filter;

			String strValue = dataset.getString(topic.m_szFilterFilelds[i]);
			if (strValue == null || strValue.length() <= 0) {
				return null;
			} else if (strValue.length() > MAX_FILTERFIELD_LEN) {
				return null;
			} else {
				filter.SetFilter(topic.m_szFilterFilelds[i], strValue);
			}
		}
		return filter;
	}

	@SuppressWarnings("unused")
	private boolean CheckFilter(MCFilter filter, MCTopic topic) {
		for (int i = 0; i < MAX_FILTER_FIELDS; i++) {
			if (topic.m_szFilterFilelds[i] == null || topic.m_szFilterFilelds[i].length() <= 0) {
				return true;
			}

			String strValue = filter.GetFilterValue(topic.m_szFilterFilelds[i]);
			if (strValue == null || strValue.length() <= 0) {
				return false;
			} else if (strValue.length() > MAX_FILTERFIELD_LEN) {
				return false;
			}
		}
		return true;
	}

	private int GetVerifyFromSvr(String cstrTopic, int iTime) throws T2SDKException {
		IEvent pMsg = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(620710), 0);
		pMsg.setStringAttributeValue("95", this.getPubName());
		pMsg.setStringAttributeValue("88", cstrTopic);

		IEvent pRet = this.SendRecvMsg(pMsg, iTime);


		if (pRet.hasAttribute("7")) {
			int iReturnCode = pRet.getReturnCode();
			if (iReturnCode == 0) {
			} else {
				if (pRet.getEventDatas().getDatasetCount() > 0) {
					pRet.getEventDatas().getDataset(0);
				}
				return iReturnCode;
			}
		}

		return (int) pRet.getIntegerAttributeValue("97");
	}

	private IEvent MakePubMsg(MCTopic topic, MCFilter filter,MCPublishInfo pPublishInfo) {
		IEvent pMsg = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(620704), 0);
		pMsg.setStringAttributeValue("95", this.getPubName());
		pMsg.setStringAttributeValue("88", topic.m_szTopicName);
		pMsg.setIntegerAttributeValue("87", topic.m_TopicNo);
		pMsg.setIntegerAttributeValue("97", pPublishInfo.getBusinessVerify());

		pMsg.setIntegerAttributeValue("13", topic.m_bIssuePriority);
		String[] topics = new String[MAX_FILTER_FIELDS];
		for (int i = 0; i < MAX_FILTER_FIELDS; i++) {
			if (topic.m_szFilterFilelds[i] == null || topic.m_szFilterFilelds[i].length() <= 0)
				break;
			topics[i] = filter.GetFilterValue(topic.m_szFilterFilelds[i]);
		}

		pMsg.setStringArrayAttributeValue("94", topics);
		return pMsg;
	}

	private IEvent MakePubMsg(MCTopic topic, MCFilter filter,IDataset dataset,MCPublishInfo pPublishInfo) {
		IEvent pMsg = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(620704), 0);
		pMsg.setStringAttributeValue("95", this.getPubName());
		pMsg.setStringAttributeValue("88", topic.m_szTopicName);
		pMsg.setIntegerAttributeValue("87", topic.m_TopicNo);
		pMsg.setIntegerAttributeValue("97", pPublishInfo.getBusinessVerify());
		pMsg.putEventData(dataset);

		pMsg.setIntegerAttributeValue("13", topic.m_bIssuePriority);
		String[] topics = new String[MAX_FILTER_FIELDS];
		for (int i = 0; i < MAX_FILTER_FIELDS; i++) {
			if (topic.m_szFilterFilelds[i] == null || topic.m_szFilterFilelds[i].length() <= 0)
				break;
			topics[i] = filter.GetFilterValue(topic.m_szFilterFilelds[i]);
		}

		pMsg.setStringArrayAttributeValue("94", topics);
		return pMsg;
	}

	private void DealRebulidMsg(IEvent pMsg) throws MCPublishException {

		String cstrFromAppGroup = null;
		if (pMsg.getStringArrayAttributeValue("95") != null && pMsg.getStringArrayAttributeValue("95").length >= 2) {
			cstrFromAppGroup = pMsg.getStringArrayAttributeValue("95")[1];
		}

		long re_msg_no = pMsg.getIntegerAttributeValue("96");

		String[] arr = new String[1];
		arr = pMsg.getStringArrayAttributeValue("96");
		long rebuild_msg_no = 0;
		if (arr != null && arr.length >= 2 && arr[1] != null) {
			rebuild_msg_no = Long.parseLong(arr[1]);
		}
		String strtopic = pMsg.getStringAttributeValue("88");

		MCPublishInfo info = null;
		synchronized (this.m_lockPubInfoMap) {
			if (this.getMapPublishInfo().containsKey(strtopic)) {
				info = this.getMapPublishInfo().get(strtopic);
			}
		}

		if (info != null && re_msg_no != 0) {
			// a range never reaches beyond the last message number handed out
			long last_msg_no = info.getCurrentMsgNo() - 1;
			if (rebuild_msg_no > last_msg_no) {
				rebuild_msg_no = last_msg_no;
			}
			if (re_msg_no > 0 && rebuild_msg_no != 0 && rebuild_msg_no != re_msg_no && rebuild_msg_no >= re_msg_no) {
				// a range of messages is requested
				IEvent pignoEvent = null;
				for (long ireturn = re_msg_no;ireturn <= rebuild_msg_no;ireturn++) {
					try {
						pignoEvent = info.GetMsgFromFile(ireturn,strtopic);
					} catch (IOException e) {
						throw new MCPublishException("DealRebulidMsg\ufffd\ufffdGetMsgFromFile\u02a7\ufffd\ufffd:IOException");
					} catch (ClassNotFoundException e) {
						throw new MCPublishException("DealRebulidMsg\ufffd\ufffdGetMsgFromFile\u02a7\ufffd\ufffd:ClassNotFoundException");
					} catch (Exception e) {
						throw new MCPublishException("DealRebulidMsg\ufffd\ufffdGetMsgFromFile\u02a7\ufffd\ufffd:Exception");
					}

					if (pignoEvent != null) {
						pignoEvent.setEventType(1);
						pignoEvent.setStringAttributeValue("3", "1");
						pignoEvent.setIntegerAttributeValue("5", 620711);
						pignoEvent.setStringAttributeValue("88", strtopic);
						pignoEvent.setIntegerAttributeValue("96", ireturn);
						pignoEvent.setReturnCode(-1);
						pignoEvent.setIntegerAttributeValue("19", -1);
						pignoEvent.setStringAttributeValue("20", "No Msg For Rebulid");

						try {
							this.RelSend(pignoEvent);
						} catch (T2SDKException e) {
							throw new MCPublishException("DealRebulidMsg\ufffd\ufffdRelSend\u02a7\ufffd\ufffd");
						}
					} else {
						IEvent pResEvent = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(620711), 1);

						if (cstrFromAppGroup != null) {
							String[] arr1 = new String[2];
							arr1[0] = pMsg.getStringArrayAttributeValue("95")[0];
							arr1[1] = cstrFromAppGroup;
							pResEvent.setStringArrayAttributeValue("95", arr1);
						}
						pResEvent.setStringArrayAttributeValue("9",pMsg.getStringArrayAttributeValue("10"));
						try {
							this.RelSend(pResEvent);
						} catch (T2SDKException e) {
							throw new MCPublishException("DealRebulidMsg\ufffd\ufffdRelSend\u02a7\ufffd\ufffd");
						}
					}
				}
				return;
			}

			// a single message is requested
			IEvent pignoEvent = null;
			try {
				pignoEvent = info.GetMsgFromFile(re_msg_no, strtopic);
			} catch (IOException e) {
				throw new MCPublishException("DealRebulidMsg\ufffd\ufffdGetMsgFromFile\u02a7\ufffd\ufffd:IOException");
			} catch (ClassNotFoundException e) {
				throw new MCPublishException("DealRebulidMsg\ufffd\ufffdGetMsgFromFile\u02a7\ufffd\ufffd:ClassNotFoundException");
			} catch (Exception e) {
				throw new MCPublishException("DealRebulidMsg\ufffd\ufffdGetMsgFromFile\u02a7\ufffd\ufffd:Exception");
			}

			if (pignoEvent == null) {
				pMsg.changeToresponse();
				pMsg.setReturnCode(-1);
				pMsg.setErrorCode("19", String.valueOf(-1));
				pMsg.setStringAttributeValue("20", "No Msg For Rebulid");

				try {
					this.RelSend(pMsg);
				} catch (T2SDKException e) {
					throw new MCPublishException("DealRebulidMsg\ufffd\ufffdRelSend\u02a7\ufffd\ufffd");
				}

			} else {

				int emtype = (int) pignoEvent.getIntegerAttributeValue("5");

				pignoEvent.setIntegerAttributeValue("5", 620711);
				pignoEvent.setStringAttributeValue("3", "1");

				if (cstrFromAppGroup != null) {
					String[] arr1 = new String[2];
					arr1[0] = pMsg.getStringArrayAttributeValue("95")[0];
					arr1[1] = cstrFromAppGroup;
					pignoEvent.setStringArrayAttributeValue("95", arr1);
				}
				pignoEvent.setStringArrayAttributeValue("9",pMsg.getStringArrayAttributeValue("10"));

				try {
					this.RelSend(pignoEvent);
				} catch (T2SDKException e) {
					throw new MCPublishException("DealRebulidMsg\ufffd\ufffdRelSend\u02a7\ufffd\ufffd");
				}
			}
			return;
		}

		pMsg.changeToresponse();
		pMsg.setReturnCode(-1);
		pMsg.setErrorCode("19", String.valueOf(-1));
		pMsg.setStringAttributeValue("20", "Error Request Msg");

		try {
			this.RelSend(pMsg);
		} catch (T2SDKException e) {
			try {
				MCLogFactory.WirteLog("DealRebulidMsg", "DealRebulidMsg\ufffd\ufffdRelSend\u02a7\ufffd\ufffd");
			} catch (IOException e1) {
			}
		}
	}

	private void SaveMsgNoForLevel34(IEvent pMsg) throws MCPublishException {
		String strTopicName = pMsg.getStringAttributeValue("88");

		MCTopic topicinfo = MCServers.g_topicServer.GetTopicInfoByName(strTopicName);
		if (topicinfo.m_bReliableLevel < 3) {
			return;
		}

		int iMsgNo = (int) pMsg.getIntegerAttributeValue("96");

		synchronized (this.m_lock) {
			if (this.getPubMsgFile() == null) {
				MCFile pFile = new MCFile();
				boolean bCreate = false;
				try {
					bCreate = pFile.Create(MCServers.g_CacheFileDir + "");
				} catch (IOException e) {
					throw new MCPublishException("");
				}

				if (bCreate) {
					this.setPubMsgFile(pFile);
					this.setWriteNodeCount(0);
				} else {
					return;
				}
			}

			MCPubMsgFileNode pNode = null;
			boolean bWrite = false;
			if (this.getMapPubMsgNodes().containsKey(strTopicName)) {
				pNode = this.getMapPubMsgNodes().get(strTopicName);
				if (pNode.getMsgNo() >= iMsgNo) {
					// an older or already stored number is ignored
					return;
				}
				pNode.setMsgNo(iMsgNo);

			} else {
				pNode = new MCPubMsgFileNode();
				int iSize = 0;
				try {
					iSize = MCTranslate.ObjectToByte(pNode).length;
				} catch (IOException e) {
					throw new MCPublishException("SaveMsgNoForLevel34\ufffd\ufffdObjectToByte\u02a7\ufffd\ufffd");
				}
				pNode.setTopicName(strTopicName);
				pNode.setFileOffset(this.getWriteNodeCount() * iSize);
				pNode.setMsgNo(iMsgNo);
				pNode.setTopicLevel(topicinfo.m_bReliableLevel);
				bWrite = true;

				this.getMapPubMsgNodes().put(pNode.getTopicName(), pNode);
			}

			byte[] bytes = null;
			try {
				bytes = MCTranslate.ObjectToByte(pNode);
			} catch (IOException e) {
				throw new MCPublishException("SaveMsgNoForLevel34\ufffd\ufffdObjectToByte\u02a7\ufffd\ufffd");
			}

			if (!bWrite) {
				try {
					this.getPubMsgFile().Write(bytes, pNode.getFileOffset());
				} catch (IOException e) {
					throw new MCPublishException("");
				}
			} else {
				try {
					if (this.getPubMsgFile().Write(bytes, pNode.getFileOffset())) {
						this.setWriteNodeCount(this.getWriteNodeCount()+1);
					}
				} catch (IOException e) {
					throw new MCPublishException("");
				}
			}

			return;
		}
	}

	private void SaveMsgNo(IEvent pMsg) throws MCPublishException {
		String strTopicName = pMsg.getStringAttributeValue("88");

		MCTopic topicinfo = MCServers.g_topicServer.GetTopicInfoByName(strTopicName);
		if (topicinfo.m_bReliableLevel > 2) {
			return;
		}

		int iMsgNo = (int) pMsg.getIntegerAttributeValue("96");

		synchronized (this.m_lock) {
			if (this.getPubMsgFile() == null) {
				MCFile pFile = new MCFile();

				boolean bCreate = false;
				try {
					bCreate = pFile.Create(MCServers.g_CacheFileDir + "");
				} catch (IOException e) {
					throw new MCPublishException("");
				}

				if (bCreate) {
					this.setPubMsgFile(pFile);
					this.setWriteNodeCount(0);
				} else {
					return;
				}
			}

			MCPubMsgFileNode pNode = null;

			boolean bWrite = false;
			if (this.getMapPubMsgNodes().containsKey(strTopicName)) {
				pNode = this.getMapPubMsgNodes().get(strTopicName);
				if (pNode.getMsgNo() >= iMsgNo) {
					// an older or already stored number is ignored
					return;
				}
				pNode.setMsgNo(iMsgNo);

			} else {
				pNode = new MCPubMsgFileNode();
				int iSize = 0;
				try {
					iSize = MCTranslate.ObjectToByte(pNode).length;
				} catch (IOException e) {
					throw new MCPublishException("SaveMsgNo\ufffd\ufffdObjectToByte\u02a7\ufffd\ufffd");
				}
				pNode.setTopicName(strTopicName);
				pNode.setFileOffset(this.getWriteNodeCount() * iSize);
				pNode.setMsgNo(iMsgNo);
				pNode.setTopicLevel(topicinfo.m_bReliableLevel);
				bWrite = true;

				this.getMapPubMsgNodes().put(pNode.getTopicName(), pNode);
			}

			byte[] bytes = null;
			try {
				bytes = MCTranslate.ObjectToByte(pNode);
			} catch (IOException e) {
				throw new MCPublishException("SaveMsgNo\ufffd\ufffdObjectToByte\u02a7\ufffd\ufffd");
			}

			if (!bWrite) {
				try {
					this.getPubMsgFile().Write(bytes, pNode.getFileOffset());
				} catch (IOException e) {
					throw new MCPublishException("");
				}
			} else {
				try {
					if (this.getPubMsgFile().Write(bytes, pNode.getFileOffset())) {
						this.setWriteNodeCount(this.getWriteNodeCount()+1);
					}
				} catch (IOException e) {
					throw new MCPublishException("");
				}
			}

			return;
		}
	}

	private void RecoveMsgNo() throws IOException, ClassNotFoundException {
		MCFile pFile = new MCFile();
		MCPubMsgFileNode pNode = null;
		byte[] bytes = null;

		if (!pFile.Open(MCServers.g_CacheFileDir + "")) {
			if (pFile.Create(MCServers.g_CacheFileDir + "")) {
				this.setPubMsgFile(pFile);
				this.setWriteNodeCount(0);
			}
			return;
		}

		this.setPubMsgFile(pFile);
		// set when a stored node no longer matches its topic and the file must be rewritten
		boolean write = false;
		long localpos = 0;
		while (!this.getPubMsgFile().IsFileEnd()) {
			pNode = new MCPubMsgFileNode();
			int isize = MCTranslate.ObjectToByte(pNode).length;
			bytes = new byte[isize];

			localpos = this.getPubMsgFile().Read(bytes, localpos, bytes.length);
			if (localpos <= 0) {
				break;
			}
			pNode = (MCPubMsgFileNode) MCTranslate.ByteToObject(bytes);
			if (pNode == null) {
				write = true;
				continue;
			}
			MCTopic topicinfo = MCServers.g_topicServer.GetTopicInfoByName(pNode.getTopicName());

			if (pNode.getTopicLevel() <= 2 && topicinfo.m_bReliableLevel > 2) {
				pNode.setFileOffset(0);
				pNode.setTopicLevel(topicinfo.m_bReliableLevel);
				write = true;
			} else if (pNode.getTopicLevel() > 2 && topicinfo.m_bReliableLevel <= 2) {
				pNode.setFileOffset(0);
				pNode.setTopicLevel(topicinfo.m_bReliableLevel);
				write = true;
			} else if (pNode.getTopicLevel() != topicinfo.m_bReliableLevel) {
				pNode.setTopicLevel(topicinfo.m_bReliableLevel);
				write = true;
			}
			this.getMapPubMsgNodes().put(pNode.getTopicName(), pNode);

			this.setWriteNodeCount(this.getWriteNodeCount()+1);
		}

		if (write) {
			this.getPubMsgFile().Close();
			this.getPubMsgFile().Delete();
			if (!this.getPubMsgFile().Create(MCServers.g_CacheFileDir + "")) {
				return;
			}

			this.setWriteNodeCount(0);
			Iterator<MCPubMsgFileNode> iter = this.getMapPubMsgNodes().values().iterator();
			int isize = MCTranslate.ObjectToByte(new MCPubFileNode()).length;
			while (iter.hasNext()) {
				pNode = (MCPubMsgFileNode) iter.next();
				pNode.setFileOffset(this.getWriteNodeCount()*isize);
				bytes = MCTranslate.ObjectToByte(pNode);
				this.getPubMsgFile().Write(bytes, pNode.getFileOffset());
				this.setWriteNodeCount(this.getWriteNodeCount()+1);
			}

		}
	}

	private int GetMsgNoFromFile(String strTopicName) {
		synchronized (this.m_lockPubFileNode) {
			if (this.getMapPubMsgNodes().containsKey(strTopicName)) {
				return this.getMapPubMsgNodes().get(strTopicName).getMsgNo() + 1;
			}
		}
		return 1;
	}

	private void SendAllTopicNo() throws MCPublishException {
		boolean bsend = false;

		IDataset dataset = DatasetService.getDefaultInstance().getDataset();
		dataset.addColumn("TopicName");
		dataset.addColumn("GlobalNo");
		synchronized (this.m_lockPubInfoMap) {
			for (String strTopicName :this.getMapPublishInfo().keySet()) {
				MCTopic tinfo = MCServers.g_topicServer.GetTopicInfoByName(strTopicName);
				if (tinfo != null && tinfo.m_bReliableLevel >= 3) {
					MCPublishInfo pPublishInfo = this.getMapPublishInfo().get(strTopicName);
					int iMaxNo = (int) pPublishInfo.GetLastNo();
					if (iMaxNo > 0) {
						bsend = true;
						dataset.appendRow();
						dataset.updateString("TopicName", strTopicName);
						dataset.updateInt("GlobalNo", iMaxNo);
					}
				}
			}
		}

		if (!bsend) {
			return;
		}

		IEvent pMsg = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(620716), 1);
		pMsg.setStringAttributeValue("95", this.getPubName());
		pMsg.putEventData(dataset);

		try {
			this.RelSend(pMsg);
		} catch (T2SDKException e) {
			try {
				MCLogFactory.WirteLog("SendAllTopicNo", "SendAllTopicNo\ufffd\ufffdRelSend\u02a7\ufffd\ufffd");
			} catch (IOException e1) {
			}
		}
	}
}
