// Stand-in for the process engine's worker that continues a process instance on another thread: it holds the navigation message in the field _msgWrapper.
package com.ibm.bpe.engine;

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
		fEngine.navigate(_msgWrapper.getActivity(), fContext);
	}
}
