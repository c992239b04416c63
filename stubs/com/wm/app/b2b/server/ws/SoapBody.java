// Stands in for the body of a SOAP message on the webMethods Integration Server: its elements (each an IData of values) or a fault.
package com.wm.app.b2b.server.ws;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.wm.data.IData;

public class SoapBody
{
	private final List<IData> fElements = new ArrayList<IData>();
	private SoapFault fFault;

	public void addBodyElement(IData element)
	{
		fElements.add(element);
	}

	public Iterator<IData> examineAllBodyElements()
	{
		return fElements.iterator();
	}

	public void setFault(SoapFault fault)
	{
		fFault = fault;
	}

	public boolean hasFault()
	{
		return fFault != null;
	}

	public SoapFault getFault()
	{
		return fFault;
	}
}
