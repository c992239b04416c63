/*
 * Base for beans whose single startup step, activate, may fail with any exception.
 */
package com.dorratra.isengard.container.beans;

/**
 * A bean the messaging container starts with activate().
 */
public abstract class AIsengardBean
{
	public abstract void activate() throws Exception;
}
