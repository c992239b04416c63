package com.dorratra.introscope.agent.transformer.dynamic;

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
}
