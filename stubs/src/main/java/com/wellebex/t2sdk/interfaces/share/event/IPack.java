// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces.share.event;

import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

/** Packs datasets into bytes. */
public interface IPack {
    void addDataset(IDataset dataset);

    byte[] Pack();
}
