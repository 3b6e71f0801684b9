/*
 * Prints the first dataset of each delivered event and counts deliveries, so Example.main can stop
 * waiting once the count leaves zero.
 */
package com.wellebex.example;

import com.wellebex.mcapi.interfaces.ISubCallback;
import com.wellebex.mcapi.subscribe.MCSubscribeParameter;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

/** The example's subscriber callback: prints what it receives. */
public class PrintCallback implements ISubCallback {
    /**
     * Volatile, so the main thread's polling loop sees increments made on the delivery thread.
     */
    static volatile int received = 0;

    public void OnReceived(String topic, IEvent message) {
        System.out.println("received on " + topic + ": " + Example.rows(message.getEventDatas().getDataset(0)));
        received++;
    }

    public void OnRecvTickMsg(MCSubscribeParameter param, String text) {
        System.out.println("ticked out of " + param.GetTopicName() + ": " + text);
    }
}
