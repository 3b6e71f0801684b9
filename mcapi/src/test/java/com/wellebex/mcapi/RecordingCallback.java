/*
 * Records every message and tick notice the library passes to a subscriber callback, in blocking
 * queues that tests poll with timeouts. Each instance adds itself to the static created list when
 * built, so a test finds the callback of the subscriber it just obtained with last().
 */
package com.wellebex.mcapi;

import com.wellebex.mcapi.interfaces.ISubCallback;
import com.wellebex.mcapi.subscribe.MCSubscribeParameter;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** The tests' subscriber callback: keeps what it is told. */
public class RecordingCallback implements ISubCallback {
    static final List<RecordingCallback> created = new CopyOnWriteArrayList<RecordingCallback>();
    final BlockingQueue<IEvent> received = new LinkedBlockingQueue<IEvent>();
    final BlockingQueue<String> ticks = new LinkedBlockingQueue<String>();

    public RecordingCallback() {
        created.add(this);
    }

    static RecordingCallback last() {
        return created.get(created.size() - 1);
    }

    public void OnReceived(String topic, IEvent message) {
        received.add(message);
    }

    /**
     * Stored as topic name, colon and text, so tests can check the prefix with startsWith.
     */
    public void OnRecvTickMsg(MCSubscribeParameter param, String text) {
        ticks.add(param.GetTopicName() + ": " + text);
    }
}
