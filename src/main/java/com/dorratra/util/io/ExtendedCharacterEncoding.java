/*
 * Builds InputStreamReaders that decode UTF-8 whatever the platform default is. All of them share
 * one Charset, looked up when the class loads.
 */
package com.dorratra.util.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Readers with a fixed character encoding.
 */
public final class ExtendedCharacterEncoding
{
	private static final Charset kUTF8 = Charset.forName("UTF-8");

	private ExtendedCharacterEncoding()
	{
	}

	public static InputStreamReader getUTF8InputStreamReader(InputStream input)
	{
		return new InputStreamReader(input, kUTF8);
	}
}
