// Stand-in for the portal server's object ID: a numeric ID with an optional unique name, written
// out in its serialized form.
package com.ibm.wps.datastore.id;

public class ObjectIDBaseImpl
{
	private final long fId;
	private final String fUniqueName;

	public ObjectIDBaseImpl(long id, String uniqueName)
	{
		fId = id;
		fUniqueName = uniqueName;
	}

	/**
	 * The serialized form of the ID: "Z" and the ID in base 36, upper case.
	 */
	public String write()
	{
		return "Z" + Long.toString(fId, 36).toUpperCase();
	}

	/**
	 * The unique name, or null when the object has none.
	 */
	public String getUniqueName()
	{
		return fUniqueName;
	}
}
