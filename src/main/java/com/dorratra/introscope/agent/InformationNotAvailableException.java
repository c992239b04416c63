/*
 * A checked exception with no message or cause, so its type alone tells the caller what failed.
 */
package com.dorratra.introscope.agent;

/**
 * The platform cannot tell what was asked, such as a thread's CPU time where it is not measured.
 */
public class InformationNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;
}
