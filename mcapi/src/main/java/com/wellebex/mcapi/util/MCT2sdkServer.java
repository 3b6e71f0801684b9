/*
 * Keeps a static map of T2 clients by connection name and sends events through them. Init must
 * register a name before any send on it. AsySend sends without waiting for a reply, while
 * SynSendRecv waits up to a timeout for the reply event. Both throw T2SDKException for a name that
 * was never registered.
 */
package com.wellebex.mcapi.util;

import com.wellebex.t2sdk.impl.client.T2Services;
import com.wellebex.t2sdk.interfaces.IClient;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.HashMap;

public class MCT2sdkServer 
{
    private static T2Services g_t2sdkServer = null;
    //备注：key为T2的连接名称，value为对应的客户端实例
    public static HashMap<String,IClient> g_mapClients = new HashMap<String,IClient>();
    
    //初始化标志
    private static boolean g_initFlag = false;
    
    public static void Init( String clientName ) throws T2SDKException 
    {
        //获取应用服务容器
        g_t2sdkServer = T2Services.getInstance();
        
        //获取一个客户端实例，参数为采用spring配置文件中具体的名称如 "router.client"
        IClient client = g_t2sdkServer.getClient( clientName );
        // Calling Init again with the same name replaces the earlier client in the map.
        g_mapClients.put( clientName, client);
    }

    public static void AsySend( String clientname, IEvent event ) throws T2SDKException
    {
        IClient client = g_mapClients.get( clientname );
        if( client != null ) {
            client.send(event);
        }
        else {
            // An unknown name fails loudly rather than quietly dropping the event.
            throw new T2SDKException("没有对应的连接" + clientname); 
        }
    }

    public static IEvent SynSendRecv( String clientname, IEvent event, int iTimeOut ) throws T2SDKException
    {
        IClient client = g_mapClients.get( clientname );
        if( client != null ) {
            // The iTimeOut value is passed straight to sendReceive, so its unit is whatever the
            // SDK uses.
            return client.sendReceive( event, iTimeOut );
        }
        else {
            throw new T2SDKException("没有对应的连接" + clientname); 
        }
    }
    
    public static synchronized void Close()
    {
        if( !g_initFlag ) {
            return;
        }
    }    
}
