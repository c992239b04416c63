/*
 * Hands directive files to a callback so they are loaded into one collection: every .pbd file in
 * the configured locations, then one scratch file holding the lines the dynamic instrumentation
 * service keeps. Label files whose labels the service already holds permanently are skipped, so
 * those directives are not loaded twice, once from disk and once from the service. The service is
 * read only through ADynamicInstrumentationService, and any other implementation contributes no
 * lines.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

/**
 * The dynamic directives: the permanent ones as files (one per label) in the dynamic directives
 * locations (the folder "dynamic" beside the agent profile), and those the dynamic instrumentation
 * service holds, which are written to a scratch directives file for each load.
 */
public class ADynamicDirectivesService implements IDynamicDirectivesService
{
	private static final String kPbdSuffix = ".pbd";

	private final IAgent fAgent;
	/**
	 * Each entry is either a directory, whose .pbd files are taken without descending into
	 * subdirectories, or a single file that must also end in .pbd; missing paths are ignored.
	 */
	private final String[] fLocations;

	public ADynamicDirectivesService(IAgent agent, String[] locations)
	{
		fAgent = agent;
		fLocations = locations;
	}

	/**
	 * Adds each label file of the locations, except those of labels the service holds, then the
	 * service's own directives.
	 */
	public DynamicInstrumentationResult addDynamicDirectiveCollection(IDynamicInstrumentationService service, IClassSchemaPolicy policy,
		IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback) throws ALocalizableException, IOException
	{
		ADynamicInstrumentationService held = (service instanceof ADynamicInstrumentationService) ? (ADynamicInstrumentationService) service : null;
		Set heldLabels = (held == null) ? null : held.getPermanentLabels();
		for (int i = 0; i < fLocations.length; i++)
		{
			File location = new File(fLocations[i]);
			File[] files = location.isDirectory() ? location.listFiles() : (location.exists() ? new File[] {location} : new File[0]);
			// listFiles returns null when the directory cannot be read, which is treated as an
			// empty directory.
			if (files == null)
				files = new File[0];
			for (int j = 0; j < files.length; j++)
			{
				if (files[j].getName().endsWith(kPbdSuffix) && !isHeld(files[j], heldLabels))
					callback.addToCollection(files[j].getPath());
			}
		}
		if (held != null)
		{
			// Takes every label, temporary and permanent, so one scratch file carries all of the
			// service's directives; nothing is written when it has none.
			List lines = held.getPbdLines(null, false);
			if (!lines.isEmpty())
				callback.addToCollection(write(lines));
		}
		// Always returns an empty result; failures surface as exceptions from write or the
		// callback.
		return new DynamicInstrumentationResult();
	}

	public DynamicDirectivesResult addDynamicInstrumentationDirective(int directiveId, IDynamicInstrumentationService service,
		IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback)
	{
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		// Gets the lines of the one directive with that line number, mapping line included, so the
		// scratch file stands on its own.
		List lines = (service instanceof ADynamicInstrumentationService) ? ((ADynamicInstrumentationService) service).getPbdLines(directiveId) : null;
		if (lines == null || lines.isEmpty())
		{
			// Errors are returned inside the result rather than thrown, as are failures of write
			// and the callback below.
			result.setException(new Exception("No dynamic directive " + directiveId)); // $NON-NLS-1$
			return result;
		}
		try
		{
			callback.addToCollection(write(lines));
			// Lines are added to the result only after the callback has taken the file.
			result.addPbdLines(lines);
		}
		catch (Exception e)
		{
			result.setException(e);
		}
		return result;
	}

	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly,
		IDynamicInstrumentationService service, IClassSchemaPolicy policy, IModuleFeedbackChannel feedback)
	{
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		if (service instanceof ADynamicInstrumentationService)
			result.addPbdLines(((ADynamicInstrumentationService) service).getPbdLines(label, permanentOnly));
		listener.deliverResult(result);
	}

	/**
	 * A label file is named after the label with every non-word character made '_'.
	 */
	private static boolean isHeld(File file, Set heldLabels)
	{
		if (heldLabels == null)
			return false;
		// Strips the four-character ".pbd" suffix, which the caller has already checked for.
		String name = file.getName().substring(0, file.getName().length() - kPbdSuffix.length());
		for (Iterator i = heldLabels.iterator(); i.hasNext();)
		{
			// For example, the label "web tier-1" becomes "web_tier_1" and matches the file
			// "web_tier_1.pbd".
			if (((String) i.next()).replaceAll("\\W", "_").equals(name)) // $NON-NLS-1$
				return true;
		}
		return false;
	}

	private static String write(List lines) throws IOException
	{
		// Creates a new file on each call, removed when the JVM exits rather than when loading
		// ends.
		File file = File.createTempFile("dynamic-directives", kPbdSuffix); // $NON-NLS-1$
		file.deleteOnExit();
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"); // $NON-NLS-1$
		try
		{
			for (Iterator i = lines.iterator(); i.hasNext();)
				writer.write(i.next() + "\n"); // $NON-NLS-1$
		}
		finally
		{
			writer.close();
		}
		return file.getPath();
	}
}
