package com.wellebex.mcapi;

import com.wellebex.mcapi.exception.MCException;
import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.exception.MCSubscribeException;
import com.wellebex.mcapi.interfaces.IPublisher;
import com.wellebex.mcapi.interfaces.ISubCallback;
import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.publish.MCPublishRecvThread;
import com.wellebex.mcapi.publish.MCPublishTimeThread;
import com.wellebex.mcapi.publish.MCPublisher;
import com.wellebex.mcapi.subscribe.MCSubscribeThread;
import com.wellebex.mcapi.subscribe.MCSubscribeTimeThread;
import com.wellebex.mcapi.subscribe.MCSubscriber;
import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.mcapi.util.MCErrorMsg;
import com.wellebex.mcapi.util.MCLogFactory;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.mcapi.util.MCTopicServer;
import com.wellebex.t2sdk.impl.client.T2Services;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.configuration.IConfiguration;
import com.wellebex.t2sdk.interfaces.configuration.IElement;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.IOException;

public class MCServers {
	
	public static MCTopicServer g_topicServer = null;
	private static MCT2sdkCallback g_t2sdkCallBack = null;
	private static boolean g_init		= false;
	private static boolean g_close		= false;
	private static IConfiguration g_configuration = null;
	
	public static ISubscriber g_subscriber = null;
	public static IPublisher  g_publisher  = null;
	public static MCBlockingQueue<IEvent> g_subscribeQueue = null;
	public static MCBlockingQueue<IEvent> g_publishQueue   = null;
	public static MCSubscribeThread 	g_subscribeThread 	= null;
	public static MCPublishRecvThread 	g_PublishRecvThread 	= null;
	public static MCSubscribeTimeThread g_subscribeTimeThread = null;
	public static MCPublishTimeThread	g_PublishTimeThread 	= null;
	
	public static int g_serverType = 0; //0:都有，1:只有回报，2:只有推送
	private static int g_subscribeSessionID = 0;
	
	public static String g_CacheFileDir = null;
	private static Object lock = new Object();
	private static MCErrorMsg g_ErrorMsg = null;
	
	public static void MCInit() throws T2SDKException, MCException
	{
		synchronized(lock)
		{
			if(g_init)	return;
			
			g_close = false;
			//以下是T2SDK的配置文件内容
			g_configuration = T2Services.getInstance().getT2sdkConfig();
			if(g_configuration == null)
			{
        		throw new MCException("");
			}
			IElement pe = g_configuration.getRoot().getChild("");//子节点名称
			if(pe == null)
			{
        		throw new MCException("");
			}
			String parentName = pe.getProterty("parentName");//父节点名称
			if(parentName == null)
			{
				throw new MCException("");
			}
			g_CacheFileDir = pe.getProterty("cachedir");
			if(g_CacheFileDir == null)
			{
				g_CacheFileDir = "";
			}
			g_serverType = Integer.parseInt(pe.getProterty("type"));		//0：都有，1：私有回报，2：共有话题推送
			
			int iLang = 2052;
			String langstring = pe.getProterty("lang");
			if(langstring != null)
			{
				iLang = Integer.parseInt(langstring);
			}
			
			//日志文件所在的路径
			IElement logElement = pe.getChild("mclog");
			if(logElement != null)
				MCLogFactory.setLogfilepath(logElement.getProterty("dir"));
			//日志目录
			try 
			{
				MCLogFactory.Init();
			} 
			catch (IOException e) 
			{
			}
			MCT2sdkServer.Init(parentName);
			
			String useTimeout = pe.getProterty("inittimeout");
			
			if(g_topicServer == null)
			{
				g_topicServer = new MCTopicServer();
			}
			g_topicServer.init(Integer.parseInt(useTimeout));
			
			if(g_serverType == 0 || g_serverType == 1)
			{
				g_subscribeQueue = new MCBlockingQueue<IEvent>(10000);
				g_subscribeThread = new MCSubscribeThread(g_subscribeQueue);
				g_subscribeTimeThread = new MCSubscribeTimeThread();
				
				g_subscribeThread.start();
				g_subscribeTimeThread.start();
			}
			
			if(g_serverType == 0 || g_serverType == 2)
			{
				g_publishQueue = new MCBlockingQueue<IEvent>(1000);
				g_PublishRecvThread = new MCPublishRecvThread(g_publishQueue);
				g_PublishTimeThread = new MCPublishTimeThread();
				
				g_PublishRecvThread.start();
				g_PublishTimeThread.start();
			}

			try
			{
				MCLogFactory.WirteLog("MCInit()", "" + String.valueOf(g_serverType));
			}
			catch (IOException e) 
			{
			}
			
			//2052为中文
			g_ErrorMsg = new MCErrorMsg();
			if(iLang == 2052)
				g_ErrorMsg.Load(0);
			else
				g_ErrorMsg.Load(1);
			
			g_init = true;
		}
	}
	
	public static void Destroy()
	{
		synchronized(lock)
		{
			if(g_close) return;
			
			g_close = true;
			MCT2sdkServer.Close();

			//按服务类型只创建了部分线程
			if(g_subscribeThread != null)
				g_subscribeThread.stopthread();
			if(g_subscribeTimeThread != null)
				g_subscribeTimeThread.stopthread();
			if(g_PublishRecvThread != null)
				g_PublishRecvThread.stopthread();
			if(g_PublishTimeThread != null)
				g_PublishTimeThread.stopthread();
			
			g_subscriber = null;
			g_publisher  = null;
			g_subscribeThread 		= null;
			g_subscribeTimeThread 	= null;
			
			if(g_subscribeQueue != null)
			{
				g_subscribeQueue.clear();
				g_subscribeQueue = null;
			}
			
			g_PublishRecvThread 	= null;
			g_PublishTimeThread 	= null;
			
			if(g_publishQueue != null)
			{
				g_publishQueue.clear();
				g_publishQueue = null;
			}
			
			g_init = false;
		}
	}
	
	public static IDataset GetTopic(boolean isSync,int topicCount) throws T2SDKException, MCException
	{
		if(!g_init) return null;
		
		return g_topicServer.GetTopic(isSync,topicCount);
	}
	
	public static ISubscriber GetSubscriber()throws MCSubscribeException
	{
		synchronized(lock)
		{
			if(!g_init) return null;
			
			if(g_subscriber == null)
			{
				IElement rootElement = g_configuration.getRoot().getChild("");
				IElement subElement = null;		//订阅配置文件内容信息
				subElement = rootElement.getChild("subscriber");
				if(subElement == null)
				{
					throw new MCSubscribeException("");
				}
				
				String className = subElement.getProterty("subcallback");
				if(className == null)
				{
					throw new MCSubscribeException("");
				}
				
				ISubCallback subCallback = null;
				try
				{
					subCallback = (ISubCallback)Class.forName(className).getConstructor().newInstance();
				}
				catch (Exception e) 
				{
					throw new MCSubscribeException(""+e.getMessage());
				}
				
				String parentname = subElement.getProterty("subname");
				if(parentname == null)
				{
					throw new MCSubscribeException("");
				}
				
				String useTimeout = subElement.getProterty("timeout");
				
				MCSubscriber subscriber = new MCSubscriber(parentname,subCallback);
				g_subscribeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);
				int retValue = subscriber.OnInit(Integer.parseInt(useTimeout));
				if(retValue != 0)
				{
					g_subscribeThread.DelSubscriber(subscriber.m_subscribeNo);
					throw new MCSubscribeException("\ufffd\ufffd\ufffd\ufffd\ufffd\u07f3\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+String.valueOf(retValue));
				}
				
				g_subscribeTimeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);
				
				g_subscriber = subscriber;
			}
			return g_subscriber;
		}
	}
	
	public static IPublisher GetPublisher()throws MCPublishException
	{
		synchronized(lock)
		{
			if(!g_init) return null;
			
			if(g_publisher == null)
			{
				IElement rootElement = g_configuration.getRoot().getChild("");
				IElement subElement = null;		//发布配置文件内容信息
				subElement = rootElement.getChild("publisher");
				if(subElement == null)
				{
					throw new MCPublishException("");
				}
				
				String parentname = subElement.getProterty("pubname");
				if(parentname == null)
				{
					throw new MCPublishException("");
				}
				
				String msgCountstr = subElement.getProterty("msgCount");
				int  msgCount = 200;
				if(msgCountstr == null)
				{
					try 
					{
						MCLogFactory.WirteLog("GetPublisher", "");
					} 
					catch (IOException e) 
					{
					}
				}
				else
				{
					msgCount = Integer.parseInt(msgCountstr);
				}
				
				String pubQueryLastMsgs = subElement.getProterty("");
				String strQueryLastMsgs = "false";
				if(pubQueryLastMsgs == null)
				{
					try 
					{
						MCLogFactory.WirteLog("GetPublisher", "");
					} 
					catch (IOException e) 
					{
					}
				}
				else
				{
					strQueryLastMsgs = pubQueryLastMsgs;
				}
				
				MCPublisher publisher = new MCPublisher(parentname,msgCount,Boolean.parseBoolean(strQueryLastMsgs));
				
				g_PublishRecvThread.setPublisher(publisher);
				g_PublishTimeThread.setPublisher(publisher);
				
				//发送初始消息
				publisher.SendLastMsg();
				
				g_publisher  = publisher;	
			}	
			return g_publisher;
		}
	}
	
	public static synchronized int GetSubscriberNo()
	{
		//一次会话期间内序列号自增
		g_subscribeSessionID++;
		return g_subscribeSessionID;
	}
	
	/**
	 * 日志输出独自接口
	 * @param funcName
	 * @param message
	 */
	public static void WriteLog(String funcName,String message)
	{
		try {
        	MCLogFactory.WirteLog(funcName, message);
        } catch (IOException e) {
        }
	}
	
	public static String GetErrorMsg(int errorNo)
	{
		if(g_ErrorMsg != null)
		{
			return g_ErrorMsg.GetErrorMsg(errorNo);
		}
		else
		{
			return null;
		}
	}
}
