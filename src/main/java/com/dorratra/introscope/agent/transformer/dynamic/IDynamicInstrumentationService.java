/*
 * Declares the operations behind the Enterprise Manager's dynamic instrumentation. Directives are
 * added, removed, labelled and made permanent per class and method, and read back per method or
 * per label. Tracer groups are switched on and off and made permanent in the same way. Each
 * operation answers with a result bean (InstrumentationInfoResult, GroupInstrumentationInfoResult
 * or MethodCallsResult), so callers read the outcome from that bean. Adding and removing take
 * optional calling class and method names, and removal can cover a whole class tree through
 * isWholeTree.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Dynamic instrumentation as the Enterprise Manager sees it: the trace directives and tracer group
 * switches added in the running agent, each with a status (0 permanent, 1 temporary, 2 plain), and
 * whether the service is on. Each change redefines the classes it touches.
 */
public interface IDynamicInstrumentationService
{
	/**
	 * A plain on/off answer, whereas isActive answers with a result bean.
	 */
	public boolean isEnabled();

	/**
	 * @return -1 when the service has no status of its own; bit 0x100 while it redefines classes
	 */
	public int getDynamicInstrumentationStatusCode(boolean forceRecomputation);

	/**
	 * Sends the status again, as when the agent's name changes.
	 */
	public void forceBroadcast();

	public DynamicInstrumentationResult isActive();

	/**
	 * @param directiveType 0 plain, 3 inheriting, 4 conditional, 5 conditional and inheriting
	 */
	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName, String resourceName, String tracerType,
		String groupName, int status, int directiveType, IClassName callingClassName, IMethodName callingMethodName);

	/**
	 * Like the overload above, but also takes the label the directive is filed under. Labels are
	 * what getInstrumentationInfoByLabel, assignLabel and makePermanent work with.
	 */
	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName, String labelName, String resourceName,
		String tracerType, String groupName, int status, int directiveType, IClassName callingClassName, IMethodName callingMethodName);

	/**
	 * Removes the method's directives that match the non-null resource name, tracer type and group.
	 */
	public InstrumentationInfoResult removeInstrumentation(IClassName className, IMethodName methodName, String resourceName, String tracerType,
		String groupName, boolean isWholeTree);

	/**
	 * Picks the one directive by lineNumber together with the class and method.
	 */
	public InstrumentationInfoResult removeTemporaryInstrumentation(int lineNumber, IClassName className, IMethodName methodName);

	public InstrumentationInfoResult getInstrumentationInfo(IClassName className, IMethodName methodName, boolean permanentOnly);

	/**
	 * @param labelName null for every label
	 */
	public InstrumentationInfoResult getInstrumentationInfoByLabel(String labelName, boolean permanentOnly);

	public InstrumentationInfoResult assignLabel(IClassName className, IMethodName methodName, String labelName, String resourceName,
		String tracerType, String groupName);

	/**
	 * Acts on every directive of the label at once.
	 */
	public InstrumentationInfoResult makePermanent(String labelName);

	/**
	 * The method whose calls are listed is named either by resource name here or by class and
	 * method in the overload below.
	 */
	public MethodCallsResult getMethodCalls(String resourceName);

	public MethodCallsResult getMethodCalls(IClassName className, IMethodName methodName);

	public GroupInstrumentationInfoResult getGroupsDirectives();

	public GroupInstrumentationInfoResult makePermanentGroupDirectives();

	/**
	 * isEnabled is a primitive here, while setGroupDirectiveWithoutBusy takes a Boolean, so only
	 * that variant can be passed null.
	 */
	public GroupInstrumentationInfoResult setGroupDirective(String groupName, boolean isEnabled, int status);

	/**
	 * As setGroupDirective, for a caller that has already checked the agent is not busy.
	 */
	public GroupInstrumentationInfoResult setGroupDirectiveWithoutBusy(String groupName, Boolean isEnabled, int status);

	/**
	 * The name the dynamic directives are kept under: the agent's name.
	 */
	public void setRepositoryName(String name);

	/**
	 * Delivers the directive lines of the label (null for all) to the listener.
	 */
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String labelName, boolean permanentOnly);
}
