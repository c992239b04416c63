/*
 * Reads and writes the body described in the class comment, keeping only the instrumentation
 * string. A null string stands for absent data: write emits it as a false flag, and loadData reads
 * it back as null. loadData replaces whatever the constructor set, so a body that is loaded and
 * then written keeps the same layout.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The current layout of the identification attribute's body: a u2 layout version, a u1 flag
 * telling whether instrumentation information follows, then that information as modified UTF-8.
 */
class DGWilyAttributeCurrent
{
	private static final int kVersion = 1;

	private String fInstrumentationInfo;
	private final List fListeners = new ArrayList();

	DGWilyAttributeCurrent(String instrumentationInfo)
	{
		fInstrumentationInfo = instrumentationInfo;
	}

	/**
	 * A body written by another layout version is refused.
	 */
	void loadData(DataInputStream input) throws DGClassLoadingException, IOException
	{
		// The version is read before the flag, so a body in another layout is refused before any
		// of its data is read.
		int version = input.readUnsignedShort();
		if (version != kVersion)
		{
			throw new DGInvalidAttributeVersionException(version);
		}
		if (input.readBoolean())
		{
			fInstrumentationInfo = input.readUTF();
		}
		else
		{
			// A false flag clears any string set earlier.
			fInstrumentationInfo = null;
		}
	}

	void write(DataOutputStream out) throws IOException
	{
		out.writeShort(kVersion);
		out.writeBoolean(fInstrumentationInfo != null);
		if (fInstrumentationInfo != null)
		{
			// writeUTF throws UTFDataFormatException when the encoded string is longer than 65535
			// bytes.
			out.writeUTF(fInstrumentationInfo);
		}
	}

	void addChangeListener(DGChangeListener listener)
	{
		fListeners.add(listener);
	}
}
