// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.common.share.dataset;

import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

public class DatasetService {
    private static final DatasetService INSTANCE = new DatasetService();

    public static DatasetService getDefaultInstance() {
        return INSTANCE;
    }

    public IDataset getDataset() {
        return new CommonDataset();
    }
}
