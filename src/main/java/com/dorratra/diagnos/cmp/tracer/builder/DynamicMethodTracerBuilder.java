/*
 * Extends the base tracer builder by overriding its parameter hook, so the label, flags and caller
 * fields land after the name, threshold and mapped parameters. Everything else, from the mapping
 * lookup to validation, comes from MethodTracerBuilder.generateMethodTracer.
 */
package com.dorratra.diagnos.cmp.tracer.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Builder for labeled tracers, the kind dynamic instrumentation adds and exports. Besides the
 * name it writes "label", "temporary" and "dynamic" (these two only when true) and, for
 * conditional tracers, "callingClass" and "callingMethod".
 */
public class DynamicMethodTracerBuilder extends MethodTracerBuilder
{
	private final String fLabel;
	private final boolean fTemporary;
	private final boolean fDynamic;
	private final IClassName fCallingClass;
	private final IMethodName fCallingMethod;

	/**
	 * @param className the class the directive names; the class matcher already holds it
	 */
	public DynamicMethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, TracerGroupBuilder flag, String label, boolean temporary, boolean dynamic,
		IClassName className)
	{
		// Passes null for the calling class and method, so tracers from this constructor never get
		// callingClass or callingMethod.
		this(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, flag, label, temporary, dynamic,
			className, null, null);
	}

	public DynamicMethodTracerBuilder(String source, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
		TracerName tracerName, String nameParameter, TracerGroupBuilder flag, String label, boolean temporary, boolean dynamic,
		IClassName className, IClassName callingClass, IMethodName callingMethod)
	{
		super(source, lineNumber, classMatcher, methodMatcher, tracerName, nameParameter, flag);
		fLabel = label;
		fTemporary = temporary;
		fDynamic = dynamic;
		fCallingClass = callingClass;
		fCallingMethod = callingMethod;
	}

	/**
	 * Example: label "x", temporary true, dynamic false and no calling class add
	 * "label=x&temporary=true" after the common parameters.
	 */
	protected void appendParameters(StringBuffer parameters)
	{
		appendParameter(parameters, "label", fLabel);
		if (fTemporary)
		{
			appendParameter(parameters, "temporary", "true");
		}
		if (fDynamic)
		{
			appendParameter(parameters, "dynamic", "true");
		}
		// Each caller field is checked on its own, so one can be written without the other; the
		// class is written in its reflection form and the method as name plus signature.
		if (fCallingClass != null)
		{
			appendParameter(parameters, "callingClass", fCallingClass.getReflectionFriendlyQualifiedNameString());
		}
		if (fCallingMethod != null)
		{
			appendParameter(parameters, "callingMethod", fCallingMethod.getNameAndSignatureString());
		}
	}
}
