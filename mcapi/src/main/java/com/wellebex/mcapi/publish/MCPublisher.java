/*
 * Publishes data rows to named topics through an asynchronous sender, keeping one MCPublishInfo
 * per topic that numbers messages, holds a send window and, above LEVEL_MEM, caches messages in
 * files. The constructor settles the publisher name from PublishName.dat, then either recovers the
 * last message numbers from PubMsgNo.dat and rebuilds topic state from the cache files, or deletes
 * those files. PubMsg gets a verification token per topic, checks the filter fields and passes
 * each row to PubOnePack. RecvFunc takes acknowledgements to refill the window and answers rebuild
 * requests, while TimeFunc, driven per tick, resends pending window entries and reports topic
 * numbers after 120 ticks without a send. m_lockPubInfoMap guards the topic map, m_lock guards the
 * number file and node map, and each MCPublishInfo's m_lockWin guards its window.
 */
package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.MCServers;
import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.interfaces.IPublisher;
import com.wellebex.mcapi.util.MCFile;
import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.mcapi.util.MCFunction;
import com.wellebex.mcapi.util.MCLogFactory;
import com.wellebex.mcapi.util.MCNet;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.mcapi.util.MCTag;
import com.wellebex.mcapi.util.MCTopic;
import com.wellebex.mcapi.util.MCTopicServer;
import com.wellebex.mcapi.util.MCTranslate;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.common.share.event.CommonEvent_1;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 发布子主题的封装类
 */
public class MCPublisher implements IPublisher
{
	//发布者名称长度
	public final static int IDENTITY_NAME_LENGTH = 32;
	
	//MACAddress最大长度
	public final static int MAX_MACADDRESS_LEN = 18;
	
	//MACAddress最后包含随机数的长度
	public final static int MAX_RAND_LEN = 4;
	
	//发布者名称长度
	public final static int MAX_BIZNAME_LEN = 58;
	
	//最大的过滤器条件个数
	public final static int MAX_FILTER_FIELDS = 16;
	
	//最大过滤条件值的长度
	public final static int MAX_FILTERFIELD_LEN = 127/2;
	
	//本地维护主题-发布信息的映射表
	private HashMap<String, MCPublishInfo> m_mapPublishInfo = null;
	
	//本地维护主题-发布信息的映射表锁
	private byte[] m_lockPubInfoMap = new byte[0];
	
	//单个主题缓存消息的最大个数
	private int m_iMaxCacheCount = 0;
	
	//发布者名称
	private String m_strPubName = null;
	
	//是否从配置文件中读取本地信息
	private boolean m_bNotInitFromFile;
	
	//用于缓存上次重建点时间的数组，用于判断编号重建间隔与编号重建次数，设计为100个。
	private long[] m_lRecodeTime;
	
	//刚好循环的下标
	private int m_iRecodeIndex;
	
	//本地维护主题解析记录Map
	private HashMap<String, MCPubMsgFileNode> m_mapPubMsgNodes = null;
	
	//本地维护主题解析记录Map锁
	private final byte[] m_lockPubFileNode = new byte[0]; 
	
	//编号维护使用的文件句柄
	private MCFile m_PubMsgFile = null;
	
	//文件中写第几个结点
	private int m_iWriteNodeCount = 0;
	
	/**
	 * Guards m_PubMsgFile, m_iWriteNodeCount and m_mapPubMsgNodes; SaveMsgNo, SaveMsgNoForLevel34
	 * and GetMsgNoFromFile take it.
	 */
	private final byte[] m_lock = new byte[0];
	
	//发送全部主题编号定时器
	private int m_iSendTopicNoCount = 0;
	
	/**
	 * TimeFunc calls SendAllTopicNo when the counter reaches this value; RelSend resets the
	 * counter to 0, so the report is only sent after this many ticks with no send at all.
	 */
	private final static int SEND_TOPICNO_TIME = 120;
	
	//是否重新登录
	private boolean m_bConnectionReset = false;
	
	//当前时间
	private int m_iCurrentTime = 0;
	
	/**
	 * Names both the cache subdirectory under g_CacheFileDir and the channel that MCT2sdkServer
	 * sends on.
	 */
	public String clientName = null;
	
	//主题注册信息的获取启用
	public MCTopicServer  mcTopicSvr = null;
	
	/**
	 * Returns the map itself, not a copy; readers elsewhere in the class take m_lockPubInfoMap
	 * before touching it.
	 */
	public HashMap<String, MCPublishInfo> getMapPublishInfo()
	{
		return m_mapPublishInfo;
	}
	
	public int getMaxCacheCount()
	{
		return m_iMaxCacheCount;
	}
	
	public void setMaxCacheCount(int argIMaxCacheCount)
	{
		this.m_iMaxCacheCount = argIMaxCacheCount;
	}
	
	public String getPubName()
	{
		return m_strPubName;
	}
	
	public void setPubName(String argPubName)
	{
		this.m_strPubName = argPubName;
	}
	
	public boolean IsNotInitFromFile()
	{
		return this.m_bNotInitFromFile;
	}
	
	public void setNotInitFromFile(boolean argNotInitFromFile)
	{
		this.m_bNotInitFromFile = argNotInitFromFile;
	}

	public long[] getRecodeTime()
	{
		return m_lRecodeTime;
	}

	/**
	 * Stores the caller's array reference as is; the constructor installs a 100-slot array.
	 */
	public void setRecodeTime(long[] argLRecodeTime)
	{
		m_lRecodeTime = argLRecodeTime;
	}

	public int getRecodeIndex()
	{
		return m_iRecodeIndex;
	}

	public void setRecodeIndex(int argRecodeIndex)
	{
		m_iRecodeIndex = argRecodeIndex;
	}

	public HashMap<String, MCPubMsgFileNode> getMapPubMsgNodes()
	{
		return m_mapPubMsgNodes;
	}

	public void setMapPubMsgNodes(HashMap<String, MCPubMsgFileNode> argMapPubMsgNodes)
	{
		m_mapPubMsgNodes = argMapPubMsgNodes;
	}

	public MCFile getPubMsgFile()
	{
		return m_PubMsgFile;
	}

	/**
	 * When this is null, SaveMsgNo and SaveMsgNoForLevel34 create PubMsgNo.dat on their next call.
	 */
	public void setPubMsgFile(MCFile argPubMsgFile)
	{
		m_PubMsgFile = argPubMsgFile;
	}

	public int getWriteNodeCount()
	{
		return m_iWriteNodeCount;
	}

	/**
	 * Counts fixed-size records in PubMsgNo.dat; the next new record is written at this count
	 * times the record size.
	 */
	public void setWriteNodeCount(int argWriteNodeCount)
	{
		m_iWriteNodeCount = argWriteNodeCount;
	}

	public int getSendTopicNoCount()
	{
		return m_iSendTopicNoCount;
	}

	/**
	 * RelSend sets this back to 0 on every send, so it counts idle ticks.
	 */
	public void setSendTopicNoCount(int argSendTopicNoCount)
	{
		m_iSendTopicNoCount = argSendTopicNoCount;
	}

	public boolean isConnectionReset()
	{
		return m_bConnectionReset;
	}

	/**
	 * While true, RecvFunc does not refill windows and TimeFunc resends every occupied window
	 * slot, then clears the flag.
	 */
	public void setConnectionReset(boolean argConnectionReset)
	{
		m_bConnectionReset = argConnectionReset;
	}

	public int getCurrentTime()
	{
		return m_iCurrentTime;
	}

	/**
	 * Tick counter advanced once per TimeFunc call; window slots store it so age can be measured
	 * in ticks.
	 */
	public void setCurrentTime(int argCurrentTime)
	{
		m_iCurrentTime = argCurrentTime;
	}

	/* (non-Javadoc)
	 * @see com.wellebex.mcapi.interfaces.IPublisher#PubMsg(java.lang.String, com.wellebex.t2sdk.interfaces.share.dataset.IDataset, int)
	 */
	public int PubMsg(String topicName, IDataset pubDataSet, int iTimeout) throws MCPublishException
	{
		// A null or empty topic name falls through to the final else and returns -111.
		if(topicName != null && topicName.length() > 0)
		{
			// Topics unknown to the topic server are refused with -112 before any publish state is
			// created.
			MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
			if(topicInfo == null)//主题不存在，不允许发送
			{
				MCServers.WriteLog("CPublisher::PubMsg","发布的主题不存在！");
				return -112;
			}
			
			MCPublishInfo pubInfo = null;
			
			synchronized(m_lockPubInfoMap)
			{
				// Per-topic state is created once, under the map lock, on the first publish of
				// that topic and reused afterwards.
				if(m_mapPublishInfo.containsKey(topicInfo.m_szTopicName))
				{
					pubInfo = m_mapPublishInfo.get(topicInfo.m_szTopicName);
				}
				else
				{
					pubInfo = new MCPublishInfo(topicInfo.m_szTopicName);
					if(pubInfo != null)
					{
						// Above LEVEL_MEM the next number is read first, and the queue gets the
						// topic name plus the last used number. For example, a stored 41 gives a
						// current number of 42 and passes 41. Otherwise the queue gets no file
						// name and 0, and the number is set afterwards.
						if(topicInfo.m_bReliableLevel > MCTopic.LEVEL_MEM)
						{
							pubInfo.setCurrentMsgNo(GetMsgNoFromFile(topicInfo.m_szTopicName));
							
							pubInfo.SetMaxQueueLen(this.getMaxCacheCount(), topicInfo.m_szTopicName, MCServers.g_CacheFileDir + "/" + clientName,pubInfo.getCurrentMsgNo() - 1);
						}
						else
						{
							pubInfo.SetMaxQueueLen(this.getMaxCacheCount(), null, MCServers.g_CacheFileDir + "/" + clientName,0);
							pubInfo.setCurrentMsgNo(GetMsgNoFromFile(topicInfo.m_szTopicName));
						}
						m_mapPublishInfo.put(topicInfo.m_szTopicName,pubInfo);
					}
				}
			}
				
			// pubInfo is always non-null here after the lookup or construction above, so -113 is
			// not reached on the shown paths.
			if(pubInfo == null)
			{
				MCServers.WriteLog("CPublisher::PubMsg","发布信息初始化为空");
				return -113;
			}
			
			boolean bResetNo = false;
			int iRet = 0;
			// A token of 0 marks a topic not yet verified; the first publish fetches it
			// synchronously using the caller's timeout.
			if(pubInfo.getBusinessVerify() == 0)//未取得权限校验时
			{
				try
				{
					iRet = this.GetVerifyFromSvr(topicInfo.m_szTopicName,iTimeout);
				}
				catch(T2SDKException e)
				{
					iRet = -104;
				}
				// A non-positive verification ends the call with that value. An exception from the
				// request gives -104.
				if(iRet <= 0)
				{
					MCServers.WriteLog("CPublisher::PubMsg","发布权限校验失败");

					return iRet;
				}
				
				// Keeping the token means later publishes skip verification. bResetNo makes the
				// first message after a new token carry the reset flag, which PubOnePack applies
				// only at LEVEL_MEM and below.
				pubInfo.setBusinessVerify(iRet);
				bResetNo = true;
			}
			
			// A single row is checked and sent with the full timeout; byForce is false because it
			// is not part of a batch.
			if(pubDataSet.getRowCount() == 1)//单笔发布
			{
				MCFilter filter = this.CheckFilter(pubDataSet,topicInfo);
				if(filter == null)
				{
					MCServers.WriteLog("CPublisher::PubMsg","过滤条件非法");
					
					return -115;
				}
				else
				{
					iRet = this.PubOnePack(topicInfo,filter,pubDataSet,pubInfo,iTimeout,false,bResetNo,false);
				}
			}
			else if(pubDataSet.getRowCount() == 0)
			{
				MCServers.WriteLog("CPublisher::PubMsg","过滤条件非法");
				
				return -115;
			}
			else//多笔发布
			{
				int nRowCount = pubDataSet.getRowCount();
				// The total timeout is shared across rows with a floor of 100 per row. For
				// example, 1000 over 4 rows gives 250 each, while 1000 over 20 rows gives 50,
				// raised to 100. nRowCount is at least 2 here, so there is no division by zero.
				int iNewTimeOut = iTimeout / nRowCount;
				// 单笔超时时间最少为100
				if(iNewTimeOut < 100)
				{
					iNewTimeOut = 100;
				}
				
				//串流逐行发布
				pubDataSet.beforeFirst();
				// Each source row is copied into its own one-row dataset with the same column
				// names and types. Columns of type 'R' are copied as byte arrays and all others as
				// strings.
				while(pubDataSet.hasNext())
				{
					pubDataSet.next();
					IDataset oneSet = DatasetService.getDefaultInstance().getDataset();
					
					for(int i = 0;i < pubDataSet.getColumnCount();i++)//行对应的列数据
					{
						oneSet.addColumn(pubDataSet.getColumnName(i + 1),pubDataSet.getColumnType(i + 1));
					}
					oneSet.appendRow();
					for(int j = 0;j < pubDataSet.getColumnCount();j++)
					{
						char type = pubDataSet.getColumnType(j + 1);
						if(type != 'R')
						{
							oneSet.updateString(j + 1,pubDataSet.getString(j + 1));
						}
						else
						{
							oneSet.updateByteArray(j + 1,pubDataSet.getByteArray(j + 1));
						}
					}
					
					MCFilter filter = this.CheckFilter(oneSet,topicInfo);
					if(filter == null)
					{
						MCServers.WriteLog("CPublisher::PubMsg","过滤条件非法");
						
						// A row with bad filter values is skipped and the remaining rows are still
						// sent. The method returns the code of the first row that failed.
						if(iRet >= 0)
							iRet = -115;
						continue;
					}

					// Batch rows pass byForce true and the per-row timeout.
					int nRet = this.PubOnePack(topicInfo,filter,oneSet,pubInfo,iNewTimeOut,true,bResetNo,false);
					// Only the first negative code is kept; later successes do not overwrite it.
					if(iRet >= 0)
						iRet = nRet;
					// The reset flag rides only on the first row that reaches PubOnePack; rows
					// skipped for bad filters do not clear it.
					if(bResetNo)
					{
						bResetNo = false;
					}
				}
			}
			
			return iRet;
		}
		else
		{
			MCServers.WriteLog("CPublisher::PubMsg","发布主题为空！");
			
			return -111;
		}
	}		
	
	/**
	 * 发布者的构造函数
	 * @param argPubName 外部指定的发布者名称，该参数在GetPubNameFromFile内部会被修改
	 * @param argMsgCount 每个主题的缓存消息长度
	 * @param IsResetNo 是否按业务重启发布者
	 * @param MCTopicSvr 主题服务管理
	 */
	public MCPublisher(String argPubName, int argMsgCount, boolean IsResetNo, MCTopicServer MCTopicSvr, String szClientName) throws MCPublishException
	{		
		// The topic server must be set before GetPubNameFromFile and RecoveMsgNo run, because
		// recovery looks topics up.
		mcTopicSvr = MCTopicSvr;
		
		// clientName must be set before any file work below, since every cache path includes it.
		clientName = szClientName;
		
//		初始化当前时间的值
		this.setCurrentTime(0);
		
//		初始化重连标志
		this.setConnectionReset(false);
		
//		初始化发送全部主题编号计数器
		this.setSendTopicNoCount(0);	
		
//		初始化编号文件句柄
		this.setPubMsgFile(null);
		this.setWriteNodeCount(0);
		
		// Both maps start empty; RecoveMsgNo fills m_mapPubMsgNodes and InitFromFile fills
		// m_mapPublishInfo.
		m_mapPublishInfo = new HashMap<String, MCPublishInfo>();
		
		//本地维护主题解析记录Map
		m_mapPubMsgNodes = new HashMap<String, MCPubMsgFileNode>();
		
//		重连限制初始化
		m_lRecodeTime = new long[100];
		// Resets the index into the 100-slot time array just allocated.
		this.setRecodeIndex(0);
		
//		设置单个主题发布消息缓存的大小，最小50，最大1000
		if(argMsgCount < 50)
		{
			argMsgCount = 50;
		}
		else if(argMsgCount > 1000)
		{
			argMsgCount = 1000;
		}
		// The per-topic cache size is clamped to 50..1000 first; for example, 20 becomes 50 and
		// 5000 becomes 1000.
		this.setMaxCacheCount(argMsgCount);
		
		// Cleared before GetPubNameFromFile, which sets it to true only when it builds a new name.
		this.setNotInitFromFile(false);
			
		// 初始化发送者名称
		try
		{
			// A read or write failure on PublishName.dat aborts construction as
			// MCPublishException.
			setPubName(GetPubNameFromFile(argPubName, IsResetNo));
		}
		catch (IOException e)
		{
			throw new MCPublishException("MCPublisher初始化GetPubNameFromFile失败！");
		}
		
		// IsNotInitFromFile returns m_bNotInitFromFile, which GetPubNameFromFile sets to true only
		// when it had to build a new name. False here means the stored name was reused, so message
		// numbers and cached messages are recovered. True means the old CacheMesage and
		// PubMsgNo.dat files are deleted.
		if(!this.IsNotInitFromFile())//如果是初始化的话并且不需要重新从文件中恢复的话
		{
//			检测编号
			try
			{
				// RecoveMsgNo must run before InitFromFile, because InitFromFile reads the
				// recovered node map through GetMsgNoFromFile to set each topic's starting number.
				RecoveMsgNo();
			}
			catch(IOException e)
			{
				throw new MCPublishException("MCPublisher初始化RecoveMsgNo失败！");
			}
			catch(ClassNotFoundException e)
			{
				throw new MCPublishException("MCPublisher初始化RecoveMsgNo失败！");
			}
			
			// 从文件中恢复
			try
			{
				this.InitFromFile();
			}
			catch(MCPublishException e)
			{
				throw new MCPublishException("MCPublisher初始化InitFromFile失败！");
			}
		}
		else//如果需要初始化
		{
			// 删除缓存文件
			File dir = new File(MCServers.g_CacheFileDir + "/" + clientName + "/");
		    // Created if missing so listFiles returns an array for the loop below.
		    if(!dir.exists())
		    {
		    	dir.mkdirs();
		    }
		    File[] files = dir.listFiles();
		    for(int i = 0; i < files.length; i++)
			{
		    	if(!files[i].isDirectory())
		    	{
		    		String fileName = MCServers.g_CacheFileDir+"/"+ clientName + "/" + files[i].getName();
		    		String flag = "CacheMesage";
		    		// Plain files whose path contains CacheMesage or PubMsgNo.dat are deleted;
		    		// subdirectories are left alone.
		    		if(fileName.contains(flag))
		    		{
		    			files[i].delete();
		    		}
		    		if(fileName.contains("PubMsgNo.dat"))
		    		{
		    			files[i].delete();
		    		}
		    	}
			}
		}
	}
	

	/**
	 * 推送每个订阅方的最新发布消息
	 */
	public void SendLastMsg() throws MCPublishException
	{
		// Replays messages recovered from the cache files into each topic's send queue, sending
		// those accepted at once.
		MCPublishInfo pubInfo = null;
		
		Collection<MCPublishInfo> colPubInfo = m_mapPublishInfo.values();
		
		Iterator<MCPublishInfo> itor = colPubInfo.iterator();
		while(itor.hasNext())
		{
			pubInfo = itor.next();
			// Only topics restored with a file cache are replayed.
			if(pubInfo.getPubFile() == null)
				continue;
			
			// 当前初使标号为文件中记录的最大标号加1
			pubInfo.setCurrentMsgNo(pubInfo.getPubFile().getInitMaxMsgNo() + 1);
			// 处理从文件中恢复的数据未经业务认证的问题
			boolean bResetNo = false;
			if(pubInfo.getPubFile().getMapMsgToFile().size() > 0)
			{
				// Recovered messages need a token before they can be resent. Verification uses a
				// fixed 1000 timeout, and a failure or non-positive result skips this topic
				// entirely.
				if(pubInfo.getBusinessVerify() == 0)
				{
					int iRet = -1;
					try
					{
						iRet = this.GetVerifyFromSvr(pubInfo.getTopicName(), 1000);
					}
					catch(T2SDKException e)
					{
						MCServers.WriteLog("MCPublisher:SendLastMsg", "获取验证失败！");
					}
					if(iRet <= 0)
						continue;
					
					pubInfo.setBusinessVerify(iRet);
					// The reset flag is only raised for topics at LEVEL_MEM or below, and it is
					// attached to the first replayed event only.
					if(mcTopicSvr.GetTopicInfoByName(pubInfo.getTopicName()).m_bReliableLevel <= MCTopic.LEVEL_MEM)
					{
						bResetNo = true;
					}
				}
				int nSendCount = pubInfo.getPubFile().getMapMsgToFile().size();
				
				int nStartSendSeqNo = 0;
				
				Set<Integer> col = pubInfo.getPubFile().getMapMsgToFile().keySet();
				Iterator<Integer> it = col.iterator();
				if(it.hasNext())
				{
					// Replay starts at the smallest stored number. For example, keys {5, 7, 8}
					// give nSendCount 3; the loop tries 5, 6, 7 and 8, passes over 6 and stops
					// after 8.
					nStartSendSeqNo = Collections.min(col);
				}
				
				// 放入发送队列
				int i = 0;
				// Numbers are tried in order from the smallest key. i counts only numbers present in
				// the map, so gaps are passed over. A present number whose read returns null is
				// pushed as a -1 placeholder, so the window still advances.
				while(i < nSendCount)
				{
					if(pubInfo.getPubFile().getMapMsgToFile().containsKey(nStartSendSeqNo))
					{
						int msgNo = nStartSendSeqNo;
						IEvent event = null;
						
						try
						{
							event = pubInfo.getPubFile().GetMsg(msgNo, pubInfo.getTopicName());
						} 
						catch (IOException e)
						{
							throw new MCPublishException("SendLastMsg从pubInfo中GetMsg失败！");
						}
						catch (ClassNotFoundException e)
						{
							throw new MCPublishException("SendLastMsg从pubInfo中GetMsg失败！");
						}
						catch (Exception e)
						{
							throw new MCPublishException("SendLastMsg从pubInfo中GetMsg调用二进制转IEvent失败！");
						}
						if(event != null)
						{
							if(bResetNo)
							{
								event.setIntegerAttributeValue(MCTag.TAG_MCRESET_MSGNO, 1L);
								bResetNo = false;
							}
							int nRet;
							try
							{
								// byForce and the last flag are false for replay. Only a 0 return
								// sends the event now; any other return sends nothing here.
								nRet = pubInfo.PushMsg(event, 1000, getCurrentTime(), false, false);
							}
							catch (InterruptedException e)
							{
								throw new MCPublishException("SendLastMsg中pubInfo的PushMsg失败！");
							}
							catch (IOException e)
							{
								throw new MCPublishException("SendLastMsg中pubInfo的PushMsg失败！");
							}
							
							if(nRet == 0)
							{
								try
								{
									this.RelSend(event);//发布消息
								} 
								catch (T2SDKException e)
								{
									try
									{
										MCLogFactory.WriteLog("SendLastMsg","SendLastMsg中RelSend失败");
									}
									catch(IOException e1)
									{
										
									}
								}
							}
							
							++i;
						}
						else
						{
							// 无此编号的数据
							IEvent evet = ContextUtil.getServiceContext().getEventFactory().getEventByAlias("-1",0);
							evet.setIntegerAttributeValue(MCTag.TAG_MCMSG_ID,nStartSendSeqNo);
							evet.setIntegerAttributeValue("5",-1L);
							
							// 放入发送队列
							try
							{
								pubInfo.PushMsg(evet, 1000, getCurrentTime(), false, false);
							}
							catch (InterruptedException e)
							{
								throw new MCPublishException("SendLastMsg中pubInfo的PushMsg失败！");
							}
							catch (IOException e)
							{
								throw new MCPublishException("SendLastMsg中pubInfo的PushMsg失败！");
							}
							
							++i;
						}
					}
					++nStartSendSeqNo;
				}
			}
		}
	}
	
	/**
	 * 回调得到的数据
	 */
	public void OnRecive(byte[] buff, int nLength) throws Exception
	{
//		根据分发线程填入的字节长度截取字符数组
		byte[] buf = new byte[nLength];
		// Exactly nLength bytes are kept. If buff is shorter or null, the remaining bytes stay
		// zero.
		if(buff != null)
		{
			System.arraycopy(buff, 0, buf, 0, Math.min(nLength, buff.length));
		}

		// The packet is decoded with the platform default charset name.
		IEvent event = new CommonEvent_1(buf, Charset.defaultCharset().displayName());
		int functionNo = (int)event.getIntegerAttributeValue("5");
		int packetType = (int)event.getIntegerAttributeValue("3");
		// Only publish replies with packet type 1 and rebuild requests with type 0 are queued for
		// RecvFunc; everything else, or anything arriving when the queue is null, is dropped.
		if((functionNo == MCFunction.MC_FUNC_PUBLISH && packetType == 1)	//发布子主题返回消息
			|| (functionNo == MCFunction.MC_FUNC_REBULID) && packetType == 0)	//补齐消息的请求消息
		{
			if(MCServers.g_publishQueue != null)
			{
				MCServers.g_publishQueue.add(event);
			}
		}
		
	}
	
	/**
	 * 保留接口，调用线程执行操作
	 */
	public void RecvFunc(IEvent event) throws MCPublishException
	{	
		if(event != null)
		{
			// Attribute "5" is read as the function number and "3" as the packet type, the same
			// pair OnRecive filters on.
			int functionNo = (int)event.getIntegerAttributeValue("5");
			int packetType = (int)event.getIntegerAttributeValue("3");
			
			// Rebuild requests are handled here whatever their packet type.
			if(functionNo == MCFunction.MC_FUNC_REBULID)
			{
				this.DealRebulidMsg(event);
				
				return;
			}
			
			// Anything other than a publish reply is ignored from here on.
			if(!(functionNo == MCFunction.MC_FUNC_PUBLISH && packetType == 1))
			{
				return;
			}
			long msgNo = event.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
			String topicName = event.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
			
			MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
			
			// Topics below LEVEL_MEM are numbered without a window, so their replies have nothing
			// to acknowledge.
			if(topicInfo.m_bReliableLevel < MCTopic.LEVEL_MEM)
			{
				return;
			}

			MCPublishInfo pubInfo = null;
			
			synchronized(m_lockPubInfoMap)
			{
				if(this.getMapPublishInfo().containsKey(topicName))
				{
					pubInfo = this.getMapPublishInfo().get(topicName);
				}
			}
			// 返回码非0且非-3时不处理
			if(event.hasAttribute("7"))
			{
				int nReturnCode = event.getReturnCode();
				if(nReturnCode != 0 && nReturnCode != -3)
				{                
					return;
				}
			}
			if(pubInfo != null)
			{
				synchronized(pubInfo.m_lockWin)
				{
					int iRet = -1;

					try
					{
						// AckMsgNo returning 0 allows the refill below. The acknowledged number is
						// also recorded in PubMsgNo.dat for LEVEL_FILE topics and above.
						iRet = pubInfo.AckMsgNo((int)msgNo);
						
//						对于可靠性为3或者4的主题已经发送的编号进行记录
						this.SaveMsgNoForLevel34(event);
					} 
					catch (IOException e1)
					{
						throw new MCPublishException("RecvFunc中AckMsgNo失败！");
					}
					
					if(iRet == 0)
					{
						// No refill happens while a reconnection is pending; TimeFunc resends the
						// window first and clears the flag.
						if((pubInfo.getSendQueue() != null) && (!this.isConnectionReset()))
						{
							// At most as many queued events are popped as there are free slots.
							int mWindowsCount = pubInfo.GetFreeWindowsCount();
							
							int inx = 0;
							while(inx < mWindowsCount)
							{
								IEvent sendEvent = pubInfo.getSendQueue().Pop();//从队列中取数据
								if(sendEvent == null)
								{
									break;
								}
								
								int functionid = (int)sendEvent.getIntegerAttributeValue("5");
								if(functionid == -1)//无此编号数据，则滑动窗口 
								{
									// A -1 placeholder consumes a slot: the slot at the end index
									// is reset, and the index moves one place, wrapping modulo
									// SEND_WINDOWS_SIZE.
									pubInfo.getSendWindows()[pubInfo.getSendWinEndIndex()].Reset();
									pubInfo.setSendWinEndIndex((short)((pubInfo.getSendWinEndIndex() + 1) % MCPublishInfo.SEND_WINDOWS_SIZE));
									++inx;
									
									continue;
								}
								else if(functionid == -2)// 此包已经在队列中取过编号
								{
									// A -2 event is skipped without taking a slot or counting
									// toward mWindowsCount.
									continue;
								}
								
								// 将发布消息包放入发送窗口
								pubInfo.getSendWindows()[pubInfo.getSendWinEndIndex()].setEvent(sendEvent);
								pubInfo.getSendWindows()[pubInfo.getSendWinEndIndex()].setMsgTime(this.getCurrentTime());
								
								pubInfo.setSendWinEndIndex((short)((pubInfo.getSendWinEndIndex() + 1) % MCPublishInfo.SEND_WINDOWS_SIZE));
								
								this.SaveMsgNo(sendEvent);
								try
								{
									this.RelSend(sendEvent);//发布消息
								} 
								catch (T2SDKException e)
								{
									try
									{
										MCLogFactory.WriteLog("RecvFunc","RecvFunc中RelSend失败");
									}
									catch(IOException e1)
									{
										
									}
								}
								
								++inx;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 定时器
	 */
	public void TimeFunc() throws MCPublishException
	{
		// Each call is one tick of the clock used for window timeouts.
		this.setCurrentTime(this.getCurrentTime() + 1);
		
		boolean bSendAll = false;
		synchronized(m_lockPubInfoMap)
		{
			// With no topics, bSendAll is set so that a pending reset flag still clears below.
			if(this.getMapPublishInfo().size() <= 0)
			{
				bSendAll = true;
			}
			else
			{
				Collection<MCPublishInfo> colPubInfoMap = this.getMapPublishInfo().values();
				
				Iterator<MCPublishInfo> itor = colPubInfoMap.iterator();
				while(itor.hasNext())
				{
					MCPublishInfo pubInfo = itor.next();
					
					// On reconnection every occupied slot is resent regardless of age, in order
					// starting from the first window index.
					if(this.isConnectionReset())
					{
						synchronized(pubInfo.m_lockWin)
						{
							int inx = pubInfo.getSendWinFirstIndex();
							
							for(int i=0; i<MCPublishInfo.SEND_WINDOWS_SIZE; ++i)
							{
								inx = (pubInfo.getSendWinFirstIndex() + i) % MCPublishInfo.SEND_WINDOWS_SIZE;//取当前发送的第一个元素的下标
								if(pubInfo.getSendWindows()[inx].getEvent() != null)
								{
									try
									{
										this.RelSend(pubInfo.getSendWindows()[inx].getEvent());
									} 
									catch (T2SDKException e)
									{
										try
										{
											MCLogFactory.WriteLog("TimeFunc","TimeFunc中RelSend失败");
										}
										catch(IOException e1)
										{
											
										}
									}
								}
							}
								
							// bSendAll is set once any topic has been resent, which lets the reset
							// flag clear after this pass.
							bSendAll = true;	
						}
					}
					else
					{
						synchronized(pubInfo.m_lockWin)
						{
							for(int i=0; i<MCPublishInfo.SEND_WINDOWS_SIZE; ++i)
							{
								int inx = (pubInfo.getSendWinFirstIndex() + i) % MCPublishInfo.SEND_WINDOWS_SIZE;//取当前发送的第一个元素的下标
								if(pubInfo.getSendWindows()[inx].getEvent() != null)
								{
									// 判断发送是否超时
									if((this.getCurrentTime() - pubInfo.getSendWindows()[inx].getMsgTime()) > 5)
									{
										try
										{
											this.RelSend(pubInfo.getSendWindows()[inx].getEvent());
										} 
										catch (T2SDKException e)
										{
											
										}
									}
								}
							}	
						}
					}
				}
			}
		}
		
		// The reset flag clears only after the pass above has run.
		if(this.isConnectionReset() && bSendAll)
		{
			this.setConnectionReset(false);
		}
		
		// 定时发送所有的主题编号
		this.setSendTopicNoCount(this.getSendTopicNoCount() + 1);
		if(this.getSendTopicNoCount() == SEND_TOPICNO_TIME)
		{
			this.SendAllTopicNo();
			
			this.setSendTopicNoCount(0);
		}
	}
	
	/**
	 * 保留接口，可以不用处理
	 */
	public void Destroy()
	{
		
	}
		
	/**
	 * 发布一笔消息
	 * @param topic
	 * @param filter
	 * @param dt
	 * @param pubInfo
	 * @param timeOut
	 * @param byForce 是否为批量发布中连续的消息
	 * @param bResetNo 是否需要重订编号
	 * @param bAddTimeStamp
	 * @return
	 * @throws MCPublishException
	 */
	private int PubOnePack(MCTopic topic, MCFilter filter, IDataset dt, MCPublishInfo pubInfo, int timeOut,
			boolean byForce, boolean bResetNo, boolean bAddTimeStamp) throws MCPublishException {
		// Builds the header with topic, token, priority and filter values; -114 is returned only
		// if no event comes back.
		IEvent event = MakePubMsg(topic, filter, pubInfo);
		if (event == null) {
			return -114;
		}

		if (bAddTimeStamp) {
			event.setStringAttributeValue("52", "start ");
		}

		event.putEventData(dt);

		// The reset flag is applied only at LEVEL_MEM and below, even though PubMsg may pass
		// bResetNo for any level.
		if (bResetNo && topic.m_bReliableLevel <= MCTopic.LEVEL_MEM) {
			event.setIntegerAttributeValue(MCTag.TAG_MCRESET_MSGNO, 1L);
		}

		// LEVEL_MEM and above go through the window queue. An interrupt or I/O error leaves nRet
		// at -1, which is returned. A positive nRet returns 0 without sending now, and 0 saves the
		// number and sends.
		if (topic.m_bReliableLevel >= MCTopic.LEVEL_MEM) {
			int nRet = -1;
			try {
				nRet = pubInfo.PushMsg(event, timeOut, this.getCurrentTime(),
						byForce, true);
			} catch (InterruptedException e) {
			} catch (IOException e) {
			}
			// 返回成功则发送
			if (nRet == 0) {
				this.SaveMsgNo(event);
				try {
					this.RelSend(event);
				} catch (T2SDKException e) {
					try {
						MCLogFactory.WriteLog("PubOnePack","PubOnePack中RelSend失败");
					} catch (IOException e1) {

					}
				}

			} else if (nRet < 0) {
				MCServers.WriteLog("CPublisher::PubOnePack", "发布消息失败");
				return nRet;
			}
			return 0;
		}

		int nRet = 0;
		// Below LEVEL_MEM, numbering, saving, sending and incrementing happen in one block under
		// m_lockSeqNo, so concurrent publishes cannot take the same number. A send failure is
		// ignored and the number still advances.
		synchronized (pubInfo.m_lockSeqNo) {
			pubInfo.GetMsgId(event);

			// 保留主题编号信息
			this.SaveMsgNo(event);
			
			try {
				this.RelSend(event);
			} catch (T2SDKException e) {
			}

			pubInfo.IncreaseSeqNo();//递增编号
			nRet = 0;
		}
		return nRet;
	}
	
	/**
	 * 发布消息包
	 */
	private void RelSend(IEvent event) throws T2SDKException
	{
		// Every send resets the idle counter that drives SendAllTopicNo.
		this.setSendTopicNoCount(0);
		MCT2sdkServer.AsySend(this.clientName, event);
	}
	
	/**
	 * 同步发送并等待客户端的返回
	 * @param event
	 * @param iTimeOut
	 * @return
	 * @throws T2SDKException
	 */
	private IEvent SendRecvMsg(IEvent event, int iTimeOut) throws T2SDKException
	{
		// Blocks for the reply up to iTimeOut; GetVerifyFromSvr relies on this for the token.
		return MCT2sdkServer.SynSendRecv(this.clientName, event, iTimeOut);
	}
	
	/**
	 * 从文件中初始化
	 */
	private void InitFromFile() throws MCPublishException
	{
		// The directory exists by now because GetPubNameFromFile creates it during construction.
		File dir = new File(MCServers.g_CacheFileDir + "/" + clientName + "/");
	    File[] files = dir.listFiles();
	    for(int i = 0; i < files.length; i++)
		{
	    	if(!files[i].isDirectory())
	    	{
	    		String fileName = MCServers.g_CacheFileDir+"/"+ clientName + "/" + files[i].getName();
	    		String flag = "-CacheMesageindex";
	    		if(fileName.contains(flag))
	    		{
	    			// fileName is the directory path plus the name, so the difference is the
	    			// marker's offset inside the name alone. For example, "quote-CacheMesageindex"
	    			// yields the topic "quote".
	    			int nCount = fileName.indexOf("-CacheMesageindex") - fileName.indexOf(files[i].getName());
	    			String topic = files[i].getName().substring(0, nCount);
	    			
	    			// 初始化主题
	    			if(this.mcTopicSvr == null)
	    			{
	    				throw new MCPublishException("InitFromFile:主题服务不存在！");
	    			}
	    			// Index files for topics the topic server does not know are skipped.
	    			MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topic);
	    			if(topicInfo != null)
	    			{
	    				MCPublishInfo pubInfo = new MCPublishInfo(topic);
	    				if(pubInfo != null)
	    				{
	    					// Same setup as PubMsg uses for a new topic, so a restored topic
	    					// resumes from its saved number.
	    					if(topicInfo.m_bReliableLevel > MCTopic.LEVEL_MEM)
	    					{
	    						pubInfo.setCurrentMsgNo(GetMsgNoFromFile(topicInfo.m_szTopicName));
	    						
	    						pubInfo.SetMaxQueueLen(this.getMaxCacheCount(), topicInfo.m_szTopicName, MCServers.g_CacheFileDir + "/" + clientName,pubInfo.getCurrentMsgNo() - 1);
	    					}
	    					else
	    					{
	    						pubInfo.SetMaxQueueLen(this.getMaxCacheCount(), null, MCServers.g_CacheFileDir + "/" + clientName,0);
	    						pubInfo.setCurrentMsgNo(GetMsgNoFromFile(topicInfo.m_szTopicName));
	    					}
	    					this.m_mapPublishInfo.put(topicInfo.m_szTopicName, pubInfo);
	    				}
	    			}
	    		}
	    	}
		}
	}
	
	/**
	 * 获取并返回发布者名称
	 */
	private String GetPubNameFromFile(String bizName, boolean bResetNo) throws IOException
	{
		// 检测创建目录
		File dir = new File(MCServers.g_CacheFileDir + "/" + clientName + "/");
	    if(!dir.exists())
	    {
	    	dir.mkdirs();
	    }
		
		MCFile file = new MCFile();

		// A stored name is reused only if the file reads at least one byte, the text contains
		// bizName and no reset is requested. Trailing NUL padding from the 58-byte buffer is cut
		// off at the first NUL.
		if(file.Open(MCServers.g_CacheFileDir+"/"+ clientName + "/" + "PublishName.dat"))//读取文件则返回发布者名称
		{
			byte[] buf = new byte[MAX_BIZNAME_LEN];
			if(file.Read(buf, 0, MAX_BIZNAME_LEN) > 0)//读取数据
			{
				String pubName = new String(buf);
				if(pubName.contains(bizName)&&!bResetNo)
				{
					pubName = pubName.split("\0")[0];
					
					file.Close();
					return pubName;
				}
			}

			file.Close();
		}
		
		// Building a new name marks the publisher as uninitialised, which makes the constructor
		// delete the old cache and number files.
		this.setNotInitFromFile(true);
		
		StringBuffer pubName = new StringBuffer();
		pubName.delete(0, pubName.length());
		// The new name is bizName, char 2, the first MAC address, char 2, then four random
		// letters. A missing MAC is appended by StringBuffer as the text "null".
		pubName.append(bizName);

		// 加入分割
		pubName.append((char)2);

		pubName.append(GetMacAddress());

		// 加入分割
		pubName.append((char)2);

		Random rand = new Random();
        // nextInt(13) lies in 0..12, so Base lies in 'F'..'R' and Mod is never 0. For Base 'K' (75),
        // minMod is 10 and maxMod is 15, so Mod is 10 and the letters fall in 'K'..'T'.
        char Base = (char)(rand.nextInt(13) + 5 + 65);
        int minMod = Base - 65;
        int maxMod = 90 - Base;
        int Mod = (minMod < maxMod) ? minMod : maxMod;

		for(int i = 0; i < MAX_RAND_LEN; i++)
		{
			// The absolute remainder lies in 0..Mod-1 and is added to Base. For Base 'F' (70), Mod
			// is min(5, 20) = 5 and the letters fall in 'F'..'J'. For Base 'R' (82), Mod is
			// min(17, 8) = 8 and the letters fall in 'R'..'Y'.
			int randTemp = (rand.nextInt() % Mod);
			if(randTemp < 0)
				randTemp = -randTemp;
			char rdChar = (char)(randTemp + Base);
			if(rdChar < 'A' || rdChar > 'Z')
				rdChar = (char)(77 + i);
			pubName.append(rdChar);
		}
		
		// Round-trips the name through the platform default charset before storing and returning
		// it.
		String NewPubName = new String(pubName.toString().getBytes());
		if(file.Create(MCServers.g_CacheFileDir+"/"+ clientName + "/" + "PublishName.dat"))//创建文件则写入pubname
		{
			// The name is written from offset 0 of a freshly created file.
			file.Write(NewPubName.getBytes(), 0);
			file.Close();
		}
		
		return NewPubName;
	}
	
	/**
	 * 获取MAC地址(可能有多个，但只取第一个)
	 */
	private String GetMacAddress() throws IOException
	{
		// Returns the first address reported, or null when the list is empty.
		List<String> mac = MCNet.getMacAddress();
		if(mac.size() > 0)
			return mac.get(0);
		
		return null;
	}
	
	/**
	 * 检测过滤条件
	 */
	private MCFilter CheckFilter(IDataset dataset,MCTopic topicInfo)
	{
		if(dataset == null)
		{
			return null;
		}
		
		MCFilter filter = new MCFilter();
		
		// Walks the topic's filter fields up to the first null or empty one. Each must have a
		// non-empty value in the row, or null is returned. With all 16 fields set, the loop ends
		// and the filled filter is returned.
		for(int i=0; i < MAX_FILTER_FIELDS; ++i)
		{
			if(topicInfo.m_szFilterFields[i] == null || topicInfo.m_szFilterFields[i].length() <= 0)
				return filter;
			
			String value = dataset.getString(topicInfo.m_szFilterFields[i]);
			if(value == null || value.length() <= 0)
			{
				return null;
			}
			
			try
			{
				// The limit is in GBK bytes, MAX_FILTERFIELD_LEN being 63. For example, 31
				// two-byte Chinese characters (62 bytes) pass, and 32 (64 bytes) are rejected.
				byte[] tmp = value.getBytes("gbk");
				if(tmp.length > MAX_FILTERFIELD_LEN)
				{
					return null;
				}
			} 
			catch (UnsupportedEncodingException e)
			{
				// 不可能
				return null;
			}
			filter.SetFilter(topicInfo.m_szFilterFields[i], value);
		}
		
		return filter;
	}
	
	/**
	 * 检测过滤条件
	 */
	@SuppressWarnings("unused")
	private boolean CheckFilter(MCFilter filter,MCTopic topicInfo)
	{
		// Same walk as the dataset overload, but the length is checked in characters rather than
		// GBK bytes.
		for(int i=0; i < MAX_FILTER_FIELDS; ++i)
		{
			if(topicInfo.m_szFilterFields[i] == null || topicInfo.m_szFilterFields[i].length() <= 0)
				return true;
			
			String value = filter.GetFilterValue(topicInfo.m_szFilterFields[i]);
			if(value == null || value.length() <= 0 || value.length() > MAX_FILTERFIELD_LEN)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 从业务服务器获取发布权限验证
	 */
	private int GetVerifyFromSvr(String topicName, int timeOut) throws T2SDKException
	{
		// The request carries the publisher name and topic and is sent synchronously;
		// T2SDKException from the send propagates, which PubMsg maps to -104.
		IEvent event = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(MCFunction.MC_FUNC_VERIFY),0);
		
		event.setStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME,this.getPubName());
		event.setStringAttributeValue(MCTag.TAG_MC_TOPICNAME,topicName);
		
//		同步发送到MC服务器并返回数据包
		IEvent eventAns = SendRecvMsg(event,timeOut);

		// 业务验证错误直接返回错误码
		if(eventAns.hasAttribute("7"))
		{
			// When attribute "7" is present, a nonzero return code is handed back unchanged
			// instead of a token.
			int iRet = eventAns.getReturnCode();
			if(iRet != 0)
			{
				if(eventAns.getEventDatas().getDatasetCount() > 0)
				{
					IDataset dt = eventAns.getEventDatas().getDataset(0);
					//目前不处理
				}
				return iRet;
			}
		}
		
		// Otherwise the token is read from TAG_MCTOKEN_ID and narrowed to int.
		int nVerify = (int)eventAns.getIntegerAttributeValue(MCTag.TAG_MCTOKEN_ID);
		
		return nVerify;
	}

	/**
	 * 创建发布消息的头信息
	 */
	private IEvent MakePubMsg(MCTopic topicInfo, MCFilter filter, MCPublishInfo pubInfo)
	{
		// The filter array always has MAX_FILTER_FIELDS entries; positions after the topic's last
		// filter field stay null.
		IEvent event = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(MCFunction.MC_FUNC_PUBLISH),0);
		
		event.setStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME,this.getPubName());

		event.setStringAttributeValue(MCTag.TAG_MC_TOPICNAME,topicInfo.m_szTopicName);
		event.setIntegerAttributeValue(MCTag.TAG_MC_TOPICNO,topicInfo.m_TopicNo);
		event.setIntegerAttributeValue(MCTag.TAG_MCTOKEN_ID,pubInfo.getBusinessVerify());//这里获取的是前面的MCPublishInfo内部的值
		// Attribute "13" carries the topic's issue priority.
		event.setIntegerAttributeValue("13",topicInfo.m_bIssuePriority);

		// 设置数据包头部的过滤条件
		String[] strValue = new String[MAX_FILTER_FIELDS];
    	for(int i=0; i < MAX_FILTER_FIELDS; ++i)
    	{
    		if(topicInfo.m_szFilterFields[i] == null || topicInfo.m_szFilterFields[i].length() <= 0)
				break;
    		
    		strValue[i] = filter.GetFilterValue(topicInfo.m_szFilterFields[i]);
    	}

		event.setStringArrayAttributeValue(MCTag.TAG_MCFILTER_INFO,strValue);
		
		return event;
	}
	
	/**
	 * 封装一笔新的发布消息
	 */
	private IEvent MakePubMsg(MCTopic topicInfo, MCFilter filter, IDataset dt, MCPublishInfo pubInfo) {
		// Same header as the three-argument form, with the dataset attached before the priority is
		// set.
		IEvent event = ContextUtil.getServiceContext().getEventFactory()
				.getEventByAlias(String.valueOf(MCFunction.MC_FUNC_PUBLISH), 0);

		event.setStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME,
				this.getPubName());

		event.setStringAttributeValue(MCTag.TAG_MC_TOPICNAME, topicInfo.m_szTopicName);
		event.setIntegerAttributeValue(MCTag.TAG_MC_TOPICNO,
				topicInfo.m_TopicNo);
		event.setIntegerAttributeValue(MCTag.TAG_MCTOKEN_ID,
				pubInfo.getBusinessVerify());
		
		event.putEventData(dt);
		
		event.setIntegerAttributeValue("13",
				topicInfo.m_bIssuePriority);

		// 设置数据包头部的过滤条件
		String[] strValue = new String[MAX_FILTER_FIELDS];
		for (int i = 0; i < MAX_FILTER_FIELDS; ++i) {
			if (topicInfo.m_szFilterFields[i] == null
					|| topicInfo.m_szFilterFields[i].length() <= 0) {
				break;
			}

			strValue[i] = filter.GetFilterValue(topicInfo.m_szFilterFields[i]);
		}

		event.setStringArrayAttributeValue(MCTag.TAG_MCFILTER_INFO, strValue);

		return event;
	}
	
	/**
	 * 处理重新补齐消息的请求
	 * 注意：需要处理有行情补齐调用过来的消息包
	 * 		MC又发起的消息请求包
	 */
	private void DealRebulidMsg(IEvent event) throws MCPublishException
	{	
		// 判断下是否有补齐主机代理
		String chPubMcName = null;
		// A second entry in the application-name array names a proxy, which is echoed back in
		// not-found replies.
		if(event.getStringArrayAttributeValue(MCTag.TAG_MCAPPLICATION_NAME) != null
				&& event.getStringArrayAttributeValue(MCTag.TAG_MCAPPLICATION_NAME).length >= 2)
		{
			chPubMcName = event.getStringArrayAttributeValue(MCTag.TAG_MCAPPLICATION_NAME)[1];
		}
		
		long msgStartNo = event.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
		// The start number is read as an integer from TAG_MCMSG_ID, and the end number is parsed
		// from the second entry of the string array stored under the same tag.
		long msgEndNo = Long.parseLong(event.getStringArrayAttributeValue(MCTag.TAG_MCMSG_ID)[1]);
		
		String topicName = event.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
		
		IEvent RedEvent = null;
		
		// 查找消息
		MCPublishInfo pub = null;
		synchronized(m_lockPubInfoMap)
		{
			if(this.getMapPublishInfo().containsKey(topicName))
			{
				pub = this.getMapPublishInfo().get(topicName);
			}
		}
		
		// An unknown topic or a start of 0 is answered by turning the request itself into an error
		// response with return code -1.
		if(pub == null || msgStartNo == 0)
		{
			// 错误消息只需要告知客户端
			event.changeToresponse();
			event.setReturnCode(-1);
			event.setErrorCode("19", String.valueOf(-1));
			event.setStringAttributeValue("20","Error Request Msg");
			
			try
			{
				this.RelSend(event);
			} 
			catch (T2SDKException e)
			{
				try 
				{
					MCLogFactory.WriteLog("DealRebulidMsg","DealRebulidMsg中RelSend失败");
				}
				catch(IOException e1)
				{
					
				}
			}
			
			return;
		}
		
		// A range is served when the end is nonzero, differs from the start and is not below it.
		// For example, start 10 and end 12 sends 10, 11 and 12, each either resent or answered
		// with "No Msg For Rebulid". Any other end serves the start number alone.
		if(msgEndNo != 0 && msgStartNo != msgEndNo && msgEndNo >= msgStartNo)
		{
			for(long i = msgStartNo; i <= msgEndNo; ++i)
			{
				RedEvent = null;
				try
				{
					RedEvent = pub.GetMsgFromFile(i, topicName);
				} 
				catch (IOException e)
				{
					throw new MCPublishException("DealRebulidMsg中GetMsgFromFile失败:IOException");
				}
				catch (ClassNotFoundException e)
				{
					throw new MCPublishException("DealRebulidMsg中GetMsgFromFile失败:ClassNotFoundException");
				} 
				catch (Exception e)
				{
					throw new MCPublishException("DealRebulidMsg中GetMsgFromFile失败:Exception");
				}
				
				if(RedEvent != null)
				{
					// 在重发之前要重设
					RedEvent.setEventType(1);
					// The cached event is restamped as a rebuild response with its topic and
					// number, and the request's "10" array is copied into "9".
					RedEvent.setStringAttributeValue("3","1");
					RedEvent.setIntegerAttributeValue("5",MCFunction.MC_FUNC_REBULID);
					RedEvent.setStringAttributeValue(MCTag.TAG_MC_TOPICNAME, topicName);
					RedEvent.setIntegerAttributeValue(MCTag.TAG_MCMSG_ID, i);
					RedEvent.setStringArrayAttributeValue("9", event.getStringArrayAttributeValue("10"));

					try
					{
						this.RelSend(RedEvent);
					} 
					catch (T2SDKException e)
					{
						// Send failures here throw, unlike the other senders in this class, which
						// only log.
						throw new MCPublishException("DealRebulidMsg中RelSend失败");
					}
				}
				else
				{
					// 说明缓存没有该消息
					RedEvent = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(MCFunction.MC_FUNC_REBULID),1);
					RedEvent.setStringAttributeValue(MCTag.TAG_MC_TOPICNAME, topicName);
					RedEvent.setIntegerAttributeValue(MCTag.TAG_MCMSG_ID, i);
					RedEvent.setReturnCode(-1);
					RedEvent.setIntegerAttributeValue("19", -1L);
					RedEvent.setStringAttributeValue("20", "No Msg For Rebulid");
					
					// 如果有补齐主机代理则返回补齐主机代理的名称
					if(chPubMcName != null)
					{
						String[] str = new String[2];
						str[0] = event.getStringArrayAttributeValue(MCTag.TAG_MCAPPLICATION_NAME)[0];
						str[1] = chPubMcName;
						
						RedEvent.setStringArrayAttributeValue(MCTag.TAG_MCAPPLICATION_NAME, str);
					}
					
					// 设置消息服务器通道序号列表
					String[] strSend = event.getStringArrayAttributeValue("10");
					
					RedEvent.setStringArrayAttributeValue("9",strSend);
					
					try
					{
						this.RelSend(RedEvent);
					} 
					catch (T2SDKException e)
					{
						throw new MCPublishException("DealRebulidMsg中RelSend失败");
					}
				}
			}
		}
		else
		{
			try
			{
				RedEvent = pub.GetMsgFromFile(msgStartNo, topicName);				
			} 
			catch (IOException e)
			{
				throw new MCPublishException("DealRebulidMsg中GetMsgFromFile失败:IOException");
			}
			catch (ClassNotFoundException e)
			{
				throw new MCPublishException("DealRebulidMsg中GetMsgFromFile失败:ClassNotFoundException");
			} 
			catch (Exception e)
			{
				throw new MCPublishException("DealRebulidMsg中GetMsgFromFile失败:Exception");
			}
			if(RedEvent == null)
			{
				// 缓存中没有该消息，告知请求方
				event.changeToresponse();
				// Not found in the cache: the request itself is returned as an error response.
				event.setReturnCode(-1);
				event.setErrorCode("19", String.valueOf(-1));
				event.setStringAttributeValue("20", "No Msg For Rebulid");

				try
				{
					this.RelSend(event);
				} 
				catch (T2SDKException e)
				{
					throw new MCPublishException("DealRebulidMsg中RelSend失败");
				}
			}
			else
			{
				// Unlike the range branch, the event type is not changed here; only the function
				// number and attribute "3" are set.
				RedEvent.setIntegerAttributeValue("5",MCFunction.MC_FUNC_REBULID);
				RedEvent.setStringAttributeValue("3","1");

				// 如果有补齐主机发送则返回补齐主机代理的名称
				if(chPubMcName != null)
				{
					String[] str = new String[2];
					str[0] = event.getStringArrayAttributeValue(MCTag.TAG_MCAPPLICATION_NAME)[0];
					str[1] = chPubMcName;
					
					RedEvent.setStringArrayAttributeValue(MCTag.TAG_MCAPPLICATION_NAME, str);
				}
				
				// 设置消息服务器通道序号列表
				String[] strSend = event.getStringArrayAttributeValue("10");
				
				RedEvent.setStringArrayAttributeValue("9",strSend);
				
				try
				{
					this.RelSend(RedEvent);
				} 
				catch (T2SDKException e)
				{
					throw new MCPublishException("DealRebulidMsg中RelSend失败");
				}
			}
		}
	}
	
//	对于可靠性为3或者4的主题已经发送的编号进行记录
	private void SaveMsgNoForLevel34(IEvent event) throws MCPublishException
	{
		String topicName = event.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
		MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
		
		// Only topics at LEVEL_FILE and above are recorded here; SaveMsgNo handles LEVEL_MEM and
		// below in the same file and map.
		if(topicInfo.m_bReliableLevel < MCTopic.LEVEL_FILE)
		{
			return;
		}
		
		int msgNo = (int)event.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
		
		synchronized(m_lock)
		{
			// PubMsgNo.dat is opened lazily. If Create reports failure, the number is silently not
			// recorded.
			if(this.getPubMsgFile() == null)
			{
				MCFile file = new MCFile();
				try
				{
					if(file.Create(MCServers.g_CacheFileDir + "/" + clientName + "/" + "PubMsgNo.dat"))
					{
						this.setPubMsgFile(file);
						
						this.setWriteNodeCount(0);
					}
					else
					{
						return;
					}
				}
				catch(IOException e)
				{
					throw new MCPublishException("SaveMsgNoForLevel34创建PubMsgNo.dat文件失败");
				}
			}
				
			boolean bWriteMsgNo = true;//初始化标志是否为新的标志
			
			MCPubMsgFileNode pubMsgFileNode = null;
			
			if(this.getMapPubMsgNodes().containsKey(topicName))
			{
				pubMsgFileNode = this.getMapPubMsgNodes().get(topicName);
				// Numbers only move forward per topic; an equal or smaller number is ignored.
				if(pubMsgFileNode.getMsgNo() >= msgNo)
				{
					return;
				}
				else
				{
					pubMsgFileNode.setMsgNo(msgNo);
				}
			}
			else
			{
				pubMsgFileNode = new MCPubMsgFileNode();
				int nodeSize = 0;
				try
				{
					nodeSize = MCTranslate.ObjectToByte(pubMsgFileNode).length;
				} 
				catch (IOException e)
				{
					throw new MCPublishException("SaveMsgNoForLevel34中ObjectToByte失败");
				}
				
				pubMsgFileNode.setTopicName(topicName);
				// A new topic takes the next fixed slot, whose size comes from serialising an
				// empty node. For example, with 200-byte nodes the third topic is written at
				// offset 400.
				pubMsgFileNode.setFileOffset(this.getWriteNodeCount() * nodeSize);
				pubMsgFileNode.setMsgNo(msgNo);
				pubMsgFileNode.setTopicLevel(topicInfo.m_bReliableLevel);
				
				bWriteMsgNo = false;//设置为之前从未订阅过标志
				
				this.getMapPubMsgNodes().put(pubMsgFileNode.getTopicName(), pubMsgFileNode);
			}
			
			// 存入文件
			byte[] buf = null;
			try
			{
				buf = MCTranslate.ObjectToByte(pubMsgFileNode);
			} 
			catch (IOException e)
			{
				throw new MCPublishException("SaveMsgNoForLevel34中ObjectToByte失败");
			}
			
			// An existing node is rewritten in place. A new node advances the slot count only when
			// Write reports success.
			if(bWriteMsgNo)
			{
				try
				{
					this.getPubMsgFile().Write(buf, pubMsgFileNode.getFileOffset());
				} 
				catch (IOException e)
				{
					throw new MCPublishException("SaveMsgNoForLevel34中写文件失败");
				}
			}
			else
			{
				try
				{
					if(this.getPubMsgFile().Write(buf, pubMsgFileNode.getFileOffset()))
					{
						this.setWriteNodeCount(this.getWriteNodeCount() + 1);
					}
				} 
				catch (IOException e)
				{
					throw new MCPublishException("SaveMsgNoForLevel34中写文件失败");
				}
			}
		}	
	}
	
//	对于可靠性为0、1、2的主题已经发送的编号进行记录
	private void SaveMsgNo(IEvent event) throws MCPublishException
	{
		String topicName = event.getStringAttributeValue(MCTag.TAG_MC_TOPICNAME);
		MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
		
		// Only topics at LEVEL_MEM and below are recorded here; higher levels are recorded on
		// acknowledgement by SaveMsgNoForLevel34.
		if(topicInfo.m_bReliableLevel > MCTopic.LEVEL_MEM)
		{
			return;
		}
		
		int msgNo = (int)event.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
		
		synchronized(m_lock)
		{
			if(this.getPubMsgFile() == null)
			{
				MCFile file = new MCFile();
				try
				{
					if(file.Create(MCServers.g_CacheFileDir + "/" + clientName + "/" + "PubMsgNo.dat"))
					{
						this.setPubMsgFile(file);
						
						this.setWriteNodeCount(0);
					}
					else
					{
						return;
					}
				}
				catch(IOException e)
				{
					throw new MCPublishException("SaveMsgNo创建PubMsgNo.dat文件失败");
				}
			}
				
			boolean bWriteMsgNo = true;//初始化标志是否为新的标志
			
			MCPubMsgFileNode pubMsgFileNode = null;
			
			if(this.getMapPubMsgNodes().containsKey(topicName))
			{
				pubMsgFileNode = this.getMapPubMsgNodes().get(topicName);
				// As with the acked numbers, a smaller or equal number leaves the stored record
				// unchanged.
				if(pubMsgFileNode.getMsgNo() >= msgNo)
				{
					return;
				}
				else
				{
					pubMsgFileNode.setMsgNo(msgNo);
				}
			}
			else
			{
				pubMsgFileNode = new MCPubMsgFileNode();
				int nodeSize = 0;
				try
				{
					nodeSize = MCTranslate.ObjectToByte(pubMsgFileNode).length;
				} 
				catch (IOException e)
				{
					throw new MCPublishException("SaveMsgNo中ObjectToByte失败");
				}
				
				pubMsgFileNode.setTopicName(topicName);
				// Same slot layout as SaveMsgNoForLevel34, since both share the file and the write
				// count.
				pubMsgFileNode.setFileOffset(this.getWriteNodeCount() * nodeSize);
				pubMsgFileNode.setMsgNo(msgNo);
				pubMsgFileNode.setTopicLevel(topicInfo.m_bReliableLevel);
				
				bWriteMsgNo = false;//设置为之前从未订阅过标志
				
				this.getMapPubMsgNodes().put(pubMsgFileNode.getTopicName(), pubMsgFileNode);
			}
			
			// 存入文件
			byte[] buf = null;
			try
			{
				buf = MCTranslate.ObjectToByte(pubMsgFileNode);
			} 
			catch (IOException e)
			{
				throw new MCPublishException("SaveMsgNo中ObjectToByte失败");
			}
			
			if(bWriteMsgNo)
			{
				try
				{
					this.getPubMsgFile().Write(buf, pubMsgFileNode.getFileOffset());
				} 
				catch (IOException e)
				{
					throw new MCPublishException("SaveMsgNo中写文件失败");
				}
			}
			else
			{
				try
				{
					if(this.getPubMsgFile().Write(buf, pubMsgFileNode.getFileOffset()))
					{
						this.setWriteNodeCount(this.getWriteNodeCount() + 1);
					}
				} 
				catch (IOException e)
				{
					throw new MCPublishException("SaveMsgNo中写文件失败");
				}
			}
		}	
	}
	
	private void RecoveMsgNo() throws IOException, ClassNotFoundException
	{
		MCFile file = new MCFile();
		
		// With no existing file, an empty one is created and nothing is recovered.
		if(!file.Open(MCServers.g_CacheFileDir+"/"+ clientName + "/" +  "PubMsgNo.dat"))
		{
			if(file.Create(MCServers.g_CacheFileDir+"/"+ clientName + "/" + "PubMsgNo.dat"))
			{
				this.setPubMsgFile(file);
				
				this.setWriteNodeCount(0);
			}
			else
			{
				return;
			}
		}
		else
		{
			this.setPubMsgFile(file);
			
			boolean bChanged = false;
			
			long pos = 0;
			while(!this.getPubMsgFile().IsFileEnd())
			{
				MCPubMsgFileNode pubMsgFileNode = null;
				// Records are read one fixed-size slot at a time. Read returns the next position,
				// and zero or less ends the loop.
				byte[] buf = new byte[MCTranslate.ObjectToByte(new MCPubMsgFileNode()).length];
				
				pos = this.getPubMsgFile().Read(buf, pos, buf.length);
				if(pos <= 0)
				{
					break;
				}
				
				pubMsgFileNode = (MCPubMsgFileNode)MCTranslate.ByteToObject(buf);
				MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(pubMsgFileNode.getTopicName());
				// Records whose topic the topic server does not know are dropped, and the file is
				// marked for rewriting.
				if(pubMsgFileNode != null && topicInfo != null)
				{
					// Crossing the LEVEL_MEM boundary in either direction resets the offset and
					// updates the level. A change within the same side updates only the level.
					// Either way the file is rewritten.
					if(pubMsgFileNode.getTopicLevel() <= MCTopic.LEVEL_MEM && topicInfo.m_bReliableLevel > MCTopic.LEVEL_MEM)
					{
						pubMsgFileNode.setFileOffset(0);
						pubMsgFileNode.setTopicLevel(topicInfo.m_bReliableLevel);
						bChanged = true;
					}
					else if(pubMsgFileNode.getTopicLevel() > MCTopic.LEVEL_MEM && topicInfo.m_bReliableLevel <= MCTopic.LEVEL_MEM)
					{
						pubMsgFileNode.setFileOffset(0);
						pubMsgFileNode.setTopicLevel(topicInfo.m_bReliableLevel);
						bChanged = true;
					}
					else if(pubMsgFileNode.getTopicLevel() != topicInfo.m_bReliableLevel)
					{
						pubMsgFileNode.setTopicLevel(topicInfo.m_bReliableLevel);
						bChanged = true;
					}
				}
				else
				{
					bChanged = true;
					continue;
				}
				
				this.getMapPubMsgNodes().put(pubMsgFileNode.getTopicName(), pubMsgFileNode);
				
				// Counts the records kept, so a later new topic is placed after them.
				this.setWriteNodeCount(this.getWriteNodeCount() + 1);
			}
			
			// 写文件
			if(bChanged)
			{
				// The file is rewritten from the map, compacted, with offsets reassigned as 0,
				// size, 2 × size and so on.
				this.getPubMsgFile().Close();
				this.getPubMsgFile().Delete();
				
				if(!this.getPubMsgFile().Create(MCServers.g_CacheFileDir+"/"+ clientName + "/" + "PubMsgNo.dat"))
				{
					return;
				}
				
				this.setWriteNodeCount(0);
				
				Collection<MCPubMsgFileNode> colMap = this.getMapPubMsgNodes().values();
				Iterator<MCPubMsgFileNode> itor = colMap.iterator();

				MCPubMsgFileNode pubFileNode = null;

				int nodeSize = MCTranslate.ObjectToByte(new MCPubMsgFileNode()).length;

				while(itor.hasNext())
				{	
					pubFileNode = itor.next();

					pubFileNode.setFileOffset(this.getWriteNodeCount() * nodeSize);

					byte[] buf = MCTranslate.ObjectToByte(pubFileNode);

					this.getPubMsgFile().Write(buf, pubFileNode.getFileOffset());

					this.setWriteNodeCount(this.getWriteNodeCount() + 1);
				}
			}
		}	
	}
	
	/**
	 * Returns the next number to use: the stored number plus 1 (41 gives 42), or 1 for a topic
	 * with no record.
	 */
	private int GetMsgNoFromFile(String topicName)
	{
		synchronized(m_lock)
		{
			if(this.getMapPubMsgNodes().containsKey(topicName))
			{
				MCPubMsgFileNode fileNode = this.getMapPubMsgNodes().get(topicName);
				
				return fileNode.getMsgNo() + 1;
			}
		}
		
		return 1;
	}
	
	/**
	 * Reports the last number of each LEVEL_FILE-or-higher topic that has a positive one, as rows
	 * of a TopicName/GlobalNo dataset sent in a single heartbeat event.
	 */
	private void SendAllTopicNo() throws MCPublishException
	{
		boolean bHaveData = false;
		
		IDataset dt = DatasetService.getDefaultInstance().getDataset();
		dt.addColumn("TopicName");
		dt.addColumn("GlobalNo");
		
		synchronized(m_lockPubInfoMap)
		{
			Set<String> key = this.getMapPublishInfo().keySet();
			
			Iterator<String> itor = key.iterator();
			while(itor.hasNext())
			{
				String topicName = itor.next();
				
				MCTopic topicInfo = mcTopicSvr.GetTopicInfoByName(topicName);
				
				if(topicInfo != null && topicInfo.m_bReliableLevel >= MCTopic.LEVEL_FILE)
				{
					MCPublishInfo pubInfo = this.getMapPublishInfo().get(topicName);
					
					int topicNo = (int)pubInfo.GetLastNo();
					
					if(topicNo > 0)
					{
						bHaveData = true;
						dt.appendRow();
						dt.updateString("TopicName",topicName);
						dt.updateInt("GlobalNo",topicNo);
					}
				}
			}
		}
		
		// Nothing is sent when no topic qualifies.
		if(!bHaveData)
		{
			return;
		}
		
		// All qualifying topics go in one event, with alias type 1, carrying the publisher name.
		IEvent event = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(MCFunction.MC_FUNC_PUBLISH_HEART),1);//一次性发送多条数据
		event.setStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME,this.getPubName());
		event.putEventData(dt);
		
		try
		{
			this.RelSend(event);
		} 
		catch (T2SDKException e)
		{
			try
			{
				MCLogFactory.WriteLog("SendAllTopicNo","SendAllTopicNo中RelSend失败");
			}
			catch(IOException e1)
			{
				
			}
		}
	}
}
