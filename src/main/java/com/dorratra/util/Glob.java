/*
 * Matches text against a wildcard pattern in one pass, backtracking only to the last star seen, so
 * no recursion is needed.
 */
package com.dorratra.util;

/**
 * A wildcard pattern: '*' matches any run of characters, '?' any one character, and every other
 * character itself.
 */
public class Glob
{
	private final String fPattern;

	public Glob(String pattern)
	{
		fPattern = pattern;
	}

	public String getPattern()
	{
		return fPattern;
	}

	public boolean matches(String text)
	{
		int p = 0;
		int t = 0;
		int starP = -1;
		int starT = -1;
		while (t < text.length())
		{
			if (p < fPattern.length() && (fPattern.charAt(p) == '?' || fPattern.charAt(p) == text.charAt(t)) && fPattern.charAt(p) != '*')
			{
				p++;
				t++;
			}
			else if (p < fPattern.length() && fPattern.charAt(p) == '*')
			{
				starP = p++;
				starT = t;
			}
			else if (starP != -1)
			{
				// let the last star take one more character
				p = starP + 1;
				// With "a*c" on "abc", 'c' fails against 'b', so the star takes 'b' and 'c'
				// matches next.
				t = ++starT;
			}
			else
			{
				return false;
			}
		}
		// Stars left at the pattern's end match the empty rest, so "ab*" matches "ab".
		while (p < fPattern.length() && fPattern.charAt(p) == '*')
			p++;
		return p == fPattern.length();
	}

	public String toString()
	{
		return fPattern;
	}
}
