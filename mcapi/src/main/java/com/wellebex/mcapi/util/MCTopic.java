/*
 * One topic's settings, read by InitFromDataset from the current row of a T2SDK dataset by column
 * name, plus a list of child topic names added later through AddChildTopic. InitFromDataset does
 * not move the dataset cursor, so the caller must put it on a row first. All fields are public and
 * can be changed after loading.
 */
package com.wellebex.mcapi.util;

import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

import java.util.ArrayList;

public class MCTopic {
	/**
	 * Five ordered values, 0 to 4. Nothing in this class compares m_bReliableLevel with them.
	 */
	public static final int LEVEL_DOBEST = 0;
	public static final int LEVEL_DOBEST_BYSEQ = 1;
	public static final int LEVEL_MEM = 2;	
	public static final int LEVEL_FILE = 3;
	public static final int LEVEL_SYSTEM = 4;
	public int m_TopicNo;
	public String m_szTopicName;
	public int m_bReliableLevel;	
	public int m_bIssuePriority;
	public int m_iMsgLifetime;
	public int m_bStutas;
	public int m_bTickStrategy;
	public int m_bBusinessVerify;
	public int m_bLocalTopic;
	/**
	 * InitFromDataset gives this 16 slots; slot i gets column FilterField(i+1), so slot 0 is
	 * FilterField1 and slot 15 is FilterField16.
	 */
	public String[] m_szFilterFields;
	public String m_subcribeStr;
	public String m_publishStr;
	public int m_Crc;
	/**
	 * Child names are added in the order AddChildTopic is called. Duplicates are not filtered out.
	 */
	public ArrayList<String> m_arrayChildTopic = new ArrayList<String>();
    public MCTopic() {
    	;
    }	
	/**
	 * Returns -1 when TopicName is null or empty, and then only m_szTopicName and the new filter
	 * array have been set. Otherwise it fills every field from the current row and returns 0.
	 */
	public int InitFromDataset( IDataset topicset) {
		// Done before the name check, so even a failed call replaces any older filter array with
		// 16 empty slots.
		m_szFilterFields = new String[16];
		m_szTopicName = topicset.getString("TopicName");	
		if(m_szTopicName == null || m_szTopicName.length() <= 0){
			return -1;
		}
		m_TopicNo = topicset.getInt("TopicNo");
		m_bReliableLevel = topicset.getInt("ReliableLevel");
		m_bIssuePriority = topicset.getInt("IssuePriority");
		m_iMsgLifetime = topicset.getInt("MsgLifetime");
		m_bStutas = topicset.getInt("Stutas");
		m_bTickStrategy = topicset.getInt("TickStrategy");
		m_bBusinessVerify = topicset.getInt("BusinessVerify");
		m_bLocalTopic = topicset.getInt("Local");
		m_szFilterFields[0] = topicset.getString("FilterField1");
		m_szFilterFields[1] = topicset.getString("FilterField2");
		m_szFilterFields[2] = topicset.getString("FilterField3");
		m_szFilterFields[3] = topicset.getString("FilterField4");
		m_szFilterFields[4] = topicset.getString("FilterField5");
		m_szFilterFields[5] = topicset.getString("FilterField6");
		m_szFilterFields[6] = topicset.getString("FilterField7");
		m_szFilterFields[7] = topicset.getString("FilterField8");
		m_szFilterFields[8] = topicset.getString("FilterField9");
		m_szFilterFields[9] = topicset.getString("FilterField10");
		m_szFilterFields[10] = topicset.getString("FilterField11");
		m_szFilterFields[11] = topicset.getString("FilterField12");
		m_szFilterFields[12] = topicset.getString("FilterField13");
		m_szFilterFields[13] = topicset.getString("FilterField14");
		m_szFilterFields[14] = topicset.getString("FilterField15");
		m_szFilterFields[15] = topicset.getString("FilterField16");
		m_subcribeStr = topicset.getString("SubscribeStr");
		m_publishStr = topicset.getString("PublishStr");
		m_Crc = topicset.getInt("TopicCrc");
		return 0;
	}

	public void AddChildTopic(String child) {
		m_arrayChildTopic.add(child);
	}
}
