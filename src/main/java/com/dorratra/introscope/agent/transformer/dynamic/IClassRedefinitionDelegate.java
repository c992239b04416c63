/*
 * Declares the ways loaded classes are redefined: one class, a class with its subtypes, all
 * classes, or all classes on a background thread. Per-class outcomes go to an
 * IClassRedefinitionCallback, and deactivate stops further work. The classes come either from the
 * delegate itself or from an IRedefinedClassRepository. The delegate offers two of those: every
 * loaded class, and only the traced ones.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IClassName;

/**
 * Redefines loaded classes, so that they pass through the agent's transformers again.
 */
public interface IClassRedefinitionDelegate
{
	/**
	 * The classes a redefinition works on.
	 */
	public interface IRedefinedClassRepository
	{
		public Class[] getAllClassInVM();
	}

	public boolean IClassRedefinitionDelegate_redefine(IClassName className, IClassRedefinitionCallback callback);

	/**
	 * Redefines the class and every loaded class that extends or implements it.
	 */
	public boolean IClassRedefinitionDelegate_redefineTree(IClassName className, IClassRedefinitionCallback callback);

	public boolean IClassRedefinitionDelegate_redefineTree(IClassName className);

	public boolean IClassRedefinitionDelegate_redefineAll(IClassRedefinitionCallback callback);

	public boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository repository);

	/**
	 * Redefines all redefinable classes on another thread, batchAmount classes every batchInterval
	 * milliseconds.
	 */
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(int batchInterval, int batchAmount);

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback completionCallback);

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback completionCallback,
		IRedefinedClassRepository repository, IClassRedefinitionCallback callback);

	/**
	 * No class is redefined any more.
	 */
	public void IClassRedefinitionDelegate_deactivate();

	/**
	 * Every loaded class, not narrowed by the directives as getRedefinableTracedClassRepository
	 * is.
	 */
	public IRedefinedClassRepository getRedefinableClassRepository();

	/**
	 * The loaded classes that the current directives give tracers.
	 */
	public IRedefinedClassRepository getRedefinableTracedClassRepository();
}
