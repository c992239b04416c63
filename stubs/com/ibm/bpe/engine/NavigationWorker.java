// Stand-in for the process engine's worker that continues a process instance on another thread: it holds the navigation message in the field _msgWrapper.
package com.ibm.bpe.engine;

import com.ibm.bpe.database.Tom;

class NavigationWorker implements Runnable
{
	private final EngineMessageWrapper _msgWrapper;
	private final ProcessEngine fEngine;
	private final EngineContext fContext;

	NavigationWorker(EngineMessageWrapper msgWrapper, ProcessEngine engine, EngineContext context)
	{
		_msgWrapper = msgWrapper;
		fEngine = engine;
		fContext = context;
	}

	public void run()
	{
		Tom tom = fContext.getTom();
		navigate(_msgWrapper.getActivity().getActivityTemplate(tom).getProcessTemplateB(tom), fContext);
	}

	/**
	 * Continues the instance of template with the message's activity.
	 */
	public void navigate(ProcessTemplate template, EngineContext context)
	{
		fEngine.navigate(template, _msgWrapper.getActivity(), context);
	}
}
