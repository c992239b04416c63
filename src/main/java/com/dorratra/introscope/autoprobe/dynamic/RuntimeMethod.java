/*
 * Wraps one reflected Method so the instrumentation model can query it like a parsed method. The
 * name is built once in the constructor, while the owner, modifiers, exceptions and annotations
 * are read from reflection on each call. Reflection cannot see bytecode, so predicates that would
 * need code inspection answer from the modifiers alone.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A minimal IModeledMethod that answers through reflection on a method of an already loaded class.
 */
public class RuntimeMethod implements IModeledMethod
{
	private final Method fMethod;
	private final IModeledClass fModeledClass;
	private final IMethodName fMethodName;
	private final IModuleFeedbackChannel fFeedback;

	/**
	 * @param withDescriptor whether the method name carries its descriptor
	 */
	public RuntimeMethod(Method method, IModeledClass modeledClass, boolean withDescriptor, IModuleFeedbackChannel feedback)
		throws InvalidMethodDescriptorException, InvalidMethodNameException
	{
		fMethod = method;
		fModeledClass = modeledClass;
		fFeedback = feedback;
		// Set last; if the name or descriptor is invalid, the constructor throws and no instance
		// exists.
		fMethodName = MethodName.getMethodName(method, withDescriptor);
	}

	public IMethodName getMethodName()
	{
		return fMethodName;
	}

	public IModeledClass getModeledClass()
	{
		return fModeledClass;
	}

	public boolean hasBytecode()
	{
		// Abstract and native methods have no body, and every other reflected method has one.
		return !Modifier.isAbstract(fMethod.getModifiers()) && !Modifier.isNative(fMethod.getModifiers());
	}

	/**
	 * A reflected Method is never a constructor.
	 */
	public boolean isInstanceConstructor()
	{
		return false;
	}

	public boolean isClassConstructor()
	{
		// Likewise, a reflected Method is never a static initializer.
		return false;
	}

	public boolean isStatic()
	{
		return Modifier.isStatic(fMethod.getModifiers());
	}

	/**
	 * public static void main(String[])
	 */
	public boolean isEntryPoint()
	{
		// All of these must hold: the name, public, static, a void return and exactly one String[]
		// parameter. A varargs main(String...) also has a String[] parameter type, so it matches
		// too.
		return fMethod.getName().equals("main") && Modifier.isPublic(fMethod.getModifiers()) && isStatic() // $NON-NLS-1$
			&& fMethod.getReturnType() == Void.TYPE && fMethod.getParameterTypes().length == 1
			&& fMethod.getParameterTypes()[0] == String[].class;
	}

	/**
	 * Declares java.rmi.RemoteException.
	 */
	public boolean isRemote()
	{
		Class[] exceptions = fMethod.getExceptionTypes();
		for (int i = 0; i < exceptions.length; i++)
		{
			// Compares the exact class name, so a method that declares only a subclass of
			// RemoteException does not count.
			if (exceptions[i].getName().equals("java.rmi.RemoteException")) // $NON-NLS-1$
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reflection cannot see the code, so any method with code may be complex: its class is
	 * redefined, and the compiler decides from the bytecode.
	 */
	public boolean isComplex(boolean considerRestrictedMethods)
	{
		// considerRestrictedMethods plays no part in the answer.
		return hasBytecode();
	}

	public boolean containsAnnotation(IClassName annotationName)
	{
		// Only annotations declared directly on this method are seen, and reflection reports only
		// those retained at run time.
		Annotation[] annotations = fMethod.getDeclaredAnnotations();
		for (int i = 0; i < annotations.length; i++)
		{
			if (annotations[i].annotationType().getName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
			{
				// The debug text is built only when debug output is on, which spares the
				// concatenation otherwise.
				if (fFeedback.isDebugEnabled())
				{
					fFeedback.debug("Method " + fMethod.getName() + " carries " + annotationName.getReflectionFriendlyQualifiedNameString());
				}
				return true;
			}
		}
		return false;
	}
}
