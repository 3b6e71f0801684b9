/*
 * Holds the parameters of one subscription: topic number and name, filter, app data, send
 * interval, requested return fields, replace and from-now flags, a business-check dataset and a
 * proxy company. Setters fill the fields one at a time, and getters read them back. GetBizCheck
 * flattens all of this into a new one-row dataset. AppendReturnFiled keeps the return fields as a
 * separator-delimited list without repeats.
 */
package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

import java.util.Map;

/**
 * <p>单独建立一个SubParam，然后用户申请主题之后将主题改主题号保存在里面。
 * 在进行判断的时候，首先判断主题号，再判断相关的订阅参数。</p>
 */
public class MCSubscribeParameter
{
    private int           m_topicNo;        //主题号
    private String        m_topicName;      //主题名称
    /**
     * Assigned only in the constructor and never replaced, so GetCount and the filter map can be
     * used without a null check.
     */
    private MCFilter      m_filter;         //订阅过滤条件 过滤条件的空字符串和没有设置过滤条件是一致的
    private byte []       m_appdata;        //第三方应用的数据
    public  int           m_sendInterval;   //发包间隔
    private StringBuffer  m_returnValue;    //订阅当前可以返回的Field
    private boolean       m_bReplace;       //是否替换模式 
    private boolean       m_bFromNow;       //是否从当前订阅
    private IDataset m_bizCheckDataSet;     //业务校验数据集
    private String m_strProxyCompany;		//代理公司
      
    /**
     * <p><b>MCSubscribeParameter()</b></p>
     * <p>初始化对象,变量赋值,和内存分配
     */
    public MCSubscribeParameter()
    {
        m_topicNo      = 0;            //主题号
        m_topicName    = null;         //主题名称
        m_filter       = new MCFilter(); //过滤条件
        m_appdata      = null;         //第三方数据域
        m_sendInterval = 0;            //发包间隔
        m_returnValue  = new StringBuffer();   //订阅需要返回的字段
        m_bReplace     = false;        //默认为补全模式
        m_bFromNow     = false;        //默认从第一份记录发送
        m_bizCheckDataSet = null;
        m_strProxyCompany = null;		//默认为不代理
    }
    
    public void SetBizCheck(IDataset bizCheckDataSet){
        m_bizCheckDataSet = bizCheckDataSet;
    }
    
    /**
     * Returns null when no check dataset has been set. Otherwise the new dataset gets five fixed
     * columns, then one column per filter key, then one per column of the check dataset. Columns
     * are numbered from 1. A single row is then appended and filled by column name.
     */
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
        // Check-dataset columns are added only when it has at least one row. The same test guards
        // the values at the end, so a column is never updated unless it was added.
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
        // Booleans are written as the strings "1" and "0", and the interval as its decimal text.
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
    
    /**
     * <p>设置订阅的主题号</p>
     * @param nTopicNo 订阅的主题号
     */
    public void SetTopicNo(int nTopicNo)
    {
        m_topicNo = nTopicNo;
    }
    
    /**
     * <p>设置订阅的主题名</p>
     * @param szTopicName 主题名称
     */
    public void SetTopicName(String szTopicName)
    {
        m_topicName = szTopicName;
    }

    /**
     * <p>设置订阅的第三方数据域</p>
     * @param szAppData 第三方数据域
     */    
    public void SetAppData(byte[] szAppData)
    {
        m_appdata = szAppData;
    }
    
    /**
     * <p>设置订阅的过滤条件</p>
     * @param szFieldName 过滤的字段名称
     * @param szContent   字段内容
     */
    public void SetFilter(String szFieldName, String szContent)
    {
        m_filter.SetFilter(szFieldName,szContent);
    }
    
    /**
     * <p>添加需要订阅的字段</p>
     * @param szContent   字段内容
     */
    public void AppendReturnFiled(String szContent)
    {
        int nLen =  szContent.length();  
        int nPos = m_returnValue.indexOf(szContent);

        while( nPos >= 0)
        {
            char cFront = 0;
            // cEnd is 0 when the match runs to the end of the buffer.
            char cEnd = (nPos+nLen) < m_returnValue.length() ? m_returnValue.charAt(nPos+nLen) : 0;   
            if( 0 == nPos)
            {
                // At position 0 the front is treated as a separator. Empty content therefore
                // always returns here and is never appended.
                cFront = 0x02;
                if(cFront == cEnd || (nPos+nLen) == m_returnValue.length())
                    return;                
            }
            else
            {
                cFront = m_returnValue.charAt(nPos-1);
                if(cFront ==0x02 && (cFront == cEnd || (nPos+nLen) == m_returnValue.length())) 
                    return;
            }
            // The search restarts one char past the last match, so overlapping occurrences are
            // also checked before deciding to append.
            nPos = m_returnValue.indexOf(szContent, nPos + 1);
        }
        // (char)02 is the same 0x02 separator the search tests for, so later calls recognise this
        // field.
        m_returnValue.append(((char)02));
        m_returnValue.append(szContent);       
    }
    
    /**
     * <p>设置从当前时刻往前计算订阅记录</p>
     * @param bFromNow 从当前时间算起
     */
    public void SetFromNow(boolean bFromNow)
    {
        m_bFromNow = bFromNow;
    }
    
    /**
     * <p>设置是否是替换模式</p>
     * @param bReplace 替换和补传模式
     */
    public void SetReplace(boolean bReplace)
    {
        m_bReplace = bReplace;
    }

    /**
     * <p>设置发包间隔</p>
     * @param nSendTime 发包间隔时间
     */
    public void SetSendInterval(int nSendTime)
    {
        m_sendInterval = nSendTime;
    }
      
    /**
     * <p>获得主题号</p>
     */
    public int GetTopicNo()
    {
        return m_topicNo;
    }

    /**
     * <p>获得主题名称</p>
     */
    public String GetTopicName()
    {
        return m_topicName;
    }

    /**
     * <p>获得订阅数据</p>
     */
    public byte[] GetAppData()
    {
        return m_appdata;
    }

    /**
     * <p>获得过滤条件</p>
     */
    public MCFilter GetFilter()
    {
        // Returns the filter object itself; SetFilter and callers act on the same instance.
        return m_filter;
    }
    
    /**
     * <p>获得过滤模式</p>
     */
    public String GetReturnFiled()
    {
        return m_returnValue.toString();
    }
    
    /**
     * <p>获得订阅规则</p>
     */
    public boolean GetFromNow()
    {
        return m_bFromNow;
    }  
    
    /**
     * <p>获得是否是替换模式</p>
     */
    public boolean GetReplace()
    {
        return m_bReplace;
    }
    
    /**
     * <p>获得发包间隔</p>
     */
    public int GetSendInterval()
    {
        return m_sendInterval;
    }      

    public String getProxyCompany() {
        return m_strProxyCompany;
    }

    public void setProxyCompany(String mStrProxyComp) {
        this.m_strProxyCompany = mStrProxyComp;
    }
};
