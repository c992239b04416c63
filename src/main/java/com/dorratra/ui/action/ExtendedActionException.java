/*
 * Carries no message or cause; it only signals that the action was cancelled.
 */
package com.dorratra.ui.action;

/**
 * Thrown by an extended action that was cancelled.
 */
public class ExtendedActionException extends Exception {
	private static final long serialVersionUID = 1L;
}
