/*
 * Parses a text table of address ranges into three parallel lists of category, network bytes and
 * prefix length, then answers whether an address falls inside any range of a given category by
 * matching a prefix of its raw bytes. The lists are filled only in the constructor and never
 * changed afterwards.
 */
package com.dorratra.introscope.agent.environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The table of special address ranges, one "category network/prefix-length" a line; blank lines
 * and lines starting with # are skipped. The default table is the resource SubNetworks.txt beside
 * this class.
 */
public class SubNetworks
{
	static final String kLoopback = "loopback"; //$NON-NLS-1$
	static final String kPrivate = "private"; //$NON-NLS-1$
	static final String kLocal = "local"; //$NON-NLS-1$
	static final String kLinkLocal = "link-local"; //$NON-NLS-1$
	static final String kSiteLocal = "site-local"; //$NON-NLS-1$
	static final String kIPv6Tunnel = "ipv6-tunnel"; //$NON-NLS-1$

	/**
	 * Only these names are accepted as a line's first field, so a misspelled category rejects the
	 * line instead of leaving it unused.
	 */
	private static final String[] kCategories = { kLoopback, kPrivate, kLocal, kLinkLocal, kSiteLocal, kIPv6Tunnel };

	/**
	 * Entry i of each list describes the same range; addEntry appends to all three only after
	 * every check passes, so they always have equal length.
	 */
	private final List<String> fCategories = new ArrayList<String>();
	private final List<byte[]> fNetworks = new ArrayList<byte[]>();
	private final List<Integer> fPrefixLengths = new ArrayList<Integer>();

	/**
	 * Reads the table to its end and closes the stream. A line that is not a known category and
	 * a network literal with a fitting prefix length is reported and skipped; where the stream
	 * fails, the error is reported and the lines read so far make the table.
	 */
	SubNetworks(InputStream in, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		// try-with-resources closes the reader, and with it the caller's stream, even when reading
		// fails.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				String entry = line.trim();
				if (entry.length() == 0 || entry.startsWith("#")) //$NON-NLS-1$
					continue;
				// A bad line is reported with its trimmed text and skipped; the lines after it are
				// still read.
				if (!addEntry(entry))
					feedback.warn(module, localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_Invalid_Entry", entry)); //$NON-NLS-1$
			}
		}
		catch (IOException e)
		{
			feedback.error(module, localizer.IStringLocalizer_getLocalizedString("Agent_SubNetworks_Read_Error"), e); //$NON-NLS-1$
		}
	}

	private boolean addEntry(String entry)
	{
		String[] fields = entry.split("\\s+"); //$NON-NLS-1$
		if (fields.length != 2 || !isCategory(fields[0]))
			return false;
		int slash = fields[1].indexOf('/');
		if (slash < 0)
			return false;
		String network = fields[1].substring(0, slash);
		// Only address literals: any other text would make getByName look the name up.
		if (network.length() == 0 || !network.matches("[0-9A-Fa-f.:]+")) //$NON-NLS-1$
			return false;
		byte[] bytes;
		int prefixLength;
		try
		{
			// An IPv4 literal gives 4 bytes and an IPv6 literal 16, which fixes the prefix range
			// allowed below; UnknownHostException is an IOException, so a literal that does not
			// resolve rejects the line.
			bytes = InetAddress.getByName(network).getAddress();
			prefixLength = Integer.parseInt(fields[1].substring(slash + 1));
		}
		catch (IOException e)
		{
			return false;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		if (prefixLength < 0 || prefixLength > bytes.length * 8)
			return false;
		fCategories.add(fields[0]);
		fNetworks.add(bytes);
		fPrefixLengths.add(Integer.valueOf(prefixLength));
		return true;
	}

	private static boolean isCategory(String name)
	{
		for (int i = 0; i < kCategories.length; i++)
		{
			if (kCategories[i].equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Whether the address lies in a range of the category; an IPv4 address is matched against
	 * IPv4 ranges only, an IPv6 address against IPv6 ranges only.
	 */
	boolean contains(String category, InetAddress address)
	{
		byte[] bytes = address.getAddress();
		for (int i = 0; i < fCategories.size(); i++)
		{
			// Comparing array lengths keeps the families apart, so a 4-byte range never matches a
			// 16-byte address; the scan goes over every entry and the first match answers true.
			if (fCategories.get(i).equals(category) && fNetworks.get(i).length == bytes.length
				&& samePrefix(fNetworks.get(i), bytes, fPrefixLengths.get(i).intValue()))
				return true;
		}
		return false;
	}

	private static boolean samePrefix(byte[] network, byte[] address, int prefixLength)
	{
		// Whole bytes are compared first, then the leftover bits of the next byte under a mask;
		// e.g. prefix 12 compares byte 0 fully and the top 4 bits of byte 1.
		int whole = prefixLength / 8;
		for (int i = 0; i < whole; i++)
		{
			if (network[i] != address[i])
				return false;
		}
		int rest = prefixLength % 8;
		if (rest == 0)
			return true;
		// For rest 4 the mask is 0xF0, since 0xFF shifted left by 4 is 0xFF0 and the & 0xFF drops
		// the bits above the low eight; whole is below the array length here because prefixLength
		// is at most the address's bit count and not a multiple of 8.
		int mask = (0xFF << (8 - rest)) & 0xFF;
		return (network[whole] & mask) == (address[whole] & mask);
	}
}
