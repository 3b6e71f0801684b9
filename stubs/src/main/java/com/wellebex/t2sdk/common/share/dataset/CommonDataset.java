// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.common.share.dataset;

import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** IDataset held in memory; a cell holds text or bytes. */
public class CommonDataset implements IDataset {
    private final List<String> names = new ArrayList<String>();
    private final List<Character> types = new ArrayList<Character>();
    private final List<List<Object>> rows = new ArrayList<List<Object>>();
    private int cursor = -1;

    public void addColumn(String name) {
        addColumn(name, 'S');
    }

    public void addColumn(String name, char type) {
        names.add(name);
        types.add(type);
    }

    public int getColumnCount() {
        return names.size();
    }

    public String getColumnName(int column) {
        return names.get(column - 1);
    }

    public char getColumnType(int column) {
        return types.get(column - 1);
    }

    public int getRowCount() {
        return rows.size();
    }

    public void appendRow() {
        rows.add(new ArrayList<Object>());
        cursor = rows.size() - 1;
    }

    public void beforeFirst() {
        cursor = -1;
    }

    public boolean hasNext() {
        return cursor + 1 < rows.size();
    }

    public void next() {
        cursor++;
    }

    public String getString(String name) {
        return getString(names.indexOf(name) + 1);
    }

    public String getString(int column) {
        Object value = get(column);
        return value instanceof byte[] ? new String((byte[]) value) : (String) value;
    }

    public int getInt(String name) {
        String value = getString(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    public byte[] getByteArray(int column) {
        Object value = get(column);
        return value instanceof String ? ((String) value).getBytes() : (byte[]) value;
    }

    public void updateString(String name, String value) {
        set(names.indexOf(name) + 1, value);
    }

    public void updateString(int column, String value) {
        set(column, value);
    }

    public void updateInt(String name, int value) {
        set(names.indexOf(name) + 1, String.valueOf(value));
    }

    public void updateByteArray(String name, byte[] value) {
        set(names.indexOf(name) + 1, value);
    }

    public void updateByteArray(int column, byte[] value) {
        set(column, value);
    }

    private Object get(int column) {
        if (column < 1 || cursor < 0 || cursor >= rows.size()) {
            return null;
        }
        List<Object> row = rows.get(cursor);
        return column <= row.size() ? row.get(column - 1) : null;
    }

    private void set(int column, Object value) {
        if (column < 1 || column > names.size()) {
            throw new IllegalArgumentException("no such column: " + column);
        }
        List<Object> row = rows.get(cursor);
        while (row.size() < column) {
            row.add(null);
        }
        row.set(column - 1, value);
    }

    /** Writes columns and rows; the cursor is not kept. */
    public static void write(IDataset dataset, DataOutputStream out, Charset charset) throws IOException {
        CommonDataset set = (CommonDataset) dataset;
        out.writeInt(set.names.size());
        for (int i = 0; i < set.names.size(); i++) {
            writeBytes(out, set.names.get(i).getBytes(charset));
            out.writeChar(set.types.get(i));
        }
        out.writeInt(set.rows.size());
        for (List<Object> row : set.rows) {
            for (int i = 0; i < set.names.size(); i++) {
                Object value = i < row.size() ? row.get(i) : null;
                out.writeByte(value == null ? 0 : value instanceof String ? 1 : 2);
                if (value != null) {
                    writeBytes(out, value instanceof String ? ((String) value).getBytes(charset) : (byte[]) value);
                }
            }
        }
    }

    public static IDataset read(DataInputStream in, Charset charset) throws IOException {
        CommonDataset set = new CommonDataset();
        int columns = in.readInt();
        for (int i = 0; i < columns; i++) {
            set.addColumn(new String(readBytes(in), charset), in.readChar());
        }
        int count = in.readInt();
        for (int r = 0; r < count; r++) {
            List<Object> row = new ArrayList<Object>();
            for (int i = 0; i < columns; i++) {
                int kind = in.readByte();
                row.add(kind == 0 ? null : kind == 1 ? new String(readBytes(in), charset) : readBytes(in));
            }
            set.rows.add(row);
        }
        return set;
    }

    public static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
