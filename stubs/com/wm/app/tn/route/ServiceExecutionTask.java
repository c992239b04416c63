// Stands in for the webMethods Trading Networks service execution task: runs a service for a document and keeps its state.
package com.wm.app.tn.route;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class ServiceExecutionTask
{
	private final NSName fService;
	private final IData fInput;
	private String fState = "PENDING";

	public ServiceExecutionTask(String service, IData input)
	{
		fService = NSName.create(service);
		fInput = input;
	}

	public void run()
	{
		try
		{
			Service.doInvoke(fService, fInput);
			fState = "DONE";
		}
		catch (ServiceException e)
		{
			fState = "FAILED";
		}
	}

	public Boolean isPending()
	{
		return Boolean.valueOf("PENDING".equals(fState));
	}

	public Boolean isComplete()
	{
		return Boolean.valueOf("DONE".equals(fState));
	}

	public Boolean isFailed()
	{
		return Boolean.valueOf("FAILED".equals(fState));
	}
}
