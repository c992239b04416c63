/*
 * Extends ProcessNameFormatterHC so that a {subprocessname} token can also be filled with the name
 * of the process being called. When the probed method is callProcess, getSubProcessName takes that
 * name from the first argument. Otherwise it reads a processName field by reflection from the
 * probed activity, picking the accessor by whether the activity's class name contains
 * CallCustomProcessActivity. dosubProcessNaming caches the formatted result under
 * SubprocessNameKey. INameFormatter_format replaces the subprocess token first and then passes the
 * name to the superclass for {processname}.
 */
package com.dorratra.soaextension.tibcobw.processes.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This is the main component which gets called from the core agent.  
 */
public class SubprocessNameFormatter extends ProcessNameFormatterHC {

	/**
	 * Source label, ending in ": ", used for TibcoPPException thrown by the field readers below.
	 */
	private static final String NameformatterName = "SubprocessNameFormatter: ";

	public SubprocessNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Any exception, including a failed String cast or a NullPointerException from a null probed
	 * object, is logged as an error, and the method returns null.
	 */
	public String getSubProcessName(InvocationData data)
	{
		try
		{
			String invokedMethodname = data.getProbeInformation()
					.getProbeIdentification().getProbeMethodName();
			if (invokedMethodname
					.equalsIgnoreCase("callProcess"))
			{
				// The String cast throws ClassCastException for a non-String argument, which the
				// catch below turns into a null result.
				Object name = data.getInvocationParameterAsObject(0);
				if (name != null)
					return (String) name;
				else
					return null;
			}

			Object objCallActivity = data.getInvocationObject();
			String name = getName(objCallActivity);
			return name;

		}
		catch (Exception e)
		{
			TibcoBWUtils.getLogger().error(e.getMessage());

		}
		return null;
	}

	private String getName(Object objCallActivity) throws TibcoPPException
	{
		// Compares only the runtime class name, so any class whose name contains
		// CallCustomProcessActivity takes the custom field accessor.
		if (objCallActivity.getClass().getName().contains(
				"CallCustomProcessActivity"))
			return getcustomprocessname(objCallActivity);
		else
			return getTWprocessname(objCallActivity);
	}


	private String getcustomprocessname(Object objCallActivity) throws TibcoPPException
	{
		String processName = null;
		try
		{
			// Reads the cached processName field of the custom call activity; any failure is
			// rethrown as TibcoPPException.
			processName = (String) TibcoReflectionCache
					.getF_CallCustomProcessActivity_processName(objCallActivity).get(objCallActivity);
		}
		catch (Exception e)
		{
			throw new TibcoPPException(NameformatterName, e.getMessage());
		}

		return processName;
	}


	private String getTWprocessname(Object objCallActivity) throws TibcoPPException
	{
		String processName = null;
		try
		{
			// Reads the processName field through the standard call-activity accessor; any failure
			// is rethrown as TibcoPPException.
			processName = (String) TibcoReflectionCache
					.getF_CallProcessActivity_processName(objCallActivity).get(objCallActivity);
		}
		catch (Exception e)
		{
			throw new TibcoPPException(NameformatterName, e.getMessage());
		}

		return processName;
	}

	private String dosubProcessNaming(InvocationData data)
	{

		String _subprocessName = null;

		_subprocessName = (String) data
				.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");

		// A missing entry, or UnKnownSubprocessName (spelled with a capital K), triggers
		// resolution; a null result returns that placeholder without storing it.
		if ((_subprocessName == null)
				|| (_subprocessName.equals("UnKnownSubprocessName")))
		{

			_subprocessName = getSubProcessName(data);
			if (_subprocessName == null)
				return "UnKnownSubprocessName";
		}

		// perform the resource safe formatting...
		_subprocessName = TibcoBWUtils.formatToBeResourceSafe(_subprocessName);

		TibcoBWUtils.getLogger().debug(
				"Found Subprocess Name: " + _subprocessName);
		// Caching the formatted name lets later formatting of this InvocationData skip reflection.
		data.put("com.dorratra.soaextension.tibcobw.SubprocessNameKey", _subprocessName);

		return _subprocessName;
	}

	@Override
	public String INameFormatter_format(String name, InvocationData data)
	{

		String _processName = null;
		// The subprocess token is replaced before the superclass handles {processname}, so a name
		// holding both tokens has both filled.
		if (name.indexOf("{subprocessname}", 0) >= 0)
		{
			_processName = dosubProcessNaming(data);
			name = StringUtils.replace(name,
					"{subprocessname}", _processName);
		}

		return super.INameFormatter_format(name, data);
	}

        @Override
        public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricName,
            InvocationData data)
        {
            // Unlike the superclass, this stores nothing in the InvocationData, and the key pairs
            // the metric name with the raw subprocess name, which may be null.
            return ABlameComponent.getArrayInstance( new Object[] { metricName, getSubProcessName(data)});
       }
}
