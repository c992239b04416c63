/*
 * The local side of a Callback; Callback.close calls closing once, after the post office has
 * dropped the handle.
 */
package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * A local object the other side holds through a Callback; told when that side closes it.
 */
public interface ICallback
{
	public void closing() throws ConnectionException;
}
