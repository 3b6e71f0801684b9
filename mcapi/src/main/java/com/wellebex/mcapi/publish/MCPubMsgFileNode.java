/*
 * Serializable holder for a message number, its offset in a data file, a topic name and a topic
 * level. The name is kept in a StringBuffer and capped at MAX_TOPICNAME_LENGTH characters.
 * setTopicName trims a longer name and then replaces the buffer's contents.
 */
package com.wellebex.mcapi.publish;

import java.io.Serializable;

public class MCPubMsgFileNode implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int m_iMsgNo;										// 消息序号
	private long m_lFileOffset = 0L;							// 在数据文件中的位置
	private StringBuffer m_strTopicName = null;					// 主题名
	public final static int MAX_TOPICNAME_LENGTH = 256;			// 主题名最大长度
	private int m_iTopicLevel = 0;								// 主题优先级
	
	public MCPubMsgFileNode()
	{
		m_iMsgNo = 0;
		m_strTopicName = new StringBuffer(MCPubMsgFileNode.MAX_TOPICNAME_LENGTH);
		m_strTopicName.delete(0, m_strTopicName.length());			// 清空
	}

	public int getMsgNo() {
		return m_iMsgNo;
	}

	public void setMsgNo(int m_iMsgNo) {
		this.m_iMsgNo = m_iMsgNo;
	}

	public long getFileOffset() {
		return m_lFileOffset;
	}

	public void setFileOffset(long m_lFileOffset) {
		this.m_lFileOffset = m_lFileOffset;
	}

	final public String getTopicName() {
		return m_strTopicName.toString();
	}

	public void setTopicName(String strTopicName) {
		// A 300-character name keeps only its first 256 characters; a null name throws
		// NullPointerException at length().
		if (strTopicName.length() > MCPubMsgFileNode.MAX_TOPICNAME_LENGTH){
			strTopicName = strTopicName.substring(0, MCPubMsgFileNode.MAX_TOPICNAME_LENGTH);
		}
		
		m_strTopicName.delete(0, m_strTopicName.length());
		m_strTopicName.append(strTopicName);
	}
	
	public int getTopicLevel() {
		return m_iTopicLevel;
	}

	public void setTopicLevel(int m_iTopicLevel) {
		this.m_iTopicLevel = m_iTopicLevel;
	}
};
