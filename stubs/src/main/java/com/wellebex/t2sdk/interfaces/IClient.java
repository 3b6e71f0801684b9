// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces;

import com.wellebex.t2sdk.interfaces.share.event.IEvent;

public interface IClient {
    /** Sends without waiting; answers and pushes reach the client's callback. */
    void send(IEvent event) throws T2SDKException;

    /** Sends and waits up to timeout milliseconds for the answer. */
    IEvent sendReceive(IEvent event, int timeout) throws T2SDKException;
}
