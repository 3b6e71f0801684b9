// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.impl.client;

/** The connection an event came in on, handed to the callback. */
public class ClientSocket {
    ClientSocket() {
    }
}
