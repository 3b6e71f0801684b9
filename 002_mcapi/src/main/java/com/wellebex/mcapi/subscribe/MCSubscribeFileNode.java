package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.util.MCByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Fixed-layout record: subscriber name in 33 bytes, topic in 257, sender name in 58, each
 * zero-padded, then sender number at offset 348 and last time at 352. GetByteArray and
 * SetFromByteArray must keep these sizes and offsets in step.
 */
public class MCSubscribeFileNode {
	public String		m_subscriberName;		//订阅者名字
	public String		m_topicName;			//订阅主题名
	public String		m_senderName;			//发送者名字
	public int			m_senderNo;				//发送者连接号
	public long		    m_lastTime;				//主推的最后消息
	
	public byte[] GetByteArray(){
		ByteArrayOutputStream tmpBuffer  =  new  ByteArrayOutputStream();

		try {
			// Both directions use the platform default charset, so field sizes count bytes, not
			// characters.
			byte[] dstName = m_subscriberName.getBytes();
			byte[] subName = new byte[33];
			System.arraycopy(dstName, 0, subName, 0, dstName.length);
			tmpBuffer.write(subName);
			
			byte[] dstTopicName = m_topicName.getBytes();
			byte[] topicName = new byte[257];
			System.arraycopy(dstTopicName, 0, topicName, 0, dstTopicName.length);
			tmpBuffer.write(topicName);
			
			byte[] dstSendName = m_senderName.getBytes();
			byte[] sendName = new byte[58];
			System.arraycopy(dstSendName, 0, sendName, 0, dstSendName.length);
			tmpBuffer.write(sendName);
			
			tmpBuffer.write(MCByteArrayUtil.intToByteArray(m_senderNo));
			tmpBuffer.write(MCByteArrayUtil.longToByteArray(m_lastTime));
		} catch (IOException e) {
			return null;
		}
		
		return tmpBuffer.toByteArray();
	}
	
	public void SetFromByteArray(byte[] data){
		int index = 0;
		int count = 0;
		// Reads up to the first zero byte or the field end, so a name filling all 33 bytes comes
		// back with no terminator.
		for(int i = index; i < 33; i++){
			if(data[i] == 0){
				break;
			}
			count++;
		}
		m_subscriberName = new String(data, 0, count);
		
		index = 33;
		count = 0;
		for(int i = index; i < 290; i++){
			if(data[i] == 0){
				break;
			}
			count++;
		}
		m_topicName = new String(data, 33, count);
		
		index = 290;
		count = 0;
		for(int i = index; i < 348; i++){
			if(data[i] == 0){
				break;
			}
			count++;
		}
		m_senderName = new String(data, 290, count);
		
		m_senderNo = MCByteArrayUtil.byteArrayToInt(data, 348);
		m_lastTime = MCByteArrayUtil.byteArrayToLong(data, 352);
	}
	
	public String toString(){
		return "MCSubscribeFileNode [m_subscriberName=" + m_subscriberName + ", m_topicName=" + m_topicName
		+ ", m_senderName=" + m_senderName + ", m_senderNo=" + m_senderNo + ", m_lastTime=" + m_lastTime + "]";
	}
}
