// Stand-in for the WebSphere custom service interface: a class the server starts with its properties.
package com.ibm.websphere.runtime;

import java.util.Properties;

public interface CustomService
{
	public void initialize(Properties configProperties) throws Exception;

	public void shutdown() throws Exception;
}
