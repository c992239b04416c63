/*
 * Holds the batch compiler's settings as string properties plus directive-file objects, and checks
 * them for consistency. Each of four processing modes (directory, jar, class file, assembly) is
 * chosen by setting its source key, its destination key or both. The processing* tests feed
 * validation, target naming and log placement. Boolean options are stored as the presence of a
 * key, so the map holds all of their state. Callers set properties, then call
 * IValidatable_validate, which checks directives before paths and throws on the first problem
 * found.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesListFile;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class CompilerEnvironment extends IndexedProperties
	implements IValidatable
{
	private static final long serialVersionUID = -6276377230857023962L;
	/**
	 * Key names of the four source/destination pairs. A mode counts as chosen when either key of
	 * its pair holds a value, so a half-filled pair still routes to that mode's checks.
	 */
	public static final String kSourceClassKey = "SourceClass";
	public static final String kInstrumentedDestClassKey = "InstrumentedDestClass";
	public static final String kSourceJarKey = "SourceJar";
	public static final String kInstrumentedDestJarKey = "InstrumentedDestJar";
	public static final String kSourceDirectoryKey = "SourceFolder";
	public static final String kInstrumentedDestDirectoryKey = "InstrumentedDestFolder";
	public static final String kSourceAssemblyKey = "SourceAssembly";
	public static final String kInstrumentedDestAssemblyKey = "InstrumentedDestAssembly";
	
	public static final String kLogLocationKey = "LogLocation";
	public static final String kUserDirectivesFileKey = "UserDirectivesFile";
	public static final String kCopyItemsKey = "CopyItems";
	public static final String kFlushDirectoryKey = "FlushDirectory";
	public static final String kVerboseModeKey = "Verbose";
	public static final String kCommandLineUIModeKey = "CommandLineUI";
	public static final String kCommandLineHelpKey = "CommandLineHelp";

	/**
	 * Stored for every enabled flag. Readers test only whether the key is present, so any stored
	 * value reads back as true.
	 */
	private static final String kTrue = "true";

	/**
	 * Directive-file objects live in fields rather than in the property map, so they are not among
	 * the stored key/value pairs; null means not set.
	 */
	private DirectivesFile fRequiredDirectivesFile = null;
	private DirectivesListFile fDirectivesListFile = null;
	private DirectivesFile[] fCustomDirectivesFiles = null;

	private IStringLocalizer fStringLocalizer;

	/**
	 * Starts with copying on and verbose and help off. Flush and command-line UI are not put here,
	 * so they read false until set.
	 */
	public CompilerEnvironment( IStringLocalizer localizer )
	{
		super();
		fStringLocalizer = localizer;
		setCopyItems( true );
		setVerboseMode( false );
		setHelpMode( false );
	}

	public IStringLocalizer getStringLocalizer()
	{
		return fStringLocalizer;
	}
	public void setRequiredDirectivesFile( DirectivesFile requiredDirectivesFile )
	{
		fRequiredDirectivesFile = requiredDirectivesFile;
	}
	public boolean hasRequiredDirectivesFile()
	{
		return ( fRequiredDirectivesFile != null );
	}
	public DirectivesFile getRequiredDirectivesFile()
	{
		return fRequiredDirectivesFile;
	}
	public void setDirectivesListFile( DirectivesListFile directivesListFile )
	{
		fDirectivesListFile = directivesListFile;
	}
	public boolean hasDirectivesListFile()
	{
		return ( fDirectivesListFile != null );
	}
	public DirectivesListFile getDirectivesListFile()
	{
		return fDirectivesListFile;
	}
	public void setCustomDirectivesFiles( DirectivesFile[] customDirectivesFiles )
	{
		fCustomDirectivesFiles = customDirectivesFiles;
	}
	public boolean hasCustomDirectivesFiles()
	{
		return ( fCustomDirectivesFiles != null );
	}
	public DirectivesFile[] getCustomDirectivesFiles()
	{
		return fCustomDirectivesFiles;
	}
	/**
	 * Stored through the base class as indexed entries of one key, apart from the directive-file
	 * fields. validateDirectives accepts these names in place of a list file.
	 */
	public void setUserDirectivesFiles( String[] directivesFileNameList )
	{
		putIndexedProperties( kUserDirectivesFileKey, directivesFileNameList );
	}
	public String[] getUserDirectivesFiles()
	{
		return getIndexedProperties( kUserDirectivesFileKey );
	}
	public boolean hasUserDirectivesFiles()
	{
		// Counts only file names, not the DirectivesFile fields; an empty array means none.
		return ( getUserDirectivesFiles().length != 0 );
	}
	public void setSourceClass( String sourceClassName )
	{
		put( kSourceClassKey, sourceClassName );
	}
	public String getSourceClass()
	{
		return getTrimmedProperty( kSourceClassKey );
	}
	public void removeSourceClass()
	{
		remove( kSourceClassKey );
	}

	/**
	 * Presence is judged from getTrimmedProperty's result, so every has* test follows what the
	 * matching getter returns rather than the raw map entry.
	 */
	public boolean hasSourceClass()
	{
		return ( getSourceClass() != null );
	}

	public void setInstrumentedDestinationClass( String instrumentedDestClassName )
	{
		put( kInstrumentedDestClassKey, instrumentedDestClassName );
	}
	public String getInstrumentedDestinationClass()
	{
		return getTrimmedProperty( kInstrumentedDestClassKey );
	}
	public void removeInstrumentedDestinationClass()
	{
		remove( kInstrumentedDestClassKey );
	}
	public boolean hasInstrumentedDestinationClass()
	{
		return ( getInstrumentedDestinationClass() != null );
	}

	public void setSourceJar( String sourceJarName )
	{
		put( kSourceJarKey, sourceJarName );
	}
	public String getSourceJar()
	{
		return getTrimmedProperty( kSourceJarKey );
	}
	public void removeSourceJar()
	{
		remove( kSourceJarKey );
	}
	public boolean hasSourceJar()
	{
		return ( getSourceJar() != null );
	}

	public void setInstrumentedDestinationJar( String instrumentedDestJarName )
	{
		put( kInstrumentedDestJarKey, instrumentedDestJarName );
	}
	public String getInstrumentedDestinationJar()
	{
		return getTrimmedProperty( kInstrumentedDestJarKey );
	}
	public void removeInstrumentedDestinationJar()
	{
		remove( kInstrumentedDestJarKey );
	}
	public boolean hasInstrumentedDestinationJar()
	{
		return ( getInstrumentedDestinationJar() != null );
	}
	public void setSourceDirectory( String sourceDirectoryName )
	{
		put( kSourceDirectoryKey, sourceDirectoryName );
	}
	public String getSourceDirectory()
	{
		return getTrimmedProperty( kSourceDirectoryKey );
	}
	public boolean hasSourceDirectory()
	{
		return ( getSourceDirectory() != null );
	}
	public void removeSourceDirectory()
	{
		remove( kSourceDirectoryKey );
	}
	public void setInstrumentedDestinationDirectory( String instrumentedDestDirectoryName )
	{
		put( kInstrumentedDestDirectoryKey, instrumentedDestDirectoryName );
	}
	public String getInstrumentedDestinationDirectory()
	{
		return getTrimmedProperty( kInstrumentedDestDirectoryKey );
	}
	public void removeInstrumentedDestinationDirectory()
	{
		remove( kInstrumentedDestDirectoryKey );
	}
	public boolean hasInstrumentedDestinationDirectory()
	{
		return ( getInstrumentedDestinationDirectory() != null );
	}
	public void setInstrumentedDestinationAssembly( String instrumentedDestJarName )
	{
		put( kInstrumentedDestAssemblyKey, instrumentedDestJarName );
	}
	public String getInstrumentedDestinationAssembly()
	{
		return getTrimmedProperty( kInstrumentedDestAssemblyKey );
	}
	public void removeInstrumentedDestinationAssembly()
	{
		remove( kInstrumentedDestAssemblyKey );
	}
	public boolean hasInstrumentedDestinationAssembly()
	{
		return ( getInstrumentedDestinationAssembly() != null );
	}
	public void setSourceAssembly( String sourceJarName )
	{
		put( kSourceAssemblyKey, sourceJarName );
	}
	public String getSourceAssembly()
	{
		return getTrimmedProperty( kSourceAssemblyKey );
	}
	public void removeSourceAssembly()
	{
		remove( kSourceAssemblyKey );
	}
	public boolean hasSourceAssembly()
	{
		return ( getSourceAssembly() != null );
	}
	/**
	 * Turning a flag off removes its key instead of storing a false value, and getCopyItems then
	 * finds no key and returns false.
	 */
	public void setCopyItems( boolean newMode )
	{
		if ( newMode )
			put( kCopyItemsKey, kTrue );
		else
			remove( kCopyItemsKey );
	}
	public boolean getCopyItems()
	{
		return ( getProperty( kCopyItemsKey ) != null );
	}
	public void setFlushDirectory( boolean newMode )
	{
		if ( newMode )
			put( kFlushDirectoryKey, kTrue );
		else
			remove( kFlushDirectoryKey );
	}
	public boolean getFlushDirectory()
	{
		return ( getProperty( kFlushDirectoryKey ) != null );
	}

	public void setVerboseMode( boolean newMode )
	{
		if ( newMode )
			put( kVerboseModeKey, kTrue );
		else
			remove( kVerboseModeKey );
	}
	public boolean getVerboseMode()
	{
		return ( getProperty( kVerboseModeKey ) != null );
	}
	public boolean isVerbose()
	{
		return getVerboseMode();
	}
	public void setCommandLineUIMode( boolean newMode )
	{
		if ( newMode )
			put( kCommandLineUIModeKey, kTrue );
		else
			remove( kCommandLineUIModeKey );
	}

	/**
	 * Unlike the path getters, the log location is read from the raw map entry and does not go
	 * through getTrimmedProperty.
	 */
	public boolean hasLogLocation()
	{
		return ( get( kLogLocationKey ) != null );
	}

	public void setLogLocation( String location )
	{
		put( kLogLocationKey, location );
	}

	public String getLogLocation()
	{
		return (String)get( kLogLocationKey );
	}

	/**
	 * An explicit log location wins. Otherwise the log is named after the source's last path
	 * segment plus ".probebuilder.log", and directory mode is assumed whenever no jar, class or
	 * assembly key is set.
	 */
	public File getLogFilePath()
	{
		File result = null;
		if ( hasLogLocation() )
		{
			result = new File( getLogLocation() );
		}
		else if ( !processingJarFile() && !processingClassFile() && !processingAssembly() )
		{
			// For source /work/app and destination /out, the log becomes
			// /out/app.probebuilder.log, inside the destination directory itself.
			File sourceDir = ExtendedFile.getCanonicalFile( getSourceDirectory() );
			String lastSegmentOfSourceName = sourceDir.getName();
			String logName = new StringBuffer( lastSegmentOfSourceName ).append( ".probebuilder.log" ).toString();

			File destDir = ExtendedFile.getCanonicalFile( getInstrumentedDestinationDirectory() );
			result = new File( destDir, logName );
		}
		else
		{
			File source = null;
			File dest = null;
			// Jar is tested before assembly and class, so if several pairs are set the jar pair
			// decides the name.
			if ( processingJarFile() )
			{
				source = ExtendedFile.getCanonicalFile( getSourceJar() );
				dest = ExtendedFile.getCanonicalFile( getInstrumentedDestinationJar() );
			}
			else if ( processingAssembly() )
			{
				source = ExtendedFile.getCanonicalFile( getSourceAssembly() );
				dest = ExtendedFile.getCanonicalFile( getInstrumentedDestinationAssembly() );
			}
			else
			{
				source = ExtendedFile.getCanonicalFile( getSourceClass() );
				dest = ExtendedFile.getCanonicalFile( getInstrumentedDestinationClass() );
			}
			String lastSegmentOfSourceName = source.getName();
			String logName = new StringBuffer( lastSegmentOfSourceName ).append( ".probebuilder.log" ).toString();
			// The log goes beside the destination file, not inside it: source lib/a.jar with
			// destination /out/b.jar gives /out/a.jar.probebuilder.log.
			String destPath = dest.getParent();
			result = new File( destPath, logName );
		}
		return result;
	}

	public boolean getCommandLineUIMode()
	{
		return ( getProperty( kCommandLineUIModeKey ) != null );
	}

	public boolean useCommandLineUI()
	{
		return getCommandLineUIMode();
	}

	public void setHelpMode( boolean newMode )
	{
		if ( newMode )
			put( kCommandLineHelpKey, kTrue);
		else
			remove( kCommandLineHelpKey );
	}

	public boolean getHelpMode()
	{
		return ( getProperty( kCommandLineHelpKey ) != null );
	}

	public boolean shouldGiveHelp()
	{
		return getHelpMode();
	}

	public boolean processingJarFile()
	{
		return ( hasSourceJar() || hasInstrumentedDestinationJar() );
	}

	public boolean processingAssembly()
	{
		return ( hasSourceAssembly() || hasInstrumentedDestinationAssembly() );
	}

	public boolean processingDirectory()
	{
		return ( hasSourceDirectory() || hasInstrumentedDestinationDirectory() );
	}

	public boolean processingClassFile()
	{
		return ( hasSourceClass() || hasInstrumentedDestinationClass() );
	}

	/**
	 * Tests modes in the order directory, jar, class, assembly, which differs from
	 * getLogFilePath's order of jar, assembly, class. It returns only the source side, and null
	 * when no mode is set.
	 */
	public String getTargetName()
	{
		if ( processingDirectory() )
		{
			return getSourceDirectory();
		}
		else if ( processingJarFile() )
		{
			return getSourceJar();
		}
		else if ( processingClassFile() )
		{
			return getSourceClass();
		}
		else if ( processingAssembly() )
		{
			return getSourceAssembly();
		}
		return null;
	}

	/**
	 * Only user directives file names or a directives list file satisfy this check; the required
	 * and custom directive files are not consulted.
	 */
	public void validateDirectives()
	throws ValidationException
	{
		if ( !hasUserDirectivesFiles() && !hasDirectivesListFile() )
		{
			throwValidationError( "Probe_Builder_Validation_Exception_No_User_Directives_Specified_Error" );
		}
	}

	public void validateDirectories()
	throws ValidationException
	{
		// Counts the active modes so that exactly one is allowed. A source jar plus a destination
		// directory gives a count of 2 and fails as mixed, while nothing set gives 0.
		int count = 0;
		if ( processingDirectory() )
		{
			count++;
		}
		if ( processingJarFile() )
		{
			count++;
		}
		if ( processingClassFile() )
		{
			count++;
		}
		if ( processingAssembly() )
		{
			count++;
		}
		if ( count == 0 )
		{
			throwValidationError( "Probe_Builder_Validation_Exception_No_Options_Specified_Error" );
		}
		if ( count > 1 )
		{
			throwValidationError( "Probe_Builder_Validation_Exception_Mixed_Directives_Error" );
		}
		// Reached only with a count of 1, so exactly one branch below applies. Each branch checks
		// that both sides are named before touching the file system.
		if ( processingDirectory() )
		{
			if ( !hasSourceDirectory() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Missing_Source_Dir_Error" );
			}

			if ( !hasInstrumentedDestinationDirectory() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Missing_Dest_Dir_Error" );
			}

			// Only the source must exist and be a directory; the destination may be absent.
			File sourceDir = new File( getSourceDirectory() );
			File targetDir = new File( getInstrumentedDestinationDirectory() );
			if ( !sourceDir.exists() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Source_Dir_Does_Not_Exist_Error" );
			}

			if ( !sourceDir.isDirectory() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Source_Dir_Not_A_Directory_Error" );
			}

			confirmUnique( sourceDir, targetDir, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Dir_Error" );
		}
		else if ( processingJarFile() )
		{
			if ( !hasSourceJar() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Missing_Source_Jar_Error" );
			}

			if ( !hasInstrumentedDestinationJar() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Missing_Dest_Jar_Error" );
			}

			File sourceJar = new File( getSourceJar() );
			File targetJar = new File( getInstrumentedDestinationJar() );
			if ( !sourceJar.exists() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Source_Jar_Does_Not_Exist_Error" );
			}

			confirmUnique( sourceJar, targetJar, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Jar_Error" );

			// Extensions compare case-insensitively: a.JAR against b.jar passes, while a.jar
			// against b.war fails.
			if ( !ExtendedFile.getExtension( sourceJar ).equalsIgnoreCase( ExtendedFile.getExtension( targetJar ) ) )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Incompatible_Archive_Types_Error" );
			}
		}
		else if ( processingAssembly() )
		{
			if ( !hasSourceAssembly() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Missing_Source_Assembly_Error" );
			}

			if ( !hasInstrumentedDestinationAssembly() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Missing_Dest_Assembly_Error" );
			}

			File sourceAssembly = new File( getSourceAssembly() );
			File targetAssembly = new File( getInstrumentedDestinationAssembly() );
			if ( !sourceAssembly.exists() )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Source_Jar_Does_Not_Exist_Error" );
			}

			confirmUnique( sourceAssembly, targetAssembly, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Assembly_Error" );

			if ( !ExtendedFile.getExtension( sourceAssembly ).equalsIgnoreCase( ExtendedFile.getExtension( targetAssembly ) ) )
			{
				throwValidationError( "Probe_Builder_Validation_Exception_Incompatible_Archive_Types_Error" );
			}
		}
		else if ( processingClassFile() )
		{
			if ( !hasSourceClass() )
			{
			    throwValidationError( "Probe_Builder_Validation_Exception_Missing_Source_Class_Error" );
			}

			if ( !hasInstrumentedDestinationClass() )
			{
			    throwValidationError( "Probe_Builder_Validation_Exception_Missing_Dest_Class_Error" );
			}

			File sourceClass = new File( getSourceClass() );
			File targetClass = new File( getInstrumentedDestinationClass() );
			// Class mode has no extension comparison, unlike jar and assembly.
			if (!sourceClass.exists())
			{
			    throwValidationError( "Probe_Builder_Validation_Exception_Source_Class_Does_Not_Exist_Error" );
			}

			confirmUnique(sourceClass, targetClass, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Class_Error" );
		}
		else
		{
		    throwValidationError( "Probe_Builder_Validation_Exception_Unknown_Validation_Error" );
		}
	}

	/**
	 * Always throws, so every check in the validators ends the method at the first failing rule.
	 * The key is passed as a localizable message, not as resolved text.
	 */
	private void throwValidationError(String messageKey)
	throws ValidationException
	{
		throw new ValidationException( new SimpleLocalizableMessage( messageKey ) );
	}

	/**
	 * The constraint flags are ignored, and every call runs the full validation.
	 */
	public void IValidatable_validate( int validationConstraintFlags )
	throws ValidationException
	{
		IValidatable_validate();
	}

	public void IValidatable_validate()
	throws ValidationException
	{
		// Directives are checked first, so when both kinds of problem are present the caller sees
		// the directives error.
		validateDirectives();
		validateDirectories();
	}

	/**
	 * Canonical paths remove redundant segments, so out/../src and src count as the same path. An
	 * I/O failure while resolving becomes the generic unknown-error key instead of an IOException.
	 */
	private void confirmUnique(File source, File dest, String errorMessage)
	throws ValidationException
	{
		try
		{
			String sourceCanonicalPath = source.getCanonicalPath();
			String targetCanonicalPath = dest.getCanonicalPath();
			if ( sourceCanonicalPath.equals( targetCanonicalPath ) )
			{
				throwValidationError( errorMessage );
			}
		}
		catch ( IOException ioe )
		{
			throwValidationError( "Probe_Builder_Validation_Exception_Unknown_Validation_Error" );
		}
	}

	/**
	 * Prints only the jar and directory settings plus verbose and help; class, assembly, log and
	 * directive settings are not written.
	 */
	public void debugLog( PrintStream stream )
	{
		stream.println( "ProbeBuilderEnvironment debugLog:" );
		stream.println( new StringBuffer( "processingJarFile: " ).append( processingJarFile() ).toString() );
		stream.println( new StringBuffer( "source jar file: " ).append( this.getSourceJar() ).toString() );
		stream.println( new StringBuffer( "instrumented destination jar file: " ).append( this.getInstrumentedDestinationJar() ).toString() );
		stream.println( new StringBuffer( "processingDirectory: " ).append( processingDirectory() ).toString() );
		stream.println( new StringBuffer( "source directory: " ).append( this.getSourceDirectory() ).toString() );
		stream.println( new StringBuffer( "instrumented destination directory: " ).append( this.getInstrumentedDestinationDirectory() ).toString() );
		stream.println( new StringBuffer( "verbose: " ).append( this.isVerbose() ).toString() );
		stream.println( new StringBuffer( "give help: " ).append( this.shouldGiveHelp() ).toString() );
	}
}
