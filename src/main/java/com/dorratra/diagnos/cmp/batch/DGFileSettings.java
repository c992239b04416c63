/*
 * Holds per-run file-handling choices: whether to copy items, whether to flush the destination,
 * and two lists of files, one of files to keep when deleting and one of files to ignore. Callers
 * fill the lists, then query membership.
 */
package com.dorratra.diagnos.cmp.batch;

import java.io.File;
import java.util.Vector;

public class DGFileSettings
{
	private boolean fShouldCopyItems;
	private boolean fShouldFlushDestination;
	private Vector fSkipDeletionFiles;
	private Vector fIgnoredFiles;

	public DGFileSettings()
	{
		this( true );
	}

	/**
	 * Flushing starts off whatever the argument is, and the no-argument form turns copying on.
	 */
	public DGFileSettings( boolean shouldCopyItems )
	{
		fShouldCopyItems = shouldCopyItems;
		fShouldFlushDestination = false;
		fSkipDeletionFiles = new Vector();
		fIgnoredFiles = new Vector();
	}

	public boolean shouldCopyItems()
	{
		return fShouldCopyItems;
	}

	public void setShouldCopyItems( boolean shouldCopyItems )
	{
		fShouldCopyItems = shouldCopyItems;
	}

	public boolean shouldFlushDestination()
	{
		return fShouldFlushDestination;
	}

	public void setShouldFlushDestination( boolean shouldFlushDestination )
	{
		fShouldFlushDestination = shouldFlushDestination;
	}

	/**
	 * Null is dropped silently. Duplicates are kept, which has no effect on the membership tests.
	 */
	public void addSkippedFile( File file )
	{
		if ( file == null )
		{
			return;
		}
		fSkipDeletionFiles.addElement( file );
	}

	public boolean skipFileDeletion( File file )
	{
		// Vector.contains relies on File.equals, which compares abstract pathnames, so a relative
		// path and an absolute path to one file do not match.
		return fSkipDeletionFiles.contains( file );
	}

	public void addIgnoredFile( File file )
	{
		if ( file == null )
		{
			return;
		}
		fIgnoredFiles.addElement( file );
	}

	public void addIgnoredFiles( File[] files )
	{
		if ( files == null )
		{
			return;
		}
		for ( int i = 0; i < files.length; i++ )
		{
			addIgnoredFile( files[i] );
		}
	}

	public boolean shouldIgnoreFile( File file )
	{
		return fIgnoredFiles.contains( file );
	}
}
