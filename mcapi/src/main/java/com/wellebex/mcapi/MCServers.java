/*
 * Static global state and entry points for a publish/subscribe layer built on the t2sdk connection
 * configuration. MCInit reads the "mc" element, builds one topic server per configured connection,
 * either from the single parentName on "mc" or from each "item" child, and then starts the
 * subscribe and/or publish worker threads and queues selected by the "type" property.
 * GetSubscriber and GetPublisher return an instance cached in the maps, or build one from the same
 * configuration layout and register it with the worker threads. Destroy stops those threads and
 * clears the maps and queues so MCInit can run again. Most public methods hold the shared lock
 * object, and the getters return null until MCInit has finished.
 */
package com.wellebex.mcapi;

import com.wellebex.mcapi.exception.MCException;
import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.exception.MCSubscribeException;
import com.wellebex.mcapi.interfaces.IPublisher;
import com.wellebex.mcapi.interfaces.ISubCallback;
import com.wellebex.mcapi.interfaces.ISubConfirm;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 全局类，所有的操作通过这个类分配
 * 
 */
public class MCServers
{
    /**
     * 已经定义过的主题服务对象列表
     */
    public static Map<String,MCTopicServer> g_mapTopicServers = new HashMap<String,MCTopicServer>();
	
    /**
     * 注册实际类对象
     */
    private static MCT2sdkCallback g_t2sdkCallBack = null;
    
    /**
     * API是否初始化
     */
    private static boolean g_init = false;
    
    /**
     * API是否关闭
     */
    private static boolean g_close = false;
    
    /**
     * 配置服务文件
     */
    private static IConfiguration g_configuration = null;
    
    /**
     * 订阅者列表，不能直接对外提供
     */
    public static Map<String,ISubscriber> g_mapSubscribers = new HashMap<String,ISubscriber>();
	
    /**
     * 发布者列表，不能对外直接发布
     */
    public static Map<String,IPublisher> g_mapPublishers = new HashMap<String,IPublisher>();
	
    
    /**
     * 订阅消息队列
     */
    public static MCBlockingQueue<IEvent> g_subscribeQueue = null;
    
    /**
     * 发布消息队列
     */
    public static MCBlockingQueue<IEvent> g_publishQueue = null;
	
    /**
     * 订阅线程对象
     */
    public static MCSubscribeThread g_subscribeThread = null;
    
    /**
     * 接收发布消息对象
     */
    public static MCPublishRecvThread g_PublishRecvThread = null;
    
    /**
     * 订阅超时处理线程
     */
    public static MCSubscribeTimeThread g_subscribeTimeThread = null;
    
    /**
     * 发布失败消息超时线程
     */
    public static MCPublishTimeThread g_PublishTimeThread = null;
    
    /**
     * Read from the required "type" property: 0 starts both subscribe and publish threads, 1 only
     * the subscribe pair, 2 only the publish pair; any other value starts neither.
     */
    public static int g_serverType = 0;
    
    /**
     * 订阅的id号
     */
    private static int g_subscribeSessionID ;
    
    /**
     * 缓存文件路径
     */
    public static String g_CacheFileDir = null;
    
    /**
     * 线程锁对象
     */
    private static Object lock = new Object();

    /**
     * 错误信息
     */
    private static MCErrorMsg g_ErrorMsg=null;

    /**
     * 初始化类库,在主类刚创建的时候调用
     * 
     * @throws MCException
     *             t2sdk异常
     * 
     */
    public static void MCInit() throws T2SDKException, MCException
    {
    	// Holding the lock keeps two callers from initializing at once; the g_init check makes a
    	// second call a no-op until Destroy resets it.
    	synchronized (lock) {
		       if(g_init)
			      return;
		       
		       // Cleared here so that a Destroy after a re-initialization is not skipped by its
		       // own g_close guard.
		       g_close = false;

		       /* 取得t2SDK服务运行时的配置参数 */
		       g_configuration = T2Services.getInstance().getT2sdkConfig();
		       // MCInit depends on the t2sdk service having loaded its configuration first.
		       if (g_configuration == null)
			      throw new MCException("t2sdk实例还没有初始化");

		       /* 获取mc标签 */
		       IElement element = g_configuration.getRoot().getChild("mc");
		       if (element == null)
			      throw new MCException("配置中没有mc标签，无法进行发布订阅操作");
		       
		       /*读取缓存文件路径参数配置*/
		       g_CacheFileDir = element.getProterty("cachedir");
		       // A missing "cachedir" property falls back to the relative directory ./mc.
		       if(g_CacheFileDir == null) 
		    	   g_CacheFileDir ="./mc";
		       
		       
		       /*
		        * 获取初始化类型 0--订阅和发布 1--只包含订阅 2--只包含发布
		        */
		       String typeName = element.getProterty("type");
		       // "type" is mandatory. If it is absent or not numeric, Integer.parseInt throws
		       // NumberFormatException, which leaves MCInit with g_init still false.
		       g_serverType = Integer.parseInt(typeName);
		       
		       /*读取语言类型*/
		       final int Chinese = 2052;
		       // 2052 is the default; after parsing, only the exact value 2052 selects simplified
		       // Chinese messages at the end of MCInit, and any other number selects English.
		       int lang = Chinese;
		       String strLang = element.getProterty("lang");
		       if(strLang != null)
		    	   lang = Integer.parseInt(strLang);
		    
		       /*以下初始化日志文件相关配置参数*/
		       IElement log = element.getChild("mclog");
		       // The log directory is passed to MCLogFactory only when an "mclog" child exists;
		       // otherwise the log path is left unchanged before Init.
		       if(log != null)
		       {
		    	   String mcLogDir = log.getProterty("dir");
		    	   MCLogFactory.setLogfilepath(mcLogDir);
		       }
		       // An IOException from log setup is swallowed, so initialization continues without
		       // failing on logging.
		       try{MCLogFactory.Init();}catch (IOException e){}
		       /*以下根据不同的配置类型进行相关的初始化*/
		       if (element.getChild("item") == null)
			      OldInit();
		       else
		    	   NewInit();
		       
		       /*如果订阅类型的API则初始化订阅线程对象*/
		       if(g_serverType == 0 || g_serverType == 1)
		       {
		    	   // The subscribe queue holds up to 10000 events and is handed to the subscribe
		    	   // thread, which consumes from it.
		    	   g_subscribeQueue = new MCBlockingQueue<IEvent>(10000);
		    	   g_subscribeThread = new MCSubscribeThread(g_subscribeQueue);
			       g_subscribeTimeThread = new MCSubscribeTimeThread();
			       // Both threads are started only after both are constructed, and they run until
			       // Destroy calls stopthread.
			       g_subscribeThread.start();
			       g_subscribeTimeThread.start();
		       }
		       
		       /*如果是发布类型的则初始化发布线程对象*/
		       if(g_serverType == 0 || g_serverType == 2)
		       {
		    	   // The publish queue is smaller, at 1000 events, and is consumed by the publish
		    	   // receive thread.
		    	   g_publishQueue = new MCBlockingQueue<IEvent>(1000);
		    	   g_PublishRecvThread = new MCPublishRecvThread(g_publishQueue);
		    	   g_PublishTimeThread = new MCPublishTimeThread();
		    	   g_PublishRecvThread.start();
		    	   g_PublishTimeThread.start();
		       }
		       
		       // The log entry records the numeric type, for example "初始化类型为：0" for a combined
		       // subscribe and publish setup.
		       String info = "初始化成功，初始化类型为：" + String.valueOf(g_serverType);
		       try{MCLogFactory.WriteLog("MCInit()", info);}catch (IOException e){}
		       
		       /*初始化错误信息*/		       
		       g_ErrorMsg =   new MCErrorMsg();
		       // The message table is loaded last, after the threads are running, so GetErrorMsg
		       // returns null until this point.
		       if(lang ==Chinese)
		    	   g_ErrorMsg.Load(MCErrorMsg.SIMPLIFIED_CHINESE);
		       else
		    	   g_ErrorMsg.Load(MCErrorMsg.ENGLISH);
		       // The flag is set only after every step above succeeds. An exception from any
		       // earlier step leaves it false, so the getters keep returning null.
		       g_init = true;
		       
		       return;
    	}
    }

    /**
     * 程序退出时调用,主要处理API内部资源释放 当业务系统退出的时候需要调用这个函数进行资源的释放
     */
    public static void Destroy()
    {
    	// Destroy holds the same lock as MCInit and the getters, so no subscriber or publisher can
    	// be created while resources are torn down.
    	synchronized (lock) {
    		  if (g_close)
    			  return;
    		  // Set first so a repeated Destroy returns at once; MCInit is what clears it again.
    		  g_close = true;
    		  
    		  /*关闭连接资源*/
    		  MCT2sdkServer.Close();
    		  /*关闭线程资源，按初始化类型只有部分线程被创建*/
    		  if(g_subscribeThread != null)
    			  g_subscribeThread.stopthread();
    		  // Each thread is checked for null because only the pair chosen by g_serverType was
    		  // created.
    		  if(g_subscribeTimeThread != null)
    			  g_subscribeTimeThread.stopthread();
    		  if(g_PublishRecvThread != null)
    			  g_PublishRecvThread.stopthread();
    		  if(g_PublishTimeThread != null)
    			  g_PublishTimeThread.stopthread();
    		  
    		  /*释放内存对象*/
    		  g_mapTopicServers.clear();
    		  // Emptying the caches forces the getters to build fresh instances after the next
    		  // MCInit.
    		  g_mapSubscribers.clear();
    		  g_mapPublishers.clear();
    		  // The thread references are dropped after stopthread so that a later MCInit creates
    		  // new thread objects.
    		  g_subscribeThread = null;
    		  g_subscribeTimeThread=null;
    		  if(g_subscribeQueue != null)
    		  {
    			  // Any events still queued are discarded rather than processed.
    			  g_subscribeQueue.clear();
    			  g_subscribeQueue = null;
    		  }
    		  g_PublishRecvThread = null;
    		  g_PublishTimeThread = null;
    		  if(g_publishQueue != null)
    		  {
    			  g_publishQueue.clear();
    			  g_publishQueue = null;
    		  }
    		  
    		  // Resetting g_init makes every getter return null and lets MCInit run again.
    		  // g_ErrorMsg is not cleared, so GetErrorMsg still answers.
    		  g_init = false;  
    		  return;
    	}
    }

    /**
     * 从第一个主题服务获取主题信息
     * 
     * @param byForce
     *            是否强制获取
     * @param iTimeOut
     *            超时时间
     * @return 主题信息
     * @throws T2SDKException
     * @throws MCException
     */
    public static IDataset GetTopic(boolean byForce, int iTimeOut) throws T2SDKException, MCException
    {
		// GetTopic holds the lock so the topic map cannot be cleared by Destroy during the lookup.
		synchronized(lock)
		{
			/*未初始化则返回null*/
			if(!g_init)
			    return null;
			
			/*取第一个主题服务器*/
			Iterator iter = g_mapTopicServers.entrySet().iterator();
			// Takes the first entry in HashMap iteration order, which need not match the order of the
			// items in the configuration. At least one topic server must have been registered.
			Map.Entry<String,MCTopicServer> entry = (Map.Entry<String,MCTopicServer>) iter.next();
			// The result comes from the chosen topic server, which receives the force flag and the
			// timeout unchanged.
			MCTopicServer topicServer = entry.getValue();
			return topicServer.GetTopic(byForce,iTimeOut);
		}
    }

    /**
     * 获取订阅者对象
     * 
     * @return 订阅者对象
     * @throws MCSubscribeException
     */
    public static ISubscriber GetSubscriber() throws MCSubscribeException
    {
		// The loop keeps overwriting this variable, so with several connections the subscriber
		// returned is the last one in HashMap iteration order, not a chosen one.
		ISubscriber subscriber = null;
		synchronized(lock)
		{
			if(!g_init)
			    return null;
			/*从订阅者列表中取已有的订阅对象*/
			Iterator iter = g_mapSubscribers.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				// Entries from a HashMap iterator are not null here; the check only guards the
				// assignment.
				if(entry != null)
				{
				   subscriber = (ISubscriber)entry.getValue();
				}
			}
			
			/*如果订阅列表中没有订阅对象，则生产一个默认的订阅对象*/
			if(subscriber == null)
			{
			    // With an empty cache, the layout of "mc" decides how the subscriber is built.
			    // Without "item" children the old single-connection settings are used; otherwise
			    // the first item that has a parentName is used.
			    IElement element = g_configuration.getRoot().getChild("mc");
				if(element.getChild("item") == null)/*老配置方式*/
					subscriber = OldCreateSubscriber();
				else
					subscriber =NewCreateSubscriber(null);
			}
			
			// A subscriber built above has already been put into g_mapSubscribers by its builder,
			// so the next call finds it in the loop.
			return subscriber;
		}
    }

    /**
     * 根据连接名获取指定的订阅对象
     * 
     * @param parentName
     * @return
     * @throws MCSubscribeException
     */
    public static ISubscriber GetSubscriber(String parentName) throws MCSubscribeException
    {
		// This overload always uses the item-based layout, even when the configuration has no
		// "item" children.
		ISubscriber subscriber = null;
		synchronized(lock)
		{
			if(!g_init)
			    return null;
			/*查找该连接已有的订阅对象*/
			subscriber = g_mapSubscribers.get(parentName);
			// A cached subscriber for the connection is returned, so each connection name gets at
			// most one subscriber through this method.
			if(subscriber != null)
				return subscriber;
		    
			/*如果订阅列表中没有订阅对象，则生产一个默认的订阅对象*/
			subscriber =NewCreateSubscriber(parentName);
			return subscriber;
		}
    }

    /**
     * 获取发布者对象
     * 
     * @return 发布者对象
     * @throws MCPublishException
     */
    public static IPublisher GetPublisher() throws MCPublishException
    {
       // This mirrors the no-argument GetSubscriber. The last publisher in HashMap iteration order
       // wins, and one is built only when the map is empty.
       IPublisher publisher = null;
	   synchronized(lock)
	   {
			if(!g_init)
			    return null;
			/*从发布者列表中取已有的发布对象*/
			Iterator iter = g_mapPublishers.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				if(entry != null)
				{
				   publisher = (IPublisher)entry.getValue();
				}
			}
			
			/*如果发布列表中没有发布对象，则生产一个默认的发布对象*/
			if(publisher == null)
			{
			    IElement element = g_configuration.getRoot().getChild("mc");
				if(element.getChild("item") == null)/*老配置方式*/
					publisher = OldCreatePublisher();
				else
					publisher =NewCreatePublisher(null);
			}
			return publisher;
	   }
    }
    
    /**
     * 根据连接名获取发布对象
     * @param parentName 连接设置
     * @return 发布对象
     * @throws MCPublishException
     */
    public static IPublisher GetPublisher(String parentName) throws MCPublishException
    {
        // The connection name is looked up directly. A miss builds a publisher from the "item"
        // whose parentName equals this name.
        IPublisher publisher = null;
 	    synchronized(lock)
 	    {
 			if(!g_init)
 			    return null;
 			/*查找该连接已有的发布对象*/
 			publisher = g_mapPublishers.get(parentName);
 			if(publisher != null)
 				return publisher;

 			/*如果发布列表中没有发布对象，则生产一个默认的发布对象*/
 			publisher =NewCreatePublisher(parentName);

 			return publisher;
 	    }
    }
    
	
    /**
     * 获取订阅序号
     * 
     * @return 新的订阅序号
     */
    public static synchronized int GetSubscriberNo()
    {
    	// This method locks on MCServers.class, not on lock. The counter starts at 0, so the first
    	// number handed out is 1, and numbers are never reused.
    	g_subscribeSessionID++;
		return g_subscribeSessionID;
    }
    
    /**
     * 写日志文件
     * @param errorinfo 写入的错误信息
     * @param function 函数名
     */
    public static void WriteLog(String function,String errorinfo)
    {
    	// An IOException from the log factory is swallowed, so callers can log without handling
    	// it.
    	try
    	{
    		MCLogFactory.WriteLog(function, errorinfo);
    	}
    	catch (IOException e) {}
    }
    
    /**
     * 获取错误信息
     * @param errorNo 错误号
     * @return 提示信息
     */
    public static String GetErrorMsg(int errorNo)
	{
		// Returns null only when MCInit has not yet reached its message-loading step.
		if(g_ErrorMsg!=null)
			return g_ErrorMsg.GetErrorMsg(errorNo);
		else
			return null;
	}
    
    /*****************************************************************************
     * 以下部分是API内部实现类代码 不建议在业务系统中使用
     *****************************************************************************
     */
    /**
     * 老配置方式的初始化
     * @throws T2SDKException
     * @throws MCException
     */
    private static void OldInit() throws T2SDKException, MCException
    {
		/* 获取mc标签 */
        IElement element = g_configuration.getRoot().getChild("mc");
        
		/* 获取mc标签下 parentName */
		String clientName = element.getProterty("parentName");
		// In the old layout, parentName on "mc" is required and names the single connection.
		if (clientName == null)
		    throw new MCException("mc标签中没有消息中心连接的名字");
	
		/*初始化连接,判断当前的连接是不是合法的*/
		MCT2sdkServer.Init(clientName);
		
		/* 初始化主题服务 */
		String inittimeout = element.getProterty("inittimeout");
		// The client name is assigned before init(), and init receives the parsed "inittimeout".
		// An absent timeout makes Integer.parseInt throw NumberFormatException.
		MCTopicServer topicServer = new MCTopicServer();
		topicServer.clientName = clientName;
		topicServer.init(Integer.parseInt(inittimeout));
		// Topic servers are keyed by connection name; the publisher builders later look them up by
		// that same key.
		g_mapTopicServers.put(clientName, topicServer);
    }
    
    /**
     * 适用新配置方式的初始化
     * @throws T2SDKException
     * @throws MCException
     */
    private static void NewInit() throws T2SDKException, MCException
    {
    	/*获取mc标签*/
        IElement element = g_configuration.getRoot().getChild("mc");
        
        /*获取item标签下面的项*/
        List<IElement> itemElement = element.getChildren("item");
        // Items are processed in configuration order, and MCT2sdkServer.Init is called for each
        // named connection before its topic server is created.
        for(int i=0;i<itemElement.size();i++)
        {
           IElement item = itemElement.get(i);
	   	   /* 获取item标签下 parentName */
		   String clientName = item.getProterty("parentName");
		   // Items without parentName are skipped silently. If two items share a name, the later
		   // put replaces the earlier topic server.
		   if (clientName != null)
		   {
		      /*初始化连接,判断当前的连接是不是合法的*/
		      MCT2sdkServer.Init(clientName);
		
		      /* 初始化主题服务 */
			  String inittimeout = item.getProterty("inittimeout");
			  MCTopicServer topicServer = new MCTopicServer();
			  topicServer.clientName = clientName;
			  topicServer.init(Integer.parseInt(inittimeout));
			  g_mapTopicServers.put(clientName, topicServer);
               
          }
        }
      
    }
    
    /**
     * 创建默认订阅对象,使用老配置方式
     * 
     * @return 创建的订阅对象
     * @throws MCSubscribeException
     */
    private static MCSubscriber OldCreateSubscriber() throws MCSubscribeException
    {
	// Builds the one subscriber of the old layout from the "subscriber" child of "mc". It is
	// cached under the mc-level parentName.
	IElement element = g_configuration.getRoot().getChild("mc");

	/* 获取mc标签下 parentName */
	String clientName = element.getProterty("parentName");

	/* 根据配置文件创建订阅对象 */
	IElement subelement = element.getChild("subscriber");
	if (subelement == null)
	    throw new MCSubscribeException("没有subscriber标签，无法构建订阅者");

	// The callback class name is mandatory because every subscriber needs an ISubCallback.
	String subCallbackName = subelement.getProterty("subcallback");
	if (subCallbackName == null)
	    throw new MCSubscribeException("订阅者不可以没有回调");

	ISubCallback subCallBack = null;
	try
	{
	    // The class is loaded by name and created through its public no-argument constructor. A
	    // missing class, a missing constructor or a failed cast are all rethrown as
	    // MCSubscribeException with the original message.
	    Class subClass = Class.forName(subCallbackName);
	    Constructor subConstructor = subClass.getConstructor();
	    subCallBack = (ISubCallback) subConstructor.newInstance();
	}
	catch (Exception e)
	{
		throw new MCSubscribeException("构造回调类实例异常：" + e.getMessage());
	}


	/* 处理订阅确认消息回调类 */
	String subConfirmCallback = subelement.getProterty("subConfirmCallback");
	// The confirmation callback is optional. Both an absent property and an empty string leave it
	// null.
	ISubConfirm subConfirm = null;
	if (subConfirmCallback != null && !"".equals(subConfirmCallback))
	{
	    try
	    {
		Class subConfirmClass = Class.forName(subConfirmCallback);
		Constructor subConfirmConstructor = subConfirmClass.getConstructor();
		subConfirm = (ISubConfirm) subConfirmConstructor.newInstance();
	    }
	    catch (Exception e)
	    {
	    	throw new MCSubscribeException("构造回调类实例异常：" + e.getMessage());
	    }
	}

	/* 获取订阅名 */
	String subscribeName = subelement.getProterty("subname");
	// The name and the timeout are both checked before the subscriber object is created, so a bad
	// configuration creates nothing.
	if (subscribeName == null)
	    throw new MCSubscribeException("订阅者不可以没有名字");

	/* 获取订阅超时时间 */
	String timeout = subelement.getProterty("timeout");
	if (timeout == null)
	    throw new MCSubscribeException("订阅者不可以没有超时时间");

	/* 生成订阅者对象 */
	MCSubscriber subscriber = new MCSubscriber(subscribeName, subCallBack, clientName);

	/* 处理quickAckMode配置 */
	String quickAckMode = subelement.getProterty("quickAckMode");
	// Quick acknowledgement is switched on only for the value "true", compared without regard to
	// case.
	if (quickAckMode != null && "true".equalsIgnoreCase(quickAckMode))
	    subscriber.openQuickAckMode();

	/* 处理订阅回复确认消息 */
	subscriber.setSubConfirmCallback(subConfirm);

	/* 添加到订阅线程中 */
	g_subscribeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);

	/* 初始化订阅 */
	int iRet = subscriber.OnInit(Integer.parseInt(timeout));
	// The subscriber is added to the subscribe thread before OnInit. A non-zero result removes it
	// again and throws, so it never reaches the timeout thread or the cache.
	if (iRet != 0)
	{
	    // The removal uses the same m_subscribeNo that was used when the subscriber was added.
	    g_subscribeThread.DelSubscriber(subscriber.m_subscribeNo);
	    throw new MCSubscribeException("订阅者初始化出错:" + String.valueOf(iRet));
	}

	/* 加入到超时线程中进行管理 */
	g_subscribeTimeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);

	/* 加入到订阅列表中 */
	g_mapSubscribers.put(clientName, subscriber);

	// On success the subscriber is tracked by both subscribe threads and cached under the
	// connection name.
	return subscriber;
    }

    /**
     * 根据配置文件使用新配置方式创建订阅对象
     * 
     * @param parentName
     * @return
     * @throws MCSubscribeException
     */
    private static MCSubscriber NewCreateSubscriber(String parentName) throws MCSubscribeException
    {
        /*获取mc标签*/
        IElement element = g_configuration.getRoot().getChild("mc");
        
        // This stays null unless an item matches. With a null argument, the first item that has
        // any parentName matches; otherwise the first item whose parentName equals the argument
        // matches.
        IElement parentElement = null;
        /*获取item标签下面的项*/
        List<IElement> itemElement = element.getChildren("item");
        for(int i=0;i<itemElement.size();i++)
        {
           IElement item = itemElement.get(i);
	   	   /* 获取item标签下 parentName */
		   String clientName = item.getProterty("parentName");
		   if (clientName != null)
		   {
		       /*parentName为空则采用第一个parentName,否则进行匹配*/
              if(parentName == null)
              {
            	  // The parameter is overwritten with the chosen item's name, so the subscriber's
            	  // connection and its cache key agree. For example, items A and B with a null
            	  // argument give A.
            	  parentElement = item;
            	  parentName = clientName;
            	  break;
              }
              else
              {
            	  // Names are compared exactly and case-sensitively, and the first matching item
            	  // wins.
            	  if(clientName.equals(parentName))
                  {
                	  parentElement = item;
                	  break;
                  }
              }
          }
        }
        
        /*如果不存在相应的配置，则抛出异常*/
        if(parentElement == null)
        	throw new MCSubscribeException("没有对应连接的订阅者配置，无法构建订阅者");
        
	   /* 根据配置文件创建订阅对象 */
	   IElement subelement = parentElement.getChild("subscriber");
	   // From here on, the rules for callback, name, timeout and quickAckMode are the same as in
	   // the old builder, but they are read under the selected item.
	   if (subelement == null)
	       throw new MCSubscribeException("没有subscriber标签，无法构建订阅者");

	   // The callback class name is required here as well.
	   String subCallbackName = subelement.getProterty("subcallback");
	   if (subCallbackName == null)
	      throw new MCSubscribeException("订阅者不可以没有回调");

	ISubCallback subCallBack = null;
	try
	{
	    // The callback is created by reflection in the same way as in the old builder. Any failure
	    // becomes an MCSubscribeException.
	    Class subClass = Class.forName(subCallbackName);
	    Constructor subConstructor = subClass.getConstructor();
	    subCallBack = (ISubCallback) subConstructor.newInstance();
	}
	catch (Exception e)
	{
		throw new MCSubscribeException("构造回调类实例异常：" + e.getMessage());
	}


	/* 获取订阅名 */
	String subscribeName = subelement.getProterty("subname");
	// Name and timeout must both be present before the subscriber object is created.
	if (subscribeName == null)
	    throw new MCSubscribeException("订阅者不可以没有名字");

	/* 获取订阅超时时间 */
	String timeout = subelement.getProterty("timeout");
	if (timeout == null)
	    throw new MCSubscribeException("订阅者不可以没有超时时间");

	/* 生成订阅者对象 */
	MCSubscriber subscriber = new MCSubscriber(subscribeName, subCallBack, parentName);

	/* 处理quickAckMode配置 */
	String quickAckMode = subelement.getProterty("quickAckMode");
	// Quick acknowledgement is enabled only for "true", compared without regard to case.
	if (quickAckMode != null && "true".equalsIgnoreCase(quickAckMode))
	    subscriber.openQuickAckMode();

	/* 添加到订阅线程中 */
	g_subscribeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);

	/* 初始化订阅 */
	int iRet = subscriber.OnInit(Integer.parseInt(timeout));
	// As in the old builder, a non-zero OnInit result undoes the registration with the subscribe
	// thread before the exception is thrown.
	if (iRet != 0)
	{
	    // The removal happens before the throw, so a failed subscriber never reaches the timeout
	    // thread or the cache.
	    g_subscribeThread.DelSubscriber(subscriber.m_subscribeNo);
	    throw new MCSubscribeException("订阅者初始化出错:" + String.valueOf(iRet));
	}

	/* 加入到超时线程中进行管理 */
	g_subscribeTimeThread.AddSubscriber(subscriber.m_subscribeNo, subscriber);

	/* 加入到订阅列表中 */
	g_mapSubscribers.put(parentName, subscriber);

	// The cache key is the name resolved above, even when the caller passed null.
	return subscriber;
    }

    /**
     * 实际发布者 实际实现类，API内部使用，使用老配置方式创建发布者对象
     * 如果msgCount、isResetNo两个配置项未配置则采用默认值
     * 
     * @return 发布者对象
     * @throws MCPublishException
     */
    private static MCPublisher OldCreatePublisher() throws MCPublishException
    {
	  // These are the defaults used when msgCount or isResetNo is missing.
	  int iMsgCount = 200;
	  String strIsResetNo = "false";
	
	  IElement element = g_configuration.getRoot().getChild("mc");
	  /* 获取mc标签下 parentName */
	  String clientName = element.getProterty("parentName");
	  // The topic server must already exist from OldInit under the same mc-level parentName.
	  MCTopicServer mcTopicSvr = null;
	
		/* 获取对应连接的主题服务对象 */
		if(g_mapTopicServers.containsKey(clientName))
			mcTopicSvr = g_mapTopicServers.get(clientName);
		
		/* 主题服务不存在则抛出异常 */
		if (mcTopicSvr == null)
			throw new MCPublishException("没有对应连接的主题服务，无法构建发布者");
	
		IElement pubElement = element.getChild("publisher");
		if (pubElement == null)
		    throw new MCPublishException("没有publisher标签，无法构建发布者");
	
		// A publisher name is mandatory.
		String strPubName = pubElement.getProterty("pubname");
		if (strPubName == null)
		    throw new MCPublishException("发布者不可以没有名字");
	
		/* 查询msgCount */
		String strMsgCount = pubElement.getProterty("msgCount");
		// A missing msgCount is logged and left at 200. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		if (strMsgCount == null) {
			try {
				MCLogFactory.WriteLog("GetPublisher", "无msgCount配置,采用默认值200！");
			} catch (IOException e) {
			}
		} else
			iMsgCount = Integer.parseInt(strMsgCount);
	
		/* 查询IsResetNo配置 */
		String strIsReset = pubElement.getProterty("isResetNo");
		// Boolean.parseBoolean later yields true only for "true" in any letter case; any other
		// text means false.
		if (strIsReset == null) {
			try {
				MCLogFactory.WriteLog("GetPublisher", "无isResetNo配置,采用默认值false！");
			} catch (IOException e) {
			}
		} else
			strIsResetNo = strIsReset;
	
		/* 根据配置参数创建发布者对象 */
		MCPublisher publisher = new MCPublisher(strPubName, iMsgCount, Boolean
				.parseBoolean(strIsResetNo), mcTopicSvr, clientName);
	
		// Both publish threads are given the new publisher before SendLastMsg runs and before it
		// is cached.
		g_PublishRecvThread.setPublisher(publisher);
		g_PublishTimeThread.setPublisher(publisher);
	
		/* 处理发布序列号 */
		publisher.SendLastMsg();
	
		/* 加入到发布者列表中 */
		g_mapPublishers.put(clientName, publisher);
	
		// The publisher is cached under the mc-level parentName, so later GetPublisher calls
		// return it.
		return publisher;
    }
    
    
    /**
     * 使用根据配置创建发布者对象
     * @param parentName 设置的连接名
     * @return 根据设置创建的发布对象
     * @throws MCPublishException
     */
    private static MCPublisher NewCreatePublisher(String parentName) throws MCPublishException
    {
       // Item selection follows the same rule as in NewCreateSubscriber. A null name takes the
       // first named item and adopts that item's name.
       IElement element = g_configuration.getRoot().getChild("mc");
       // This stays null unless an item is selected, and a null result is reported before the
       // topic server is checked.
       IElement parentElement = null;
   
       /*获取item标签下面的项*/
       List<IElement> itemElement = element.getChildren("item");
       // Items are scanned in configuration order and the first match wins.
       for(int i=0;i<itemElement.size();i++)
       {
         IElement item = itemElement.get(i);
	   	 /* 获取item标签下 parentName */
		 String clientName = item.getProterty("parentName");
		 if (clientName != null)
		 {
		    if(parentName == null)
		    {
		       parentElement = item;
		       parentName = clientName;
		       break;
		    }
		    else
		    {
		       if(clientName.equals(parentName))
		       {
		          parentElement = item;
		          break;
		       }
		    }
		}
      }
       
     /*如果不存在相应的配置，则抛出异常*/
     if(parentElement == null)
       	throw new MCPublishException("没有对应连接的订阅者配置，无法构建发布者");

  		/* 获取主题服务对象 */
	    MCTopicServer mcTopicSvr = null;
  		// The topic server is looked up by the chosen name. It is only checked after the item
  		// search, so a missing item is reported first.
  		if(g_mapTopicServers.containsKey(parentName))
			mcTopicSvr = g_mapTopicServers.get(parentName);
     
     /* 主题服务不存在则抛出异常 */
     if (mcTopicSvr == null)
			throw new MCPublishException("没有对应连接的主题服务，无法构建发布者");
     
     // From here on the steps match the old builder, but they are read from the selected item's
     // "publisher" child.
     int iMsgCount = 200;
	 String strIsResetNo = "false";
	 IElement pubElement = parentElement.getChild("publisher");
	 // Without a "publisher" child under the selected item no publisher can be built.
	 if (pubElement == null)
	     throw new MCPublishException("没有publisher标签，无法构建发布者");

	 String strPubName = pubElement.getProterty("pubname");
	 // A publisher name is mandatory.
	 if (strPubName == null)
	      throw new MCPublishException("发布者不可以没有名字");

	 /* 查询msgCount */
	 String strMsgCount = pubElement.getProterty("msgCount");
	 // A missing msgCount is logged and left at 200; a non-numeric value throws
	 // NumberFormatException.
	 if (strMsgCount == null) {
		try {
			MCLogFactory.WriteLog("GetPublisher", "无msgCount配置,采用默认值200！");
		} catch (IOException e) {
		}
	 } else
		iMsgCount = Integer.parseInt(strMsgCount);

	 /* 查询IsResetNo配置 */
	 String strIsReset = pubElement.getProterty("isResetNo");
	 // A missing isResetNo is logged and left as "false".
	 if (strIsReset == null) {
		try {
			MCLogFactory.WriteLog("GetPublisher", "无isResetNo配置,采用默认值false！");
		} catch (IOException e) {
		}
     } else
			strIsResetNo = strIsReset;

	/* 根据配置参数创建发布者对象 */
	MCPublisher publisher = new MCPublisher(strPubName, iMsgCount, Boolean.parseBoolean(strIsResetNo), mcTopicSvr,parentName);

	// Both publish threads receive the publisher before SendLastMsg and before caching, as in the
	// old builder.
	g_PublishRecvThread.setPublisher(publisher);
	g_PublishTimeThread.setPublisher(publisher);
		
	/* 处理发布序列号 */
	publisher.SendLastMsg();
	
	/* 加入到发布者列表中 */
	g_mapPublishers.put(parentName, publisher);
	
	// The returned publisher is already cached under the resolved connection name.
	return publisher;
	}
}
