package com.wellebex.mcapi.interfaces;

import com.wellebex.t2sdk.interfaces.share.event.IEvent;

/**
 * 订阅确认接口类 OnSubConfirm是订阅确认方法
 *
 */
public interface ISubConfirm {
/***
 * 订阅确认接口
 * @param topicName 订阅主题名
 * @param subName  订阅名
 * @param pIEvent   事件
 */

	public void OnSubConfirm(String topicName,String subName,IEvent pIEvent);
	
}
