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
import java.lang.reflect.Constructor;

/**
 * Process-wide static state. MCInit must succeed before GetTopic, GetSubscriber and GetPublisher
 * return anything other than null.
 */
public class MCServers {	
	public static MCTopicServer      g_topicServer = null;
	private static MCT2sdkCallback   g_t2sdkCallBack = null;	
	private static boolean           g_init = false;
	private static boolean           g_close = false;

	private static IConfiguration    g_configuration = null;
	public  static ISubscriber       g_subscriber = null;
	public  static IPublisher        g_publisher = null;
	
	public  static MCBlockingQueue<IEvent> g_subscribeQueue = null;
	public  static MCBlockingQueue<IEvent> g_publishQueue    = null;
	
	public  static MCSubscribeThread       g_subscribeThread = null;
	public  static MCPublishRecvThread     g_PublishRecvThread   = null;
	
	public  static MCSubscribeTimeThread   g_subscribeTimeThread = null;
	public  static MCPublishTimeThread     g_PublishTimeThread = null;
	
	//0: subscribe and publish, 1: subscribe only, 2: publish only
	public  static int                     g_serverType = 0;
	
	private static int g_subscribeSessionID   = 0;            
	
	public  static String g_CacheFileDir = null;
	
	private static Object lock = new Object();
	private static MCErrorMsg g_ErrorMsg = null;

	public static void MCInit() throws T2SDKException, MCException
	{
		synchronized(lock)
		{
			
			// A repeated MCInit does nothing until Destroy resets g_init.
			if(g_init)
			{
				return;
			}
					
			// Cleared so that Destroy runs again after a re-initialisation.
			g_close = false;

			g_configuration = T2Services.getInstance().getT2sdkConfig();
			if (g_configuration == null) 
			{
				throw new MCException("t2sdk\u5b9e\u4f8b\u8fd8\u6ca1\u6709\u521d\u59cb\u5316");
			}
						
			IElement element = g_configuration.getRoot().getChild("mc");
			if(element == null)
			{
				throw new MCException("\u914d\u7f6e\u4e2d\u6ca1\u6709mc\u6807\u7b7e\uff0c\u65e0\u6cd5\u8fdb\u884c\u53d1\u5e03\u8ba2\u9605\u64cd\u4f5c");
			}			
			
			String name = element.getProterty("parentName");	
			if(name == null)
			{
				throw new MCException("mc\u6807\u7b7e\u4e2d\u6ca1\u6709\u6d88\u606f\u4e2d\u5fc3\u8fde\u63a5\u7684\u540d\u5b57");
			}
	
            g_CacheFileDir = element.getProterty("cachedir"); 
            if(g_CacheFileDir == null)
            {
            	g_CacheFileDir = "./mc"; 
            }
			
			String strTypeName = element.getProterty("type");
			// There is no default for type. A missing or non-numeric value throws
			// NumberFormatException before any thread starts, and g_init stays false.
			g_serverType = Integer.parseInt(strTypeName);
			
			//2052 selects the Chinese error messages
			int lang = 2052;
            String strLang = element.getProterty("lang");
            if(strLang != null)
            {
            	lang = Integer.parseInt(strLang);
            }
			
			IElement logelement = element.getChild("mclog");
			if (logelement != null)
			{
				String logfilepath = logelement.getProterty("dir");
				MCLogFactory.setLogfilepath(logfilepath);
			}		
			// A log setup failure is ignored and initialisation continues.
			try 
			{
				MCLogFactory.Init();
			}
			catch (IOException e) 
			{
			}
			
			MCT2sdkServer.Init(name);
			
			String inittimeout = element.getProterty("inittimeout");
			// The topic server is created once and reused across Destroy and MCInit cycles.
			if(g_topicServer == null)
			{
				g_topicServer = new MCTopicServer();
			}
			// inittimeout must be present and numeric, otherwise parseInt throws here with g_init
			// still false.
			g_topicServer.init(Integer.parseInt(inittimeout));
			
	
			// Type 0 or 1 starts the subscribe side. Its queue holds 10000 events, against 1000 on
			// the publish side.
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
			
			String errInfo = "\u521d\u59cb\u5316\u6210\u529f\uff0c\u521d\u59cb\u5316\u7c7b\u578b\u4e3a\uff1a" + String.valueOf(g_serverType); 
			try {
				MCLogFactory.WirteLog("MCInit()",errInfo);			
			} catch (IOException e) {
			}
			
			g_ErrorMsg = new MCErrorMsg();
			
			// Any lang value other than 2052 loads table 1.
			if(lang == 2052 )
			{
			   g_ErrorMsg.Load(0);
			}
			else
			{
			  g_ErrorMsg.Load(1);
			}
			// Set last, so an MCInit that throws leaves g_init false and can be retried.
			g_init = true;
	     }
	}
	
	public static void Destroy()
	{
		synchronized(lock)
		{
			if(g_close)
			{
				return;
			}
			
			// Set first, so a second Destroy without an MCInit in between returns at once.
			g_close = true;
			// The connection is closed before the threads are stopped and the queues are cleared.
			MCT2sdkServer.Close();
			
			//only the threads matching g_serverType were started
			if(g_subscribeThread != null)
			{
				g_subscribeThread.stopthread();
			}
			if(g_subscribeTimeThread != null)
			{
				g_subscribeTimeThread.stopthread();
			}
			if(g_PublishRecvThread != null)
			{
				g_PublishRecvThread.stopthread();
			}
			if(g_PublishTimeThread != null)
			{
				g_PublishTimeThread.stopthread();
			}
			// g_topicServer and g_configuration are kept for the next MCInit.
			g_subscriber = null;
			g_publisher = null;		
			g_subscribeThread = null;
			g_subscribeTimeThread = null;
			if(g_subscribeQueue != null) 
			{
				g_subscribeQueue.clear();
			    g_subscribeQueue = null;
			}
			g_PublishRecvThread   = null;
			g_PublishTimeThread = null;
			if(g_publishQueue  != null) 
			{
				g_publishQueue.clear();
				g_publishQueue   = null;
			}
			g_init = false;
		}
	}
	
	public static IDataset GetTopic(boolean byForce,int iTimeOut) throws T2SDKException, MCException
	{	
		// This check does not take the lock, unlike GetSubscriber and GetPublisher.
		if(!g_init)
		{
			return null;
		}
		
		return g_topicServer.GetTopic(byForce,iTimeOut);
	}

	public static ISubscriber GetSubscriber() throws MCSubscribeException
	{		
		synchronized(lock)
		{
			if(!g_init)
			{
				return null;
			}
							
			// Built once and cached until Destroy clears it.
			if(g_subscriber== null)
			{
				
				IElement element = g_configuration.getRoot().getChild("mc");
				IElement subelement = element.getChild("subscriber");
				if(subelement == null)
				{
					throw new MCSubscribeException("\u6ca1\u6709subscriber\u6807\u7b7e\uff0c\u65e0\u6cd5\u6784\u5efa\u8ba2\u9605\u8005");
				}
						
				//class name of the subscriber callback, instantiated by reflection
				String strSubCallName = subelement.getProterty("subcallback");
				if(strSubCallName == null)
				{
					throw new MCSubscribeException("\u8ba2\u9605\u8005\u4e0d\u53ef\u4ee5\u6ca1\u6709\u56de\u8c03");
				}
				
				ISubCallback subCallBack = null;
				try
				{
					// The callback class needs a public no-argument constructor. Any reflective
					// failure is rethrown with its message.
					Class subClass = Class.forName(strSubCallName);
					Constructor subCallContructor = subClass.getConstructor();

					subCallBack = (ISubCallback)subCallContructor.newInstance();
				}
				catch (Exception e)
				{
					throw new MCSubscribeException("\u6784\u9020\u56de\u8c03\u7c7b\u5b9e\u4f8b\u5f02\u5e38\uff1a" + e.getMessage());  
				}
				
				String strSubscribeName = subelement.getProterty("subname");

				if(strSubscribeName == null)
				{
					throw new MCSubscribeException("\u8ba2\u9605\u8005\u4e0d\u53ef\u4ee5\u6ca1\u6709\u540d\u5b57");
				}

				String strTimeout = subelement.getProterty("timeout");

				MCSubscriber subscriber = new MCSubscriber(strSubscribeName,subCallBack); 
	
				// Registered before OnInit so that events arriving during initialisation can be
				// dispatched by subscriber number. It is removed again when OnInit returns
				// non-zero. This path needs g_serverType 0 or 1, otherwise g_subscribeThread is
				// null.
				g_subscribeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);
				int iRet = subscriber.OnInit(Integer.parseInt(strTimeout));
				if(iRet != 0)
				{
					g_subscribeThread.DelSubscriber(subscriber.m_subscribeNo);
					throw new MCSubscribeException("\u8ba2\u9605\u8005\u521d\u59cb\u5316\u51fa\u9519:" + String.valueOf(iRet)) ;
				}				
				// The timer thread only receives a subscriber whose OnInit returned 0.
				g_subscribeTimeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);
				
				g_subscriber = subscriber;
			}
			
			return g_subscriber;
		}
	}
	
	
	public static IPublisher GetPublisher() throws MCPublishException 
	{		
		synchronized(lock)
		{
			if(!g_init)
			{
				return null;
			}
			
			if(g_publisher == null)
			{
	            // These defaults apply when msgCount or isResetNo is absent.
	            int    iMsgCount    = 200;
	            String iRestNo = "false";
				
				IElement element = g_configuration.getRoot().getChild("mc");
				IElement pubelement = element.getChild("publisher");
				if(pubelement == null)
				{
					throw new MCPublishException("\u6ca1\u6709publisher\u6807\u7b7e\uff0c\u65e0\u6cd5\u6784\u5efa\u53d1\u5e03\u8005");
				}
			
				String strPubName = pubelement.getProterty("pubname");
				if(strPubName == null )
				{
					throw new MCPublishException("\u53d1\u5e03\u8005\u4e0d\u53ef\u4ee5\u6ca1\u6709\u540d\u5b57");
				}
							
	            String strMsgCount    = pubelement.getProterty("msgCount");
	            if(strMsgCount == null)
	            {
	            	try {
						MCLogFactory.WirteLog("GetPublisher", "\u65e0msgCount\u914d\u7f6e,\u91c7\u7528\u9ed8\u8ba4\u503c200\uff01");
					} catch (IOException e) { 
					}
	            }
	            else
	            {
	            	 iMsgCount = Integer.parseInt(strMsgCount);
	            }
	            
	            String srtIsReset    = pubelement.getProterty("isResetNo");
	            if(srtIsReset == null)
	            {
	            	try {
						MCLogFactory.WirteLog("GetPublisher", "\u65e0isResetNo\u914d\u7f6e,\u91c7\u7528\u9ed8\u8ba4\u503cfalse\uff01");
					} catch (IOException e) {
					}
	            }
	            else
	            {
	            	iRestNo = srtIsReset;
	            }
				
				// Boolean.parseBoolean treats anything but "true", ignoring case, as false.
				MCPublisher publisher = new MCPublisher(strPubName, iMsgCount, Boolean.parseBoolean(iRestNo)); 
				// This path needs g_serverType 0 or 2, otherwise the publish threads are null.
				g_PublishRecvThread.setPublisher(publisher);
				g_PublishTimeThread.setPublisher(publisher);
				// Called only after both publish threads hold the publisher.
				publisher.SendLastMsg();
				
				g_publisher = publisher;
			}
			
			return g_publisher;
		}
	}

	/**
	 * Synchronised on MCServers.class, not on lock. The first number returned is 1.
	 */
	public synchronized static int GetSubscriberNo()
	{
		g_subscribeSessionID++;
		
		return g_subscribeSessionID;
	}
	
	public static void WriteLog(String funcName,String info)
	{
		try {
			MCLogFactory.WirteLog(funcName, info);
		} catch (IOException e) {
		}
	}
	
	public static String GetErrorMsg(int errorNo)
	{
        // Returns null before the first MCInit.
        if( g_ErrorMsg != null )
        {
             return g_ErrorMsg.GetErrorMsg(errorNo);
        }
        return null;
	}
}
