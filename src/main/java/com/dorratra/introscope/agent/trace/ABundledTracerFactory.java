/*
 * Looks up, once per instance at construction, a formatter class named in the agent's properties
 * under a key ending in the concrete factory's class name, and builds it reflectively with the
 * agent. Subclasses read the result through getCustomNameFormatter. The protected no-argument
 * constructor skips the lookup and leaves no formatter.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

/**
 * A tracer factory that may carry its own name formatter: the one the profile names for its class,
 * introscope.agent.nameformatter.&lt;tracer class&gt;=&lt;formatter class&gt;.
 */
public abstract class ABundledTracerFactory extends ATracerFactory
{
	private static final String kNameFormatterPropertyPrefix = "introscope.agent.nameformatter.";

	private final INameFormatter fCustomNameFormatter;

	protected ABundledTracerFactory()
	{
		fCustomNameFormatter = null;
	}

	public ABundledTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fCustomNameFormatter = createCustomNameFormatter(agent);
	}

	/**
	 * The formatter the profile names for this tracer's class, made with its (IAgent) constructor;
	 * null when none is named or it cannot be made.
	 */
	protected INameFormatter getCustomNameFormatter()
	{
		return fCustomNameFormatter;
	}

	private INameFormatter createCustomNameFormatter(IAgent agent)
	{
		IndexedProperties properties = (agent == null) ? null : agent.IAgent_getIndexedProperties();
		// Keyed by getClass(), the runtime subclass, so each concrete factory has its own entry.
		String className = (properties == null) ? null : properties.getTrimmedProperty(kNameFormatterPropertyPrefix + getClass().getName());
		if (className == null)
			return null;
		try
		{
			// Loaded and initialized through this class's loader; the formatter needs a public
			// constructor that takes an IAgent.
			return (INameFormatter) Class.forName(className, true, getClass().getClassLoader()).getConstructor(IAgent.class).newInstance(agent);
		}
		catch (Throwable e)
		{
			// agent is non-null here, because a class name is only found through it. Any failure,
			// such as a missing class, a wrong type or a throwing constructor, is logged and
			// yields no formatter.
			agent.IAgent_getModuleFeedback().error("Cannot create the name formatter " + className, e); // $NON-NLS-1$
			return null;
		}
	}
}
