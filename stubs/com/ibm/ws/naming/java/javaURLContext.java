// Stand-in for the application server's "java:" namespace: the subcontexts the server creates (e.g. java:comp/env); a name not there is not found.
package com.ibm.ws.naming.java;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Binding;

class javaURLContext implements Context
{
	private static final String kScheme = "java:";
	private static final Set<String> sSubcontexts = new HashSet<String>();

	/** The full name of this context ("" for the namespace's root), without the scheme. */
	private final String fPrefix;

	javaURLContext(String prefix)
	{
		fPrefix = prefix;
	}

	private String fullName(String name)
	{
		if (name.startsWith(kScheme))
			name = name.substring(kScheme.length());
		while (name.startsWith("/"))
			name = name.substring(1);
		return (fPrefix.length() == 0) ? name : fPrefix + "/" + name;
	}

	public Object lookup(String name) throws NamingException
	{
		String full = fullName(name);
		synchronized (sSubcontexts)
		{
			if (sSubcontexts.contains(full))
				return new javaURLContext(full);
		}
		throw new NameNotFoundException(kScheme + full);
	}

	public Object lookup(Name name) throws NamingException
	{
		return lookup(name.toString());
	}

	public void bind(String name, Object obj) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void bind(Name name, Object obj) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public Context createSubcontext(String name) throws NamingException
	{
		String full = fullName(name);
		synchronized (sSubcontexts)
		{
			sSubcontexts.add(full);
		}
		return new javaURLContext(full);
	}

	public Context createSubcontext(Name name) throws NamingException
	{
		return createSubcontext(name.toString());
	}

	public void close()
	{
	}

	public String getNameInNamespace()
	{
		return kScheme + fPrefix;
	}

	public void rebind(Name name, Object obj) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void rebind(String name, Object obj) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void unbind(Name name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void unbind(String name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void rename(Name oldName, Name newName) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void rename(String oldName, String newName) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	/**
	 * Listing always throws in this stub, unlike the server's namespace, which lists the names
	 * bound in a context.
	 */
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public void destroySubcontext(String name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public Object lookupLink(Name name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public Object lookupLink(String name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	/**
	 * Both overloads throw in this stub, while the server's contexts return a parser for their
	 * names.
	 */
	public NameParser getNameParser(Name name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public NameParser getNameParser(String name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public Name composeName(Name name, Name prefix) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public String composeName(String name, String prefix) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public Object removeFromEnvironment(String propName) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	/**
	 * This stub always gives an empty table; the server's context gives the environment it was
	 * created with.
	 */
	public Hashtable<?, ?> getEnvironment() throws NamingException
	{
		return new Hashtable<Object, Object>();
	}
}
