// Stand-in for the process engine's internal navigation message: the process instance id and the time the work was handed over, read by reflection (getPIID, getTimeStamp).
package com.ibm.bpe.engine;

import java.util.Date;

class EngineMessageWrapper
{
	private final Object fPiid;
	private final Date fTimeStamp;
	private final ActivityInstance fActivity;

	EngineMessageWrapper(Object piid, ActivityInstance activity)
	{
		fPiid = piid;
		fActivity = activity;
		fTimeStamp = new Date();
	}

	private Object getPIID()
	{
		return fPiid;
	}

	private Date getTimeStamp()
	{
		return fTimeStamp;
	}

	ActivityInstance getActivity()
	{
		return fActivity;
	}
}
