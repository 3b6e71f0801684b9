/*
 * Subscription contract: subscribe with parameters and a timeout, cancel either by the int given
 * as nSubHandle or by topic name plus filter, and copy the current subscriptions into a dataset
 * the caller supplies.
 */
package com.wellebex.mcapi.interfaces;

import com.wellebex.mcapi.exception.MCSubscribeException;
import com.wellebex.mcapi.subscribe.MCSubscribeParameter;
import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

public interface ISubscriber
{
	public int SubscribeTopic(MCSubscribeParameter subscribeParam, int iTimeout) throws MCSubscribeException;
	public int CancelSubscribeTopic(int nSubHandle) throws MCSubscribeException;
	public int CancelSubscribeTopicEx(String topicName, MCFilter filter) throws MCSubscribeException;
	public void GetSubcribeTopic(IDataset iSet);
}
