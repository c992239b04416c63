/*
 * Captures, at construction, one interface address's names, MAC text and family, and which special
 * ranges of a SubNetworks table hold it, then folds those ranges and the caller's family
 * preference into an integer weight. Every field is fixed except the default flag, which
 * NetworkInterfaceDescriptorFactory sets on the heaviest descriptor after sorting.
 */
package com.dorratra.introscope.agent.environment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * One address of a network interface: its names, its special ranges and its weight. Of all the
 * addresses, the one with the highest weight is the default address, the one an agent reports.
 */
public class NetworkInterfaceDescriptor
{
	private static final String kIPv4 = "IPv4"; //$NON-NLS-1$
	private static final String kIPv6 = "IPv6"; //$NON-NLS-1$

	// A range further from a routable address weighs less; an address of the preferred family
	// gains half the span, so it wins over the other family unless it is two steps less routable.
	private static final int kGlobalWeight = 10;
	private static final int kPrivateWeight = 8;
	private static final int kSiteLocalWeight = 6;
	private static final int kIPv6TunnelWeight = 4;
	private static final int kLinkLocalWeight = 2;
	private static final int kLoopbackWeight = 0;
	private static final int kPreferredFamilyWeight = 5;

	private final String fShortName;
	private final String fDisplayName;
	private final String fIpAddressFamily;
	private final String fIpAddressAsString;
	private final String fMacAddress;
	private final String fHostName;
	private final String fDomainName;
	private final boolean fLocalAddress;
	private final boolean fPrivateAddress;
	private final boolean fIPv6Tunnel;
	private final boolean fLinkLocalAddress;
	private final boolean fSiteLocalAddress;
	private final boolean fLoopbackAddress;
	private final int fWeight;
	private boolean fDefaultIPAddress;

	/**
	 * @param ipFamilyOrder positive prefers IPv4, negative IPv6, zero neither
	 */
	NetworkInterfaceDescriptor(NetworkInterface networkInterface, InetAddress address, SubNetworks subNetworks, int ipFamilyOrder)
		throws SocketException
	{
		fShortName = networkInterface.getName();
		fDisplayName = networkInterface.getDisplayName();
		// Any address that is not an Inet4Address is labelled IPv6.
		boolean ipv4 = address instanceof Inet4Address;
		fIpAddressFamily = ipv4 ? kIPv4 : kIPv6;
		fIpAddressAsString = address.getHostAddress();
		// getHardwareAddress may throw SocketException, which leaves the constructor; a null
		// result becomes a null MAC text.
		fMacAddress = formatMacAddress(networkInterface.getHardwareAddress());

		// Without a name for the address the canonical name is the address itself.
		String name = address.getCanonicalHostName();
		int dot = name.indexOf('.');
		// An unresolved address, an IPv6 name containing a colon or a dotless name is kept whole
		// with no domain; otherwise the split is at the first dot, e.g. "app1.corp.example" gives
		// host "app1" and domain "corp.example".
		if (name.equals(fIpAddressAsString) || name.indexOf(':') >= 0 || dot < 0)
		{
			fHostName = name;
			fDomainName = null;
		}
		else
		{
			fHostName = name.substring(0, dot);
			fDomainName = name.substring(dot + 1);
		}

		// Each flag is one lookup in the table by category; an address may fall in several
		// categories, and the weight below takes the lowest that applies.
		fLocalAddress = subNetworks.contains(SubNetworks.kLocal, address);
		fPrivateAddress = subNetworks.contains(SubNetworks.kPrivate, address);
		fIPv6Tunnel = subNetworks.contains(SubNetworks.kIPv6Tunnel, address);
		fLinkLocalAddress = subNetworks.contains(SubNetworks.kLinkLocal, address);
		fSiteLocalAddress = subNetworks.contains(SubNetworks.kSiteLocal, address);
		fLoopbackAddress = subNetworks.contains(SubNetworks.kLoopback, address);

		// Private or local caps the weight at 8, site-local, tunnel and link-local only lower it
		// through min, and loopback forces 0 whatever else holds; e.g. an address both private and
		// link-local weighs 2, or 7 if its family is preferred.
		int weight = kGlobalWeight;
		if (fPrivateAddress || fLocalAddress)
			weight = kPrivateWeight;
		if (fSiteLocalAddress)
			weight = Math.min(weight, kSiteLocalWeight);
		if (fIPv6Tunnel)
			weight = Math.min(weight, kIPv6TunnelWeight);
		if (fLinkLocalAddress)
			weight = Math.min(weight, kLinkLocalWeight);
		if (fLoopbackAddress)
			weight = kLoopbackWeight;
		// With ipFamilyOrder zero neither family gains, so equal weights keep the order in which
		// the factory listed the addresses.
		if ((ipFamilyOrder > 0 && ipv4) || (ipFamilyOrder < 0 && !ipv4))
			weight += kPreferredFamilyWeight;
		fWeight = weight;
	}

	/**
	 * Upper-case hex pairs joined by colons, e.g. bytes 0, 26, 43 give "00:1A:2B"; a null array
	 * gives null and an empty array an empty string.
	 */
	private static String formatMacAddress(byte[] address)
	{
		if (address == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < address.length; i++)
		{
			if (i > 0)
				sb.append(':');
			// Masking with 0xFF turns a negative byte into 0 to 255, so -1 prints as FF and not as
			// FFFFFFFF.
			sb.append(String.format("%02X", Integer.valueOf(address[i] & 0xFF))); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * Only code in this package sets the flag, and nothing clears it once set.
	 */
	void setDefaultIPAddress()
	{
		fDefaultIPAddress = true;
	}

	public String getShortName()
	{
		return fShortName;
	}

	public String getDisplayName()
	{
		return fDisplayName;
	}

	public String getIpAddressFamily()
	{
		return fIpAddressFamily;
	}

	public String getIpAddressAsString()
	{
		return fIpAddressAsString;
	}

	/**
	 * Null where the interface has no hardware address, as the loopback interface.
	 */
	public String getMacAddress()
	{
		return fMacAddress;
	}

	public String getHostName()
	{
		return fHostName;
	}

	/**
	 * Null where the address has no name with a domain.
	 */
	public String getDomainName()
	{
		return fDomainName;
	}

	public boolean isDefaultIPAddress()
	{
		return fDefaultIPAddress;
	}

	public boolean isLocalAddress()
	{
		return fLocalAddress;
	}

	public boolean isPrivateAddress()
	{
		return fPrivateAddress;
	}

	public boolean isIPv6Tunnel()
	{
		return fIPv6Tunnel;
	}

	public boolean isLinkLocalAddress()
	{
		return fLinkLocalAddress;
	}

	public boolean isSiteLocalAddress()
	{
		return fSiteLocalAddress;
	}

	public boolean isLoopbackAddress()
	{
		return fLoopbackAddress;
	}

	public int getWeight()
	{
		return fWeight;
	}
}
