/*
 * Holds named filter values and compares or prints them. SetFilter stores pairs, equal checks two
 * filters for the same pairs, and GetStringValue turns them into text.
 */
package com.wellebex.mcapi.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

public class MCFilter {

	public Map<String, String> m_filterValueMap = new HashMap<String, String>();

	public String GetFilterValue(String filterName)
	{
		String szValue = null;
		if (m_filterValueMap.containsKey(filterName)) {
			szValue = m_filterValueMap.get(filterName);
		}
		return szValue;
	}
	
	public int GetCount()
	{
		return m_filterValueMap.size();
	}

	/**
	 * Null names or values are ignored; an existing name is overwritten.
	 */
	public void SetFilter(String filterName, String filterValue)
	{
		if (filterName != null && filterValue != null) {

			m_filterValueMap.put(filterName, filterValue);
		}
	}
	
	public boolean equal(MCFilter mcfilter)
	{
		boolean bOK = true;
		int nFilterlen = mcfilter.GetCount();			

		// With equal sizes, matching every key of this map against the other proves both hold the
		// same keys.
		if(this.GetCount() != nFilterlen)
		{
			return false;
		}
		
		Set<Map.Entry<String, String>> filterSet = m_filterValueMap.entrySet();
		String key;
		String value;
		
		for (Entry<String, String> entry : filterSet) {
			
			key = entry.getKey();
			value = entry.getValue();
			if (!Objects.equals(value, mcfilter.GetFilterValue(key)))
			{
				bOK = false;
				break;
			}	
		}
		return bOK;
	}


	/**
	 * Each pair becomes "name=value;", so {a=1} gives "a=1;". Order follows HashMap iteration, so
	 * two equal filters may print differently.
	 */
	public String GetStringValue()
	{
		String strValue = "";
		Set<Map.Entry<String, String>> set = m_filterValueMap.entrySet();
		String key;
		String value;
		for (Entry<String, String> entry : set) {

			key = entry.getKey();
			value = entry.getValue();
			strValue += key + "=" + value + ";";
		}
		return strValue;
	}
}
