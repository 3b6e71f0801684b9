/*
 * Collects each subscription confirm as one string of topic, subscriber name and return code,
 * separated by spaces, in a static queue that all instances share.
 */
package com.wellebex.mcapi;

import com.wellebex.mcapi.interfaces.ISubConfirm;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The tests' subscription confirm callback. */
public class RecordingConfirm implements ISubConfirm {
    static final BlockingQueue<String> confirmed = new LinkedBlockingQueue<String>();

    public void OnSubConfirm(String topicName, String subName, IEvent event) {
        confirmed.add(topicName + " " + subName + " " + event.getReturnCode());
    }
}
