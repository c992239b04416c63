// Stand-in for the application server's factory of "java:" contexts, found through java.naming.factory.url.pkgs=com.ibm.ws.naming: the component namespace that java:comp/env lookups go to.
package com.ibm.ws.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class javaURLContextFactory implements ObjectFactory
{
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
	{
		// Every argument is ignored and the same empty-named context comes back; under the JNDI
		// ObjectFactory contract for URL contexts, a URL passed in obj would be resolved to the
		// object it names.
		return new javaURLContext("");
	}
}
