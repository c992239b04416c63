/*
 * Static helpers for diffing two compiler settings. getFlagMatcherMap turns a settings object into
 * a map from flag name to FlagMatcher, and getClonedKeySet copies a map's keys so they can be
 * changed without touching the map. For each flag, getMatchForFlag classifies a class against the
 * previous and current matchers, and generateChangedMethodMatcherSet yields the method matchers of
 * the tracers that differ. shouldSkip screens out classes before any of that.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.ClassModificationFilter;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IModeledClass;

/**
 * What the settings diff needs to compare two compiler settings flag by flag.
 */
public class Util
{
	/**
	 * The flag that the tracers of no tracer group are kept under.
	 */
	public static final String kNullTracerGroup = "NULLTracerGroup";

	/**
	 * Neither settings apply the flag to the class.
	 */
	public static final int kMatchesNeither = 0;
	/**
	 * Only the current settings apply the flag to the class: it was added to the flag.
	 */
	public static final int kMatchesCurrentOnly = 1;
	/**
	 * Only the previous settings applied the flag to the class: it was removed from the flag.
	 */
	public static final int kMatchesPreviousOnly = 2;
	/**
	 * Both settings apply the flag to the class; the four values fit two bits, with current as 1
	 * and previous as 2, so this one is 1 | 2.
	 */
	public static final int kMatchesBoth = 3;

	/**
	 * True for a class that is not redefined: an array, a primitive or an interface, or one the
	 * settings' skip or skip-dynamic-instrumentation directives name.
	 */
	public static boolean shouldSkip(Class clazz, DGCompilerSettings settings)
	{
		// Cheap structural checks come first, so the filter is consulted only for concrete
		// classes.
		if (clazz.isArray() || clazz.isPrimitive() || clazz.isInterface())
		{
			return true;
		}
		ClassModificationFilter filter = settings.getFilter();
		// Either directive is enough to skip the class.
		return filter.shouldSkip(clazz.getName()) || filter.shouldSkipDynamicInstrumentation(clazz.getName());
	}

	/**
	 * Flag name to FlagMatcher, with the method matchers of each flag's tracers. A flag's class
	 * matcher is its tracer group's; the tracers of no group share one NULLTracerGroup entry whose
	 * class matcher matches the classes of any of them.
	 */
	public static Map getFlagMatcherMap(DGCompilerSettings settings)
	{
		Map result = new HashMap();
		Iterator tracers = settings.getTracersIterator();
		while (tracers.hasNext())
		{
			MethodTracer tracer = (MethodTracer) tracers.next();
			TracerGroup group = tracer.getTracerGroup();
			// Ungrouped tracers share one key, and grouped tracers are keyed by their group's name
			// string.
			String flag = (group == null) ? kNullTracerGroup : group.getName().getName();
			FlagMatcher flagMatcher = (FlagMatcher) result.get(flag);
			// The first tracer seen for a flag creates its entry, and later tracers reuse it, so
			// that first tracer fixes the entry's class matcher and enabled state.
			if (flagMatcher == null)
			{
				IClassMatcher classMatcher = (group == null) ? new NullCompoundClassMatcher() : group.getClassMatcher();
				// The shared ungrouped entry is always enabled, while a group's entry follows the
				// group's isEnabled.
				flagMatcher = new FlagMatcher(flag, classMatcher, (group == null) || group.isEnabled());
				result.put(flag, flagMatcher);
			}
			// Only the ungrouped entry collects per-tracer class matchers; for grouped tracers the
			// group's matcher alone counts, and their own class matchers are not used.
			if (group == null)
			{
				((NullCompoundClassMatcher) flagMatcher.getClassMatcher()).addClassMatcher(tracer.getClassMatcher());
			}
			// Every tracer, grouped or not, adds its method matcher, parameters, parameter-access
			// need and tracer class to its flag.
			flagMatcher.addMethodMatcherInfo(new MethodMatcherInfo(tracer.getMethodMatcher(), tracer.getTracerParameters(),
				tracer.needsParameterAccess(), tracer.getTracerClass()));
		}
		return result;
	}

	/**
	 * A copy of the map's keys, free to change.
	 */
	public static Set getClonedKeySet(Map map)
	{
		return new HashSet(map.keySet());
	}

	/**
	 * The method matchers of the tracers that only one of the two matchers of a flag has. A tracer
	 * group disabled in both has none, since its tracers apply nowhere; the NULLTracerGroup is never
	 * disabled.
	 */
	public static Set generateChangedMethodMatcherSet(FlagMatcher previous, FlagMatcher current, boolean isNullTracerGroup)
	{
		Set result = new HashSet();
		if (!isNullTracerGroup && !previous.isEnabled() && !current.isEnabled())
		{
			return result;
		}
		// This forms a symmetric difference, with sameness decided by MethodMatcherInfo equality.
		// Both sets are copies, so removeAll leaves the FlagMatchers unchanged. For example,
		// previous {A, B} and current {B, C} give removed {A} and added {C}, so the result holds
		// the method matchers of A and C.
		Set removed = previous.getClonedMethodMatcherSet();
		removed.removeAll(current.getMethodMatcherInfo());
		Set added = current.getClonedMethodMatcherSet();
		added.removeAll(previous.getMethodMatcherInfo());
		addMethodMatchers(removed, result);
		addMethodMatchers(added, result);
		return result;
	}

	private static void addMethodMatchers(Set methodMatcherInfos, Set result)
	{
		Iterator infos = methodMatcherInfos.iterator();
		while (infos.hasNext())
		{
			// Only the method matcher is kept, and the parameters and tracer class of the info are
			// dropped.
			result.add(((MethodMatcherInfo) infos.next()).getMethodMatcher());
		}
	}

	/**
	 * Whether the previous and the current class matcher of the flag match the class, as one of
	 * the kMatches constants; a null matcher (the flag added or removed) matches nothing.
	 */
	public static int getMatchForFlag(String flag, FlagMatcher previous, FlagMatcher current, IModeledClass modeledClass)
	{
		// A null FlagMatcher short-circuits before any class matcher is called. For example, a
		// flag present only in the current settings whose matcher matches the class gives
		// kMatchesCurrentOnly.
		boolean previousMatches = (previous != null) && previous.getClassMatcher().IClassMatcher_matches(modeledClass);
		boolean currentMatches = (current != null) && current.getClassMatcher().IClassMatcher_matches(modeledClass);
		if (previousMatches && currentMatches)
		{
			return kMatchesBoth;
		}
		if (currentMatches)
		{
			return kMatchesCurrentOnly;
		}
		if (previousMatches)
		{
			return kMatchesPreviousOnly;
		}
		return kMatchesNeither;
	}
}
