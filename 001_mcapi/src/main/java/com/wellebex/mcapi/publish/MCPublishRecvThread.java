package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

/**
 * 发布接收处理线程
 * 
 * 
 */
public class MCPublishRecvThread extends Thread
{
    /**
     * Events are taken from this queue and handed to the publisher one at a time on this thread.
     */
    private MCBlockingQueue<IEvent> m_publishQueue = null;
    public boolean m_runflag = true;
    private MCPublisher m_publisher = null;

    public MCPublishRecvThread(MCBlockingQueue<IEvent> publishqueue)
    {
        m_publishQueue = publishqueue;
    }

    @Override
    public void run()
    {
        while (m_runflag)
        {
            IEvent iRecvEvent = null;
            try
            {
            	// The 100 ms timeout makes the loop recheck m_runflag at least that often, so
            	// stopthread takes effect even when no events arrive.
            	iRecvEvent = m_publishQueue.poll(100L);
            }
            catch(InterruptedException e)
            {
            }
            
            // An interrupt is ignored here; only m_runflag ends the loop.
            if (iRecvEvent != null)
            {
                DealEvent(iRecvEvent);
            }
        }
    }

    /**
     * 将接收到的事件交给发布者处理
     * @param iRecvEvent
     */
    private void DealEvent(IEvent iRecvEvent)
    {
        MCPublisher publisher = getPublisher();
        if (publisher != null)
        {
            try
            {
                // MCPublishException is dropped so one failing event does not end the thread. With
                // no publisher set, the event is discarded.
                getPublisher().RecvFunc(iRecvEvent);
            }
            catch (MCPublishException e)
            {
            }
        }
    }

    /**
     * 停止线程
     */
    public void stopthread()
    {
        m_runflag = false;

    }

    public MCPublisher getPublisher()
    {
        return m_publisher;
    }

    public void setPublisher(MCPublisher publisher)
    {
        m_publisher = publisher;
    }

}
