/*
 * Wraps one StringBuilder and passes appends, replacement, truncation and length straight to it;
 * every append returns this so calls chain, and setString refills the same buffer instead of
 * making a new one.
 */
package com.dorratra.util;

/**
 * An unsynchronized string buffer that can also be reset to a given text and searched for a
 * character sequence.
 */
public class WilyStringBuilder
{
	private final StringBuilder fBuilder;

	public WilyStringBuilder()
	{
		fBuilder = new StringBuilder();
	}

	public WilyStringBuilder(int capacity)
	{
		fBuilder = new StringBuilder(capacity);
	}

	public WilyStringBuilder(String text)
	{
		fBuilder = new StringBuilder(text);
	}

	public WilyStringBuilder append(String text)
	{
		fBuilder.append(text);
		return this;
	}

	public WilyStringBuilder append(Object value)
	{
		fBuilder.append(value);
		return this;
	}

	public WilyStringBuilder append(char value)
	{
		fBuilder.append(value);
		return this;
	}

	public WilyStringBuilder append(int value)
	{
		fBuilder.append(value);
		return this;
	}

	public WilyStringBuilder append(long value)
	{
		fBuilder.append(value);
		return this;
	}

	public WilyStringBuilder replace(int start, int end, String text)
	{
		fBuilder.replace(start, end, text);
		return this;
	}

	/**
	 * Replaces the whole content by text.
	 */
	public void setString(String text)
	{
		// Truncating to zero keeps the builder's capacity, so refilling with text no longer than
		// before needs no growth.
		fBuilder.setLength(0);
		fBuilder.append(text);
	}

	public void setLength(int length)
	{
		fBuilder.setLength(length);
	}

	public int length()
	{
		return fBuilder.length();
	}

	/**
	 * The index of the first occurrence of the characters, or -1.
	 */
	public int indexOf(char[] characters)
	{
		// Each call builds a String from the array to search with; an empty array gives 0.
		return fBuilder.indexOf(new String(characters));
	}

	public String toString()
	{
		return fBuilder.toString();
	}
}
