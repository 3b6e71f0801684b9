/*
 * Writes timestamped lines to one shared daily log file, all through static state. Init picks the
 * log directory, creates it and a file named with the current date, and opens that file for
 * appending. WriteLog appends lines and reruns Init once the open file is more than a day old.
 */
package com.wellebex.mcapi.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class MCLogFactory {

	private static FileWriter g_mcLogFile = null;
	private static boolean g_initFlag = false;
	private static long g_fileStart = 0L;
	private static final long g_oneDay = 86400000L;

	private static String g_logfilepath = null;

	/**
	 * True when the os.name property starts with 'W'; used to pick the default directory.
	 */
	private static boolean getSystem()
	{
		Properties mainSettings = System.getProperties();
		Properties ps = new Properties(mainSettings);
		String os = ps.getProperty("os.name");
		char os_name = os.charAt(0);

		if (os_name == 'W')
			return true;
		else
			return false;
	}

	public static void Init() throws IOException {
		if (g_initFlag)
			return;
		
		// A path from setLogfilepath is used at the next Init, including a rotation; otherwise a
		// default is set once.
		if(null == g_logfilepath)
		{
			if (getSystem()) {
				g_logfilepath = "";
			} else {
				g_logfilepath = "/tmp/mcLog";
			}
		}

		File logPath = new File(g_logfilepath);
		if (!logPath.exists()) {
			// mkdir makes only the last level. Any failure here leaves no writer, so WriteLog
			// writes nothing and retries Init on later calls.
			if (!logPath.mkdir())
				return;
		}

		Date _time = new Date();
		DateFormat fm2 = new SimpleDateFormat("MM-dd-yyyy");
		String logFileName = g_logfilepath + "/mclog-" + fm2.format(_time)
				+ ".log";

		logPath = new File(logFileName);

		if (!logPath.exists()) {
			if (!logPath.createNewFile())
				return;
		}

		if (null != g_mcLogFile)
			g_mcLogFile.close();
		g_mcLogFile = new FileWriter(logFileName, true);

		g_fileStart = System.currentTimeMillis();
	}

	public synchronized static void WriteLog(String funcName, String sMsg)
			throws IOException {
		// Rotation counts from when the file was opened, not from midnight: a file opened at 09:00
		// is replaced on the first write after 09:00 the next day.
		if ((System.currentTimeMillis() - g_fileStart) > g_oneDay) {
			if (null != g_mcLogFile) {
				g_mcLogFile.close();
				g_mcLogFile = null;
			}
			g_initFlag = false;
			Init();
		}

		if (null != g_mcLogFile) {
			Calendar rightNow = Calendar.getInstance();
			SimpleDateFormat fmt = new SimpleDateFormat("");
			String dataStr = fmt.format(rightNow.getTime());
			String szBuf = "[" + dataStr + "]    " + funcName + "\ufffd\ufffd\ufffd\ufffd" + sMsg
					+ "\r\n";
			g_mcLogFile.write(szBuf, 0, szBuf.length());
			g_mcLogFile.flush();
		}
	}

	public static void close() throws IOException {
		g_mcLogFile.close();
	}

	public static void setLogfilepath(String logfilepath) {
		g_logfilepath = logfilepath;
	}

}
