/*
 * Maps numeric error codes to message text for one language at a time. Load rebuilds the table
 * from that language's string array, giving the i-th string the code -101 - i, and then sorts it.
 * GetErrorMsg finds a code by binary search over the sorted table. Codes not in the table, and
 * every code before Load runs, get a fallback text chosen by language.
 */
package com.wellebex.mcapi.util;

import java.util.Collections;
import java.util.Vector;

public class MCErrorMsg {

	/**
	 * Language selectors passed to Load; any other value leaves the table empty after loading.
	 */
	public static final int SIMPLIFIED_CHINESE = 0;
	public static final int ENGLISH = 1;

	private int m_iLang = SIMPLIFIED_CHINESE;

	/**
	 * Must stay ordered by error code for BinarySearch; only InternalLoad fills it.
	 */
	private Vector<ErrorMsg> m_vErrorMsg = new Vector<ErrorMsg>();

	public final String GetErrorMsg(int iError)
	{
		String sMsg = null;

		int i = 0;

		if ((i = BinarySearch(iError)) >= 0)
		{
			sMsg = m_vErrorMsg.get(i).getErrorMsg();
		}
		else
		{
			// The fallback follows the last loaded language; an instance never loaded uses the
			// simplified Chinese branch.
			switch (m_iLang)
			{
				case SIMPLIFIED_CHINESE:
					sMsg = "";
					break;
				default:
					sMsg = "Unknown error.";
			}

		}

		return sMsg;
	}

	public void Load(int iLang)
	{
		InternalLoad(iLang);
	}

	/**
	 * Returns the entry's index or -1. Low moves up when the wanted code is larger, so the vector
	 * must be in ascending code order. On an empty table high starts at -1 and the loop never
	 * runs.
	 */
	private int BinarySearch(int iError)
	{
		int low = 0;
		int high = m_vErrorMsg.size() - 1;

		while (low <= high)
		{
			int mid = (low + high) >> 1;

			if (iError > m_vErrorMsg.get(mid).getErrorCode())
				low = mid + 1;
			else if (iError < m_vErrorMsg.get(mid).getErrorCode())
				high = mid - 1;
			else
				return mid;
		}
		return -1;
	}

	/**
	 * Fills the message table for the given language; error codes start at -101 and descend.
	 */
	private void InternalLoad(int iLang)
	{
		m_iLang = iLang;
		// Clearing first lets Load be called again to switch language without keeping old entries.
		m_vErrorMsg.clear();

		String[] apszSChs = new String[]
		{
				"",
				"",
				"",
				"", "",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"", "",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"", "",
				"",
				"",
				"", "",
				"",
				"",
				"",
				""
		};
		
		String[] apszEn = new String[]
		{
				"No Topic Name",
				"New Event Failed",
				"Response Event Parse Failed",
				"Transfer Error",
				"No Subscribe Item",
				"Subscribe Index Not Exist",
				"Timeout Error",
				"Not Have Topic In Server",
				"Filter Conditions Illegal",
				"New Packer Failed",
				"Pub NO Topic Name",
				"Pub Topic Not Exist",
				"Pub Info Init Failed",
				"New EsbMessage Failed",
				"Filter Value Error",
				"In Send Queue Failed",
				"Write File Failed",
				"Pub Content Is Empty",
				"Creat MC Dir Error",
				"No Enough Mem",
				"Publish Permissions calibration failure",
				"Subscribe Permissions calibration failure",
				"Business Permissions calibration failure",
				"No Token",
				"Token Checked Failed",
				"Service Not Init",
				"Service Topic Not Exist",
				"Service Topic Is Forbidden",
				"Cancel Subscribe No Subscribe Index",
				"Cancel Subscribe Must Have Topic And Filter",
				"Recv Subscribe Ans Not Have This Request",
				"Cancel Subscribe Born Subscribe Can Not Cancel",
				"Subscribe No Callback Interface",
				"New Session Failed",
				"Connect Stutas Error",
				"Session Count Overtop",
				"No Session Info",
				"",
				"Heart Beat Time Out",
				"ReSend Count OverTop",
				"Sequeue No Error",
				"T2Sdk Connection Close",
				"The Topic Hava TickStrategy,Have The Same Subscribe",
				"SubscrbeMgr new mem failed",
				"Have The Same Subscribe Name",
				"No Subscribe Name"
		
		};

		String[] apszMsg = null;

		if (SIMPLIFIED_CHINESE == m_iLang)
		{
			apszMsg = apszSChs;
		}
		else if (ENGLISH == m_iLang)
		{
			apszMsg = apszEn;
		}

		if (null != apszMsg)
		{
			int nCount = apszMsg.length;
			for (int i = 0; i < nCount; i++)
			{
				// Example: "Timeout Error" at index 6 gets code -107; the 46 English strings cover
				// -101 down to -146.
				m_vErrorMsg.add(new ErrorMsg(0 - i - 101, apszMsg[i]));
			}

			Compare comparator = new Compare();

			// Insertion gives descending codes, so this sort has to leave them ascending for
			// BinarySearch.
			Collections.sort(m_vErrorMsg, comparator);
		}
	}
}
