/*
 * Joins the tracer label and the message with no separator, so callers supply any spacing.
 */
package com.dorratra.soaextension.tibcobw;

/**
 * A failure of a TIBCO tracer to read the engine's objects.
 */
public class TibcoPPException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TibcoPPException(String tracer, String message)
  {
    super(tracer + message);
  }
}
