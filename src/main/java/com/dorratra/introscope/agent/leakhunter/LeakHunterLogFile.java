/*
 * Writes LeakHunter's human-readable log. The constructor opens a single appending writer. Each of
 * the three log methods formats one entry and passes it to write, which stamps it with the current
 * date and flushes it.
 */
package com.dorratra.introscope.agent.leakhunter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.LogFileUtilities;

/**
 * Appends one entry per potential leak found and per change of its leaking state. A relative file
 * name is taken relative to the agent profile's folder. When the file cannot be opened, the
 * entries are dropped and the error is logged once.
 */
public class LeakHunterLogFile
{
	private PrintWriter fWriter;

	public LeakHunterLogFile(IAgent agent, String fileName)
	{
		String location = fileName;
		if (!new File(fileName).isAbsolute())
		{
			// Resolved against the agent profile's location, so the default ../logs/LeakHunter.log
			// lands in a logs folder one level above the profile's folder.
			location = agent.IAgent_getConfigurationResource().IResource_getResourceReader().IResourceReader_getResourceLocation(
				fileName);
		}
		try
		{
			LogFileUtilities.ensureLogFilePath(location);
			// Append mode keeps the entries from earlier runs.
			fWriter = new PrintWriter(new FileWriter(location, true));
			agent.IAgent_getModuleFeedback().info("LeakHunter log file: " + location); // $NON-NLS-1$
		}
		catch (IOException e)
		{
			// fWriter stays null, so every later write is skipped.
			agent.IAgent_getModuleFeedback().error("Cannot open the LeakHunter log file " + location, e); // $NON-NLS-1$
		}
	}

	public void logNewPotentialLeak(String potentialLeakID, String className, String allocationMethod,
		long allocationTimestamp, String allocationStackTrace, String[] assignedFields, int size)
	{
		StringBuffer entry = new StringBuffer();
		entry.append("New potential leak ").append(potentialLeakID).append(": ").append(className); // $NON-NLS-1$ // $NON-NLS-2$
		entry.append(", size ").append(size); // $NON-NLS-1$
		if (allocationMethod != null)
		{
			entry.append(", allocated in ").append(allocationMethod); // $NON-NLS-1$
		}
		// A negative timestamp marks an unknown allocation time and is left out.
		if (allocationTimestamp >= 0)
		{
			entry.append(" at ").append(new Date(allocationTimestamp)); // $NON-NLS-1$
		}
		// The array may be only partly filled, so the loop stops at its first null. Example: {A,
		// B, null} appends ", stored in " and A, then ", " and B, each passed through
		// FieldRecord.getFullyQualifiedFieldName.
		for (int i = 0; i < assignedFields.length && assignedFields[i] != null; ++i)
		{
			entry.append(i == 0 ? ", stored in " : ", ").append(FieldRecord.getFullyQualifiedFieldName(assignedFields[i])); // $NON-NLS-1$ // $NON-NLS-2$
		}
		if (allocationStackTrace != null)
		{
			// The stack trace follows on its own lines after the summary line.
			entry.append(System.getProperty("line.separator")).append(allocationStackTrace); // $NON-NLS-1$
		}
		write(entry.toString());
	}

	public void logNoLongerLeaking(String potentialLeakID, String className, int size)
	{
		write("Potential leak " + potentialLeakID + ": " + className + " is no longer leaking, size " + size); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
	}

	public void logLeakingAgain(String potentialLeakID, String className, int size)
	{
		write("Potential leak " + potentialLeakID + ": " + className + " is leaking again, size " + size); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
	}

	/**
	 * Synchronized so that entries from different threads never interleave. Flushing after each
	 * entry hands it to the file at once rather than when the writer is closed.
	 */
	private synchronized void write(String entry)
	{
		if (fWriter != null)
		{
			fWriter.println(new Date() + " " + entry); // $NON-NLS-1$
			fWriter.flush();
		}
	}
}
