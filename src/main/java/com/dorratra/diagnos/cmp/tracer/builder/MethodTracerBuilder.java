/*
 * Holds what a trace directive gave until the tracer class mapping is known, then builds a
 * MethodTracer in generateMethodTracer. A builder starts either from directive values or from an
 * existing tracer. The public directive constructors all funnel into one private constructor,
 * while a builder made from an existing tracer reuses that tracer's parameters, class and
 * ordering. For a new tracer, setTracerClassMapping must run before generateMethodTracer. That
 * method then looks up the tracer class, builds the parameter string, has the mapped validator
 * check it and reads the ordering. Subclasses add parameters through the appendParameters hook.
 */
package com.dorratra.diagnos.cmp.tracer.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerClassMapping;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.diagnos.cmp.tracer.KDiagnosTracerConstants;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects what one trace directive says and, once all directives are read, turns it into a
 * MethodTracer: the tracer class, ordering and extra parameters come from the TracerClassMapping
 * under the tracer name. The tracer parameters are written as "key=value&key=value", the form
 * AttributeListing(String) reads: name first, then threshold, then the SetTracerParameter: values.
 */
public class MethodTracerBuilder
{
	/**
	 * Shared empty array for callers that need an array of builders with none in it.
	 */
	public static final MethodTracerBuilder[] kZeroLengthArray = new MethodTracerBuilder[0];

	/** Used when no SetTracerOrdering: names the tracer. */
	private static final int kDefaultTracerOrdering = 0;

	private static final String kPairSeparator = "&";
	private static final String kValueSeparator = "=";

	private final String fSource;
	private final int fLineNumber;
	/**
	 * Not final because setClassMatcher may replace it after construction.
	 */
	private IClassMatcher fClassMatcher;
	private final IMethodMatcher fMethodMatcher;
	private final TracerName fTracerName;
	private final String fNameParameter;
	private final String fThreshold;
	private final TracerGroupBuilder fFlag;
	private final boolean fNeedsParameterAccess;
	/**
	 * Null until setTracerClassMapping runs; a new builder that still has null here fails in
	 * generateMethodTracer.
	 */
	private TracerClassMapping fTracerClassMapping;

	/** Set only for a builder made from an existing MethodTracer, whose class and parameters are kept. */
	private final MethodTracer fExistingTracer;

	public MethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter)
	{
		// Every public directive constructor fills the missing threshold, flag or parameter-access
		// value with null or false and defers to the private constructor.
		this(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, null, null, false);
	}

	public MethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, TracerGroupBuilder flag)
	{
		this(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, null, flag, false);
	}

	public MethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, boolean needsParameterAccess)
	{
		this(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, null, null, needsParameterAccess);
	}

	public MethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, TracerGroupBuilder flag, boolean needsParameterAccess)
	{
		this(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, null, flag, needsParameterAccess);
	}

	public MethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, String threshold)
	{
		this(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, threshold, null, false);
	}

	public MethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, String threshold, TracerGroupBuilder flag)
	{
		this(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, threshold, flag, false);
	}

	/**
	 * The only constructor that sets the directive fields for a new tracer, and it leaves
	 * fExistingTracer null.
	 */
	private MethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, String threshold, TracerGroupBuilder flag, boolean needsParameterAccess)
	{
		fSource = source;
		fLineNumber = lineNumber;
		fClassMatcher = classMatcher;
		fMethodMatcher = methodMatcher;
		fTracerName = tracerName;
		fNameParameter = nameParameter;
		fThreshold = threshold;
		fFlag = flag;
		fNeedsParameterAccess = needsParameterAccess;
		fExistingTracer = null;
	}

	/**
	 * A builder that regenerates the given tracer. Its group is looked up again through the
	 * settings builder; its tracer class, ordering and parameters stay as they are.
	 */
	public MethodTracerBuilder(CompilerSettingsBuilder settingsBuilder, MethodTracer tracer)
	{
		// The source file, line, matchers, name and resource all come from the tracer, so the
		// rebuilt tracer points at the same directive.
		fSource = tracer.getFileName();
		fLineNumber = tracer.getLine();
		fClassMatcher = tracer.getClassMatcher();
		fMethodMatcher = tracer.getMethodMatcher();
		fTracerName = tracer.getTracerName();
		fNameParameter = tracer.getTracerResource();
		// Left null because the existing tracer's parameter string is reused as it is.
		fThreshold = null;
		// The group builder is found again through the settings builder from the tracer's group.
		fFlag = settingsBuilder.getTracerGroupBuilder(tracer.getTracerGroup());
		fNeedsParameterAccess = tracer.needsParameterAccess();
		fExistingTracer = tracer;
	}

	public IClassMatcher getClassMatcher()
	{
		return fClassMatcher;
	}

	/**
	 * Replaces the matcher the directive or existing tracer supplied; generateMethodTracer uses
	 * whichever was set last.
	 */
	public void setClassMatcher(IClassMatcher classMatcher)
	{
		fClassMatcher = classMatcher;
	}

	/** The flag the tracer depends on, or null. */
	public TracerGroupBuilder getFlag()
	{
		return fFlag;
	}

	/**
	 * Replaces any earlier mapping; only builders without an existing tracer read it.
	 */
	public void setTracerClassMapping(TracerClassMapping mapping)
	{
		fTracerClassMapping = mapping;
	}

	/**
	 * Builds the tracer. Fails if the tracer name has no SetTracerClassMapping:, or if the mapped
	 * validator rejects the parameters.
	 */
	public MethodTracer generateMethodTracer(IClassName instrumentationClass, Map tracerGroups) throws ValidationException
	{
		// No flag means the tracer is built with a null group.
		TracerGroup group = (fFlag == null) ? null : fFlag.lookupTracerGroup(tracerGroups);
		// A rebuilt tracer skips the mapping, validation and parameter steps and copies the class,
		// ordering, parameters and blame flags from the existing one.
		if (fExistingTracer != null)
		{
			return new MethodTracer(fSource, fLineNumber, instrumentationClass, group, fClassMatcher, fMethodMatcher,
				fExistingTracer.getTracerParameters(), fNeedsParameterAccess, fExistingTracer.getTracerClass(),
				fExistingTracer.getTracerOrdering(), fTracerName, fNameParameter, fExistingTracer.isNewBlame(),
				fExistingTracer.isDeclaredOldBlame(), fExistingTracer.isMaybeOldBlame());
		}

		// A missing mapping and a name the mapping doesn't know both end here, in an exception
		// naming the tracer and the directive's source:line.
		IClassName tracerClass = (fTracerClassMapping == null) ? null : fTracerClassMapping.getMapping(fTracerName);
		if (tracerClass == null)
		{
			throw new ValidationException(new FormattedLocalizableMessage(
				"Diagnos_Exception_Invalid_Settings_Tracer_Without_Mapping", fTracerName.toString(), false,
				fSource + ":" + fLineNumber, false));
		}
		// The parameters are built before validation, so the validator sees exactly the string the
		// tracer will carry.
		String parameters = generateTracerParameters();
		IMethodTracerValidator validator = fTracerClassMapping.getValidator(fTracerName);
		if (validator != null)
		{
			validator.IMethodTracerValidator_validateParameters(new AttributeListing(parameters));
		}
		// A tracer name without a SetTracerOrdering: gets ordering 0.
		int ordering = fTracerClassMapping.getTracerOrdering(fTracerName, kDefaultTracerOrdering);
		return new MethodTracer(fSource, fLineNumber, instrumentationClass, group, fClassMatcher, fMethodMatcher,
			parameters, fNeedsParameterAccess, tracerClass, ordering, fTracerName, fNameParameter, false, false, true);
	}

	/**
	 * name, then threshold if given, then the mapped SetTracerParameter: values in key order, then
	 * what subclasses add.
	 */
	private String generateTracerParameters()
	{
		StringBuffer parameters = new StringBuffer();
		appendParameter(parameters, KDiagnosTracerConstants.kNameAttribute, fNameParameter);
		// With a threshold the string so far reads name pair then threshold pair; without one, the
		// mapped values follow the name directly.
		if (fThreshold != null)
		{
			appendParameter(parameters, KDiagnosTracerConstants.kThresholdAttribute, fThreshold);
		}
		Map mapped = fTracerClassMapping.getTracerParameters(fTracerName);
		if (mapped != null)
		{
			// Copying into a TreeMap orders the mapped parameters by key whatever the mapping's
			// own order, so a mapping holding b=2 and a=1 yields ...&a=1&b=2 every time.
			for (Iterator entries = new TreeMap(mapped).entrySet().iterator(); entries.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) entries.next();
				appendParameter(parameters, (String) entry.getKey(), (String) entry.getValue());
			}
		}
		// Runs last, so subclass parameters always follow the common ones.
		appendParameters(parameters);
		return parameters.toString();
	}

	/** Hook for subclasses that add parameters after the common ones. */
	protected void appendParameters(StringBuffer parameters)
	{
	}

	protected static void appendParameter(StringBuffer parameters, String key, String value)
	{
		// Only a non-empty buffer gets a separator first: appending (a,1) to an empty buffer gives
		// a=1, then (b,2) gives a=1&b=2.
		if (parameters.length() != 0)
		{
			parameters.append(kPairSeparator);
		}
		parameters.append(key).append(kValueSeparator).append(value);
	}
}
