/*
 * Runs queued items on one thread, in the order they were added. Adding an item only appends it,
 * while the thread made by the given factory waits in drain until an item arrives. Each item is
 * asked shouldStillExecute just before it would run, and is then either executed or told it was
 * aborted.
 */
package com.dorratra.util.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A queue whose own thread, started when the queue is built, runs the items one after another.
 * An item that throws is reported, and the next one runs.
 */
public class AsynchExecutionQueue implements IExecutionQueue
{
	private final String fName;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final BlockingQueue<IExecutableItem> fItems = new LinkedBlockingQueue<IExecutableItem>();

	/**
	 * @param isDaemon whether the queue's thread is a daemon thread
	 */
	public AsynchExecutionQueue(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer, ThreadFactory threadFactory, boolean isDaemon)
	{
		fName = name;
		fFeedback = feedback;
		fLocalizer = localizer;
		Thread thread = threadFactory.newThread(new Runnable()
		{
			public void run()
			{
				drain();
			}
		});
		// The given name replaces whatever name the factory chose; the same name appears in the
		// failure message.
		thread.setName(name);
		thread.setDaemon(isDaemon);
		// Starting the thread in the constructor lets items be added at once. The loop ends only
		// when the thread is interrupted while waiting.
		thread.start();
	}

	public void IExecutionQueue_addExecutableItem(IExecutableItem item)
	{
		// The queue is unbounded, so adding never waits for the thread.
		fItems.add(item);
	}

	private void drain()
	{
		while (true)
		{
			IExecutableItem item;
			try
			{
				item = fItems.take();
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the thread at the next wait, and any items still queued are
				// not run.
				return;
			}
			try
			{
				if (item.IExecutableItem_shouldStillExecute())
					item.IExecutableItem_execute();
				else
					item.IExecutableItem_executionAborted();
			}
			catch (Throwable t)
			{
				// The catch takes Throwable, not Exception, so even an Error from one item leaves
				// the queue running for the next.
				fFeedback.error(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Execution_Queue_Item_Failed", fName), t);
			}
		}
	}
}
