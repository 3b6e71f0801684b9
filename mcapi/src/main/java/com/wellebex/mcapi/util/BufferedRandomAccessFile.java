/*
 * Adds nothing to RandomAccessFile; the constructor passes the file and mode string straight to
 * it.
 */
package com.wellebex.mcapi.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * MCFile使用的随机读写文件
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
    public BufferedRandomAccessFile( File file, String mode ) throws FileNotFoundException {
        super( file, mode );
    }
}
