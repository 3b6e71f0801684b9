package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

import java.util.Map;

public class MCSubscribeParameter {
	private int m_topicNo;					//主题号
	private String m_topicName;				//主题名
	private MCFilter m_filter;				//过滤器
	private byte[] m_appdata;				//应用自定义数据字段
	public int m_sendInterval;				//发送间隔
	private StringBuffer m_returnValue;		//选择订阅返回字段
	private boolean m_bReplace;				//是否为补发
	private boolean m_bFromNow;				//是否为从当前开始接收
	private IDataset m_bizCheckDataSet;     //业务校验数据集
	private String m_strProxyCompany;		//代理公司
	
	public MCSubscribeParameter(){
		m_topicNo = 0;					
		m_topicName = null;				
		m_filter = new MCFilter();					
		m_appdata = null;				
		m_sendInterval = 0;			
		m_returnValue = new StringBuffer();		
		m_bReplace = false;				
		m_bFromNow = false;
		m_bizCheckDataSet = null;
		m_strProxyCompany = null;		//默认为不代理
	}
	
	public void SetBizCheck(IDataset bizCheckDataSet){
		m_bizCheckDataSet = bizCheckDataSet;
	}
	
	public IDataset GetBizCheck(){
		if(m_bizCheckDataSet == null){
			return null;
		}
		IDataset dataset = DatasetService.getDefaultInstance().getDataset();
		dataset.addColumn("TopicName");
		dataset.addColumn("ReturnField");
		dataset.addColumn("SendInterval");
		dataset.addColumn("FromNow");
		dataset.addColumn("Replace");
		int iCount = m_filter.GetCount();
		if(iCount > 0){
			Map<String,String> filterValueMap = m_filter.m_filterValueMap;
			for ( java.util.Map.Entry<String,String> entry:filterValueMap.entrySet()){
				dataset.addColumn(entry.getKey());
			}
		}
		
		int iRow = m_bizCheckDataSet.getRowCount();
		int iColum = m_bizCheckDataSet.getColumnCount();
		System.out.println(iRow + " " + iColum);
		if(iRow > 0 ){
			for(int i = 1; i<= iColum; i++){
				System.out.println(i + " " + m_bizCheckDataSet.getColumnName(i));
				dataset.addColumn(m_bizCheckDataSet.getColumnName(i));
			}
		}
		
		dataset.appendRow();
		dataset.updateString("TopicName", m_topicName);
		dataset.updateString("ReturnField", m_returnValue.toString());
		dataset.updateString("SendInterval", String.valueOf(m_sendInterval));
		if(m_bFromNow){
			dataset.updateString("FromNow", "1");
		}else {
			dataset.updateString("FromNow", "0");
		}
		
		if(m_bReplace){
			dataset.updateString("Replace", "1");
		}else {
			dataset.updateString("Replace", "0");
		}
		
		if(iCount > 0){
			Map<String,String> filterValueMap = m_filter.m_filterValueMap;
			for ( java.util.Map.Entry<String,String> entry:filterValueMap.entrySet()){
				dataset.updateString(entry.getKey(), entry.getValue());
			}
		}
		if(iRow > 0){
			for(int i = 1; i<= iColum; i++){
				dataset.updateString(m_bizCheckDataSet.getColumnName(i), m_bizCheckDataSet.getString(i));
			}
		}
		return dataset;
	}
	
	public void SetTopicNo(int topicNo){
		m_topicNo = topicNo;
	}
	
	public void SetTopicName(String szName){
		m_topicName = szName;
	}
	
	public void SetAppData(byte[] data){
		m_appdata = data;
	}
	
	public void SetFilter(String filterName, String filterValue){
		m_filter.SetFilter(filterName, filterValue);
	}
	
	public void AppendReturnFiled( String filedName){
		char startchar = 0;
		char endchar = 0;
		int iLen = filedName.length();
		int iStartIndex = m_returnValue.indexOf(filedName); 
		if(iStartIndex >= 0){
			int iendIndex = iStartIndex + iLen;
			//字段位于末尾时后面没有字符
			endchar = iendIndex < m_returnValue.length() ? m_returnValue.charAt(iendIndex) : 0;
			if(iStartIndex == 0 && 
					(endchar == '\u0002' ||
							iendIndex == m_returnValue.length()) ){
				return;
			}
			
			startchar = m_returnValue.charAt(iStartIndex -1);
			if(startchar == '\u0002' &&
					(endchar == '\u0002' ||
							iendIndex == m_returnValue.length()) ){
				return;
			}
		}
		m_returnValue.append('\u0002');
		m_returnValue.append(filedName);
	}
	
	public void SetFromNow(boolean bFromNow){
		m_bFromNow = bFromNow;
	}
	
	public void SetReplace(boolean bReplace){
		m_bReplace = bReplace;
	}
	
	public void SetSendInterval(int nSendInterval){
		m_sendInterval = nSendInterval;
	}
	
	public int GetTopicNo(){
		return m_topicNo;
	}
	
	public String GetTopicName(){
		return m_topicName;
	}
	
	public byte[] GetAppData(){
		return m_appdata;
	}
	
	public MCFilter GetFilter(){
		return m_filter;
	}
	
	public String GetReturnFiled(){
		return m_returnValue.toString();
	}
	
	public boolean GetFromNow(){
		return m_bFromNow;
	}
	
	public boolean GetReplace(){
		return m_bReplace;
	}
	
	public int GetSendInterval(){
		return m_sendInterval;
	}
	
	public String getProxyCompany() {
		return m_strProxyCompany;
	}

	public void setProxyCompany(String mStrProxyComp) {
		this.m_strProxyCompany = mStrProxyComp;
	}


}
