/*
 * Lists the MAC addresses of network interfaces that have a hardware address and at least one IP
 * address, and that accept a server socket bound to their first address. Each is formatted as
 * lowercase hex byte pairs joined by dashes.
 */
package com.wellebex.mcapi.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MCNet
{
	public static List<String> getMacAddress() throws IOException 
	{
		List<String> arrayAddress = new ArrayList<String>(); 
		String szAddress = "";
		StringBuffer sb = new StringBuffer(); 
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

		while (en.hasMoreElements()) 
		{
			NetworkInterface ni = en.nextElement();
			byte[] mac = ni.getHardwareAddress();
			if(null == mac)
			{
				continue;
			}
			// drop leftovers from an interface skipped below
			sb.delete(0, sb.length());
			for (int i = 0; i < mac.length; i++)
			{
				// Masking with 0xFF stops sign extension, and a single digit gets a leading zero,
				// so each byte is exactly two characters.
				String s = Integer.toHexString(mac[i]&0xFF);
				if(s.length()==1) 
					s = '0' + s; 
				sb.append(s+"-");
			}
			if(!ni.getInetAddresses().hasMoreElements())
			{
				continue;
			}
			ServerSocket ss = new ServerSocket();
			try
			{
				// Port 0 lets the system pick any free port; the bind only tests that the address
				// is usable.
				ss.bind(new InetSocketAddress(ni.getInetAddresses().nextElement(), 0));
			}
			catch(IOException e)
			{
				ss.close();
				continue;
			}
			if(!ss.isBound())
			{
				ss.close();
				continue;
			}
			ss.close();
			
			szAddress = sb.toString();
			// Only six-byte addresses reach 18 characters, such as "00-1a-2b-3c-4d-5e-", which
			// then loses its trailing dash.
			if(szAddress.length() == 18)
				arrayAddress.add(szAddress.substring(0,szAddress.length()-1)); 
			szAddress = "";
			sb.delete(0, sb.length());
		}
		return arrayAddress;
	} 
}
