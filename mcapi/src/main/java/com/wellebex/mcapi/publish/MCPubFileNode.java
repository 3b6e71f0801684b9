/*
 * One cached message's index record: ack flag, data file number, slot, offset in that file, length
 * and id. MCPubFile serializes one of these per slot into its index file. A default node (unacked,
 * zero length, id 0) is a blank slot, and an id of 0 ends the recovery scan.
 */
package com.wellebex.mcapi.publish;

import java.io.Serializable;

public class MCPubFileNode implements Serializable 
{
	/**
	 * Changing the fields changes the serialized size and the record offsets, so existing index
	 * files would no longer line up.
	 */
	private static final long serialVersionUID = 1L;
	private boolean m_sIsAck = false;	// 是否有效,true表示已被应答
	private short m_sFileIndex = 0;		// 当前数据文件索引
	private short m_sIndex = 0;			// 当前索引位置
	private int m_iDataOffset = 0;		// 当前数据所处文件偏移
	private int m_iMsgLen = 0;			// 当前数据长度
	private int m_iMsgID = 0;			// 当前消息号

	public boolean getIsAck() {
		return m_sIsAck;
	}

	public void setIsAck(boolean m_sIsAck) {
		this.m_sIsAck = m_sIsAck;
	}

	public short getFileIndex() {
		return m_sFileIndex;
	}

	public void setFileIndex(short m_sFileIndex) {
		this.m_sFileIndex = m_sFileIndex;
	}
	
	public short getIndex() {
		return m_sIndex;
	}

	public void setIndex(short m_sIndex) {
		this.m_sIndex = m_sIndex;
	}


	public int getDataOffset() {
		return m_iDataOffset;
	}

	public void setDataOffset(int m_iDataOffset) {
		this.m_iDataOffset = m_iDataOffset;
	}

	public int getMsgLen() {
		return m_iMsgLen;
	}

	public void setMsgLen(int m_iMsgLen) {
		this.m_iMsgLen = m_iMsgLen;
	}

	public int getMsgID() {
		return m_iMsgID;
	}

	public void setMsgID(int m_iMsgNo) {
		this.m_iMsgID = m_iMsgNo;
	}
}
