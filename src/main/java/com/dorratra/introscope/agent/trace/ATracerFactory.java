package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * The base of the tracer factories the agent creates from directives, by reflection through the
 * constructor (IAgent, AttributeListing, ProbeIdentification, Object). It keeps the directive's
 * parameters and fills the placeholders of the "name" parameter: {method} with the traced method's
 * name, {classname} with the simple name and {packagename} with the package of the class that holds
 * it. Other placeholders are left for the tracer.
 */
public abstract class ATracerFactory implements ITracerFactory
{
	private static final int kVersion = 1;
	private static final String kNameParameter = "name";
	private static final String kReentrancyParameter = "reentrancy";
	private static final char kAttributeSeparator = ':';

	private final IAgent fAgent;
	private final AttributeListing fParameters;
	private final ProbeIdentification fProbeIdentification;
	private final String fFormattedName;
	private final ReentrancyLevel fReentrancyLevel;

	/**
	 * For a factory made outside the agent: no agent, no parameters, no probe.
	 */
	protected ATracerFactory()
	{
		this(null, new AttributeListing(), null, null);
	}

	public ATracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		fAgent = agent;
		fParameters = parameters;
		fProbeIdentification = probeIdentification;
		fFormattedName = formatName(getNameParameter(), probeIdentification);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kInstance);
	}

	private static String formatName(String name, ProbeIdentification probe)
	{
		if (name == null || probe == null)
			return name;
		String className = probe.getProbeClassName();
		int dot = className.lastIndexOf('.');
		name = StringUtils.replace(name, "{method}", probe.getProbeMethodName());
		name = StringUtils.replace(name, "{classname}", className.substring(dot + 1));
		return StringUtils.replace(name, "{packagename}", (dot == -1) ? "" : className.substring(0, dot));
	}

	public int ITracerFactory_getVersion()
	{
		return kVersion;
	}

	/**
	 * Set by the "reentrancy" parameter ("none" or "instance"), else kInstance.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * The level the "reentrancy" parameter names, or defaultLevel if it names none.
	 */
	protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel)
	{
		ReentrancyLevel level = ReentrancyLevel.forName(getParameter(kReentrancyParameter));
		return (level == null) ? defaultLevel : level;
	}

	protected IAgent getAgent()
	{
		return fAgent;
	}

	protected IModuleFeedbackChannel getModuleFeedback()
	{
		return fAgent.IAgent_getModuleFeedback();
	}

	protected DataAccumulatorFactory getDataAccumulatorFactory()
	{
		return fAgent.IAgent_getDataAccumulatorFactory();
	}

	protected ComponentTracer getComponentTracer()
	{
		return fAgent.IAgent_getComponentTracer();
	}

	protected ProbeIdentification getProbeIdentification()
	{
		return fProbeIdentification;
	}

	/**
	 * The directive's value for key, or null.
	 */
	protected String getParameter(String key)
	{
		return fParameters.get(key);
	}

	/**
	 * The value of key as an int; defaultValue if it is absent or not a number.
	 */
	protected int getIntegerParameter(String key, int defaultValue)
	{
		String value = getParameter(key);
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * The "name" parameter as the directive gives it.
	 */
	protected String getNameParameter()
	{
		return getParameter(kNameParameter);
	}

	/**
	 * The "name" parameter with the probe's placeholders filled.
	 */
	protected String getFormattedName()
	{
		return fFormattedName;
	}

	/**
	 * The metric name for this call. The placeholders the agent knows depend on the probe alone,
	 * so this is getFormattedName().
	 */
	protected String formatParameterizedName(InvocationData data)
	{
		return fFormattedName;
	}

	/**
	 * The resource of the metric name for this call: the name up to its last ':', or all of it.
	 */
	protected String formatParameterizedResource(InvocationData data)
	{
		String name = formatParameterizedName(data);
		if (name == null)
			return null;
		int colon = name.lastIndexOf(kAttributeSeparator);
		return (colon == -1) ? name : name.substring(0, colon);
	}
}
