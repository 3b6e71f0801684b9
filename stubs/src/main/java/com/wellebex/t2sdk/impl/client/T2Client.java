// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.impl.client;

import com.wellebex.mcstandin.MCStandIn;
import com.wellebex.t2sdk.common.share.event.CommonEvent_1;
import com.wellebex.t2sdk.interfaces.ICallBackMethod;
import com.wellebex.t2sdk.interfaces.IClient;
import com.wellebex.t2sdk.interfaces.T2SDKException;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One declared client. In place of a socket it reaches the message-centre stand-in in this JVM;
 * every event is copied on the way, as a network would, so neither side shares an object.
 */
public class T2Client implements IClient {
    private final MCStandIn server;
    private final ICallBackMethod callback;
    private final ClientSocket socket;

    T2Client(ICallBackMethod callback, MCStandIn server) {
        this.server = server;
        this.callback = callback;
        this.socket = new ClientSocket();
    }

    public void send(IEvent event) throws T2SDKException {
        server.accept(this, copy(event), null);
    }

    public IEvent sendReceive(IEvent event, int timeout) throws T2SDKException {
        BlockingQueue<IEvent> answer = new ArrayBlockingQueue<IEvent>(1);
        server.accept(this, copy(event), answer);
        try {
            IEvent result = answer.poll(timeout, TimeUnit.MILLISECONDS);
            if (result == null) {
                throw new T2SDKException("no answer within " + timeout + " ms");
            }
            return copy(result);
        } catch (InterruptedException e) {
            throw new T2SDKException("interrupted");
        }
    }

    /** An event the server sends this client, handed to its callback. */
    public void deliver(IEvent event) {
        callback.execute(copy(event), socket);
    }

    private static IEvent copy(IEvent event) {
        return new CommonEvent_1(((CommonEvent_1) event).packAllAttributes("UTF-8"), "UTF-8");
    }
}
