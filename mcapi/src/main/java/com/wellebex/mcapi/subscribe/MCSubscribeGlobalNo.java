/*
 * Plain holder that pairs a sender name and queue number with a file offset.
 */
package com.wellebex.mcapi.subscribe;

/**
 * 订阅全局号类 
 */
public class MCSubscribeGlobalNo
{
    public String m_senderName;     //发送方名称
    public int    m_senderNo;       //发送方队列号
    public int    m_fileOffset;     //文件偏移值 
}
