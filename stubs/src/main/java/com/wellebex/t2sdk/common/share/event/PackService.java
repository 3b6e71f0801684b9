// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.common.share.event;

import com.wellebex.t2sdk.common.share.dataset.CommonDataset;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IPack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PackService {
    /** A packer writing its datasets in the given charset; the version is not used. */
    public static IPack getPacker(int version, final String charset) {
        return new IPack() {
            private final List<IDataset> datasets = new ArrayList<IDataset>();

            public void addDataset(IDataset dataset) {
                datasets.add(dataset);
            }

            public byte[] Pack() {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                try {
                    out.writeInt(datasets.size());
                    for (IDataset dataset : datasets) {
                        CommonDataset.write(dataset, out, Charset.forName(charset));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return bytes.toByteArray();
            }
        };
    }
}
