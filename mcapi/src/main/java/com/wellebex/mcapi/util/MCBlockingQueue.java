/*
 * Fixed-capacity circular queue whose methods all synchronize on one private lock object. add
 * never blocks and throws IllegalStateException when the queue is full. poll waits at most once,
 * for up to the given time, and returns null if the queue is still empty.
 */
package com.wellebex.mcapi.util;

/**
 * 消息数据队列的类, 封装了消息对象, 是线程安全的数据列
 * 
 */
public class MCBlockingQueue<E>
{
    private E m_data[];         // 存储队列元素的数组变量

    private int m_capacity;     // 队列最大容量

    private int m_size;         // 当前队列元素的个数

    private int m_front;        // 队列的头索引号

    private int m_rear;         // 队列的尾索引号

    private final byte[] m_lock = new byte[0]; // 线程锁
    
    /**
     * <p>构造函数</p>
     */
    @SuppressWarnings("unchecked")
    public MCBlockingQueue(int capacity) {
        m_data = (E[]) new Object[capacity];
        m_size = 0;
        m_front = 0;
        m_rear = 0;
        m_capacity = capacity;
    }
    
	/**
     * <p>队列是否满</p>
     */
    public boolean isFull() {
        synchronized (m_lock) {
            return m_size == m_capacity;
        }
    }

    /**
     * <p>队列是否空</p>
     */
    public boolean isEmpty() {
        synchronized (m_lock) {
            return m_size == 0;
        }
    }

    /**
     * <p>返回队列元素个数</p>
     */
    public int size() {
        synchronized (m_lock) {
            return m_size;
        }
    }
    
    /**
     * <p>添加一个元素到队列中,如果队列满则抛异常，如果队列由空变非空则激活取队列方法</p>
     * @param x 待添加的元素
     */
    public void add(E x) {
        synchronized (m_lock) {
			// isFull takes the same lock again, which Java monitors allow because they are
			// reentrant; with capacity 0 every add throws here.
			if (isFull()) {
				throw new IllegalStateException();
			}

			// The tail slot is the head plus the size, wrapped: capacity 4, front 3 and size 2
			// give slot 1.
			m_rear = (m_front + m_size) % m_capacity;
			m_data[m_rear] = x;
			m_size += 1;
			if (m_size == 1) {
				// Only the empty-to-non-empty change notifies, and it wakes every waiting
				// poller.
				m_lock.notifyAll(); // 由空 -〉非空
			}
        }
    }

    /**
     * <p>从队列中取出第一个元素,队列为空时最多等待ms毫秒,仍为空则返回null</p>
     */
    public E poll(long ms) throws InterruptedException {
        E r;
        synchronized (m_lock) {
            if (isEmpty()) {
                // Waits only once, so a timeout, a spurious wakeup or another poller taking the
                // element can each leave the queue empty; the size check below handles that.
                m_lock.wait(ms);
            }

            if (m_size==0) return null;
            r = m_data[m_front];
            // Clearing the slot drops the queue's reference to the element being taken.
            m_data[m_front] = null;
            m_front = (m_front + 1) % m_capacity;            
            m_size -= 1;
        }

        return r;
    }
    
    public void clear( )
    {
        synchronized(m_lock)
        {
            while(m_size>0)
            {
                m_data[m_front] = null;
                m_front = (m_front+1)%m_capacity;
                m_size-=1;
            }
            // add recomputes m_rear from m_front and m_size, so resetting both indexes to 0 keeps
            // the empty ring consistent.
            m_front = 0;
			m_rear = 0;
        }
    }
}
