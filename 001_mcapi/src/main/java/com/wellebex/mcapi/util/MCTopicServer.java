package com.wellebex.mcapi.util;

import com.wellebex.mcapi.exception.MCException;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.HashMap;
import java.util.Map;

public class MCTopicServer {
	private IDataset m_topicdataset;
	private HashMap<String, MCTopic> m_mapTopics = new HashMap<String, MCTopic>();
	private HashMap<Integer, MCTopic> m_mapNoTopics = new HashMap<Integer, MCTopic>();
    public MCTopicServer() {
    	;
    }
    public void init(int timeout) throws T2SDKException, MCException {
    	GetTopicFromServer(timeout);
        AddDatasetToMap();
    }
	public MCTopic GetTopicInfoByName(String topicname) {
		if (m_mapTopics.containsKey(topicname)) {
			return m_mapTopics.get(topicname);
		} else {
			return null;
		}
	}

	public MCTopic GetTopicInfoByNo(int topicno) {
		if (m_mapNoTopics.containsKey(topicno)) {
			return m_mapNoTopics.get(topicno);
		} else {
			return null;
		}
	}
	private void AddDatasetToMap() {
		m_topicdataset.beforeFirst();
		while (m_topicdataset.hasNext()) {
			m_topicdataset.next();
			MCTopic mctopic = new MCTopic();
			if (mctopic.InitFromDataset(m_topicdataset) == 0) {
				m_mapTopics.put(mctopic.m_szTopicName, mctopic);
				m_mapNoTopics.put(mctopic.m_TopicNo, mctopic);
				AddChildTopic(mctopic.m_szTopicName, mctopic);
			}
		}
	}
	private void AddChildTopic(String topicname, MCTopic topic) {
		for(Map.Entry<String, MCTopic> entry : m_mapTopics.entrySet()){ 
		   String key = entry.getKey();
		   MCTopic temp = entry.getValue();
		   if(topicname.equals(key)){
			   continue;
		   }
		   int relation = ChildParent(key, topicname);
		   if(relation == 1){
			   topic.AddChildTopic(key);
		   }else if(relation == -1){
			   temp.AddChildTopic(topicname);
		   }
		}
	}
	private int ChildParent(String child, String parent) {
		int returnvale = 0;
		if(child.indexOf(parent) == 0)
		{
			int p=parent.length()-1;
			if(child.charAt(p+1) ==  '.')
			{
				returnvale = 1;
			}
		}
		else if(parent.indexOf(child) == 0)
		{
			int p=child.length()-1;
			if(parent.charAt(p+1) ==  '.')
			{
				returnvale = -1;
			}
		}
		return returnvale;
	}
	public IDataset GetTopic(boolean refresh, int timeout) throws T2SDKException, MCException {
		if(refresh)
		{
			GetTopicFromServer(timeout);
		}
		return m_topicdataset;
	}
	private void GetTopicFromServer(int timeout) throws T2SDKException, MCException {
        IEvent requestEvent = ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(620707), 0);	
		IEvent rtnEvent = MCT2sdkServer.SynSendRecv(requestEvent, timeout);
		if (rtnEvent.getReturnCode() != 0)
		{
			String errstr = rtnEvent.getErrorInfo();
			throw new MCException(errstr);
		}
		m_topicdataset = rtnEvent.getEventDatas().getDataset(0); 
		if(m_topicdataset == null)
		{
			throw new MCException("");
		}
	}
}
