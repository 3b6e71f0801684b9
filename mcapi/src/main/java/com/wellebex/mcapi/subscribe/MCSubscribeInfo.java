/*
 * Holds one subscription's state and tests how another subscription relates to it. Two
 * subscriptions relate when their topics are equal or one topic extends the other with a
 * '.'-separated suffix, and their filters and application data are both equal. CmpChildSubParam
 * requires the argument to be the deeper topic, and CmpParentSubParam requires this one to be.
 * ContainTopicName also checks the recorded child names. m_szTopicName and m_subscribeParam start
 * null and must be set before any comparison.
 */
package com.wellebex.mcapi.subscribe;

import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>订阅信息结构，主要用于保存订阅过程中各个订阅之间的关系，即查询子订阅关系和父订阅关系</p>
 */
public class MCSubscribeInfo
{
    public static final int SUBCRIBE_REBULID        = 0 ;   //开始恢复, 都接收到发布消息
    public static final int SUBCRIBE_PUBLISH        = 1 ;   //恢复结束，收到发布消息
    public static final int SUBCRIBE_REBULID_OVER   = 2 ;   //恢复中，还没收到订阅消息

    /**
     * The constructor sets this to SUBCRIBE_REBULID.
     */
    public int                 m_nStutas;                   //订阅状态
    public int                 m_nTopicNo;                  //主题号
    public String              m_szTopicName;               //主题名称
    public boolean             m_bBornSubscribe;            //是否是原始订阅，原始订阅为第一次订阅或恢复完成在来的订阅
    public MCSubscribeParameter m_subscribeParam;            //原始订阅参数
    public List<IEvent>        m_listSubing;                //订阅中的包
    public List<IEvent>        m_listRebulding;             //恢复中的包
    /**
     * Topic names that ContainTopicName checks in addition to m_szTopicName.
     */
    public List<String>        m_listChildName;             //子节点
    
    public MCSubscribeInfo()
    {
        m_nStutas        = SUBCRIBE_REBULID;    
        m_nTopicNo       = 0;    
        m_szTopicName    = null;    
        m_bBornSubscribe = false;
        m_subscribeParam = null;
        m_listSubing     = new ArrayList<IEvent>();
        m_listRebulding  = new ArrayList<IEvent>();  
        m_listChildName  = new ArrayList<String>();
    }
    
    /**
     * <p><b>bool  ContainTopicName(const char* pszTopicName)</b></p>
     * <p>判断该订阅是否包含该主题名</p>
     * @param szTopicName 主题名称
     * @return 包含该主题，返回true；反之，返回false
     */    
    public boolean ContainTopicName(String szTopicName)
    {
        // Uses an exact, case-sensitive comparison; the child names are scanned only when the own
        // topic differs, and the first match returns true.
        if (m_szTopicName.equals(szTopicName))
        {
            return true;
        }
        else
        {
            int nChildSize = m_listChildName.size();
            int i = 0;
            for (i = 0; i < nChildSize; i++)
            {
                if (m_listChildName.get(i).equals(szTopicName))
                {
                    return true;
                }
            }
            return false;
        }
        
    }
    
    /**
     * <p><b>bool  CmpChildSubParam(MCSubscribeParameter* pSubParam)</b></p>
     * <p>比较子订阅的订阅参数和当前的订阅参数，是否相等，是否是当前订阅的子订阅</p>
     * @param pSubParam 子订阅的订阅参数
     * @return 比较成功，返回true；失败返回false
     */    
    public boolean CmpChildSubParam(MCSubscribeParameter pSubParam)
    {
        boolean bMatchTopic = false;
        String szSubTopicName = pSubParam.GetTopicName();
        // If both topics are null the == test matches; a null argument topic with a non-null own
        // topic throws at equals.
        if (szSubTopicName == m_szTopicName || szSubTopicName.equals(m_szTopicName))
        {
            bMatchTopic = true;
        }
        else
        {
            // Prefix test: the child topic must start with this topic. With this topic "a.b" and
            // child "a.b.c", indexOf gives 0 and the character at index 3 is '.', so it matches;
            // "a.bc" gives 'c' and fails, and "x.a.b" gives 2 and fails.
            int nPos = szSubTopicName.indexOf(m_szTopicName);
            if (nPos!= 0)
            {
                bMatchTopic = false;
            }
            else
            {
                // Index m_szTopicName.length() is in range here, because equal topics were handled
                // above and a prefix at 0 means the child is longer.
                char szSubChar = szSubTopicName.charAt(m_szTopicName.length()-1+1);
                if (szSubChar == '.')
                {
                    bMatchTopic = true;
                }
                else
                {
                    bMatchTopic = false;
                }
            }
        }
        boolean bFilterResult = false;
        
        if (bMatchTopic == true) {
            MCFilter szFilter = pSubParam.GetFilter();
            MCFilter szSubFilter = m_subscribeParam.GetFilter();

            // Filter equality is delegated to MCFilter.equal; the application data is compared
            // only after both the topic and the filter pass.
            if (szSubFilter.equal(szFilter))
            {
                bFilterResult = true;
            }
        }

        boolean bAppData = false;
        if (bFilterResult == true)
        {
            byte[] szAppData = pSubParam.GetAppData();
            byte[] szSubAppData = m_subscribeParam.GetAppData();
            // Arrays.equals treats two null arrays as equal and otherwise compares the contents
            // byte by byte.
            if (Arrays.equals(szSubAppData, szAppData)) {
                bAppData = true;
            }
        }
        return bAppData;
    }
    
    /**
     * <p><b>bool  CmpparentSubParam(MCSubscribeParameter* pSubParam)</b></p>
     * <p>比较父订阅的订阅参数和当前的订阅参数，是否相等，是否是当前订阅的父订阅订阅</p>
     * @param pSubParam 父订阅的订阅参数
     * @return 比较成功，返回true；失败返回false
     */    
    public boolean CmpParentSubParam(MCSubscribeParameter pSubParam)
    {
        boolean bMatchTopic = false;
        String szSubTopicName = pSubParam.GetTopicName();
        if (szSubTopicName == m_szTopicName || szSubTopicName.equals(m_szTopicName))
        {
            bMatchTopic = true;
        }
        else
        {
            // Mirrors the child test with the roles swapped: this topic must start with the
            // argument's topic followed by '.'. For example, argument "a" and this topic "a.b"
            // match at index 1.
            int nPos = m_szTopicName.indexOf(szSubTopicName);
            if (nPos!= 0)
            {
                bMatchTopic = false;
            }
            else
            {
                int  nLen = szSubTopicName.length();
                char szSubChar = m_szTopicName.charAt(nLen-1+1);
                if (szSubChar == '.')
                {
                    bMatchTopic = true;
                }
                else
                {
                    bMatchTopic = false;
                }
            }
        }
        
        boolean bFilterResult = false;
        
        if (bMatchTopic == true) {
            MCFilter szFilter =  pSubParam.GetFilter();
            MCFilter szSubFilter = m_subscribeParam.GetFilter();

            if (szSubFilter.equal(szFilter))
            {
                bFilterResult = true;
            }
        }

        boolean bAppData = false;
        if (bFilterResult == true)
        {
            byte[] szAppData = pSubParam.GetAppData();
            byte[] szSubAppData = m_subscribeParam.GetAppData();
            if (Arrays.equals(szSubAppData,szAppData)) {
                bAppData = true;
            }
        }
        return bAppData;
    }
}
