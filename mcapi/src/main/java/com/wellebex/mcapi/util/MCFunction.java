/*
 * Numeric function numbers that identify subscribe, publish, heartbeat, session and other
 * requests.
 */
package com.wellebex.mcapi.util;

public interface MCFunction {

	/**
	 * Range bounds; every function number below lies inside them, from 620701 to 620716.
	 */
	public static final int MC_FUNC_BEGIN = 620700;
	public static final int MC_FUNC_END = 620999;

	public static final int MC_FUNC_SUBCRIBE = 620701;// 订阅

	public static final int MC_FUNC_CANCELSUBCRIBE = 620702;// 取消订阅

	public static final int MC_FUNC_HEARTBEAT = 620703;// 消息服务订阅客户端心跳请求

	public static final int MC_FUNC_SESSION_CONNECT = 620705;

	public static final int MC_FUNC_SESSION_PUB = 620706;
	
	public static final int MC_FUNC_NOTIFY = 620708;

	public static final int MC_FUNC_TICKSUBSCRIBE = 620715;// tick订阅

	public static final int MC_FUNC_PUBLISH = 620704;

	public static final int MC_FUNC_PUBLISH_HEART = 620716; // 消息服务发布客户端心跳请求


	public static final int MC_FUNC_VERIFY = 620710;

	public static final int MC_FUNC_REBULID = 620711;
	
	public static final int MC_FUNC_GETTOPICINFO = 620707;

	
	
}
