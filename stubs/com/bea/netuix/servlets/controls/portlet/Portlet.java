// Stand-in for the portal's portlet control: a window on a page showing the content its URI names.
package com.bea.netuix.servlets.controls.portlet;

import com.bea.netuix.servlets.controls.page.Page;

import standin.portal.Control;

public class Portlet extends Control
{
	private final String fContentUri;

	public Portlet(String title, String definitionLabel, String contentUri)
	{
		super(title, definitionLabel);
		fContentUri = contentUri;
	}

	/**
	 * The page the portlet is on, or null.
	 */
	public Page getParentPage()
	{
		return (getParent() instanceof Page) ? (Page) getParent() : null;
	}

	public String getContentUri()
	{
		return fContentUri;
	}

	public void render(StringBuilder out)
	{
		super.render(out);
	}

	protected String renderContent()
	{
		return " [" + fContentUri + "]";
	}
}
