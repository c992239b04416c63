/*
 * Holds one dynamic directive's description in fields fixed at construction; only the inherited
 * label can change afterwards.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * A dynamic trace directive on one method: its number among the dynamic directives, the method,
 * the tracer, the resource name the metrics go under, and its status (0 permanent, 1 temporary, 2
 * plain).
 */
public class InstrumentationInfo extends AbstractInstrumentationInfo
{
	private static final long serialVersionUID = 1L;

	private final int fLineNumber;
	private final String fClassName;
	private final String fMethodName;
	/**
	 * InstrumentationInfoResult selects infos by this value.
	 */
	private final String fResourceName;
	private final String fTracerType;
	/**
	 * Stored as given, with no range check.
	 */
	private final int fStatus;

	/**
	 * Group and label come after the tracer type and are handed to the superclass; status comes
	 * last.
	 */
	public InstrumentationInfo(int lineNumber, String className, String methodName, String resourceName, String tracerType, String groupName,
		String labelName, int status)
	{
		super(groupName, labelName);
		fLineNumber = lineNumber;
		fClassName = className;
		fMethodName = methodName;
		fResourceName = resourceName;
		fTracerType = tracerType;
		fStatus = status;
	}

	public int getLineNumber()
	{
		return fLineNumber;
	}

	public String getClassName()
	{
		return fClassName;
	}

	public String getMethodName()
	{
		return fMethodName;
	}

	public String getResourceName()
	{
		return fResourceName;
	}

	public String getTracerType()
	{
		return fTracerType;
	}

	public int getStatus()
	{
		return fStatus;
	}
}
