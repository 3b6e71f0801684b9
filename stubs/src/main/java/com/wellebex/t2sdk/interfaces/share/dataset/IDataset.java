// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces.share.dataset;

/**
 * Named, typed columns and rows with a cursor. Columns are numbered from 1. Type 'S' holds text,
 * type 'R' bytes. appendRow adds a row and stands on it; the getters and updates act on the row
 * the cursor stands on.
 */
public interface IDataset {
    void addColumn(String name);

    void addColumn(String name, char type);

    int getColumnCount();

    String getColumnName(int column);

    char getColumnType(int column);

    int getRowCount();

    void appendRow();

    void beforeFirst();

    boolean hasNext();

    void next();

    /** Null for an unknown column or an empty cell. */
    String getString(String name);

    String getString(int column);

    /** 0 for an unknown column or an empty cell. */
    int getInt(String name);

    byte[] getByteArray(int column);

    void updateString(String name, String value);

    void updateString(int column, String value);

    void updateInt(String name, int value);

    void updateByteArray(String name, byte[] value);

    void updateByteArray(int column, byte[] value);
}
