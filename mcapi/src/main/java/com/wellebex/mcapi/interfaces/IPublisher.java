package com.wellebex.mcapi.interfaces;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

public interface IPublisher
{
	/**
	 * strTopicName : 消息所要发布的主题名
	 * iEvent       : 消息内容
	 * nMsgType     : 消息类型
	 */
	public int PubMsg(String strTopicName, IDataset iEvent, int nMsgType) throws MCPublishException;
}
