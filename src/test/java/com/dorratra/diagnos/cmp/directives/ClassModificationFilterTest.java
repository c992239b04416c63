/*
 * Builds ClassModificationFilter instances with only three of their sixteen constructor arguments
 * filled, and checks which classes and methods they skip. Every other argument is an empty list,
 * so each test sees only the rule it sets up. The second test also checks that the exceptions take
 * part in equals.
 */
package com.dorratra.diagnos.cmp.directives;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.dorratra.diagnos.cmp.classmatcher.DGGlobClassMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.StaticMethodMatcher;
import com.dorratra.diagnos.personality.java.classfile.DGCodelessClass;
import com.dorratra.diagnos.personality.java.classfile.DGCodelessMethod;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

public class ClassModificationFilterTest
{
	/**
	 * Argument positions follow the constructor: skipped methods are seventh, their exceptions
	 * eighth, and skipped class matchers ninth.
	 */
	private static ClassModificationFilter filter(List<?> skipMatchingClasses, Map<?, ?> skipMethods, Map<?, ?> exceptions)
	{
		List<?> none = Collections.emptyList();
		return new ClassModificationFilter(none, none, none, none, none, none, skipMethods, exceptions, skipMatchingClasses,
				none, none, none, none, none, none, none);
	}

	@Test
	public void classSkippedByAGlobMatcher() throws Exception
	{
		// The glob "java.util.*Map" covers HashMap, whose name ends in Map, but not ArrayList.
		ClassModificationFilter filter = filter(List.of(new DGGlobClassMatcher("java.util.*Map")), Map.of(), Map.of());
		assertTrue(filter.shouldSkip(new DGCodelessClass(java.util.HashMap.class)));
		assertFalse(filter.shouldSkip(new DGCodelessClass(java.util.ArrayList.class)));
	}

	@Test
	public void methodSkippedUnlessExcepted() throws Exception
	{
		DGCodelessClass string = new DGCodelessClass(String.class);
		ClassName name = ClassName.getClassName("java.lang.String");
		// Matchers for both length and valueOf go on the skip list; the exception below then sets
		// static methods apart.
		Set<?> skip = Set.of(new NamedMethodMatcher(MethodName.getMethodName("length")), new NamedMethodMatcher(MethodName.getMethodName("valueOf")));
		// The skip rules and the exceptions are keyed by the same ClassName, so the exception
		// applies to String's methods.
		ClassModificationFilter filter = filter(List.of(), Map.of(name, skip), Map.of(name, Set.of(new StaticMethodMatcher())));

		// length is on the skip list and is not static, so no exception keeps it.
		assertTrue(filter.shouldSkip(string, new DGCodelessMethod(string, String.class.getMethod("length"))));
		// isEmpty matches no skip matcher, so it is kept whatever the exceptions say.
		assertFalse(filter.shouldSkip(string, new DGCodelessMethod(string, String.class.getMethod("isEmpty"))));
		// the static valueOf is excepted, so the skip rule does not apply to it
		assertFalse(filter.shouldSkip(string, new DGCodelessMethod(string, String.class.getMethod("valueOf", int.class))));
		// so a filter without the exception differs from it
		assertFalse(filter.equals(filter(List.of(), Map.of(name, skip), Map.of())));
	}
}
