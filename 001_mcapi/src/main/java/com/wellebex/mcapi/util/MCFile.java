package com.wellebex.mcapi.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MCFile {

	private File m_file = null;
	private RandomAccessFile m_randFile = null;
	private final byte m_lock[] = new byte[0];

	public boolean Create(String filepath) throws IOException
	{
		if (null == filepath || 0 >= filepath.length() || filepath.equals(""))
			return false;

		m_file = new File(filepath);
		if (!m_file.exists())
		{
			if (!m_file.getParentFile().exists())
			{
				if (!m_file.getParentFile().mkdir())
					return false;

				m_file.createNewFile();
			}
			else
			{
				m_file.createNewFile();
			}
		}

		m_randFile = new RandomAccessFile(m_file, "");

		return true;
	}

	public boolean Open(String filepath) throws IOException
	{
		if (null == filepath || 0 >= filepath.length() || filepath.equals(""))
			return false;

		m_file = new File(filepath);
		if (!m_file.exists() || !m_file.isFile())
			return false;

		m_randFile = new RandomAccessFile(m_file, "");

		return true;
	}

	public long Read(byte buf[], long offset, int size) throws IOException
	{
		if (null == m_randFile)
			return -1;

		long iReadCount = -1;

		synchronized (m_lock)
		{
			m_randFile.seek(offset);
			m_randFile.read(buf, 0, size);
			iReadCount = m_randFile.getFilePointer();
		}

		return iReadCount;
	}

	public long Append(byte buf[]) throws IOException
	{
		if (null == m_randFile)
			return -1;

		long iPrePointer = -1;

		synchronized (m_lock)
		{
			iPrePointer = m_randFile.length();
			m_randFile.seek(iPrePointer);
			m_randFile.write(buf);
		}

		return iPrePointer;
	}

	public boolean Write(byte buf[], long offset) throws IOException
	{
		if (null == m_randFile)
			return false;

		synchronized (m_lock)
		{
			m_randFile.seek(offset);
			m_randFile.write(buf);
		}

		return true;
	}

	public void Close() throws IOException
	{
		if (null != m_randFile)
			m_randFile.close();
	}

	public boolean Delete() throws IOException
	{
		boolean bOK = false;
		synchronized (m_lock)
		{
			this.Close();
			if (null != m_file)
				bOK = m_file.delete();
		}

		return bOK;
	}

	public boolean IsFileEnd() throws IOException
	{
		boolean bEnd = false;

		synchronized (m_lock)
		{
			if (null != m_randFile)
				bEnd = ((m_randFile.getFilePointer() == m_randFile.length()) ? true : false);
		}

		return bEnd;
	}

	public long getFilePointer() throws IOException
	{
		long iPointer = -1;

		synchronized (m_lock)
		{
			if (null != m_randFile)
				iPointer = m_randFile.getFilePointer();
		}

		return iPointer;

	}

	public String getFileName()
	{
		String sFileName = null;

		sFileName = m_file.getName();

		return sFileName;
	}

	public boolean ReName(MCFile newName) throws IOException
	{
		if (null == newName || null == newName.getFile())
			return false;

		boolean bResult = false;

		synchronized (m_lock)
		{
			String sPath = newName.getFile().getPath();
			if (newName.getFile().exists())
				newName.Delete();

			File newFile = new File(sPath);
			this.copyFile(m_file, newFile);
			bResult = m_file.delete();
			m_file = newFile;
			m_randFile = new RandomAccessFile(m_file, "");
		}
		return bResult;
	}

	private File getFile()
	{
		return m_file;
	}

	private void copyFile(File src, File dest) throws IOException
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try
		{
			in = new BufferedInputStream(new FileInputStream(src));
			out = new BufferedOutputStream(new FileOutputStream(dest));

			byte[] buffer = new byte[5 * 1024];

			int num;

			while ((num = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, num);
			}
			out.flush();
		}
		finally
		{
			if (null != in)
			{
				in.close();
			}
			if (null != out)
			{
				out.close();
			}
		}

	}

}
