/*
 * Runs a heartbeat loop that calls TimeFunc on every registered publisher, then sleeps for about
 * one second. Publishers are keyed by name, so registering the same name again replaces the
 * earlier one. Exceptions from TimeFunc are printed and the loop keeps running; stopthread ends
 * the loop after the current pass.
 */
package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.exception.MCPublishException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 系统心跳线程
 *
 */
public class MCPublishTimeThread extends Thread{
	
	//运行标志
	public volatile boolean m_runflag = true;
	//publish线程注册表
	public Map<String,MCPublisher> mapPubTime = new ConcurrentHashMap<String,MCPublisher>();
	public void run(){
		 while(m_runflag){
			  if(mapPubTime.size()>0){
				  //心跳处理
				  Iterator itor = mapPubTime.entrySet().iterator();

				  while(itor.hasNext()){
				    Map.Entry entry = (Map.Entry)itor.next();
				    MCPublisher pub = (MCPublisher) entry.getValue();
					try {
						pub.TimeFunc();
					} catch (MCPublishException e) {
						e.printStackTrace();
					}
				  }
			  }
		 	try{
		 		Thread.sleep(1000);
		 	}catch(InterruptedException e){
		 		
		 	}
		  }
	 }
	/**
	 * 心跳线程置false终止
	 */
	public void stopthread(){
		m_runflag = false;
	}
	/**
	 * 事件心跳注册
	 */
	public void setPublisher(MCPublisher publisher){
		String pubName = publisher.getPubName();
		mapPubTime.put(pubName, publisher);
	}
}
