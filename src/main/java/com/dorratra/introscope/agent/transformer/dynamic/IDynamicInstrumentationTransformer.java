/*
 * Declares the transformer as seen by the redefinition code. It offers accessors for the
 * redefinition delegate, the filter, and the dynamic, directives and introspection services. It
 * can also instrument bootstrap classes, and it redefines a class or class tree after reloading
 * the directives. The status code and the PBD listing of the dynamic service pass through it, with
 * the status combined with a static part of the transformer's own.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;

/**
 * The AutoProbe transformer as the parts that redefine loaded classes see it.
 */
public interface IDynamicInstrumentationTransformer
{
	public IClassRedefinitionDelegate getClassRedefinitionDelegate();

	/**
	 * The first delegate set is kept.
	 */
	public void setClassRedefinitionDelegate(IClassRedefinitionDelegate delegate);

	public IDynamicInstrumentationFilter getDynamicInstrumentationFilter();

	public IDynamicInstrumentationService getDynamicInstrumentationService();

	/**
	 * Lets the bootstrap instrument plugin, if one was loaded, instrument the bootstrap classes
	 * the directives name for the premain stage.
	 */
	public void executeBootstrapTransform();

	public IDynamicDirectivesService getDynamicDirectivesService();

	public ICodeIntrospectionService getCodeIntrospectionService();

	/**
	 * The loaded classes, as the class redefinition delegate sees them.
	 */
	public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses();

	/**
	 * Reloads the directives, then redefines the class.
	 */
	public boolean redefineClass(IClassName className, IClassRedefinitionCallback callback);

	/**
	 * Reloads the directives, then redefines the class and the loaded classes that extend it.
	 */
	public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback);

	/**
	 * The status of the dynamic instrumentation service, with the agent's own static part.
	 */
	public int getDynamicInstrumentationStatusCode(boolean forceRecomputation);

	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly);
}
