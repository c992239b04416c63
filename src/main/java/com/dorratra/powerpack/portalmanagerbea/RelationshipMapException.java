package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Exception class to indicate that an error has occurred during the relationship mapping process.
 */
public class RelationshipMapException extends Exception
{
	/**
	 * Creates a new exception without a detail message.
	 */
	public RelationshipMapException()
	{
		// No detail message or cause is set, so getMessage returns null.
		super();
	}

    /**
     * @param controlType
     * @param relationshipMapControl
     * @param invocationData
     */
    public RelationshipMapException(int controlType, Object relationshipMapControl, InvocationData invocationData)
    {
    }
}
