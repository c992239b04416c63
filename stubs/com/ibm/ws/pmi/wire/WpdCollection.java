// Stand-in for the WebSphere PMI collection: a named node with statistics and sub-collections.
package com.ibm.ws.pmi.wire;

import java.util.ArrayList;

public interface WpdCollection
{
	public String getName();

	public ArrayList dataMembers();

	public ArrayList subCollections();
}
