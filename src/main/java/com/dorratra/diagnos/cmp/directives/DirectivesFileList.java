package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * DirectivesFileList keeps track of a list of directives files and directives list
 * files, in the order in which they were added.
 * 
 */
public class DirectivesFileList extends ArrayList
{
	/**
	 * An error indicating that the given File does not exist.
	 */
	private static final String kDoesNotExistError = "The specified directory does not exist.";

	/**
	 * An error indicating that the specified directory is not a directory.
	 */
	private static final String kNotADirectoryError = "The specified entry is not a directory.";

	/**
	 * The suffix on the end of list files by which we recognize them.
	 */
	private static final String kDirectivesListFileSuffix = ".pbl";

	/**
	 * The suffix on the end of directives files by which we recognize them.
	 */
	private static final String kDirectivesFileSuffix = ".pbd";	

	/**
	 * The module feedback channel
	 */
	private final IModuleFeedbackChannel fFeedback;

	/**
	 * The log to write any diagnostic information to
	 */
	private final ICompilerLog fLog;
	
	/**
	 * The string localizer
	 */
	private final IStringLocalizer fLocalizer;

	/**
	 * The current compiler personality
	 */
	private final ICompilerPersonality fPersonality;
	
	/**
	 * Creates a new DirectivesFileList that uses the given channel for its feedback.
	 * 
	 * @param feedbackChannel the channel to use for module feedback
	 * @param log the output log to use for writing diagnostic information
	 * @param localizer the string localizer
	 * @param personality the compiler personality
	 */
	public DirectivesFileList(IModuleFeedbackChannel feedbackChannel, ICompilerLog log, IStringLocalizer localizer, ICompilerPersonality personality)
	{
		fLog = log;
		fFeedback = feedbackChannel;
		fLocalizer = localizer;
		fPersonality = personality;
	}
	
	/**
	 * Returns the channel that should be used for module feedback.
	 * 
	 * @return The channel to use for sending out diagnostic messages
	 */
	private IModuleFeedbackChannel getModuleFeedback() { return fFeedback; }
	
	/**
	 * Returns the log to write any diagnostic information to.
	 * 
	 * @return The log to use for diagnostic information
	 */
	private ICompilerLog getCompilerLog() { return fLog; }
	
	/**
	 * Returns the current string localizer.
	 * 
	 * @return The current string localizer
	 */
	private IStringLocalizer getStringLocalizer() { return fLocalizer; }
	
	/**
	 * Returns the current compiler personality
	 */
	private ICompilerPersonality getPersonality()
	{
		return fPersonality;
	}
	
	/**
	 * Loops through the given list of file names
	 * and adds them to the directives file list.
	 * 
	 * This method simply runs through the list of names
	 * and calls add(String fileName) for each.  If the given
	 * list is null, it will return immediately.
	 * 
	 * @param fileNames the file names
	 * @throws DGParserException if an error occurs during parsing
	 * @throws DirectivesException if a name cannot be used
	 * @throws IOException if an error occurs during I/O
	 */
	public void add(String[] fileNames) throws DGParserException, DirectivesException, IOException
	{
		// Names are added in array order. An exception from one name stops the rest, and earlier
		// entries stay in the list.
		if (fileNames != null)
		{
			for (int i = 0; i < fileNames.length; i++)
			{
				add(fileNames[i]);
			}
		}
	}

	/**
	 * Loops through the given list of file names
	 * and adds them to the directives file list.  Uses the specified resource reader to access
	 * resources.
	 * 
	 * This method simply runs through the list of names
	 * and calls add(IResourceReader, String) for each.  If the given
	 * list is null, it will return immediately.
	 * 
	 * @param resourceReader the resource reader
	 * @param resourceLocations the locations of the resources
	 * @throws DGParserException if an error occurs during parsing
	 * @throws DirectivesException if a location cannot be used
	 * @throws InvalidResourceException if a resource is not found
	 * @throws IOException if an error occurs during I/O
	 */
	public void add(IResourceReader resourceReader, String[] resourceLocations) throws DGParserException, DirectivesException, InvalidResourceException, IOException
	{
		if (resourceLocations != null)
		{
			for (int i = 0; i < resourceLocations.length; i++)
			{
				add(resourceReader, resourceLocations[i]);
			}
		}
	}

	/**
	 * Adds the given file name to the directives file list.
	 * 
	 * If the file is a directives list file (ends in .pbl) then
	 * it is added as a directives list file.
	 * 
	 * If the file is any other type of directives files (ending in .pbd)
	 * then it simply adds it to the directives file list.
	 * 
	 * If the file name is a directory and not a file, then
	 * this method will add all the .pbd files inside that
	 * directory.
	 * 
	 * @param fileName the file name
	 * @throws DGParserException if an error occurs during parsing
	 * @throws DirectivesException if the name is neither a directives file nor a directory
	 * @throws IOException if an error occurs during I/O
	 */
	public void add(String fileName) throws DGParserException, DirectivesException, IOException
	{
		// The suffix checks are case-sensitive. A name ending in ".PBD" falls through to the
		// directory branch.
		if (fileName == null)
		{
			// If the file name is non-null, we will add it.
			// If it's null, we won't, and we won't complain.
		}
		else if (fileName.endsWith(kDirectivesListFileSuffix))
		{
			// If the file ends in .pbl, we read it as a directives list file
			DirectivesListFile dlFile = new DirectivesListFile(getModuleFeedback(), getCompilerLog(), getStringLocalizer(), getPersonality(), fileName);
			// DirectivesListFile is not a String, so this resolves to ArrayList.add(Object).
			// Entries keep insertion order.
			add(dlFile);
		}
		else if (fileName.endsWith(kDirectivesFileSuffix))
		{
			// If the file ends in .pbd, it is a directives file.
			DirectivesFile dFile = new DirectivesFile(getPersonality(), fileName);
			add(dFile);
		}
		else
		{
			// Otherwise the name must be a directory of
			// directives files.
			
			File dir = new File(fileName);
			// A missing path and an existing plain file with neither suffix both throw, with
			// different messages.
			if (!dir.exists())
			{
				throw new DirectivesDirectoryException(kDoesNotExistError, new FormattedLocalizableMessage("Diagnos_Directives_Directory_Does_Not_Exist_Error", dir.getAbsolutePath()));
			}
			else if (dir.isDirectory())
			{
				// If we have a directory, then we need to loop
				// over it and add all .pbd files that we find.
				String[] fileNames = dir.list();
				
				// null from File.list, for example on an I/O error, adds nothing and raises no
				// error.
				if (fileNames != null)
				{
					// Do the looping
					for (int i = 0; i < fileNames.length; i++)
					{
						// If we find a file name that ends in .pbd, we
						// do the loop and add it.
						if (fileNames[i].endsWith(kDirectivesFileSuffix))
						{
							// The entry is resolved against the directory, not the working
							// directory.
							File fileName2 = new File(dir, fileNames[i]);	
							DirectivesFile dFile = new DirectivesFile(getPersonality(), fileName2);	
							add(dFile);
						}
					}
				}
			}
			else
			{
				// if we have an existing file, then we get here and it's
				// just a general error.
				throw new DirectivesDirectoryException(kNotADirectoryError, new FormattedLocalizableMessage("Diagnos_Directives_Directory_Not_A_Directory_Error", dir.getAbsolutePath()));
			}
		}
	}
	

	/**
	 * Adds the given file name to the directives file list.
	 * Uses the specified resource reader to access resources.
	 * 
	 * If the file is a directives list file (ends in .pbl) then
	 * it is added as a directives list file.
	 * 
	 * If the file is any other type of directives files (ending in .pbd)
	 * then it simply adds it to the directives file list.
	 * 
	 * If the location supports resource lists, then
	 * this method will add all the .pbd resources listed
	 * under it.
	 * 
	 * @param resourceReader the resource reader
	 * @param resourceLocation the location of the resources
	 * @throws DGParserException if an error occurs during parsing
	 * @throws DirectivesException if the location is neither a directives file nor a resource list
	 * @throws InvalidResourceException if a resource is not found
	 * @throws IOException if an error occurs during I/O
	 */
	public void add(IResourceReader resourceReader, String resourceLocation) throws DGParserException, DirectivesException, InvalidResourceException, IOException
	{
		if (resourceLocation == null)
		{
			// If the file name is non-null, we will add it.
			// If it's null, we won't, and we won't complain.
		}
		else if (resourceLocation.endsWith(kDirectivesListFileSuffix))
		{
			// If the file ends in .pbl, we read it as a directives list file
			DirectivesListFile dlFile = new DirectivesListFile(getModuleFeedback(), getCompilerLog(), getStringLocalizer(), getPersonality(), resourceReader, resourceLocation);
			add(dlFile);
		}
		else if (resourceLocation.endsWith(kDirectivesFileSuffix))
		{
			// If the file ends in .pbd, it is a directives file.
			DirectivesFile dFile = new DirectivesFile(getPersonality(), resourceReader, resourceLocation);
			add(dFile);
		}
		else if (resourceReader.IResourceReader_supportsResourceLists(resourceLocation))
		{
			// Otherwise the location must list directives files.
			
			IResourceReader dirResourceReader = resourceReader.IResourceReader_getResourceReader(resourceLocation);
			// Loop over the list and add all .pbd resources that we find.
			String[] resourceLocations = resourceReader.IResourceReader_getResourceList(resourceLocation);
			
			if (resourceLocations != null)
			{
				// Do the looping
				for (int i = 0; i < resourceLocations.length; i++)
				{
					// If we find a file name that ends in .pbd, we
					// do the loop and add it.
					if (resourceLocations[i].endsWith(kDirectivesFileSuffix))
					{
						DirectivesFile dFile = new DirectivesFile(getPersonality(), dirResourceReader, resourceLocations[i]);	
						add(dFile);
					}
				}
			}
		}
		else
		{
			// if we have an existing file, then we get here and it's
			// just a general error.
			throw new DirectivesDirectoryException(kNotADirectoryError, new FormattedLocalizableMessage("Diagnos_Directives_Directory_Not_A_Directory_Error", resourceReader.IResourceReader_getResourceLocation(resourceLocation)));
		}
	}

	/**
	 * Loop through the directives file lists and apply the directives to the given
	 * settings builder.
	 * 
	 * @param settings the settings to apply directives to
	 * @param compilerLog the compiler log for diagnostic information
	 * @throws ValidationException if invalid directives are used
	 */
	public void applyToSettings(CompilerSettingsBuilder settings, ICompilerLog compilerLog) throws ValidationException
	{
		// Apply order is list order, so later files can override settings from earlier ones.
		Assertion.wilyAssert(compilerLog != null);
		
		Iterator iter = this.iterator();
		while (iter.hasNext())
		{
			Object next = iter.next();
			
			// Objects come from directives list files or directives
			// files.  Apply each to the builder in list order.
			if (next instanceof IDirectiveCollection)
			{
				IDirectiveCollection dc = (IDirectiveCollection) next;
				settings.applySettings(dc, compilerLog);
			}
			else if (next instanceof DirectivesListFile)
			{
				DirectivesListFile dc = (DirectivesListFile) next;
				settings.applySettings(dc, compilerLog);
			}
		}
	}
}
