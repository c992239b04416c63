// Stand-in for the portal's book control: a set of pages, under the desktop or another book.
package com.bea.netuix.servlets.controls.page;

import com.bea.netuix.servlets.controls.application.Desktop;

import standin.portal.Control;

public class Book extends Control
{
	public Book(String title, String definitionLabel)
	{
		super(title, definitionLabel);
	}

	/**
	 * The book this one is in, or null.
	 */
	public Book getParentBook()
	{
		return (getParent() instanceof Book) ? (Book) getParent() : null;
	}

	/**
	 * Whether this is the desktop's main book.
	 */
	public boolean isDesktopBook()
	{
		return getParent() instanceof Desktop;
	}

	public void render(StringBuilder out)
	{
		super.render(out);
	}
}
