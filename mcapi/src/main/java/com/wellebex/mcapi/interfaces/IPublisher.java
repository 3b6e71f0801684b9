/*
 * Contract for publishing a dataset to a named topic within a timeout, returning an int and
 * reporting failure with MCPublishException.
 */
package com.wellebex.mcapi.interfaces;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

public interface IPublisher
{
	/**
	 * strTopicName : 消息所要发布的主题名
	 * pubDataSet   : 消息内容
	 * iTimeout     : 超时时间
	 */
	public int PubMsg(String strTopicName, IDataset pubDataSet, int iTimeout) throws MCPublishException;
}
