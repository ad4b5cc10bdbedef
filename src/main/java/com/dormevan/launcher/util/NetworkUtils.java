/*
 * Reports network details for the device: an IPv4 address, a list of hardware addresses, and
 * whether any network is connected. getWifiIpAddress prefers the Wi-Fi connection's address,
 * formatted by formatIpAddress, and falls back to scanning network interfaces. isNetworkAvailable
 * falls back to isNetworkConnected for each network type when there is no active network. Caught
 * exceptions are logged through LogWrapper.
 */
package com.dormevan.launcher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
	
	static LogWrapper log = LogWrapper.getLogger(NetworkUtils.class);
	
	public static String getWifiIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = 0;
		if (wifiInfo != null) {
			ipAddress = wifiInfo.getIpAddress();
			// 0 means Wi-Fi has no address, so the interface scan is tried instead.
			if(ipAddress != 0) {
				return formatIpAddress(ipAddress);
			}
		}
		
		try {
		    for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
		        for (InetAddress inet : Collections.list(intf.getInetAddresses())) {
		            // Returns the first non-loopback IPv4 address in enumeration order and skips
		            // IPv6 addresses. Null means none was found.
		            if (!inet.isLoopbackAddress()) {
		                String ipInfo = inet.getHostAddress();
		                if (InetAddressUtils.isIPv4Address(ipInfo)) {
		                	return ipInfo;
		                }
		            }
		        }
		    }
		} catch (SocketException ex) {
			log.logException(ex);
		}
		return null;
	}
	
	public static String getMacAddresses(Context context) {
		
		String macList = "";
		
		try{
			String macAddress = "";
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				macAddress = wifiInfo.getMacAddress();
				if (macAddress != null) {
					// Colons are removed and letters lowercased, so entries from Wi-Fi and from
					// interfaces share the plain hex form compared below.
					macAddress = macAddress.replace(":", "").toLowerCase(Locale.getDefault());
					String nonZeroDigits = macAddress.replace("0", "");
					// An address made only of zeros is dropped.
					if (!macList.contains(macAddress) && nonZeroDigits.length() > 0) {
						if (macList.length() > 0) {
							macList += ",";
						}
						macList += macAddress;
					}
				}
			}
			
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(NetworkInterface interfaceItem : interfaces) {
				
				String interfaceName = interfaceItem.getName();
				if (interfaceName == null) {
					continue;
				}
				
				boolean ok = false;
				// Only interfaces whose names start with wlan or eth are read.
				if (interfaceName.startsWith("wlan") || interfaceName.startsWith("eth")) {
					ok = true;
				}
				if (!ok) {
					continue;
				}
				
				byte[] macByte = interfaceItem.getHardwareAddress();
				
				if (macByte != null && macByte.length > 0) {
					macAddress = "";
					
					for(int index = 0; index < macByte.length; index += 1) {
						// Each byte is masked to 0-255 and padded to two hex digits, so byte 0x0a
						// gives "0a" rather than "a".
						String hexString = Integer.toHexString(macByte[index] & 0xff);
						if (hexString.length() == 1) {
							hexString = "0" + hexString;
						}
						macAddress += hexString;
					}
					
					// contains tests the joined string, so an address already present, such as the
					// Wi-Fi one, is not added twice.
					if (macList.contains(macAddress)) {
						continue;
					}
					
					if (macList.length() > 0) {
						macList += ",";
					}
					macList += macAddress;
				}
			}
		}catch(Exception e){
			log.logException(e);
		}
		// The result is comma separated with no trailing comma. An exception keeps whatever was
		// collected before it.
		return macList;
	}
	
	/**
	 * currentNetworkType is a ConnectivityManager TYPE_ constant, and a type the device does not
	 * report gives false.
	 */
	public static boolean isNetworkConnected(ConnectivityManager cm, int currentNetworkType) {
		NetworkInfo networkInfo = cm.getNetworkInfo(currentNetworkType);
		if (networkInfo != null) {
			return networkInfo.isConnected();
		}
		return false;
	}
	
	public static boolean isNetworkAvailable(Context c) {
		
		boolean isAvailable = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
			if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
				isAvailable = true;
			} else {
				isAvailable = false;
			}
			
			// Only when there is no active network are Wi-Fi, Ethernet and mobile checked, in that
			// order, and the first true wins.
			if (currentNetworkInfo == null) {
				// 判断WiFi网络是否可用  
				isAvailable = isNetworkConnected(cm, ConnectivityManager.TYPE_WIFI);
				if (isAvailable) {
					return isAvailable;
				}
				
				isAvailable = isNetworkConnected(cm, ConnectivityManager.TYPE_ETHERNET);
				if (isAvailable) {
					return isAvailable;
				}
				
				// 判断Mobile网络是否可用
				isAvailable = isNetworkConnected(cm, ConnectivityManager.TYPE_MOBILE);
				if (isAvailable) {
					return isAvailable;
				}
			}
		} catch (Exception e) {
			log.logException(e);
		}
		return isAvailable;
	}
	
	/** 
    * 将得到的int类型的IP转换为String类型 
    * @param ip 
    * @return 
    */  
   public static String formatIpAddress(long ip) {  
            // The lowest byte becomes the first field, so an int whose bytes from low to high are
            // 10, 0, 0, 5 becomes 10.0.0.5.
            return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."  
                            + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);  
   } 
}
