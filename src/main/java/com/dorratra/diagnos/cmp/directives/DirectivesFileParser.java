package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.io.ExtendedCharacterEncoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Parses directive files one line at a time.  Each line is handed to
 * an IDirectiveHandler, first as text and then as a directive.
 * 
 * The DirectivesFileParser does not contain internal state.
 *
 */
public class DirectivesFileParser
{

	/**
	 * Do not construct.  This is a static class.
	 */
	private DirectivesFileParser()
	{
		// Do nothing in this private constructor
	}
	
	/**
	 * Open up the given file on disk and loop through it while
	 * parsing it with this class.
	 * 
	 * @param file the file on disk to parse
	 * @param handler the directive handler for any contents
	 * @throws IOException if it can't be found
	 */
	public static void parse(File file, IDirectiveHandler handler) throws IOException
	{
		// This overload opens its own stream. The other parse closes it when reading ends.
		parse(new FileInputStream(file), false, handler);
	}

	public static void parse(InputStream input, boolean forceUTF8, IDirectiveHandler handler) throws IOException
	{
		// Built before the try, so a failure here leaves the caller's stream unclosed by this
		// method.
		LineNumberReader reader = loadReader(input, forceUTF8);
		try
		{
			String line;
			
			// Loop through until EOF, handing each line to
			// the handler.
			while ((line = getLine(reader, handler)) != null)
			{
				handler.IDirectiveHandler_handleDirective(line);
			}
		}
		finally
		{
			// Safely clean up any opened streams, etc.
			reader.close();
		}
	}
	
	/**
	 * Wraps the input in a LineNumberReader, using UTF-8 if forced, otherwise
	 * the configured default encoding or the platform encoding.
	 * 
	 * @param input the stream to read
	 * @param forceUTF8 whether to read the stream as UTF-8
	 * @return the line number reader
	 * @throws IOException if the reader cannot be created.
	 */
	private static LineNumberReader loadReader(InputStream input, boolean forceUTF8) throws IOException
	{
		InputStreamReader fr = null;
		
		if (forceUTF8)
		{
			fr = ExtendedCharacterEncoding.getUTF8InputStreamReader(input);
		}
		else
		{
			// An unsupported charset name in this property makes the reader constructor throw
			// UnsupportedEncodingException, which is an IOException.
			String encoding = System.getProperty("com.dorratra.introscope.default.encoding" );
			if (encoding == null)
			{
				// Without the property, the platform default charset is used.
				fr = new InputStreamReader(input);
			}
			else
			{
				fr = new InputStreamReader(input, encoding);
			}
		}
		
		return new LineNumberReader(fr);
	}
	
	/**
	 * Reads the next line and hands it to the handler as text.
	 * 
	 * This method will return null at the end of the input.
	 * 
	 * @return the next line, or null if none exists.
	 */
	private static String getLine(LineNumberReader reader, IDirectiveHandler handler) throws IOException
	{
		// readLine strips "\n", "\r" or "\r\n", so handlers never see line terminators.
		String line = reader.readLine();

		if (line != null)
		{
			handler.IDirectiveHandler_handleTextLine(line);
		}

		return line;
	}
}
