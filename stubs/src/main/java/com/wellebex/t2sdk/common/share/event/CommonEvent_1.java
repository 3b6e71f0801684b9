// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.common.share.event;

import com.wellebex.t2sdk.common.share.dataset.CommonDataset;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.dataset.IDatasets;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** IEvent held in memory; packAllAttributes and the byte[] constructor round-trip it whole. */
public class CommonEvent_1 implements IEvent, IDatasets {
    private final Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();
    private final Map<String, byte[]> byteAttributes = new LinkedHashMap<String, byte[]>();
    private final List<IDataset> datasets = new ArrayList<IDataset>();

    public CommonEvent_1() {
    }

    /** Reads an event written by packAllAttributes with the same charset. */
    public CommonEvent_1(byte[] data, String charset) {
        Charset cs = Charset.forName(charset);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                String tag = new String(CommonDataset.readBytes(in), cs);
                List<String> values = new ArrayList<String>();
                for (int i = in.readInt(); i > 0; i--) {
                    values.add(new String(CommonDataset.readBytes(in), cs));
                }
                attributes.put(tag, values);
            }
            for (int n = in.readInt(); n > 0; n--) {
                byteAttributes.put(new String(CommonDataset.readBytes(in), cs), CommonDataset.readBytes(in));
            }
            for (int n = in.readInt(); n > 0; n--) {
                datasets.add(CommonDataset.read(in, cs));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a packed event", e);
        }
    }

    public byte[] packAllAttributes(String charset) {
        Charset cs = Charset.forName(charset);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(attributes.size());
            for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
                CommonDataset.writeBytes(out, entry.getKey().getBytes(cs));
                out.writeInt(entry.getValue().size());
                for (String value : entry.getValue()) {
                    CommonDataset.writeBytes(out, value.getBytes(cs));
                }
            }
            out.writeInt(byteAttributes.size());
            for (Map.Entry<String, byte[]> entry : byteAttributes.entrySet()) {
                CommonDataset.writeBytes(out, entry.getKey().getBytes(cs));
                CommonDataset.writeBytes(out, entry.getValue());
            }
            out.writeInt(datasets.size());
            for (IDataset dataset : datasets) {
                CommonDataset.write(dataset, out, cs);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public long getIntegerAttributeValue(String tag) {
        String value = getStringAttributeValue(tag);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    public void setIntegerAttributeValue(String tag, long value) {
        setStringAttributeValue(tag, String.valueOf(value));
    }

    public String getStringAttributeValue(String tag) {
        List<String> values = attributes.get(tag);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public void setStringAttributeValue(String tag, String value) {
        setStringArrayAttributeValue(tag, new String[] {value});
    }

    public String[] getStringArrayAttributeValue(String tag) {
        List<String> values = attributes.get(tag);
        return values == null ? null : values.toArray(new String[0]);
    }

    public void setStringArrayAttributeValue(String tag, String[] values) {
        if (values == null) {
            attributes.remove(tag);
            return;
        }
        List<String> list = new ArrayList<String>(Arrays.asList(values));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null) {
                list.set(i, "");
            }
        }
        attributes.put(tag, list);
    }

    public void setByteArrayAttributeValue(String tag, byte[] value) {
        byteAttributes.put(tag, value);
    }

    public boolean hasAttribute(String tag) {
        return attributes.containsKey(tag) || byteAttributes.containsKey(tag);
    }

    public int getReturnCode() {
        return (int) getIntegerAttributeValue("7");
    }

    public void setReturnCode(int code) {
        setIntegerAttributeValue("7", code);
    }

    public String getErrorInfo() {
        return getStringAttributeValue("20");
    }

    public void setErrorCode(String tag, String value) {
        setStringAttributeValue(tag, value);
    }

    public void setEventType(int type) {
        setIntegerAttributeValue("3", type);
    }

    public void changeToresponse() {
        setEventType(1);
    }

    public IDatasets getEventDatas() {
        return this;
    }

    public void putEventData(IDataset dataset) {
        datasets.add(dataset);
    }

    public IDataset getDataset(int index) {
        return index >= 0 && index < datasets.size() ? datasets.get(index) : null;
    }

    public int getDatasetCount() {
        return datasets.size();
    }
}
