// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces.share.dataset;

/** The datasets an event carries. */
public interface IDatasets {
    /** The dataset at index, or null past the end. */
    IDataset getDataset(int index);

    int getDatasetCount();
}
