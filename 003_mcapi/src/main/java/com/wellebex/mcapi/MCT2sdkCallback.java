package com.wellebex.mcapi;

import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.t2sdk.impl.client.ClientSocket;
import com.wellebex.t2sdk.interfaces.ICallBackMethod;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

public class MCT2sdkCallback implements ICallBackMethod {
	private MCBlockingQueue<IEvent>	 m_subscribeQueue = null;
	private MCBlockingQueue<IEvent>	 m_publishQueue = null;
	
	public MCT2sdkCallback()
	{		
	}

	/**
	 * Each queue is taken from MCServers on the first event that finds it null, and is then kept.
	 */
	public void execute(IEvent event, ClientSocket socket) 
	{
		if(m_subscribeQueue == null)
		{
			m_subscribeQueue = MCServers.g_subscribeQueue;
		}
		
		if(m_publishQueue == null)
		{
			m_publishQueue = MCServers.g_publishQueue;
		}

		//attribute "5" holds the function number
		long funcno = event.getIntegerAttributeValue("5");
		// Events from these three functions go to the publish queue. All others go to the
		// subscribe queue.
		if(IsPublishFunction(funcno))
		{
			m_publishQueue.add(event);
		}
		else
		{
			m_subscribeQueue.add(event);
		}		
	}

	//function numbers whose events go to the publish queue
	private boolean IsPublishFunction(long functionNo)
	{
	      if ((functionNo == 620704) || (functionNo == 620711) || (functionNo == 620716))
          {
              return true;
          }
          return false;
	}

}
