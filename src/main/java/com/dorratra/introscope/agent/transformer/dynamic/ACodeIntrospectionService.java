/*
 * Answers questions about the classes loaded in the JVM when choosing what to instrument. It finds
 * a class and method by name pattern, lists packages, classes and declared methods, and drops
 * method calls whose classes the filter cannot redefine. Every lookup except getClassMethodName
 * reads the class list through the transformer's current class redefinition delegate, so all of
 * them see no classes until that delegate exists. A pattern matches a class when it equals the
 * class name or the Glob accepts it, and method lookups go through findMethod and findDeclared.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate.IRedefinedClassRepository;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult.ClassMethodPair;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult.SimpleClassMethodPair;
import com.dorratra.util.Glob;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The agent's code introspection service, over the classes the AutoProbe transformer's class
 * redefinition delegate sees and its filter.
 */
public class ACodeIntrospectionService implements ICodeIntrospectionService
{
	private final IDynamicInstrumentationTransformer fTransformer;
	private final IDynamicInstrumentationFilter fFilter;
	private final IAgent fAgent;
	private final IModuleFeedbackChannel fFeedback;

	public ACodeIntrospectionService(IDynamicInstrumentationTransformer transformer, IDynamicInstrumentationFilter filter, IAgent agent,
		IModuleFeedbackChannel feedback)
	{
		fTransformer = transformer;
		fFilter = filter;
		fAgent = agent;
		fFeedback = feedback;
	}

	/**
	 * Returns an empty name when both patterns are null and an error when only one is. Otherwise
	 * the first class in the given repository that matches decides the result, even if it lacks
	 * the method, so later matching classes are never tried.
	 */
	public ClassMethodName getClassMethodName(IRedefinedClassRepository repository, String classPattern, String methodPattern)
	{
		if (classPattern == null && methodPattern == null)
			return new ClassMethodName(null, null, false, false);
		if (classPattern == null || methodPattern == null)
			return new ClassMethodName(new IllegalArgumentException("A class and a method are both needed"), "Class or method pattern missing"); // $NON-NLS-1$
		Class[] classes = repository.getAllClassInVM();
		Glob glob = new Glob(classPattern);
		for (int i = 0; i < classes.length; i++)
		{
			if (classes[i].getName().equals(classPattern) || glob.matches(classes[i].getName()))
			{
				try
				{
					// Parsing the pattern may throw; the catch below reports that together with
					// the class name.
					IMethodName methodName = MethodName.getMethodName(methodPattern);
					Method method = findMethod(classes[i], methodName);
					if (method == null)
						return new ClassMethodName(new NoSuchMethodException(methodPattern), "No method " + methodPattern + " in " + classes[i].getName()); // $NON-NLS-1$
					// The flags say whether the class is an interface and whether the method
					// found, possibly inherited, is abstract.
					return new ClassMethodName(ClassName.getClassName(classes[i].getName()), methodName, classes[i].isInterface(),
						Modifier.isAbstract(method.getModifiers()));
				}
				catch (Exception e)
				{
					return new ClassMethodName(e, "Invalid class or method name: " + classes[i].getName() + " " + methodPattern); // $NON-NLS-1$
				}
			}
		}
		return new ClassMethodName(new ClassNotFoundException(classPattern), "No loaded class matches " + classPattern); // $NON-NLS-1$
	}

	/**
	 * Returns the name of the class, on the first matching class's superclass chain, that declares
	 * the method. For example, a pattern matching a subclass that inherits the method gives the
	 * parent's name. Falls back to the pattern itself when nothing matches or declares it;
	 * interfaces are not searched here.
	 */
	public String findClassWithMethod(String classPattern, String methodPattern)
	{
		Class[] classes = allClasses();
		Glob glob = new Glob(classPattern);
		for (int i = 0; i < classes.length; i++)
		{
			if (classes[i].getName().equals(classPattern) || glob.matches(classes[i].getName()))
			{
				try
				{
					IMethodName methodName = MethodName.getMethodName(methodPattern);
					for (Class c = classes[i]; c != null; c = c.getSuperclass())
					{
						if (declares(c, methodName))
							return c.getName();
					}
				}
				catch (Exception e)
				{
					// Only a method pattern that fails to parse reaches here; failures while
					// scanning a class are absorbed by declares.
					fFeedback.debug("Invalid method name " + methodPattern, e); // $NON-NLS-1$
				}
				return classPattern;
			}
		}
		return classPattern;
	}

	public void getClasses(String packagePattern, SortedSet classes)
	{
		Glob glob = new Glob(packagePattern);
		Class[] all = allClasses();
		for (int i = 0; i < all.length; i++)
		{
			String packageName = packageOf(all[i]);
			// Array classes are left out. The exact comparison lets the default package, whose
			// name is "", match an empty pattern.
			if (!all[i].isArray() && (packageName.equals(packagePattern) || glob.matches(packageName)))
				classes.add(all[i].getName());
		}
	}

	public void getMethods(String classPattern, SortedSet methodClassPairs)
	{
		Glob glob = new Glob(classPattern);
		Class[] all = allClasses();
		for (int i = 0; i < all.length; i++)
		{
			if (all[i].getName().equals(classPattern) || glob.matches(all[i].getName()))
			{
				// Declared methods only, so inherited methods are listed under the class that
				// declares them.
				Method[] methods = all[i].getDeclaredMethods();
				for (int j = 0; j < methods.length; j++)
				{
					try
					{
						methodClassPairs.add(new SimpleClassMethodPair(all[i].getName(), MethodName.getMethodName(methods[j], true).getNameAndSignatureString()));
					}
					catch (Exception e)
					{
						fFeedback.debug("Skipped method " + methods[j], e); // $NON-NLS-1$
					}
				}
			}
		}
	}

	public void getPackagesOrAssemblies(SortedSet packages)
	{
		Class[] all = allClasses();
		for (int i = 0; i < all.length; i++)
		{
			// Primitive and array classes are left out; an object array's name such as
			// "[Ljava.lang.String;" would otherwise give the package "[Ljava.lang".
			if (!all[i].isArray() && !all[i].isPrimitive())
				packages.add(packageOf(all[i]));
		}
	}

	public void filterMethodCallsForInstrumentation(String classPattern, Collection methodCalls)
	{
		Class[] all = allClasses();
		// Keeps a pair only when a loaded class has exactly its class name and the filter can
		// redefine that class; the inner loop stops at the first such class.
		for (Iterator i = methodCalls.iterator(); i.hasNext();)
		{
			ClassMethodPair pair = (ClassMethodPair) i.next();
			boolean redefinable = false;
			for (int j = 0; j < all.length && !redefinable; j++)
				redefinable = all[j].getName().equals(pair.getClassName()) && fFilter.canRedefine(all[j]);
			if (!redefinable)
				i.remove();
		}
	}

	private Class[] allClasses()
	{
		IClassRedefinitionDelegate delegate = fTransformer.getClassRedefinitionDelegate();
		// Returns an empty array until a delegate is set. Until then every listing is empty and
		// filterMethodCallsForInstrumentation removes every pair.
		return (delegate == null) ? new Class[0] : delegate.getRedefinableClassRepository().getAllClassInVM();
	}

	/**
	 * Returns everything before the last dot: "a.b.C" and "a.b.C$D" both give "a.b", and a
	 * default-package class gives "".
	 */
	private static String packageOf(Class cls)
	{
		String name = cls.getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(0, dot);
	}

	/**
	 * Any failure while looking up the method counts as not declared, so one unreadable class does
	 * not end the superclass walk.
	 */
	private static boolean declares(Class cls, IMethodName methodName)
	{
		try
		{
			return findDeclared(cls, methodName) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The method of the class or its superclasses and interfaces that the name (and descriptor, when
	 * it has one) names.
	 */
	private static Method findMethod(Class cls, IMethodName methodName) throws Exception
	{
		// Superclasses are searched before any interface, so a method in a class wins over an
		// interface's declaration of the same method.
		for (Class c = cls; c != null; c = c.getSuperclass())
		{
			Method found = findDeclared(c, methodName);
			if (found != null)
				return found;
		}
		// Only the interfaces of the class passed in are searched, each through this same method,
		// which reaches their superinterfaces.
		Class[] interfaces = cls.getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
		{
			Method found = findMethod(interfaces[i], methodName);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Method findDeclared(Class cls, IMethodName methodName) throws Exception
	{
		Method[] methods = cls.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (!methods[i].getName().equals(methodName.getNameString()))
				continue;
			// A name without a signature takes the first method of that name. getDeclaredMethods
			// gives no fixed order, so with overloads any of them may be returned.
			if (methodName.getSignature() == null || MethodName.getMethodName(methods[i], true).equals(methodName))
				return methods[i];
		}
		return null;
	}
}
