package com.peldaro.android.util;

import android.content.Context;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's own network addresses.
 */
public class Network {

	/**
	 * The addresses are read from the interfaces; the context is not needed for that.
	 */
	public Network(Context context) {
	}

	/**
	 * The first address of an up, non-loopback interface, IPv6 or IPv4 as asked; null when there
	 * is none.
	 */
	public String getLocalIP(boolean ipv6) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (ipv6 ? address instanceof Inet6Address : address instanceof Inet4Address) {
						String host = address.getHostAddress();
						// drop an IPv6 scope suffix such as "%wlan0"
						int scope = host.indexOf('%');
						return scope < 0 ? host : host.substring(0, scope);
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces readable
		}
		return null;
	}
}
