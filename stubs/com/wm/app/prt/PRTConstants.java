// Stands in for the webMethods Process Engine's constants: the names of the actions on a process instance, by their number.
package com.wm.app.prt;

public class PRTConstants
{
	public static final String[] INST_ACTION = { "FAIL", "CANCEL", "SUSPEND", "RESUME", "RESTART" };
}
