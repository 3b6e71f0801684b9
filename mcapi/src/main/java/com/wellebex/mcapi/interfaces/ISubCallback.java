/*
 * Callbacks a subscriber receives: topic messages arrive as events, and tick messages arrive as
 * XML text with their subscription parameters.
 */
package com.wellebex.mcapi.interfaces;

import com.wellebex.mcapi.subscribe.MCSubscribeParameter;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

public interface ISubCallback
{
	public void OnReceived(String pszTopic, IEvent pMsgData);
	public void OnRecvTickMsg(MCSubscribeParameter pSubscribeParam, String strXML);
}
