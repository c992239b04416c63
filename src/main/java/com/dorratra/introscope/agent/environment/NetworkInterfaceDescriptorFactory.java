/*
 * Builds one NetworkInterfaceDescriptor per address of every interface, each weighed against a
 * SubNetworks table that is read once in the constructor and shared by all calls, then sorts them
 * by weight and marks the first as the default. The family preference is passed per call, so one
 * factory can rank for IPv4 or for IPv6.
 */
package com.dorratra.introscope.agent.environment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Describes every address of this machine's network interfaces, the special ranges of each read
 * from a sub-networks table.
 */
public class NetworkInterfaceDescriptorFactory
{
	private final SubNetworks fSubNetworks;

	/**
	 * Reads the sub-networks table and closes its stream.
	 */
	public NetworkInterfaceDescriptorFactory(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, InputStream subNetworks)
	{
		fSubNetworks = new SubNetworks(subNetworks, module, feedback, localizer);
	}

	/**
	 * One descriptor per address, the heaviest first (addresses of equal weight in the order the
	 * platform lists them); the first is the default address.
	 *
	 * @param ipFamilyOrder positive prefers IPv4, negative IPv6, zero neither
	 */
	public NetworkInterfaceDescriptor[] getAllNetworkInterfaces(int ipFamilyOrder) throws SocketException
	{
		List<NetworkInterfaceDescriptor> descriptors = new ArrayList<NetworkInterfaceDescriptor>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		// null where the machine has no interface at all
		if (interfaces != null)
		{
			while (interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				// Interfaces that are down are included too, and a SocketException from any
				// descriptor aborts the whole call with no partial result.
				while (addresses.hasMoreElements())
					descriptors.add(new NetworkInterfaceDescriptor(networkInterface, addresses.nextElement(), fSubNetworks, ipFamilyOrder));
			}
		}
		Collections.sort(descriptors, new Comparator<NetworkInterfaceDescriptor>()
		{
			public int compare(NetworkInterfaceDescriptor a, NetworkInterfaceDescriptor b)
			{
				// Weights lie between 0 and 15, so the subtraction cannot overflow;
				// Collections.sort is stable, which keeps equal weights in the platform's order.
				return b.getWeight() - a.getWeight();
			}
		});
		// A machine without addresses gives an empty array with no default.
		if (!descriptors.isEmpty())
			descriptors.get(0).setDefaultIPAddress();
		return descriptors.toArray(new NetworkInterfaceDescriptor[descriptors.size()]);
	}
}
