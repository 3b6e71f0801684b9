package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.mcapi.util.MCTag;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/***
 * 接收订阅者回执信息线程，执行接口RecvFunc(event)方法
 *
 */
public class MCPublishRecvThread extends Thread{


	//发布解析队列
	private MCBlockingQueue<IEvent> m_publishQueue = null;
	
	public volatile boolean m_runflag = true;
	
	//Map推送订阅者回执消息发布者
	public static Map<String,MCPublisher> mapPublishers = Collections.synchronizedMap(new HashMap<String,MCPublisher>());
	
	public MCPublishRecvThread(MCBlockingQueue<IEvent> argPublishThread) {
		m_publishQueue = argPublishThread;
	}

	public void run() {
		while(m_runflag){
			IEvent event = null;
			try {
				// The timed poll lets the loop re-check m_runflag even while the queue stays
				// empty.
				event = m_publishQueue.poll(100);
			} catch (InterruptedException e) {
				
			}
			if(event!=null){
				DealEvent(event);
			}
		}
	}

	/**
	 * 接收订阅者回执信息业务处理
	 * @param event
	 */
	private void DealEvent(IEvent event){
		// The target publisher comes from attribute "95". Events for unregistered names are
		// dropped, and RecvFunc failures are printed so the thread keeps running.
		String pubName =event.getStringAttributeValue(MCTag.TAG_MCAPPLICATION_NAME);
		if(getPublisher(pubName)!=null){
			try {
				getPublisher(pubName).RecvFunc(event);
			} catch (MCPublishException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 接收线程置false终止
	 */
	public void stopthread(){
		m_runflag = false;
	}
	/**
	 * 获取Map推送订阅者回执消息发布者
	 * @参数： pubName  发布者名称
	 * @返回： 发布者MCpublish
	 */
	public MCPublisher getPublisher(String pubName){
		MCPublisher pub = mapPublishers.get(pubName);
		return pub;
	}
	/**
	 * Map推送订阅者回执消息发布者 
	 * @参数： publisher  发布者MCpublish
	 */
	public void setPublisher(MCPublisher publisher){
		String pubName = publisher.getPubName();
		mapPublishers.put(pubName, publisher);
	}
	
}
