/*
 * Extends the result with an ordered list of directive lines that callers append to.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a request about dynamic directives, with the directive lines it delivers.
 */
public class DynamicDirectivesResult extends DynamicInstrumentationResult
{
	private static final long serialVersionUID = 1L;

	private final List fPbdLines = new ArrayList();

	public DynamicDirectivesResult()
	{
	}

	public DynamicDirectivesResult(int status)
	{
		super(status);
	}

	/**
	 * Takes the other result's base fields through importAll and appends its lines to this
	 * result's own list, so lines added later to either list do not show in the other.
	 */
	public DynamicDirectivesResult(DynamicDirectivesResult other)
	{
		importAll(other);
		fPbdLines.addAll(other.fPbdLines);
	}

	public List getPbdLines()
	{
		return fPbdLines;
	}

	public void addPbdLines(List lines)
	{
		fPbdLines.addAll(lines);
	}
}
