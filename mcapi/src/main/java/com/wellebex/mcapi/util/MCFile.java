/*
 * Wraps one file on disk for positioned reads, writes and appends through a
 * BufferedRandomAccessFile opened in "rws" mode. Create or Open must succeed before the I/O
 * methods do anything; until then they return -1 or false. Read, Append, Write, Delete, IsFileEnd,
 * getFilePointer and ReName share m_lock, so each seek and the read or write after it run as one
 * step against other threads using the same instance. ReName moves the content to another
 * instance's path and keeps working on the new file.
 */
package com.wellebex.mcapi.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MCFile {
    private File m_file = null;
    private BufferedRandomAccessFile m_randFile = null;
	/**
	 * Zero-length array used only as a monitor.
	 */
	private final byte []m_lock = new byte[0];
   
    // 文件操作
    public boolean Create( String fileName ) throws IOException
    {
        // Returns false for a null or empty name, or when parent directories cannot be made; an
        // existing file keeps its content.
        if( fileName==null || fileName.length()<=0 || fileName.equals("") ) {
            return false;
        }

        m_file = new File( fileName );
        if( !m_file.exists() ) {
            // 无父目录的相对路径直接创建文件
            File parent = m_file.getParentFile();
            if( parent != null && !parent.exists() ) {
                // Creates every missing level.
                if( !parent.mkdirs() ) {
                    return false;
                }
                m_file.createNewFile();
            }
            else {
                m_file.createNewFile();
            }
        }

        // Releases the handle of any earlier file before this instance moves to the new one.
        Close();
        m_randFile = new BufferedRandomAccessFile( m_file, "rws" );
        
        return true;
    }
    
    public boolean Open( String fileName ) throws IOException
    {
        if( fileName==null || fileName.length()<=0 || fileName.equals("") ) {
            return false;
        }

        m_file = new File( fileName );
        if( !m_file.exists() || !m_file.isFile() ) {
            return false;
        }

        Close();
        m_randFile = new BufferedRandomAccessFile( m_file, "rws" );

        return true;
    }
 
    /**
     * Seeks to offset and reads up to length bytes into buff from index 0. Returns the file
     * pointer afterwards, not the byte count, or -1 when no file is open.
     */
    public long Read( byte[] buff, long offset, int length ) throws IOException
    {
        if( m_randFile == null ) {
            return -1;
        }
		
		long pos = -1;
		synchronized( m_lock ) {
            m_randFile.seek( offset );
            m_randFile.read( buff, 0, length );
			pos = m_randFile.getFilePointer();
		}
        
        return pos;
    }  
   
    /**
     * Returns the offset where buff begins: appending 20 bytes to a 100-byte file returns 100 and
     * leaves the length at 120. Length, seek and write hold the lock together so two appenders
     * cannot interleave.
     */
    public long Append( byte[] buff ) throws IOException
    {
        if( m_randFile == null ) {
            return -1;
        }
		
        long fileLength = -1;
        synchronized( m_lock ) {
            fileLength = m_randFile.length();
            m_randFile.seek( fileLength );  
            m_randFile.write( buff );
        }
		
        return fileLength;
    }
    
    /**
     * Overwrites bytes from offset on; false only when no file is open.
     */
    public boolean Write( byte[] buff, long offset ) throws IOException
    {
        if( m_randFile == null ) {
            return false;
        }

        synchronized( m_lock ) {
            m_randFile.seek( offset );
            m_randFile.write( buff );            
        }
        
        return true;
    }
    
    public void Close() throws IOException {
        if( m_randFile != null ) {
            m_randFile.close();
        }
    }
    
    public boolean Delete() throws IOException {
        boolean bResult = false;
		synchronized( m_lock ) {
            Close();
            if( m_file != null ) {
                bResult = m_file.delete();
            }
		}
        
        return bResult;
    }
    
    /**
     * True when the pointer sits at the file length, as after reading the last bytes; false when
     * no file is open.
     */
    public boolean IsFileEnd() throws IOException {
	    boolean bResult = false;
		synchronized( m_lock ) {
            if( m_randFile != null ) {
                bResult = ( m_randFile.getFilePointer()==m_randFile.length() );
            }
		}
        return bResult;
    }
    
    public long getFilePointer() throws IOException {
    	long pos = -1;
		synchronized( m_lock ) {
            if( m_randFile != null ) {
            	pos = m_randFile.getFilePointer();
            }
		}
        return pos;
    }
    
    /**
     * Needs a prior Create or Open, since m_file is null until then.
     */
    public String getFileName() {
      String name = null;
      name = m_file.getName();
      return name;
    }
    
    /**
     * Copies this file's content to the other instance's path, deleting that file first, then
     * deletes this file and reopens on the copy. The result only reports whether the old file was
     * deleted; a failed copy throws IOException instead.
     */
    public boolean ReName( MCFile file ) throws IOException {
        if( file==null || file.getFile()==null ) {
            return false;
        }

        boolean result = false;
        synchronized( m_lock ) {
            String path = file.getFile().getPath();
            if( file.getFile().exists() ) {
                // Delete also closes the other instance's handle before removing its file.
                file.Delete();
            }

            File fl = new File( path );
            // The handle is closed before the file it refers to is copied and deleted.
            Close();
            copyFile( m_file, fl );
            result = m_file.delete();
            m_file = fl; 
            m_randFile = new BufferedRandomAccessFile( m_file, "rws" );
        }
        
        return result;
    }

    private File getFile() {
        return m_file;
    }
    
    /**
     * Streams the source into the target in 5120-byte chunks, creating or overwriting the target.
     * Both streams are closed even when a read or write fails.
     */
    private void copyFile(File sourceFile, File targetFile) throws IOException {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream( new FileInputStream(sourceFile) );
            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream( targetFile) );
            // 缓冲数组
            byte[] buffer = new byte[ 5120 ];
            int len;
            while ( (len = inBuff.read(buffer)) != -1) {
                outBuff.write(buffer, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } finally {
            // 关闭流
            if (inBuff != null) inBuff.close();
            if (outBuff != null) outBuff.close();
        }
    }
}
