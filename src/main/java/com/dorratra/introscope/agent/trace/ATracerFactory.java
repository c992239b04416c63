/*
 * Holds a tracer factory's agent and directive parameters and builds the metric name each call
 * reports under. The constructor fills the probe placeholders once into fFormattedName and picks
 * the name formatters. It takes the single formatter the profile names for the concrete tracer
 * class if there is one; otherwise it uses the agent's nameformatter plugins, built once per agent
 * and shared through a static weak map. On each call, formatParameterizedName runs the fixed name
 * through those formatters, and formatParameterizedResource cuts the attribute off the result.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.dorratra.util.StringUtils;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

/**
 * The base of the tracer factories the agent creates from directives, by reflection through the
 * constructor (IAgent, AttributeListing, ProbeIdentification, Object). It keeps the directive's
 * parameters and fills the placeholders of the "name" parameter: {method} with the traced method's
 * name, {classname} with the simple name and {packagename} with the package of the class that holds
 * it. Other placeholders are filled, call by call, by the name formatters the profile names as
 * "nameformatter" plugins (introscope.agent.extensions.plugins.nameformatter=&lt;classes&gt;), in that
 * order, each only on names holding a placeholder the profile names for it, if it names any; what
 * they leave is left for the tracer.
 */
public abstract class ATracerFactory implements ITracerFactory
{
	private static final int kVersion = 1;
	private static final String kNameParameter = "name";
	private static final String kReentrancyParameter = "reentrancy";
	/**
	 * Separates resource from attribute in a metric name (resource:attribute); only the last one
	 * in the name counts.
	 */
	private static final char kAttributeSeparator = ':';

	private final IAgent fAgent;
	private final AttributeListing fParameters;
	private final ProbeIdentification fProbeIdentification;
	/**
	 * Computed once in the constructor; it is null when the directive has no "name" parameter, and
	 * then every per-call name is null too.
	 */
	private final String fFormattedName;
	private final ReentrancyLevel fReentrancyLevel;
	/**
	 * Never null: an empty array stands for no formatters, so the loop in formatParameterizedName
	 * then does nothing.
	 */
	private final INameFormatter[] fNameFormatters;

	private static final String kNameFormatterPluginType = "nameformatter";
	private static final String kNameFormatterPropertyPrefix = "introscope.agent.nameformatter.";
	private static final String kNameFormatterPlaceholdersPrefix = "introscope.agent.nameformatter.placeholders.";
	/** The name formatters of each agent, made once. */
	private static final Map<IAgent, INameFormatter[]> sNameFormatters = new WeakHashMap<IAgent, INameFormatter[]>();

	/**
	 * For a factory made outside the agent: no agent, no parameters, no probe.
	 */
	protected ATracerFactory()
	{
		// An empty listing is passed rather than null so the parameter getters have an object to
		// read; with a null probe, formatName leaves the name as it is.
		this(null, new AttributeListing(), null, null);
	}

	public ATracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		fAgent = agent;
		fParameters = parameters;
		fProbeIdentification = probeIdentification;
		// These calls run inside the constructor, before any subclass field is set, so overrides
		// of getNameParameter, getParameter or calculateReentrancyLevel must not rely on subclass
		// state.
		fFormattedName = formatName(getNameParameter(), probeIdentification);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kInstance);
		IndexedProperties properties = (agent == null) ? null : agent.IAgent_getIndexedProperties();
		// The key ends in getClass().getName(), so it matches the concrete class exactly and does
		// not carry over to subclasses of that class.
		String formatterName = (properties == null) ? null : properties.getTrimmedProperty(kNameFormatterPropertyPrefix + getClass().getName());
		fNameFormatters = (formatterName == null) ? getNameFormatters(agent) : createNameFormatter(agent, formatterName);
	}

	/**
	 * The one name formatter the profile names for the tracers of a class,
	 * introscope.agent.nameformatter.&lt;tracer class&gt;=&lt;formatter class&gt;, in place of the
	 * nameformatter plugins (for formatters that each fill all of the same placeholders, some with
	 * "unknown"); none where it cannot be made.
	 */
	private INameFormatter[] createNameFormatter(IAgent agent, String className)
	{
		try
		{
			// Loaded through the tracer class's own loader; the class must have a public (IAgent)
			// constructor, and unlike the plugins there is no no-argument fallback.
			return new INameFormatter[] { (INameFormatter) Class.forName(className, true, getClass().getClassLoader())
				.getConstructor(IAgent.class).newInstance(agent) };
		}
		catch (Throwable e)
		{
			// Any failure, including a class that is not an INameFormatter, leaves this factory
			// with no formatters, so its names keep their unfilled placeholders.
			if (agent != null)
				agent.IAgent_getModuleFeedback().error("Cannot create the name formatter " + className, e); // $NON-NLS-1$
			return new INameFormatter[0];
		}
	}

	/**
	 * The agent's name formatters, each made with its (IAgent) constructor, else its no-argument one;
	 * one that cannot be made is reported and left out.
	 */
	private static INameFormatter[] getNameFormatters(IAgent agent)
	{
		// Without an agent or extension administrator there are no plugins; this empty result is
		// not cached.
		if (agent == null || agent.IAgent_getExtensionAdministrator() == null)
			return new INameFormatter[0];
		// The lock ensures the plugins are instantiated once per agent even when factories are
		// constructed on several threads at once.
		synchronized (sNameFormatters)
		{
			INameFormatter[] formatters = sNameFormatters.get(agent);
			if (formatters != null)
				return formatters;
			List<INameFormatter> list = new ArrayList<INameFormatter>();
			// The order the plugins come back in is the order the formatters later run in.
			for (IPlugin plugin : agent.IAgent_getExtensionAdministrator().getAgentPluginsByType(kNameFormatterPluginType))
			{
				try
				{
					// Each plugin class is loaded from its own extension's class loader, not the
					// tracer's.
					Class<?> type = Class.forName(plugin.IPlugin_getEntryPointClassName(), true,
						plugin.IPlugin_getOwningExtension().IExtension_getClassLoader());
					Object formatter;
					try
					{
						Constructor<?> constructor = type.getConstructor(IAgent.class);
						formatter = constructor.newInstance(agent);
					}
					catch (NoSuchMethodException e)
					{
						// Used for formatters that have only a public no-argument constructor; a
						// failure here falls to the outer catch, and the plugin is reported and
						// skipped.
						formatter = type.newInstance();
					}
					String placeholders = (agent.IAgent_getIndexedProperties() == null) ? null
						: agent.IAgent_getIndexedProperties().getTrimmedProperty(kNameFormatterPlaceholdersPrefix + type.getName());
					// The list is split on commas, with the whitespace around them dropped, so
					// "{a} , {b}" gives {a} and {b}. An absent or empty value leaves the formatter
					// unwrapped, and it then sees every name.
					list.add((placeholders == null || placeholders.length() == 0) ? (INameFormatter) formatter
						: new PlaceholderNameFormatter((INameFormatter) formatter, placeholders.split("\\s*,\\s*")));
				}
				catch (Throwable e)
				{
					agent.IAgent_getModuleFeedback().error("Cannot create the name formatter " + plugin.IPlugin_getName(), e); // $NON-NLS-1$
				}
			}
			// Cached even when empty, so plugins that failed are not retried for this agent; the
			// weak key lets the entry go once the agent is no longer referenced elsewhere.
			formatters = list.toArray(new INameFormatter[list.size()]);
			sNameFormatters.put(agent, formatters);
			return formatters;
		}
	}

	/**
	 * A nameformatter plugin for which the profile names the placeholders it fills,
	 * introscope.agent.nameformatter.placeholders.&lt;formatter class&gt;={a},{b}: it is given only
	 * the names that hold one of them.
	 */
	private static final class PlaceholderNameFormatter implements INameFormatter
	{
		private final INameFormatter fFormatter;
		private final String[] fPlaceholders;

		PlaceholderNameFormatter(INameFormatter formatter, String[] placeholders)
		{
			fFormatter = formatter;
			fPlaceholders = placeholders;
		}

		public String INameFormatter_format(String name, InvocationData data)
		{
			// A plain substring test: the first listed placeholder found anywhere in the name is
			// enough to call the wrapped formatter once.
			for (String placeholder : fPlaceholders)
				if (name.indexOf(placeholder) != -1)
					return fFormatter.INameFormatter_format(name, data);
			return name;
		}
	}

	private static String formatName(String name, ProbeIdentification probe)
	{
		if (name == null || probe == null)
			return name;
		String className = probe.getProbeClassName();
		// dot is -1 for a class in the default package; then substring(dot + 1) gives the whole
		// name and the package becomes empty.
		int dot = className.lastIndexOf('.');
		// For probe class com.x.Foo and method bar, "{packagename}|{classname}.{method}" becomes
		// "com.x|Foo.bar".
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
		// A null from forName, as when there is no reentrancy parameter, falls back to
		// defaultLevel.
		ReentrancyLevel level = ReentrancyLevel.forName(getParameter(kReentrancyParameter));
		return (level == null) ? defaultLevel : level;
	}

	protected IAgent getAgent()
	{
		return fAgent;
	}

	/**
	 * This getter and the two after it need a non-null agent; the no-argument constructor leaves
	 * fAgent null.
	 */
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
			// Whitespace around the number is allowed, so " 42 " gives 42; "4.2" or a value
			// outside the int range gives defaultValue.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * The value of key as a boolean ("true" or "false" in any case); defaultValue otherwise.
	 */
	protected boolean calculateBooleanParameter(String key, boolean defaultValue)
	{
		String value = getParameter(key);
		// Any other value, such as "yes" or an empty string, falls back to defaultValue.
		if (value != null && value.trim().equalsIgnoreCase("true"))
			return true;
		if (value != null && value.trim().equalsIgnoreCase("false"))
			return false;
		return defaultValue;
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
	 * The metric name for this call: getFormattedName() with the placeholders it still has passed
	 * through the agent's name formatters.
	 */
	protected String formatParameterizedName(InvocationData data)
	{
		String name = fFormattedName;
		if (name == null)
			return null;
		// The formatters fill the resource: an attribute after the last ':' that holds no
		// placeholder is kept out of their reach and put back after them.
		String attribute = "";
		int colon = name.lastIndexOf(kAttributeSeparator);
		// Example: in "Backends|{db}:Errors" nothing after the last ':' opens a placeholder, so
		// ":Errors" is set aside. The formatters see "Backends|{db}" and may return
		// "Backends|orders", which gives "Backends|orders:Errors". "Backends|{db}:{attr}" is
		// passed whole.
		if (colon != -1 && name.indexOf('{', colon) == -1)
		{
			attribute = name.substring(colon);
			name = name.substring(0, colon);
		}
		// The formatters run in order, and the loop stops once no '{' remains or one returns null;
		// a null from any formatter makes the whole result null.
		for (int i = 0; i < fNameFormatters.length && name != null && name.indexOf('{') != -1; i++)
			name = fNameFormatters[i].INameFormatter_format(name, data);
		return (name == null) ? null : name + attribute;
	}

	/**
	 * The resource of the metric name for this call: the name up to its last ':', or all of it.
	 */
	protected String formatParameterizedResource(InvocationData data)
	{
		String name = formatParameterizedName(data);
		if (name == null)
			return null;
		// The name is cut at the last ':' of the finished name, so an attribute a formatter
		// produced is removed as well; "A|B:Count" gives "A|B".
		int colon = name.lastIndexOf(kAttributeSeparator);
		return (colon == -1) ? name : name.substring(0, colon);
	}
}
