// Stand-in for the process server's process template: getTargetMeta tells a BPEL process from a business state machine (AdaptiveEntityImplementationImpl).
package com.ibm.bpe.engine;

public class ProcessTemplate
{
	private final String fName;
	private final Object fTargetMeta;

	public ProcessTemplate(String name, Object targetMeta)
	{
		fName = name;
		fTargetMeta = targetMeta;
	}

	public String getName()
	{
		return fName;
	}

	public Object getTargetMeta()
	{
		return fTargetMeta;
	}
}
