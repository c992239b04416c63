/*
 * Keeps the trace directives and group switches added at run time and turns them into directive
 * lines on request. Adding or removing a directive edits fEntries under the object's lock, then,
 * outside the lock, asks the transformer to redefine the class, or the class tree for directive
 * type 3, with fBusy raised meanwhile. getPbdLines and getPermanentLabels feed the directives
 * service. Labels and status 0 mark what is permanent; assignLabel and makePermanent change them
 * in place without redefining anything.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The agent's dynamic instrumentation service: on when the profile sets
 * introscope.autoprobe.dynamicinstrument.enabled. It keeps the directives added in the running
 * agent as directive lines, which the dynamic directives service hands to the AutoProbe transformer
 * with the static ones, and has the transformer reload its directives and redefine the classes a
 * change touches. Conditional directives (on a calling method) are refused.
 */
public class ADynamicInstrumentationService implements IDynamicInstrumentationService
{
	/**
	 * Read from the agent's properties on every call, defaulting to false.
	 */
	public static final String kEnabledProperty = "introscope.autoprobe.dynamicinstrument.enabled";

	static final String kDynamicTracer = "DynamicBlamePointTracer";

	/**
	 * Placed first in every non-empty directive list, so the default tracer name used by added
	 * directives has a mapping wherever the lines are loaded.
	 */
	private static final String kTracerMapping = "SetTracerClassMapping: " + kDynamicTracer
		+ " com.dorratra.introscope.agent.trace.BlamePointTracer com.dorratra.introscope.probebuilder.validate.ResourceNameValidator";

	/**
	 * The label under which permanent group switches are reported and filed.
	 */
	private static final String kGroupsLabel = "Groups";

	/** Logs each redefinition, and each one the JVM refuses, through the feedback channel. */
	private final IClassRedefinitionCallback fLogOnly = new IClassRedefinitionCallback()
	{
		public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream)
		{
			fFeedback.debug("Class " + redefinedClass.getName() + " redefined"); // $NON-NLS-1$
		}

		public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream)
		{
			fFeedback.warn("Class " + candidate.getName() + " cannot be redefined: " + exception.getCause()); // $NON-NLS-1$
			fFeedback.debug(exception);
		}
	};

	/**
	 * A trace directive with its directive type.
	 */
	private static final class Entry
	{
		final InstrumentationInfo fInfo;
		final int fDirectiveType;

		Entry(InstrumentationInfo info, int directiveType)
		{
			fInfo = info;
			fDirectiveType = directiveType;
		}
	}

	private final IAgent fAgent;
	private final IDynamicInstrumentationTransformer fTransformer;
	private final IModuleFeedbackChannel fFeedback;

	/**
	 * Kept in order of addition; relabelling and making permanent replace an entry in place, so it
	 * keeps its position and line number.
	 */
	private final List fEntries = new ArrayList();
	/** Group name to Boolean[] {enabled, permanent}. */
	private final Map fGroups = new LinkedHashMap();
	/**
	 * Handed out under the lock and never reused, so a line number identifies one directive: after
	 * two adds and a removal, the next number is 3, not 2.
	 */
	private int fNextLineNumber = 1;
	/**
	 * Volatile because getDynamicInstrumentationStatusCode reads it without the lock while a
	 * redefinition runs on another thread.
	 */
	private volatile boolean fBusy;
	private String fRepositoryName;

	public ADynamicInstrumentationService(IAgent agent, IDynamicInstrumentationTransformer transformer, IModuleFeedbackChannel feedback)
	{
		fAgent = agent;
		fTransformer = transformer;
		fFeedback = feedback;
	}

	public boolean isEnabled()
	{
		return fAgent.IAgent_getIndexedProperties().getBooleanProperty(kEnabledProperty, false);
	}

	public int getDynamicInstrumentationStatusCode(boolean forceRecomputation)
	{
		// Returns 0x101 while redefine or setGroupDirective is running, -1 otherwise.
		return fBusy ? 0x101 : -1;
	}

	public void forceBroadcast()
	{
		// Logs the transformer's recomputed status code with the name set by setRepositoryName.
		fFeedback.info("Dynamic instrumentation status of " + fRepositoryName + ": " + fTransformer.getDynamicInstrumentationStatusCode(true)); // $NON-NLS-1$
	}

	public DynamicInstrumentationResult isActive()
	{
		// Being active needs both the property and a delegate on the transformer.
		if (isEnabled() && fTransformer.getClassRedefinitionDelegate() != null)
			return new DynamicInstrumentationResult(0).setVerboseCause("Dynamic instrumentation is active"); // $NON-NLS-1$
		return new DynamicInstrumentationResult(112).setVerboseCause("Dynamic instrumentation is not active"); // $NON-NLS-1$
	}

	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName, String resourceName, String tracerType,
		String groupName, int status, int directiveType, IClassName callingClassName, IMethodName callingMethodName)
	{
		return addInstrumentation(className, methodName, null, resourceName, tracerType, groupName, status, directiveType, callingClassName,
			callingMethodName);
	}

	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName, String labelName, String resourceName,
		String tracerType, String groupName, int status, int directiveType, IClassName callingClassName, IMethodName callingMethodName)
	{
		// Only types 0 and 3 are accepted; type 3 is redefined over the class tree and written as
		// flagged lines in addLines.
		if (directiveType != 0 && directiveType != 3)
			return (InstrumentationInfoResult) new InstrumentationInfoResult(107).setVerboseCause("Conditional instrumentation is not supported"); // $NON-NLS-1$
		// Resource names are written between double quotes in the directive line, so a null name
		// or one containing a quote is refused.
		if (resourceName == null || resourceName.indexOf('"') >= 0)
			return (InstrumentationInfoResult) new InstrumentationInfoResult(114).setVerboseCause("Invalid resource name: " + resourceName); // $NON-NLS-1$
		Entry entry;
		synchronized (this)
		{
			// A null tracer type falls back to the dynamic tracer, which kTracerMapping defines.
			entry = new Entry(new InstrumentationInfo(fNextLineNumber++, className.getReflectionFriendlyQualifiedNameString(),
				methodName.getNameAndSignatureString(), resourceName, tracerType == null ? kDynamicTracer : tracerType, groupName, labelName, status),
				directiveType);
			// The entry is added before redefining so getPbdLines already includes it; the lock is
			// released first so the redefinition does not block other calls.
			fEntries.add(entry);
		}
		// On failure the entry is withdrawn and the class redefined again without it; the second
		// result is not checked.
		if (!redefine(className, directiveType == 3))
		{
			synchronized (this)
			{
				fEntries.remove(entry);
			}
			redefine(className, directiveType == 3);
			return (InstrumentationInfoResult) new InstrumentationInfoResult(101).setVerboseCause("Cannot redefine " + className); // $NON-NLS-1$
		}
		InstrumentationInfoResult result = new InstrumentationInfoResult(0);
		result.getInstrumentationInfos().add(entry.fInfo);
		return result;
	}

	public InstrumentationInfoResult removeInstrumentation(IClassName className, IMethodName methodName, String resourceName, String tracerType,
		String groupName, boolean isWholeTree)
	{
		List removed = new ArrayList();
		boolean tree = false;
		synchronized (this)
		{
			for (Iterator i = fEntries.iterator(); i.hasNext();)
			{
				Entry entry = (Entry) i.next();
				InstrumentationInfo info = entry.fInfo;
				if (isOf(info, className, methodName) && matches(resourceName, info.getResourceName())
					&& matches(tracerType, info.getTracerType()) && matches(groupName, info.getGroupName()))
				{
					i.remove();
					// Every entry matching the class and method is removed; a null resource,
					// tracer or group matches any value.
					removed.add(info);
					// The tree is redefined only if some removed entry was of type 3 and the
					// caller asked for the whole tree.
					tree |= entry.fDirectiveType == 3;
				}
			}
		}
		return afterRemoval(removed, className, tree && isWholeTree);
	}

	public InstrumentationInfoResult removeTemporaryInstrumentation(int lineNumber, IClassName className, IMethodName methodName)
	{
		List removed = new ArrayList();
		boolean tree = false;
		synchronized (this)
		{
			for (Iterator i = fEntries.iterator(); i.hasNext();)
			{
				Entry entry = (Entry) i.next();
				// Line numbers are unique, so at most one entry matches; a type 3 match makes the
				// redefinition cover the tree.
				if (entry.fInfo.getLineNumber() == lineNumber && isOf(entry.fInfo, className, methodName))
				{
					i.remove();
					removed.add(entry.fInfo);
					tree = entry.fDirectiveType == 3;
				}
			}
		}
		return afterRemoval(removed, className, tree);
	}

	public synchronized InstrumentationInfoResult getInstrumentationInfo(IClassName className, IMethodName methodName, boolean permanentOnly)
	{
		InstrumentationInfoResult result = new InstrumentationInfoResult(0);
		for (Iterator i = fEntries.iterator(); i.hasNext();)
		{
			InstrumentationInfo info = ((Entry) i.next()).fInfo;
			// Permanent here means status 0.
			if (isOf(info, className, methodName) && (!permanentOnly || info.getStatus() == 0))
				result.getInstrumentationInfos().add(info);
		}
		return result;
	}

	public synchronized InstrumentationInfoResult getInstrumentationInfoByLabel(String labelName, boolean permanentOnly)
	{
		InstrumentationInfoResult result = new InstrumentationInfoResult(0);
		for (Iterator i = fEntries.iterator(); i.hasNext();)
		{
			InstrumentationInfo info = ((Entry) i.next()).fInfo;
			// A null label returns every entry.
			if (matches(labelName, info.getLabelName()) && (!permanentOnly || info.getStatus() == 0))
				result.getInstrumentationInfos().add(info);
		}
		return result;
	}

	public synchronized InstrumentationInfoResult assignLabel(IClassName className, IMethodName methodName, String labelName, String resourceName,
		String tracerType, String groupName)
	{
		InstrumentationInfoResult result = new InstrumentationInfoResult(0);
		for (int i = 0; i < fEntries.size(); i++)
		{
			Entry entry = (Entry) fEntries.get(i);
			InstrumentationInfo info = entry.fInfo;
			if (isOf(info, className, methodName) && matches(resourceName, info.getResourceName()) && matches(tracerType, info.getTracerType())
				&& matches(groupName, info.getGroupName()))
			{
				// the old label is reported too, so that its file is rewritten without the entry
				if (info.getLabelName() != null)
					result.getInstrumentationInfos().add(info);
				// The replacement keeps line number, status and directive type and changes only
				// the label; a null labelName clears it.
				Entry relabelled = new Entry(new InstrumentationInfo(info.getLineNumber(), info.getClassName(), info.getMethodName(),
					info.getResourceName(), info.getTracerType(), info.getGroupName(), labelName, info.getStatus()), entry.fDirectiveType);
				fEntries.set(i, relabelled);
				result.getInstrumentationInfos().add(relabelled.fInfo);
			}
		}
		return result;
	}

	public synchronized InstrumentationInfoResult makePermanent(String labelName)
	{
		InstrumentationInfoResult result = new InstrumentationInfoResult(0);
		for (int i = 0; i < fEntries.size(); i++)
		{
			Entry entry = (Entry) fEntries.get(i);
			InstrumentationInfo info = entry.fInfo;
			// labelName must not be null. Every entry with that label becomes status 0 in place.
			if (labelName.equals(info.getLabelName()))
			{
				Entry permanent = new Entry(new InstrumentationInfo(info.getLineNumber(), info.getClassName(), info.getMethodName(),
					info.getResourceName(), info.getTracerType(), info.getGroupName(), labelName, 0), entry.fDirectiveType);
				fEntries.set(i, permanent);
				result.getInstrumentationInfos().add(permanent.fInfo);
			}
		}
		return result;
	}

	/**
	 * Listing the calls a method makes needs its code read, which this agent does not do.
	 */
	public MethodCallsResult getMethodCalls(String resourceName)
	{
		// Every request gets result code 107.
		return (MethodCallsResult) new MethodCallsResult(107).setVerboseCause("Method calls are not listed by this agent"); // $NON-NLS-1$
	}

	public MethodCallsResult getMethodCalls(IClassName className, IMethodName methodName)
	{
		// Joins the two names' string forms with a dot and gets the same refusal.
		return getMethodCalls(className + "." + methodName); // $NON-NLS-1$
	}

	public synchronized GroupInstrumentationInfoResult getGroupsDirectives()
	{
		GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult(0);
		// Group line numbers count from 1 in the order groups were first set and are recomputed on
		// every call, so they are not entry line numbers.
		int line = 0;
		for (Iterator i = fGroups.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry group = (Map.Entry) i.next();
			Boolean[] state = (Boolean[]) group.getValue();
			boolean permanent = state[1].booleanValue();
			result.addGroupIntrumentationInfo(++line, (String) group.getKey(), state[0].booleanValue(), false, permanent,
				permanent ? kGroupsLabel : null, true, permanent);
		}
		return result;
	}

	public GroupInstrumentationInfoResult makePermanentGroupDirectives()
	{
		synchronized (this)
		{
			for (Iterator i = fGroups.values().iterator(); i.hasNext();)
				((Boolean[]) i.next())[1] = Boolean.TRUE;
		}
		return getGroupsDirectives();
	}

	public GroupInstrumentationInfoResult setGroupDirective(String groupName, boolean isEnabled, int status)
	{
		synchronized (this)
		{
			// Replaces any earlier state of the group; status 0 makes it permanent.
			fGroups.put(groupName, new Boolean[] {Boolean.valueOf(isEnabled), Boolean.valueOf(status == 0)});
		}
		fBusy = true;
		try
		{
			// The transformer must also implement IGroupInstrumentationService, or this cast
			// throws. The stored state is kept even when the redefinition fails.
			if (!((IGroupInstrumentationService) fTransformer).redefineGroup(null, groupName, fLogOnly))
				return (GroupInstrumentationInfoResult) new GroupInstrumentationInfoResult(101).setVerboseCause("Cannot redefine group " + groupName); // $NON-NLS-1$
		}
		finally
		{
			fBusy = false;
		}
		return getGroupsDirectives();
	}

	public GroupInstrumentationInfoResult setGroupDirectiveWithoutBusy(String groupName, Boolean isEnabled, int status)
	{
		// isEnabled is unboxed, so it must not be null; everything else runs through
		// setGroupDirective.
		return setGroupDirective(groupName, isEnabled.booleanValue(), status);
	}

	public void setRepositoryName(String name)
	{
		fRepositoryName = name;
	}

	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String labelName, boolean permanentOnly)
	{
		fTransformer.getDynamicInstrumentationPBD(listener, labelName, permanentOnly);
	}

	/**
	 * The directive lines of the label (null for every label), only the permanent ones if asked;
	 * empty when there are none.
	 */
	public synchronized List getPbdLines(String labelName, boolean permanentOnly)
	{
		List lines = new ArrayList();
		for (Iterator i = fEntries.iterator(); i.hasNext();)
		{
			Entry entry = (Entry) i.next();
			// Entry lines come first, in entry order, followed by the group switches.
			if (matches(labelName, entry.fInfo.getLabelName()) && (!permanentOnly || entry.fInfo.getStatus() == 0))
				addLines(entry, lines);
		}
		for (Iterator i = fGroups.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry group = (Map.Entry) i.next();
			Boolean[] state = (Boolean[]) group.getValue();
			boolean permanent = state[1].booleanValue();
			// With a null label every group is written, with the Groups label only permanent
			// groups, and with any other label none; permanentOnly drops non-permanent groups in
			// every case.
			if ((labelName == null || (permanent && labelName.equals(kGroupsLabel))) && (!permanentOnly || permanent))
				lines.add((state[0].booleanValue() ? "TurnOn: " : "TurnOff: ") + group.getKey()); // $NON-NLS-1$
		}
		if (!lines.isEmpty())
			lines.add(0, kTracerMapping);
		return lines;
	}

	/**
	 * The directive lines of the one directive of that number; empty when there is none.
	 */
	public synchronized List getPbdLines(int lineNumber)
	{
		List lines = new ArrayList();
		for (Iterator i = fEntries.iterator(); i.hasNext();)
		{
			Entry entry = (Entry) i.next();
			if (entry.fInfo.getLineNumber() == lineNumber)
			{
				// The mapping line precedes the entry's lines; since line numbers are unique, it
				// is added at most once.
				lines.add(kTracerMapping);
				addLines(entry, lines);
			}
		}
		return lines;
	}

	/**
	 * The labels whose permanent directives this service holds; their files are not read again.
	 */
	public synchronized Set getPermanentLabels()
	{
		Set labels = new HashSet();
		for (Iterator i = fEntries.iterator(); i.hasNext();)
		{
			InstrumentationInfo info = ((Entry) i.next()).fInfo;
			// Only labelled permanent entries count, and Groups is added when any group is
			// permanent, so the directives service skips those label files and takes their lines
			// from here.
			if (info.getStatus() == 0 && info.getLabelName() != null)
				labels.add(info.getLabelName());
		}
		for (Iterator i = fGroups.values().iterator(); i.hasNext();)
		{
			if (((Boolean[]) i.next())[1].booleanValue())
				labels.add(kGroupsLabel);
		}
		return labels;
	}

	private static void addLines(Entry entry, List lines)
	{
		InstrumentationInfo info = entry.fInfo;
		// The resource name is quoted; the method name and tracer type are written as stored.
		String trace = info.getMethodName() + " " + info.getTracerType() + " \"" + info.getResourceName() + "\""; // $NON-NLS-1$
		if (entry.fDirectiveType == 3)
		{
			String flag = "DynamicInstrumentation" + info.getLineNumber(); // $NON-NLS-1$
			lines.add("SetFlag: " + flag); // $NON-NLS-1$
			lines.add("TurnOn: " + flag); // $NON-NLS-1$
			lines.add("IdentifyInheritedAs: " + info.getClassName() + " " + flag); // $NON-NLS-1$
			lines.add("TraceOneMethodIfFlagged: " + flag + " " + trace); // $NON-NLS-1$
		}
		else
		{
			lines.add("TraceOneMethodOfClass: " + info.getClassName() + " " + trace); // $NON-NLS-1$
		}
	}

	private InstrumentationInfoResult afterRemoval(List removed, IClassName className, boolean tree)
	{
		// Returns 104 when nothing matched, without redefining.
		if (removed.isEmpty())
			return (InstrumentationInfoResult) new InstrumentationInfoResult(104).setVerboseCause("No such dynamic instrumentation"); // $NON-NLS-1$
		// Removed entries stay removed even when the redefinition fails; that case is reported
		// only as code 101.
		InstrumentationInfoResult result = new InstrumentationInfoResult(redefine(className, tree) ? 0 : 101);
		result.addIntrumentationInfo(removed);
		return result;
	}

	private boolean redefine(IClassName className, boolean tree)
	{
		// Raised for the call and lowered in finally, even when the transformer throws.
		fBusy = true;
		try
		{
			return tree ? fTransformer.redefineClassTree(className, fLogOnly) : fTransformer.redefineClass(className, fLogOnly);
		}
		finally
		{
			fBusy = false;
		}
	}

	private static boolean isOf(InstrumentationInfo info, IClassName className, IMethodName methodName)
	{
		// Compares against the strings stored when the entry was added, so the names passed must
		// render exactly as they did then.
		return info.getClassName().equals(className.getReflectionFriendlyQualifiedNameString())
			&& info.getMethodName().equals(methodName.getNameAndSignatureString());
	}

	/**
	 * A null wanted value matches anything.
	 */
	private static boolean matches(String wanted, String value)
	{
		return wanted == null || wanted.equals(value);
	}
}
