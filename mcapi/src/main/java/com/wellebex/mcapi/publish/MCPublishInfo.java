/*
 * Tracks the publishing state of one topic: a message-number counter, a 33-slot circular send
 * window of messages pushed to clients but not yet acknowledged, an overflow send queue and an
 * optional backing file. PushMsg stamps a number on a message and puts it in a window slot, or in
 * the queue when the window is full or the queue already holds messages. AckMsgNo clears
 * acknowledged slots and moves the window start forward, and GetMsgByNo finds an unacknowledged
 * message by its number for resending. The counter is guarded by m_lockSeqNo, and slot allocation
 * in PushMsg by m_lockWin.
 */
package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.util.MCSendQueue;
import com.wellebex.mcapi.util.MCTag;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.IOException;

/**
 * 订阅主题状态信息与信息发送请求队列
 * 
 */
public class MCPublishInfo
{
    //发送窗口大小
    public static final int SEND_WINDOWS_SIZE = 33;
    //无消息流入时，清除主题的空闲计数阈值
    public static final int SEND_TOPICNO_TIME = 120;
    
    /**
     * Stays Integer.MAX_VALUE until SetMaxQueueLen runs, and is used as the capacity when PushMsg
     * first creates the send queue.
     */
    private int m_iMaxQueueLen = 0; //信息发送最大边界值
    private int m_iBusinessVerify = 0;//业务校验码
    /**
     * Number the next message will get; it starts at 1, so the last number handed out is always
     * one less.
     */
    private int m_iCurrentMsgNo = 0; //当前待分配的消息号
    private MCSendWinNode [] m_SendWindows = null;//推送到客户端未确认的消息队列
    /**
     * First is the oldest occupied slot and End is the next slot to fill; equal values mean an
     * empty window.
     */
    private short m_sSendWinFirstIndex = 0; //发送窗口起始位置
    private short m_sSendWinEndIndex = 0; //发送窗口结束位置
    /**
     * Stays null until the window first fills, then PushMsg creates it.
     */
    private MCSendQueue<IEvent> m_SendQueue = null; //发送队列
    private MCPubFile m_PubFile = null;//订阅号、私有化文件
    private short m_sNoAckTime = 0;//未确认次数
    private String m_strTopicName = null;
    private int m_iIdleTime = 0;//空闲计数
    
    /**
     * Empty arrays used only as monitors: PushMsg holds m_lockWin around slot allocation, and
     * every counter change inside the class except IncreaseSeqNo holds m_lockSeqNo.
     */
    public final byte[] m_lockWin = new byte[0]; 
    
    public final byte[] m_lockSeqNo = new byte[0];
    
    /**
     * 主题状态信息构造函数
     * @param strTopicName
     */
    public MCPublishInfo(String strTopicName)
    {
        // Every index is reduced modulo SEND_WINDOWS_SIZE and the loop below fills each slot.
        m_SendWindows = new MCSendWinNode[SEND_WINDOWS_SIZE];
        m_strTopicName = strTopicName;

        m_sNoAckTime = 0;
        m_iMaxQueueLen = Integer.MAX_VALUE;
        m_iBusinessVerify = 0;
        m_iCurrentMsgNo = 1;
        for (int i = 0; i<SEND_WINDOWS_SIZE;i++)
        {
            m_SendWindows[i] = new MCSendWinNode();
            m_SendWindows[i].setEvent(null);
            m_SendWindows[i].setMsgTime(0);
        }
        m_sSendWinFirstIndex = 0;
        m_sSendWinEndIndex = 0;
        m_SendQueue = null;
        m_PubFile = null;
        m_iIdleTime = 0;
    }
    
    /**
     * 编号递增（非配置主题）
     */
    public void IncreaseSeqNo()
    {
        m_iCurrentMsgNo ++;
    }

    /**
     * 编号递减（非配置主题重发消息）
     */
    public void ReduceSeqNo()
    {
        synchronized(m_lockSeqNo)
        {
            m_iCurrentMsgNo--;
        }
    }

    /**
     * 获取当前号
     * @return 　消息号
     */
    public int GetCurrentMsgNo()
    {
        return m_iCurrentMsgNo;
    }

    /**
     * 设置队列最大长度
     * @param iMaxQueueLength　最大长度
     * @param strTopicName　主题名称
     * @param strDataDir　文件路径
     * @param iInitMaxMsgNo　初始最大消息号
     */
    public void SetMaxQueueLen(int iMaxQueueLength, 
        String strTopicName,String strDataDir,int iInitMaxMsgNo) throws MCPublishException
    {
        m_iMaxQueueLen = iMaxQueueLength;
        // A null or empty topic name means no backing file. Only the queue limit changes, and any
        // file set earlier stays.
        if (strTopicName == null || strTopicName.equals("") || strTopicName.length() <= 0)
        {
            return;
        }
        // The file is sized for the queue limit plus a full window plus 5 entries, e.g. a limit of
        // 1000 gives 1038.
        m_PubFile = new MCPubFile(iMaxQueueLength + SEND_WINDOWS_SIZE + 5, strTopicName,strDataDir,iInitMaxMsgNo);
    }

    /**
     * 获取发送窗口空闲位置
     * @return 窗口位置
     */
    public int GetFreeIndex4SendWin()
    {
        //意味着窗口为空
        if (m_sSendWinFirstIndex == m_sSendWinEndIndex )
        {
            int iTemp = m_sSendWinEndIndex;
            // End wraps modulo 33, so slot 32 is followed by slot 0.
            m_sSendWinEndIndex = (short) ((m_sSendWinEndIndex + 1) % SEND_WINDOWS_SIZE);
            return iTemp;
        }
        //窗口有包，但是没有满； m_sSendWinFirstIndex < m_sSendWinEndIndex
        else if (m_sSendWinFirstIndex < m_sSendWinEndIndex 
            && (m_sSendWinEndIndex - m_sSendWinFirstIndex) < (SEND_WINDOWS_SIZE - 1))
        {
            // Allowed while fewer than 32 slots are in use, so one slot always stays free to tell
            // full from empty; e.g. First=0, End=31 returns 31 and End becomes 32, after which
            // 32-0 fails the test.
            int iTemp = m_sSendWinEndIndex;
            m_sSendWinEndIndex = (short) ((m_sSendWinEndIndex + 1) % SEND_WINDOWS_SIZE);
            return iTemp;
        }
        //窗口有包，但是没有满； m_sSendWinFirstIndex > m_sSendWinEndIndex
        else 
        {
            if (m_sSendWinEndIndex < m_sSendWinFirstIndex 
                && (m_sSendWinFirstIndex - m_sSendWinEndIndex > 1 ))
            {
                // In the wrapped case at least one gap slot must remain; e.g. First=5, End=3
                // returns 3 and End becomes 4, after which 5-4=1 means full.
                int iTemp = m_sSendWinEndIndex;
                m_sSendWinEndIndex = (short) ((m_sSendWinEndIndex + 1) % SEND_WINDOWS_SIZE);
                return iTemp;
            }
        }
        //无消息空闲位置
        return -1;
    }

    /**
     * 动态确认消息号
     * @param iMsgNo　消息号
     * @return 首包确认：0　失败：-1　非首包确认：1
     */
    public int AckMsgNo(int iMsgNo) throws IOException
    {
        // The file records the acknowledgement before any of the checks below, so a number
        // rejected here is still passed to the file.
        if (m_PubFile != null)
        {
            //按主题写入到文件
            AckMsg2File(iMsgNo);
        }
        
        //确认的消息号不能大于当前的消息号
        if (iMsgNo > m_iCurrentMsgNo)
            return -1;
        
        //应答号 不能小于 首包消息号
        if ( m_SendWindows[m_sSendWinFirstIndex].getEvent()==null )
        {
            return -1;
        }
        // Slot positions are found from the oldest slot's message number: a message sits (number −
        // oldest number) slots after First.
        long lTempNo = m_SendWindows[m_sSendWinFirstIndex].getEvent().getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
        if (iMsgNo < lTempNo)
        {
            return -1;
        }
        // e.g. the oldest slot holds 10 and 12 is acknowledged: the offset is 2, so the slot at
        // (First+2)%33 is cleared and 1 is returned.
        long ilNo = iMsgNo - lTempNo;
        //正好是首包号
        if (ilNo == 0)
        {
            //首包确认，重置重发次数
            m_sNoAckTime = 0;
            //清除此队列
            if (m_SendWindows[m_sSendWinFirstIndex].getEvent() != null)
            {
                m_SendWindows[m_sSendWinFirstIndex].Reset();
            }
            //第一个号递增
            m_sSendWinFirstIndex = (short) ((m_sSendWinFirstIndex + 1) % SEND_WINDOWS_SIZE);
            //窗口不是空，则遍历到第一个非空队列
            if (!IsWindowEmpty())
            {
                // Skips slots already emptied by out-of-order acknowledgements or left empty by
                // pushes flagged -1, until an occupied slot is found or the window is empty.
                do
                {
                    if (m_SendWindows[m_sSendWinFirstIndex].getEvent() != null)
                    {
                        return 0;
                    }
                    m_sSendWinFirstIndex = (short) ((m_sSendWinFirstIndex + 1) % SEND_WINDOWS_SIZE);
                    if (IsWindowEmpty())
                        return 0;
                }while(true);
            }
            return 0;
        }
        else
        {
            int iDestIndex = (int) ((m_sSendWinFirstIndex + ilNo) % SEND_WINDOWS_SIZE);
            //不是首包号，则不用清除首包号，直接清除其他包
            if (m_SendWindows[iDestIndex].getEvent() != null)
            {
                m_SendWindows[iDestIndex].Reset();
            }
        }

        return 1;
    }

    /**
     * 获取消息序列号
     * @param iMsg　消息
     * @param bWriteSeq　写入消息号后是否递增当前消息号 true 递增  false 不递增
     */
    public void GetMsgId(IEvent iMsg,boolean bWriteSeq)
    {
        // Any numbering counts as activity and restarts the idle count that GetLastNo checks.
        m_iIdleTime = 0;
        synchronized (m_lockSeqNo)
        {
            //写入包的消息号
            iMsg.setIntegerAttributeValue(MCTag.TAG_MCMSG_ID, m_iCurrentMsgNo);
            
            // With false, the message takes the current number but the next message will take the
            // same one.
            if (bWriteSeq)
            {
                m_iCurrentMsgNo++;
            }
        }
    }

    public void GetMsgId(IEvent iMsg)
    {
        m_iIdleTime = 0;
        synchronized (m_lockSeqNo)
        {
            //写入包的消息号
            iMsg.setIntegerAttributeValue(MCTag.TAG_MCMSG_ID, m_iCurrentMsgNo);
        }
    }
    
    /**
     * 压入队列或发送窗口
     * @param iMsg　事件
     * @param iTimeOut　超时时间
     * @param iMsgTime  消息时间
     * @param bDynAckNo 是否需要动态确认 true  需要动态确认  false  不需要动态确认
     * @param bWriteFile 是否先写入文件后发送 true 写入 false 不写入
     * @return 1压入发送队列 0压入发送窗口 -116 压入失败（队列满） -117 写入文件失败
     */
    public int PushMsg(IEvent iMsg,int iTimeOut,long iMsgTime,boolean bDynAckNo,boolean bWriteFile)
        throws InterruptedException,IOException
    {
        m_iIdleTime = 0;
        
        //判断是否有主题号
        long lNo = iMsg.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
        
        //包头是否带有主题号
        boolean bHasSeqNo = iMsg.hasAttribute(MCTag.TAG_MCMSG_ID);
        
        // A number the caller already set is kept, which lets a resent message reuse its old
        // number.
        if (!bHasSeqNo)
        {
            synchronized (m_lockSeqNo)
            {
                iMsg.setIntegerAttributeValue(MCTag.TAG_MCMSG_ID, m_iCurrentMsgNo);
            }
        }
        
        // Attribute "5" is read as a flag; -1 reserves a window slot with no event and does not
        // move the counter.
        int iMsgFlag = (int)iMsg.getIntegerAttributeValue("5");
        
        //发送队列中已有消息，则继续压入发送队列
        if (m_SendQueue != null && m_SendQueue.GetSize() > 0 )
        {
            // Once the queue holds anything, new messages go to the queue even if window slots are
            // free, so they keep their arrival order.
            if (m_SendQueue.Push(iMsg, iTimeOut, bDynAckNo) != 0)
            {
                return -116;
            }
            //放入队列后如果需要写入文件则附带写入文件 
            //写入失败则返回由应用决定是否重发
            if (bWriteFile && m_PubFile != null && !WriteMsg2File(iMsg,bDynAckNo))
            {
                // On a file failure the message stays queued and attribute "5" is set to -2.
                iMsg.setIntegerAttributeValue("5", -2L);
                return -117;
            }
            //消息号与主题相同或未带消息号，则自动递增
            synchronized (m_lockSeqNo)
            {
                // The counter moves only when this message used the current number, so a message
                // carrying an older number does not skip numbers.
                if (lNo == m_iCurrentMsgNo || !bHasSeqNo)
                {
                    m_iCurrentMsgNo++;
                }
            }
            return 1;
        }
        //如果窗口满则进入发送队列
        //否则进行窗口发送
        synchronized (m_lockWin)
        {
            int iDestIndex = GetFreeIndex4SendWin();
            if (iDestIndex >= 0)
            {
                //主题压入空包
                if (iMsgFlag == -1)
                {
                    // The slot counts as occupied for End but holds no event, so AckMsgNo and
                    // GetMsgByNo treat it like an acknowledged slot.
                    m_SendWindows[iDestIndex].setEvent( null );
                }
                else
                {
                    //判断需要写入文件，则优先写入文件，成功后再入窗口
                    if (bWriteFile && m_PubFile != null && !WriteMsg2File(iMsg,bDynAckNo))
                    {
                        iMsg.setIntegerAttributeValue("5", -2L);
                        return -117;
                    }
                    // The message takes the free slot only after any file write has succeeded.
                    m_SendWindows[iDestIndex].setEvent( iMsg );
                    m_SendWindows[iDestIndex].setMsgTime((int)iMsgTime);
                    synchronized (m_lockSeqNo)
                    {
                        if (lNo == m_iCurrentMsgNo || !bHasSeqNo)
                        {
                            m_iCurrentMsgNo++;
                        }
                    }
                }
                return 0;
            }
            if (m_SendQueue == null)
            {
                // Created here when the window first has no free slot, with the limit from
                // SetMaxQueueLen.
                m_SendQueue = new MCSendQueue<IEvent>(m_iMaxQueueLen);
            }
            if (m_SendQueue != null)
            {
                if (m_SendQueue.Push(iMsg, iTimeOut, bDynAckNo) != 0)
                {
                    return -116;
                }
                if (bWriteFile && m_PubFile != null && !WriteMsg2File(iMsg,bDynAckNo))
                {
                    iMsg.setIntegerAttributeValue("5", -2L);
                    return -117;
                }
                synchronized (m_lockSeqNo)
                {
                    if (lNo == m_iCurrentMsgNo || !bHasSeqNo)
                    {
                        m_iCurrentMsgNo++;
                    }
                }
                return 1;
            }
            return -116;
        }
    }

    /**
     * 根据消息号查找消息
     * @param iNo:信息号
     * @return null 没找到，否则返回事件。
     */
    public IEvent GetMsgByNo(long iNo)
    {
        //iNo不能大于上次的消息号
        if (iNo > m_iCurrentMsgNo)
        {
            return null;
        }
        //首窗口为空则没有可查找的消息
        if (m_SendWindows[m_sSendWinFirstIndex].getEvent() == null)
        {
            return null;
        }
        //iNo不能小于首窗口
        long lTempNo = m_SendWindows[m_sSendWinFirstIndex].getEvent().getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
        if (iNo < lTempNo)
        {
            return null;
        }
        //找到合法消息（确实在窗口中）
        long ilNo = iNo - lTempNo;
        //正好是首包号
        if (ilNo == 0)
        {
            return m_SendWindows[m_sSendWinFirstIndex].getEvent();
        }
        else
        {
            // Uses the same offset mapping as AckMsgNo; returns null when that slot was already
            // acknowledged or holds no event.
            int iDestIndex = (int) ((m_sSendWinFirstIndex + ilNo) % SEND_WINDOWS_SIZE);
            //不是首包号
            return m_SendWindows[iDestIndex].getEvent();
        }
    }

    /**
     * 窗口是否为空
     * @return true 空 false 非空
     */
    public boolean IsWindowEmpty()
    {
        if (m_sSendWinFirstIndex == m_sSendWinEndIndex)
            return true;
        else
            return false;
    }
    
    /**
     * 根据消息号从文件查找消息
     * @param iNo　消息号
     * @param strTopicName　主题名称
     * @return 事件
     */
    public IEvent GetMsgFromFile(long iNo,String strTopicName) throws Exception
    {
        if (m_PubFile != null)
        {
            // The long number is narrowed to int for the file lookup.
            return m_PubFile.GetMsg((int)iNo,strTopicName);
        }
        return null;
    }

    /**
     * 窗口空闲个数
     * @return　空闲个数
     */
    public int GetFreeWindowsCount()
    {
        //意味着整个窗口都是空的
        if (m_sSendWinFirstIndex == m_sSendWinEndIndex)
            return SEND_WINDOWS_SIZE - 1;
        //窗口有包； m_sSendWinFirstIndex < m_sSendWinEndIndex
        else if (m_sSendWinFirstIndex < m_sSendWinEndIndex)
        {
            // e.g. First=2, End=10: 8 slots in use, so 33-8-1=24 are free.
            return SEND_WINDOWS_SIZE - (m_sSendWinEndIndex - m_sSendWinFirstIndex) - 1;
        }
        //窗口有包； m_sSendWinFirstIndex > m_sSendWinEndIndex
        else if (m_sSendWinEndIndex < m_sSendWinFirstIndex)
        {
            // e.g. First=5, End=3: 5-3-1=1 free slot.
            return m_sSendWinFirstIndex - m_sSendWinEndIndex - 1;
        }
        //无消息空闲位置
        return 0;
    }
    
    /**
     * 写入消息到文件中
     * @param iMsg 消息对象
     * @param bDynAckNo true 动态确认 false 静态约定 
     * @return true 成功  false 失败（需要提示）
     */
    public boolean WriteMsg2File(IEvent iMsg,boolean bDynAckNo) throws IOException
    {
        if (m_PubFile == null)
            return false;

        if (!m_PubFile.WriteMsg(iMsg,bDynAckNo))
            return false;
        
        return true;
    }

    /**
     * 消息号写入文件应答
     * @param iNo 应答消息号
     */
    public void AckMsg2File(long iNo) throws IOException
    {
        if (m_PubFile != null )
        {
            m_PubFile.AckMsg((int)iNo);
        }
    }

    /**
     * 长时间未发送，返回最大消息号
     * @return 0 不用发送 否则返回需要发送的编号
     */
    public long GetLastNo()
    {
        // Each call counts one idle tick; the count is reset only by GetMsgId and PushMsg.
        m_iIdleTime++;
        //空闲计数达到阈值时返回最后的消息号并重置计数
        if( m_iIdleTime >= SEND_TOPICNO_TIME)
        {
            m_iIdleTime = 0;
            // After 120 idle calls this returns the last number handed out; with none handed out
            // the counter is 1, so it returns 0, the same value as "nothing to send".
            return (m_iCurrentMsgNo-1);
        }
        return 0L;
    }

    public int getCurrentMsgNo()
    {
        return m_iCurrentMsgNo;
    }

    public void setCurrentMsgNo(int iCurrentMsgNo)
    {
        // Writes the counter directly, without taking m_lockSeqNo.
        m_iCurrentMsgNo = iCurrentMsgNo;
    }

    public MCPubFile getPubFile()
    {
        return m_PubFile;
    }

    public void setPubFile(MCPubFile pubFile)
    {
        m_PubFile = pubFile;
    }

    public int getBusinessVerify()
    {
        return m_iBusinessVerify;
    }

    public void setBusinessVerify(int iBusinessVerify)
    {
        m_iBusinessVerify = iBusinessVerify;
    }

    public String getTopicName()
    {
        return m_strTopicName;
    }

    public void setTopicName(String strTopicName)
    {
        m_strTopicName = strTopicName;
    }

    public MCSendQueue<IEvent> getSendQueue()
    {
        return m_SendQueue;
    }

    public void setSendQueue(MCSendQueue<IEvent> sendQueue)
    {
        m_SendQueue = sendQueue;
    }

    public MCSendWinNode[] getSendWindows()
    {
        return m_SendWindows;
    }

    public void setSendWindows(MCSendWinNode[] sendWindows)
    {
        m_SendWindows = sendWindows;
    }

    public short getSendWinFirstIndex()
    {
        return m_sSendWinFirstIndex;
    }

    public void setSendWinFirstIndex(short sSendWinFirstIndex)
    {
        m_sSendWinFirstIndex = sSendWinFirstIndex;
    }

    public short getSendWinEndIndex()
    {
        return m_sSendWinEndIndex;
    }

    public void setSendWinEndIndex(short sSendWinEndIndex)
    {
        m_sSendWinEndIndex = sSendWinEndIndex;
    }


}
