package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MCSubscribeInfo {
	public static final int SUBCRIBE_REBULID = 0;
	public static final int SUBCRIBR_PUBLISH = 1;
	public static final int SUBCRIBE_REBULID_OVER = 2;
	public int m_nStutas;
	public int 	m_nTopicNo;
	public String m_szTopicName;
	public boolean m_bBronSubscribe;  //是否为母
	public MCSubscribeParameter m_subscribeParam;
	public List<IEvent>	m_listSubing; //规则中的订阅
	public List<IEvent>	m_listRebulding;  //规则外
	public List<String> m_listChildName; //有父子关系的子类名字
	
	public MCSubscribeInfo(){
		m_nStutas = SUBCRIBE_REBULID; 
		m_nTopicNo = 0;
		m_szTopicName = null;
		m_bBronSubscribe = false;  //默认为否
		m_subscribeParam = null;
		m_listSubing = new ArrayList<IEvent>();
		m_listRebulding = new ArrayList<IEvent>();
		m_listChildName = new ArrayList<String>();
	}
	
	/**
	 * Exact match against the own topic or a listed child name; no prefix rule here.
	 */
	public boolean ContainTopicName(String TopicName){
		if(m_szTopicName.equals(TopicName)){
			return true;
		}
		int nCount = m_listChildName.size();
		for(int i = 0 ; i < nCount;i++){
			String childName = m_listChildName.get(i);
			if(childName.equals(TopicName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the given topic is this topic or lies under it, and filter and app data both
	 * match. Example: this "a.b" matches "a.b" and "a.b.c" but not "a.bc".
	 */
	public boolean CmpChildSubParam(MCSubscribeParameter subscribeParam){
		boolean bCmpFilter = false;
		String dstTopicName = subscribeParam.GetTopicName();
		if(m_szTopicName.equals(dstTopicName)){
			bCmpFilter = true;
		}else{
			// A prefix that is not equal is shorter than dstTopicName, so charAt just past it
			// stays in range; requiring '.' there keeps sibling names like "a.bc" apart.
			int startindex = dstTopicName.indexOf(m_szTopicName);
			if(startindex == 0){
				int endindex = m_szTopicName.length() - 1;
				if(dstTopicName.charAt(endindex+1) == '.'){
					bCmpFilter = true;
				}	
			}
		}
		
		if(bCmpFilter){
			MCFilter srcFilter = m_subscribeParam.GetFilter();
			MCFilter dstFilter = subscribeParam.GetFilter();
			if(srcFilter.equal(dstFilter)){
				byte[] srcAppdata = m_subscribeParam.GetAppData();
				byte[] dstAppdata = subscribeParam.GetAppData();
				if(Arrays.equals(srcAppdata, dstAppdata)){
					return true;
				}		
			}
		}
		
		return false;
	}
	
	/**
	 * Mirror of CmpChildSubParam: true when the given topic is this topic or one of its parents,
	 * e.g. given "a" against this "a.b".
	 */
	public boolean CmpParentSubParam(MCSubscribeParameter subscribeParam){
		boolean bCmpFilter = false;
		String dstTopicName = subscribeParam.GetTopicName();
		if(m_szTopicName.equals(dstTopicName)){
			bCmpFilter = true;
		}else{
			int startindex = m_szTopicName.indexOf(dstTopicName);
			if(startindex == 0){
				int endindex = dstTopicName.length() - 1;
				if(m_szTopicName.charAt(endindex+1) == '.'){
					bCmpFilter = true;	
				}
			}
		}
		
		if(bCmpFilter){
			MCFilter srcFilter = m_subscribeParam.GetFilter();
			MCFilter dstFilter = subscribeParam.GetFilter();
			if(srcFilter.equal(dstFilter)){
				byte[] srcAppdata = m_subscribeParam.GetAppData();
				byte[] dstAppdata = subscribeParam.GetAppData();
				if(Arrays.equals(srcAppdata, dstAppdata)){
					return true;
				}
			}
		}
		return false;
	}
}
