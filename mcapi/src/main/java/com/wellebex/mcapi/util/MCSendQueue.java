/*
 * Fixed-capacity circular queue shared between threads through m_lock. Push waits a bounded time
 * when full, then either grows the array or gives up. Pop never blocks, and wakes one waiting
 * pusher when it frees a slot in a full queue.
 */
package com.wellebex.mcapi.util;

public class MCSendQueue<E> {
	
	private int m_QueSize;			//队列总共空间
	private int m_CurrentSize;	//队列当前数据量
	private int m_front;				//队列被POP的位置
	private int m_rear;				//队列最后一个添加值的位置
	private E[] m_data;		//当前队列的数据空间
	private final byte m_lock[] = new byte[0];
	private static final int QUE_STEP = 1;
	
	public MCSendQueue(int size)
	{
		m_QueSize = size;
		m_CurrentSize = 0;
		m_front = 0;
		m_rear = 0;
		m_data = (E[])new Object[size]; 
	}
	
	/**
	 * Returns null when empty. The notify fires only when this pop turns a full queue into a
	 * non-full one, the only state in which Push waits.
	 */
	public E Pop()
	{	
		boolean notify = false;
		E data = null;
		synchronized (m_lock) {
			if(m_CurrentSize == m_QueSize)
			{
				notify = true;
			}
			data = mf_Pop();
			if(notify && m_CurrentSize < m_QueSize)
			{
				m_lock.notify();
			}
		}
		return data;
	}
	
	private E mf_Pop()
	{		
		if(m_CurrentSize == 0)
		{
			return null;
		}
		
		E data = m_data[m_front];
		// Clearing the slot drops the queue's reference to the popped element.
		m_data[m_front] = null;
		m_front = (m_front + 1) % m_QueSize;
		
		m_CurrentSize--;
		
		return data;
	}
	
	public int Push(E data, int timeout, boolean bExtend) throws InterruptedException
	{
		int iResult = 0;
		
		synchronized (m_lock) {
			if(m_CurrentSize >= m_QueSize)
			{
				// Ends on timeout or notify, and a timeout of 0 waits until notified; the size is
				// checked again afterwards.
				m_lock.wait(timeout);
				if(m_CurrentSize >= m_QueSize)
				{
					if (bExtend) 
					{
						E[] saveData = m_data;
						m_data = (E[])new Object[m_data.length + QUE_STEP];
						// Unrolls the ring with the oldest element first: with capacity 4 and
						// front 2, old slots 2 and 3 go to 0 and 1, slots 0 and 1 go to 2 and 3,
						// and capacity becomes 5.
						System.arraycopy(saveData, m_front, m_data, 0, saveData.length - m_front);
						if (m_front > 0) 
						{
							System.arraycopy(saveData, 0, m_data, saveData.length - m_front, m_front);
							m_front = 0;
							m_rear = saveData.length;
						}
						m_QueSize += QUE_STEP;
						saveData = null;
					}
					else
					{
						return -1;
					}
				}
				iResult = mf_Push(data);
			}
			else
			{
				iResult = mf_Push(data);
			}
		}
		
		return iResult;
	}
	
	private int mf_Push(E data)
	{	
		// The next free slot follows the last element: capacity 4, front 3 and 2 elements give
		// slot 1.
		int position = (m_front + m_CurrentSize) % m_QueSize;
		m_rear = position;
		m_data[position] = data;
		m_CurrentSize++;
		
		return 0;
	}
	
	public int GetSize()
	{
		synchronized (m_lock) {
			return m_CurrentSize;
		}
	}
	
	public void Clear()
	{
		synchronized (m_lock) {
			for (; m_CurrentSize > 0; m_CurrentSize--)
			{
				// Nulls each occupied slot so the queue drops its references to the stored
				// elements.
				m_data[m_front] = null;
				m_front = (m_front + 1) % m_QueSize;
			}

			m_front = 0;
			m_rear = 0;
		}
	}
}
