package com.wellebex.mcapi.util;

import com.wellebex.t2sdk.impl.client.T2Services;
import com.wellebex.t2sdk.interfaces.IClient;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

public class MCT2sdkServer {
	private static T2Services g_t2sdkServer = null;
	private static IClient g_t2sdkClient = null;
	private static boolean g_initFlag = false;

	public static void Init(String param) throws T2SDKException {
		if (g_initFlag)
			return;
		g_t2sdkServer = T2Services.getInstance();
		g_t2sdkClient = g_t2sdkServer.getClient(param);
		g_initFlag = true;
	}

	public static void AsySend(IEvent request) throws T2SDKException {
		g_t2sdkClient.send(request);
	};

	public static IEvent SynSendRecv(IEvent request, int timeout)
			throws T2SDKException {
		return g_t2sdkClient.sendReceive(request, timeout);
	};

	public static synchronized void Close() {
		if (!g_initFlag) {
			return;
		}
	}
}
