/*
 * Scans a SQL string left to right with one cursor, classifying each token by its first character
 * and recording its start and end for the accessors. initialize comes first, then getNextTokenType
 * before each use of the accessors. The last type is remembered so that a following '+' or '-' can
 * be read as a sign. At the end it keeps returning kEnd, and unterminated quotes or comments run
 * to the end of the string.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.util.WilyStringBuilder;

/**
 * Splits a SQL statement into the tokens StatementNormalizer works on, one at a time, skipping
 * white space. The token types are the codes normalizeSQLInternal switches on.
 */
final class SQLTokenizer
{
	/** A word: keyword or name, qualified names (a.b, t.*) and quoted names included. */
	static final int kText = 1;
	/** A string literal, '...' with '' inside. */
	static final int kStringLiteral = 2;
	/** A number literal: digits, decimals, exponents, hexadecimal 0x... */
	static final int kNumberLiteral = 3;
	static final int kEnd = 4;
	/** Any other single character, an operator for example. */
	static final int kCharacter = 5;
	static final int kOpenParenthesis = 10;
	static final int kCloseParenthesis = 11;
	/** A bind parameter, ? or :name, which stands for a value as a literal does. */
	static final int kBindParameter = 12;
	static final int kComma = 13;
	/** The statement separator ';'. */
	static final int kStatementSeparator = 14;
	/** A comment, -- to the end of the line or between slash-star and star-slash. */
	static final int kComment = 15;
	/**
	 * A character written together with the next token: the first of a two-character operator
	 * (&lt;=, &lt;&gt;, ||, ...) or the sign of a number where a value is expected.
	 */
	static final int kJoiningCharacter = 16;

	private static final String kOperatorCharacters = "<>=!|&+-*/%^~";

	/**
	 * Starts empty, so a call before initialize returns kEnd instead of failing.
	 */
	private String fSql = "";
	private int fPosition;
	private int fTokenStart;
	private int fTokenEnd;
	/**
	 * -1 means no token yet, which expectsValue treats like an operator, so a leading "-5" starts
	 * with a joining sign.
	 */
	private int fLastType = -1;

	void initialize(String sql)
	{
		fSql = sql;
		fPosition = 0;
		fTokenStart = 0;
		fTokenEnd = 0;
		fLastType = -1;
	}

	int getNextTokenType()
	{
		int type = readToken();
		fLastType = type;
		return type;
	}

	/**
	 * Appends the text of the current token.
	 */
	void appendCurrentTextToBuffer(WilyStringBuilder buffer)
	{
		buffer.append(fSql.substring(fTokenStart, fTokenEnd));
	}

	/**
	 * The first character of the current token.
	 */
	char getCurrentCharacter()
	{
		// After kEnd the start equals the string's length, so this throws
		// StringIndexOutOfBoundsException.
		return fSql.charAt(fTokenStart);
	}

	private int readToken()
	{
		int length = fSql.length();
		while (fPosition < length && Character.isWhitespace(fSql.charAt(fPosition)))
			fPosition++;
		fTokenStart = fPosition;
		if (fPosition >= length)
		{
			fTokenEnd = fPosition;
			return kEnd;
		}
		char c = fSql.charAt(fPosition);
		// At the last character next is '\0', which no test below accepts, so a trailing '-' or
		// '.' becomes kCharacter.
		char next = (fPosition + 1 < length) ? fSql.charAt(fPosition + 1) : '\0';
		int type;
		if (c == '\'')
		{
			fPosition = skipQuoted(fPosition, '\'');
			type = kStringLiteral;
		}
		else if (c == '"' || c == '`' || c == '[')
		{
			// A quoted name is text, and skipWordRest lets it go on as a qualified name, so
			// "s"."t" and [a].b are each one token.
			fPosition = skipQuoted(fPosition, (c == '[') ? ']' : c);
			fPosition = skipWordRest(fPosition);
			type = kText;
		}
		else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next)))
		{
			// This covers inputs such as 12.5e-3, .5 and 0x1F; skipNumber takes any run of digits
			// and dots.
			fPosition = skipNumber(fPosition);
			type = kNumberLiteral;
		}
		else if (isWordStart(c))
		{
			fPosition = skipWordRest(fPosition + 1);
			type = kText;
		}
		else if (c == '?')
		{
			fPosition++;
			type = kBindParameter;
		}
		else if (c == ':' && isWordStart(next))
		{
			// For ":name" the colon and the first letter are skipped at once; a colon not followed
			// by a word start, as in "::", becomes kCharacter.
			fPosition = skipWordRest(fPosition + 2);
			type = kBindParameter;
		}
		else if (c == '-' && next == '-')
		{
			int end = fSql.indexOf('\n', fPosition);
			fPosition = (end == -1) ? length : end;
			type = kComment;
		}
		else if (c == '/' && next == '*')
		{
			int end = fSql.indexOf("*/", fPosition + 2);
			fPosition = (end == -1) ? length : end + 2;
			type = kComment;
		}
		else
		{
			// "<=" yields '<' as kJoiningCharacter, then '=' on the next call. A second character
			// of '-' or '+' is never joined, so "a=-1" gives '=' as kCharacter and '-' as a sign,
			// while in "a-1" the '-' is kCharacter.
			fPosition++;
			if (c == '(')
				type = kOpenParenthesis;
			else if (c == ')')
				type = kCloseParenthesis;
			else if (c == ',')
				type = kComma;
			else if (c == ';')
				type = kStatementSeparator;
			else if (isOperator(c) && isOperator(next) && next != '-' && next != '+')
				type = kJoiningCharacter;
			else if ((c == '-' || c == '+') && (Character.isDigit(next) || next == '.') && expectsValue())
				type = kJoiningCharacter;
			else
				type = kCharacter;
		}
		// Every branch above advanced fPosition by at least one character, so repeated calls
		// always reach kEnd.
		fTokenEnd = fPosition;
		return type;
	}

	/**
	 * Whether the previous token leaves room for a value rather than for an operator.
	 */
	private boolean expectsValue()
	{
		return fLastType != kText && fLastType != kStringLiteral && fLastType != kNumberLiteral && fLastType != kBindParameter
			&& fLastType != kCloseParenthesis;
	}

	private static boolean isOperator(char c)
	{
		return kOperatorCharacters.indexOf(c) != -1;
	}

	private static boolean isWordStart(char c)
	{
		return Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@';
	}

	/**
	 * The end of a quoted run starting at start; a doubled closing quote stays inside.
	 */
	private int skipQuoted(int start, char close)
	{
		int length = fSql.length();
		int position = start + 1;
		while (position < length)
		{
			if (fSql.charAt(position) == close)
			{
				// ']' is never doubled as an escape; for quotes, 'it''s' stays one literal.
				if (position + 1 < length && fSql.charAt(position + 1) == close && close != ']')
				{
					position += 2;
					continue;
				}
				return position + 1;
			}
			position++;
		}
		return length;
	}

	/**
	 * The end of a word: letters, digits, _ $ #, and a '.' that goes on to a name, a quoted name
	 * or '*'.
	 */
	private int skipWordRest(int position)
	{
		int length = fSql.length();
		while (position < length)
		{
			char c = fSql.charAt(position);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#')
				position++;
			else if (c == '.' && position + 1 < length)
			{
				char next = fSql.charAt(position + 1);
				// "t.*" and "a.b.c" stay one word, but a dot followed by a space or a digit ends
				// the word before the dot.
				if (isWordStart(next) || next == '*')
					position += 2;
				else if (next == '"' || next == '`' || next == '[')
					position = skipQuoted(position + 1, (next == '[') ? ']' : next);
				else
					break;
			}
			else
				break;
		}
		return position;
	}

	private int skipNumber(int position)
	{
		int length = fSql.length();
		if (fSql.startsWith("0x", position) || fSql.startsWith("0X", position))
		{
			position += 2;
			while (position < length && Character.digit(fSql.charAt(position), 16) != -1)
				position++;
			return position;
		}
		while (position < length && (Character.isDigit(fSql.charAt(position)) || fSql.charAt(position) == '.'))
			position++;
		if (position < length && (fSql.charAt(position) == 'e' || fSql.charAt(position) == 'E'))
		{
			int exponent = position + 1;
			// The exponent is taken only if a digit follows its optional sign, so in "1e" or "1e+"
			// the number ends before the 'e'.
			if (exponent < length && (fSql.charAt(exponent) == '+' || fSql.charAt(exponent) == '-'))
				exponent++;
			if (exponent < length && Character.isDigit(fSql.charAt(exponent)))
			{
				position = exponent;
				while (position < length && Character.isDigit(fSql.charAt(position)))
					position++;
			}
		}
		return position;
	}
}
