/*
 * Serializes one subscription queue file record into a fixed-size byte layout and reads it back.
 * GetByteArray writes three zero-padded name fields of 33, 257 and 58 bytes, then the sender
 * number and the last time through MCByteArrayUtil. SetFromByteArray reads the same offsets, so
 * the two methods must change together.
 */
package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.util.MCByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 订阅队列文件节点定义类, 主要用于记录订阅队列文件记录的格式
 */
public class MCSubscribeFileNode
{ 
    public String m_subscriberName; //订阅者机器名
    public String m_topicName;      //订阅主题 
    public String m_senderName;     //订阅发送者
    public int    m_senderNo;       //发送者队列号
    public long   m_lastTime;       //最后时间
    
    /**
     * <p>获取byte[]数组</p>
     */
    public byte[] GetByteArray()
    {   
        // The stream is in memory; if an IOException is caught, the method returns null instead of
        // throwing.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();                 
        try
        {
            //机器名
            byte[] subscriberNameBytes = m_subscriberName.getBytes(); 
            // Precondition: the name must be non-null and its default-charset bytes must fit in 33
            // bytes, or arraycopy throws; a shorter name leaves trailing zeros that
            // SetFromByteArray uses as terminators.
            byte[] subscriberNameSpace = new byte[33];            
            System.arraycopy(subscriberNameBytes, 0, subscriberNameSpace, 0, subscriberNameBytes.length);
            outputStream.write(subscriberNameSpace);

            //订阅主题
            byte[] topicNameBytes = m_topicName.getBytes(); 
            // The topic field spans offsets 33 to 289 (33 + 257 = 290), which matches the reader's
            // second scan range.
            byte[] topicNameSpace = new byte[257];            
            System.arraycopy(topicNameBytes, 0, topicNameSpace, 0, topicNameBytes.length);
            outputStream.write(topicNameSpace);  

            //注册名
            byte[] senderNameBytes = m_senderName.getBytes(); 
            // The sender field spans offsets 290 to 347, so the sender number starts at 348 and
            // the reader expects the time at 352.
            byte[] senderNameSpace = new byte[58];            
            System.arraycopy(senderNameBytes, 0, senderNameSpace, 0, senderNameBytes.length);
            outputStream.write(senderNameSpace);  

            //注册号
            byte[] senderNoBytes = MCByteArrayUtil.intToByteArray(m_senderNo); 
            outputStream.write(senderNoBytes);        

            //最后时间
            byte[] lastTimeBytes = MCByteArrayUtil.longToByteArray(m_lastTime); 
            outputStream.write(lastTimeBytes);         

            return outputStream.toByteArray();    
        }
        catch(IOException e)
        {
            return null;
        }
    }
    
    /**
     * <p>设置对象值</p>
     * @param nodeByte 记录byte缓存
     */
    public void SetFromByteArray(byte[] nodeByte)
    {
        //订阅者机器名
        int i=0;
        // Scans for the first zero byte and stops at 33, so a name that fills the whole field
        // needs no terminator; for "ab" the scan stops at i=2.
        for(i=0; i<33 && nodeByte[i]!=0; i++);        
        m_subscriberName = new String(nodeByte,0,i);

        //订阅主题
        for(i=33; i<290 && nodeByte[i]!=0; i++);                
        m_topicName = new String(nodeByte,33,i-33);
        
        //注册名
        for(i = 290; i<348 && nodeByte[i]!=0; i++);                
        m_senderName = new String(nodeByte,290,i-290);  
                    
        //注册号
        m_senderNo = MCByteArrayUtil.byteArrayToInt(nodeByte,348);

        //最后时间号
        m_lastTime = MCByteArrayUtil.byteArrayToLong(nodeByte,352);
    }

    public String toString(){
        return "MCSubscribeFileNode [m_subscriberName=" + m_subscriberName + ", m_topicName=" + m_topicName
        + ", m_senderName=" + m_senderName + ", m_senderNo=" + m_senderNo + ", m_lastTime=" + m_lastTime + "]";
    }
}
