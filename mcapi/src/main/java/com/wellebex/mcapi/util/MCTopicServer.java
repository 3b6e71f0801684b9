/*
 * Gets the topic list from the server with one synchronous T2SDK request. It indexes every row
 * with a name into two maps, one by name and one by number, and links topics whose dotted names
 * show a parent and child. clientName must be set before init, because the request is sent under
 * that name. GetTopic(true) fetches again and replaces only the stored dataset; the maps and child
 * lists keep what init built.
 */
package com.wellebex.mcapi.util;

import com.wellebex.mcapi.exception.MCException;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MCTopicServer 
{
	public String clientName = null;
	
    private IDataset m_topicdataset ;
    /**
     * Both maps hold the same MCTopic objects. A later row with the same name or number replaces
     * the earlier entry.
     */
    private HashMap<String, MCTopic> m_mapTopics = new HashMap<String, MCTopic>();
    private HashMap<Integer, MCTopic> m_mapNoTopics = new HashMap<Integer, MCTopic>();
    
    /**
     * The fetch comes first, so if it throws, the maps stay as they were.
     */
    public void init( int iTimeout ) throws T2SDKException, MCException
    {
        GetTopicFromServer( iTimeout );
        AddDatasetToMap();
    }
    
    public MCTopic GetTopicInfoByName( String topicName )
    {
        if( m_mapTopics.containsKey( topicName )) {
            return m_mapTopics.get( topicName );
        }
        
        return null;
    }
    
    public MCTopic GetTopicInfoByNo( int topicNo )
    {
        if( m_mapNoTopics.containsKey( topicNo )) {
            return m_mapNoTopics.get( topicNo );
        }
        
        return null;
    }
    
    /**
     * beforeFirst resets the cursor, so every row is read even if the dataset was moved before.
     */
    private void AddDatasetToMap()
    {
        //添加到map中
        m_topicdataset.beforeFirst();
        while(m_topicdataset.hasNext()){
        	m_topicdataset.next();
            
            MCTopic topicInfo = new MCTopic();
            int iRet = topicInfo.InitFromDataset( m_topicdataset );
            if( iRet == 0 ) {
                m_mapTopics.put( topicInfo.m_szTopicName, topicInfo );
                m_mapNoTopics.put( topicInfo.m_TopicNo, topicInfo );
                
                //监测主题的子主题
                AddChildTopic( topicInfo.m_szTopicName, topicInfo );
            }
        }
    }
    
    /**
     * Compares the new name with every name already in the map and records each link on the right
     * side, so the order of rows doesn't matter. For example, adding "a" when "a.b" exists gives
     * ChildParent("a.b","a") = 1, and "a.b" is added to a's children. Adding "a.b" when "a" exists
     * gives -1, and "a.b" is added to the children of "a". "a.b.c" also becomes a child of "a".
     */
    private void AddChildTopic( String childName, MCTopic topicInfo )
    {
        Iterator iter = m_mapTopics.entrySet().iterator();  
        while( iter.hasNext() ) {  
            Map.Entry entry = (Map.Entry)iter.next();  
            String key = (String)entry.getKey();
            MCTopic value = (MCTopic)entry.getValue();
            
            //不添加本身
            if( childName.equals(key) ) {
                continue;
            }
            
            int iret = ChildParent( key, childName ); 
            if( iret == 1 ) {
                topicInfo.AddChildTopic( key );
            }
            else if( iret == -1 ) {
                value.AddChildTopic( childName );
            }
        }
    }
    
    /**
     * Returns 1 when srcName starts with DstName followed by '.', -1 when DstName starts with
     * srcName followed by '.', and 0 otherwise. For ("a.b","a"): indexOf = 0, endindex = 0,
     * charAt(1) = '.', so it returns 1. For ("ab","a"), the character is 'b', so it returns 0. The
     * caller skips equal names, so a name that starts with the other is strictly longer and charAt
     * stays in range.
     */
    private int ChildParent( String srcName, String DstName )
    {
        int startindex = srcName.indexOf( DstName );
        if( startindex == 0 )
        {
           int endindex = DstName.length() - 1;
           char c = srcName.charAt( endindex + 1 );
           if( c == '.' )  return 1; //是本主题的子主题
        }
        else
        {
           startindex = DstName.indexOf( srcName );
           if( startindex == 0 )
           {
              int endindex = srcName.length() - 1;
              char c = DstName.charAt( endindex + 1 );
              if( c=='.' ) return -1; //是本主题的父主题
           }
        }
        
        return 0;
    }
    
    /**
     * Returns the stored dataset, whose cursor may be past the last row after AddDatasetToMap.
     */
    public IDataset GetTopic( boolean byForce, int iTimeOut ) throws T2SDKException, MCException 
    {
        if( byForce == true ) {
            GetTopicFromServer( iTimeOut );
        }
        
        return m_topicdataset;
    }
    
    private void GetTopicFromServer( int iTimeOut ) throws T2SDKException, MCException 
    {
        //获取一个事件，参数前者为事件的别名，后者事件模式
        IEvent event = ContextUtil.getServiceContext().getEventFactory().getEventByAlias( String.valueOf(MCFunction.MC_FUNC_GETTOPICINFO), 0);
        //发送请求获取结果事件
        IEvent ansEvent = MCT2sdkServer.SynSendRecv( clientName, event, iTimeOut );
        int returnCode = ansEvent.getReturnCode();
        // A nonzero return code ends the call with the server's error text, and m_topicdataset
        // keeps its earlier value.
        if( returnCode != 0 ) 
        {
            String errorinfo = ansEvent.getErrorInfo();
            throw new MCException( errorinfo );
        }
        
        // The field is set before the null check, so an empty reply leaves it null after the
        // exception.
        m_topicdataset = ansEvent.getEventDatas().getDataset(0);
        if( m_topicdataset == null )
        {
            throw new MCException("主题获取失败，服务端返回空包");
        }
    }
}
