/*
 * Parses a directives resource that sits in this class's package, using the given compiler
 * personality, into a DirectivesFile.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the directives every compilation needs, shipped beside this class: they name the class
 * whose entry points the rewritten code calls.
 */
public final class InternalDirectivesLoader
{
	private static final String kRequiredDirectivesResource = "required.pbd"; //$NON-NLS-1$

	private InternalDirectivesLoader()
	{
	}

	/**
	 * @return the required directives, or null when the resource is missing
	 */
	public static DirectivesFile loadRequiredDirectives(ICompilerPersonality personality) throws DGParserException, IOException
	{
		// The relative name resolves against this class's package, so the resource has to sit in
		// that package on the class path.
		InputStream input = InternalDirectivesLoader.class.getResourceAsStream(kRequiredDirectivesResource);
		if (input == null)
			return null;
		try
		{
			return new DirectivesFile(personality, kRequiredDirectivesResource, true, input);
		}
		finally
		{
			// The stream is closed whether parsing succeeds or throws DGParserException or
			// IOException.
			input.close();
		}
	}
}
