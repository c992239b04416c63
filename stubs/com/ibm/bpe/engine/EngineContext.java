// Stand-in for the context a process instance runs in: its instance id, the template cache (getTom) and the implementation its component declares (getTargetMeta; AdaptiveEntityImplementationImpl for a business state machine).
package com.ibm.bpe.engine;

import com.ibm.bpe.database.Tom;

public class EngineContext
{
	private final Object fPiid;
	private final Tom fTom;
	private final Object fTargetMeta;

	public EngineContext(Object piid, Tom tom, Object targetMeta)
	{
		fPiid = piid;
		fTom = tom;
		fTargetMeta = targetMeta;
	}

	Object getPiid()
	{
		return fPiid;
	}

	public Tom getTom()
	{
		return fTom;
	}

	public Object getTargetMeta()
	{
		return fTargetMeta;
	}
}
