// Stand-in for the portal's desktop control, the root of a control tree.
package com.bea.netuix.servlets.controls.application;

import standin.portal.Control;

public class Desktop extends Control
{
	public Desktop(String title, String definitionLabel)
	{
		super(title, definitionLabel);
	}
}
