package com.wellebex.mcapi.publish;

import com.wellebex.t2sdk.interfaces.share.event.IEvent;

/**
 * 发送窗口节点
 *
 */
public class MCSendWinNode
{
	/**
	 * A null event marks a free, acknowledged or placeholder slot. Reset clears it together with
	 * the time.
	 */
	private IEvent  m_event = null;
	//发送时间
	private int     m_iMsgTime = 0;

	/**
	 * 获取事件
	 * @return  事件
	 */
	public IEvent getEvent() 
	{
		return m_event;
	}
	
	/**
	 * 设置事件
	 * @param event 事件
	 */
	public void setEvent(IEvent event) 
	{
		this.m_event = event;
	}
	
	/**
	 * 获取消息时间
	 * @return  时间
	 */
	public int getMsgTime() 
	{
		return m_iMsgTime;
	}
	
	/**
	 * 设置消息时间
	 * @param iTime  时间
	 */
	public void setMsgTime(int iTime) 
	{
		this.m_iMsgTime = iTime;
	}

	/**
	 * 重置节点的事件与时间
	 */
	public void Reset()
	{
        m_event = null;
        m_iMsgTime = 0;
	}	
}
