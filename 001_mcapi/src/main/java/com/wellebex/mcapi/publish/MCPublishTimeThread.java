package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.exception.MCPublishException;

/**
 * 订阅推送定时线程
 * 
 */
public class MCPublishTimeThread extends Thread
{
    public boolean m_runflag = true;

    private MCPublisher m_publisher = null;

    @Override
    public void run()
    {
        // TimeFunc runs about once per second plus its own running time. With no publisher set,
        // the call is skipped but the loop keeps sleeping.
        while (m_runflag)
        {
            //定时处理信息队列与未确认的消息
            MCPublisher publisher = getPublisher();
            if (publisher != null)
            {
                try
                {
                    getPublisher().TimeFunc();
                }
                catch (MCPublishException e)
                {
                }
            }
            try
            {
                // After stopthread the loop can still sleep up to one second before it exits.
                // Interrupts are ignored.
                Thread.sleep(1000L);
            }
            catch (InterruptedException e)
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
