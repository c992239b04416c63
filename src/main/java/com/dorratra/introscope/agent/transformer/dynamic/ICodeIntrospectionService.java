/*
 * Declares the queries the Enterprise Manager runs over loaded classes: resolving class and method
 * patterns, listing packages, classes and methods, and pruning method calls that cannot be
 * instrumented. The listing methods add into a SortedSet the caller passes in rather than
 * returning one, so the caller owns the set and its ordering. Pattern resolution returns a
 * ClassMethodName. By its two constructors, that holds either resolved names or an error, never
 * both.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.Collection;
import java.util.SortedSet;

import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate.IRedefinedClassRepository;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Looks at the code of loaded classes for the Enterprise Manager. A class pattern is a class name
 * or a glob over class names.
 */
public interface ICodeIntrospectionService
{
	/**
	 * A class and method resolved from patterns, or why they could not be.
	 */
	public static class ClassMethodName
	{
		private final IClassName fClassName;
		private final IMethodName fMethodName;
		private final boolean fInterface;
		private final boolean fAbstractMethod;
		/**
		 * isError tests only this field, so a result counts as an error only when the error
		 * constructor is given a non-null exception.
		 */
		private final Throwable fException;
		/**
		 * Text passed with the exception to the error constructor; always null for a resolved
		 * result.
		 */
		private final String fVerbose;

		/**
		 * Builds a resolved result: exception and verbose are null, so isError is false.
		 */
		public ClassMethodName(IClassName className, IMethodName methodName, boolean isInterface, boolean isAbstractMethod)
		{
			fClassName = className;
			fMethodName = methodName;
			fInterface = isInterface;
			fAbstractMethod = isAbstractMethod;
			fException = null;
			fVerbose = null;
		}

		/**
		 * Builds an error: both names are null and both flags false. Callers must check isError
		 * before using getClassName or getMethodName.
		 */
		public ClassMethodName(Throwable exception, String verbose)
		{
			fClassName = null;
			fMethodName = null;
			fInterface = false;
			fAbstractMethod = false;
			fException = exception;
			fVerbose = verbose;
		}

		/**
		 * @return null when no class pattern was given
		 */
		public IClassName getClassName()
		{
			return fClassName;
		}

		public IMethodName getMethodName()
		{
			return fMethodName;
		}

		public boolean isInterface()
		{
			return fInterface;
		}

		public boolean isAbstractMethod()
		{
			return fAbstractMethod;
		}

		public boolean isError()
		{
			return fException != null;
		}

		public Throwable getException()
		{
			return fException;
		}

		public String getVerbose()
		{
			return fVerbose;
		}
	}

	/**
	 * Resolves the patterns against the classes of the repository; both null gives an empty name.
	 */
	public ClassMethodName getClassMethodName(IRedefinedClassRepository repository, String classPattern, String methodPattern);

	/**
	 * @return the name of the loaded class matching the pattern, or of its nearest superclass, that
	 *         declares the method; the pattern itself when there is none
	 */
	public String findClassWithMethod(String classPattern, String methodPattern);

	/**
	 * Adds the names of the loaded classes of the packages matching the pattern.
	 */
	public void getClasses(String packagePattern, SortedSet classes);

	/**
	 * Adds a ClassMethodPair for each method declared by the loaded classes matching the pattern.
	 */
	public void getMethods(String classPattern, SortedSet methodClassPairs);

	/**
	 * Adds into the caller's set like the other listing methods, but takes no pattern to narrow
	 * the result.
	 */
	public void getPackagesOrAssemblies(SortedSet packages);

	/**
	 * Removes the calls that may not be instrumented: those into classes that cannot be redefined.
	 */
	public void filterMethodCallsForInstrumentation(String classPattern, Collection methodCalls);
}
