// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces.share.event;

import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.dataset.IDatasets;

/**
 * A message: attributes by tag, each a list of strings, byte-array attributes, and datasets.
 * Tags: "3" packet type (0 request, 1 answer), "5" function number, "7" return code, "20" error
 * text.
 */
public interface IEvent {
    /** The first entry parsed as a number; 0 when absent or empty. */
    long getIntegerAttributeValue(String tag);

    void setIntegerAttributeValue(String tag, long value);

    /** The first entry, or null when absent. */
    String getStringAttributeValue(String tag);

    void setStringAttributeValue(String tag, String value);

    /** The whole list, or null when absent. */
    String[] getStringArrayAttributeValue(String tag);

    /** Null entries are kept as empty text; a null array removes the tag. */
    void setStringArrayAttributeValue(String tag, String[] values);

    void setByteArrayAttributeValue(String tag, byte[] value);

    boolean hasAttribute(String tag);

    int getReturnCode();

    void setReturnCode(int code);

    String getErrorInfo();

    void setErrorCode(String tag, String value);

    void setEventType(int type);

    /** Turns a request into its answer. */
    void changeToresponse();

    IDatasets getEventDatas();

    void putEventData(IDataset dataset);
}
