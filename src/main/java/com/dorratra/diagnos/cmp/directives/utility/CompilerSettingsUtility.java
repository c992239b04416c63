package com.dorratra.diagnos.cmp.directives.utility;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Helpers shared by the settings appliers and the class matchers.
 */
public final class CompilerSettingsUtility
{
	private CompilerSettingsUtility()
	{
	}

	/**
	 * The key under which tracers for a class name are listed. Dotted and internal names give the
	 * same key: "a.b.C" and "a/b/C" both give "a/b/C".
	 */
	public static String getKeyFromString(String className)
	{
		return className.replace('.', '/');
	}

	/**
	 * True if the group's own filter skips the method in the class (and, with checkClass, the
	 * class itself), or skips the method wherever it is. A null group skips nothing. A skip is
	 * logged.
	 */
	public static boolean shouldSkipMethodInClassForTracerGroup(ICompilerLog log, IModeledClass theClass, IModeledMethod theMethod,
		boolean checkClass, TracerGroup tracerGroup)
	{
		if (tracerGroup == null)
		{
			return false;
		}
		boolean shouldSkip = tracerGroup.getClassFilter().shouldSkip(theClass, theMethod, checkClass)
			|| tracerGroup.shouldSkipFlaggedMethod(theMethod);
		if (shouldSkip)
		{
			log.ICompilerLog_logSkippedMethod(theClass.getClassName(), theMethod.getMethodName());
		}
		return shouldSkip;
	}
}
