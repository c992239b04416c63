package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.directives.parser.DirectiveParser;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A directives file is, unsurprisingly, anything that can be read in as a
 * file of instrumentation directives.  This class handles the low-level
 * parsing of the file and provides access to the actual lines of the file
 * and their directives (as parsed from the lines by the directive parsers).
 *
 */
public final class DirectivesFile implements IDirectiveHandler, IDirectiveCollection
{
	/**
	 * Creates a new DirectivesFile with a parser and empty associated directives.
	 */
	public DirectivesFile(ICompilerPersonality personality)
	{
		fPersonality = personality;
		// Directives keep the order in which the parser adds them, which is their order in the
		// file.
		fDirectives = Collections.synchronizedList(new ArrayList());
		fText = new Vector();
		fName = null;
		fSavedParserException = null;
		fSavedIOException = null;
	}
	
	/**
	 * Constructs a DirectivesFile that is ready to use by loading in the
	 * data from the input file.
	 * 
	 * @param fileName the name of the file to load
	 * @throws DGParserException upon parsing problems
	 * @throws IOException if it can't be loaded from disk
	 */
	public DirectivesFile(ICompilerPersonality personality, String fileName) throws DGParserException, IOException
	{
		this(personality, new File(fileName));
	}
	
	/**
	 * Constructs a DirectivesFile that is ready to use by loading in the
	 * data from the input file.
	 * 
	 * @param input the file to read
	 * @throws DGParserException upon parsing problems
	 * @throws IOException if it can't be loaded from disk
	 */
	public DirectivesFile(ICompilerPersonality personality, File input) throws DGParserException, IOException
	{
		this(personality);
	
		// The canonical absolute path becomes fName, the value used by getName and compareTo. The
		// stream opened here is closed by the parser once reading ends.
		File resolvedInput = new File(ExtendedFile.safeGetCanonicalPath(input));
		load(resolvedInput.getAbsolutePath(), false, new FileInputStream(resolvedInput));
	}
	
	/**
	 * Constructs a DirectivesFile that is ready to use by loading in the data from the 
	 * resource obtained from the resource reader.
	 * 
	 * @param resourceReader the resource reader from which to obtain the resource.
	 * @param resourceLocation the location of the resource
	 * @throws DGParserException upon parsing problems
	 * @throws InvalidResourceException if the resource to be read does not exist
	 * @throws IOException if it can't be loaded
	 */
	public DirectivesFile(ICompilerPersonality personality, IResourceReader resourceReader, String resourceLocation) throws DGParserException, InvalidResourceException, IOException
	{
		// Resources the reader marks as not platform-specific are read as UTF-8. The others use
		// the configured or platform encoding. The reader's reported location becomes the name.
		this(personality, resourceReader.IResourceReader_getResourceLocation(resourceLocation), !resourceReader.IResourceReader_isPlatformSpecific(resourceLocation), resourceReader.IResourceReader_getResource(resourceLocation));
	}
	

	public DirectivesFile(ICompilerPersonality personality, String name, InputStream input) throws DGParserException, IOException
	{
		this(personality);
	
		load(name, false, input);
	}
	
	public DirectivesFile(ICompilerPersonality personality, String name, boolean forceUTF8, InputStream input) throws DGParserException, IOException
	{
		this(personality);
	
		load(name, forceUTF8, input);
	}
	
	private void load(String name, boolean forceUTF8, InputStream input) throws DGParserException, IOException
	{
		fName = name;
		// Saved errors are cleared whatever happens, so none outlives this load.
		try
		{
			try
			{
				DirectivesFileParser.parse(input, forceUTF8, this);
			}
			catch (IOException e)
			{
				// A problem saved while parsing takes precedence over the
				// I/O error.
				throwSavedException();
				throw e;
			}
			
			// If a parsing problem exists (like invalid name or type) throw that
			// here.
			throwSavedException();
		}
		finally
		{
			fSavedParserException = null;
			fSavedIOException = null;
		}
	}
	
	private void throwSavedException() throws DGParserException, IOException
	{
		// At most one of these is set, because handleDirective stops saving after the first error.
		if (fSavedParserException != null)
		{
			throw fSavedParserException;
		}
		else if (fSavedIOException != null)
		{
			throw fSavedIOException;
		}
	}
	
	
	// Interfaces
	
	
	/**
	 * Handle the given input line of text.
	 * 
	 * @param text the line of text
	 */
	public void IDirectiveHandler_handleTextLine(String text)
	{
		// Every line is stored, directive or not. The parser calls this before handleDirective for
		// the same line.
		fText.addElement(text);
	}
	
	/**
	 * Parses the incoming mark string to determine the type and name.
	 * 
	 * @param mark the mark from the file.
	 */
	public void IDirectiveHandler_handleDirective(String mark)
	{
		// While we parse, save the first exception we encounter
		// and continue processing. Then throw the error to indicate
		// that loading the file was not totally successful.
		if ((fSavedParserException == null) && (fSavedIOException == null))
		{
			IDirective d;
			
			try
			{
				// Because the text is stored first, fText.size() is the 1-based number of the
				// current line. For example, it is 3 while parsing the third line.
				d = DirectiveParser.parse(fPersonality, mark, (String) fName, fText.size());
				// A null result adds nothing.
				if (d != null)
				{
					this.addDirective(d);
				}
			}
			catch (DGParserException e)
			{
				fSavedParserException = e;
			}
			catch (IOException e)
			{
				fSavedIOException = e;
			}
		}
	}
	
	/**
	 * Add an IDirective implementation to the list of directives.
	 * 
	 * @param d the IDirective to add.
	 * @see IDirective
	 */
	public void addDirective(IDirective d)
	{
		fDirectives.add(d);
	}
	
	/**
	 * Return the actual file name of the directives file.
	 * 
	 * @return the file name.
	 */
	public String getName()
	{
		return fName;
	}
	
	/**
	 * Return the simple name of the directives file, which is the name
	 * without the full path attached.
	 * 
	 * This is needed because often File objects will be constructed with the
	 * absolute path (including drive name) in Windows, which can be excessively
	 * long.
	 * 
	 * @return the name of the directives file without the path.
	 */
	public String getSimpleName()
	{
		// Needs a loaded name. After the one-argument constructor alone, fName is null and new
		// File(null) throws NullPointerException.
		return new File(fName).getName();
	}
	
	/**
	 * Returns the simple name of the directives file.
	 * 
	 * @return the simple name
	 * @see getSimpleName
	 */
	public String toString()
	{
		return this.getSimpleName();
	}
	
	/**
	 * Returns the text associated with the directives file.
	 * 
	 * @return the text
	 */
	public List getText()
	{
		// Returns the live Vector; later lines added by the parser show up in it.
		return fText;
	}

	/**
	 * Comparison occurs via name.
	 */
	public int compareTo(Object obj)
	{
		// Orders by the full name that load recorded. Any other type is refused with
		// ClassCastException.
		if (obj instanceof DirectivesFile)
		{
			DirectivesFile df = (DirectivesFile) obj;
			return this.getName().compareTo(df.getName());
		}
		else
		{
			throw new ClassCastException("Invalid object compared to DirectivesFile");
		}
	}
	
	/**
	 * Return an iterator that can be used to get all the directives
	 * present in this file.
	 * 
	 * @return the directives iterator.
	 */
	public Iterator getDirectives()
	{
		return fDirectives.iterator();
	}
	
	/**
	 * Loops through the directives and applies them to the settings.
	 * 
	 * Directive order is important, and is maintained by the file
	 * parser.
	 * 
	 * @throws ValidationException if an illegal class or method is specified
	 */
	public void applyDirectivesToSettings(CompilerSettingsBuilder settings) throws ValidationException
	{
		Iterator iter = getDirectives();
		while (iter.hasNext())
		{
			// Applied in file order. A ValidationException stops at that directive, and the
			// earlier ones stay applied to the builder.
			IDirective d = (IDirective) iter.next();
			d.IDirective_applyToSettings(settings);
		}
	}
	
	/**
	 * Every line of the file, directive or not.  This means that it
	 * may be bigger than the list of directives.
	 */
	private Vector fText;
	
	/**
	 * The list of the directives
	 */
	private List fDirectives;
	
	/**
	 * Contains a pointer to the personality of the current compilerImpl
	 */
	private final ICompilerPersonality fPersonality;
	
	/**
	 * The full name, including path information, of the directives file
	 */
	private String fName;
	
	// Error objects that get saved and thrown after parsing finishes
	private DGParserException fSavedParserException;
	private IOException fSavedIOException;
}
