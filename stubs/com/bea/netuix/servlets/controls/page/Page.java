// Stand-in for the portal's page control: a page of a book, holding portlets.
package com.bea.netuix.servlets.controls.page;

import standin.portal.Control;

public class Page extends Control
{
	public Page(String title, String definitionLabel)
	{
		super(title, definitionLabel);
	}

	/**
	 * The book the page is in, or null.
	 */
	public Book getBook()
	{
		return (getParent() instanceof Book) ? (Book) getParent() : null;
	}

	public Book getParentBook()
	{
		return getBook();
	}

	public void render(StringBuilder out)
	{
		super.render(out);
	}
}
