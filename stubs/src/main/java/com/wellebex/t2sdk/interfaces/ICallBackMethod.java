// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces;

import com.wellebex.t2sdk.impl.client.ClientSocket;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

/** Receives every event the server sends a client, answers to send() included. */
public interface ICallBackMethod {
    void execute(IEvent event, ClientSocket socket);
}
