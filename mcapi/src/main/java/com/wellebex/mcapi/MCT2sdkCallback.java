/*
 * Routes every SDK event into one of the two MCServers queues by function number. Publish, rebuild
 * and publish-heartbeat events go to the publish queue, and all others go to the subscribe queue.
 */
package com.wellebex.mcapi;

import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.mcapi.util.MCFunction;
import com.wellebex.t2sdk.impl.client.ClientSocket;
import com.wellebex.t2sdk.interfaces.ICallBackMethod;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

/**
 * 调用T2SDK接口返回的执行结果回调
 *
 */
public class MCT2sdkCallback implements ICallBackMethod {
	
	private MCBlockingQueue<IEvent> m_subscribeQueue = null;
	private MCBlockingQueue<IEvent> m_publishQueue   = null;
	
	public void execute(IEvent event, ClientSocket socket) {
		// Re-read on every call because MCInit and Destroy replace or null the shared queues.
		if(m_subscribeQueue != MCServers.g_subscribeQueue)
		{
			m_subscribeQueue = MCServers.g_subscribeQueue;
		}
		if(m_publishQueue != MCServers.g_publishQueue)
		{
			m_publishQueue = MCServers.g_publishQueue;
		}
		
		//用于判断是否推送功能号
		long funcNo = event.getIntegerAttributeValue("5");	
		// Attribute 5 of the event supplies the function number tested here.
		if(IsPublishFunction(funcNo))
		{
			//先加入发布队列
			m_publishQueue.add(event);
		}
		else
		{
			//私有消息回报---加入订阅队列
			m_subscribeQueue.add(event);
		}
	}
	
	private boolean IsPublishFunction(long functionId)
	{
		if(functionId == MCFunction.MC_FUNC_PUBLISH ||
		   functionId == MCFunction.MC_FUNC_REBULID ||
		   functionId == MCFunction.MC_FUNC_PUBLISH_HEART)
		{
			return true;
		}
		return false;
	}
}
