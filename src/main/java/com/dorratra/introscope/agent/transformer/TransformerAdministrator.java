/*
 * Keeps an ordered list of named transformers behind one JVM class file hook and chains them over
 * each loaded class. install hooks the JVM and stores the Instrumentation. registerTransformer and
 * unregisterTransformer edit the list under the object's lock, while transform works on a copy
 * taken under that lock, so transformers run without holding it. The first registered transformer
 * that can redefine classes is kept separately and gets a delegate over the Instrumentation only
 * if install has already run, so install must come before that registration.
 */
package com.dorratra.introscope.agent.transformer;

import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.InstrumentationHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Owns the agent's one java.lang.instrument ClassFileTransformer and passes each class file on to
 * the registered transformers in ascending order, each getting the previous one's result. Classes
 * of the JDK and of the agent, classes above version 51 (which the compiler cannot read) and
 * classes loaded while a transformer runs on the same thread are left as they are.
 */
public class TransformerAdministrator
{
	/**
	 * Prefixes are matched against the JVM's internal class names, which use '/' separators, e.g.
	 * "java/lang/String".
	 */
	private static final String[] kSkippedPackages = { "java/", "javax/", "jdk/", "sun/", "com/sun/", "com/dorratra/" };
	private static final int kHighestMajorVersion = 51;

	private final IModuleFeedbackChannel fFeedback;
	private final List<Registration> fRegistrations = new ArrayList<Registration>();
	/**
	 * Set only while this thread runs the chain. A class that a transformer loads itself finds it
	 * set and passes through untouched, so the chain never re-enters.
	 */
	private final ThreadLocal<Boolean> fTransforming = new ThreadLocal<Boolean>();
	private Instrumentation fInstrumentation;
	/**
	 * Only the first transformer of that kind registered; later ones are listed but not kept here.
	 */
	private IDynamicInstrumentationTransformer fDynamicInstrumentationTransformer;

	private static final class Registration
	{
		final String fName;
		final int fOrder;
		final ClassFileTransformer fTransformer;

		Registration(String name, int order, ClassFileTransformer transformer)
		{
			fName = name;
			fOrder = order;
			fTransformer = transformer;
		}

		/**
		 * Matches on name, order and object identity together, so the same object registered under
		 * two names counts as two registrations.
		 */
		boolean isFor(String name, int order, ClassFileTransformer transformer)
		{
			return fName.equals(name) && fOrder == order && fTransformer == transformer;
		}
	}

	public TransformerAdministrator(IModuleFeedbackChannel feedback)
	{
		fFeedback = feedback;
	}

	/**
	 * Adds the administrator's java.lang.instrument transformer to the JVM.
	 */
	public synchronized void install(Instrumentation instrumentation)
	{
		fInstrumentation = instrumentation;
		// The anonymous adapter bridges the JVM's ClassFileTransformer to this class's transform,
		// which calls the package's own ClassFileTransformer type with an extra boolean argument.
		instrumentation.addTransformer(new java.lang.instrument.ClassFileTransformer()
		{
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
				byte[] classBytes)
			{
				return TransformerAdministrator.this.transform(loader, className, classBeingRedefined, protectionDomain, classBytes);
			}
		});
	}

	/**
	 * Registers a transformer under a name and an order. A transformer that redefines classes gets
	 * a class redefinition delegate over the JVM's Instrumentation.
	 */
	public synchronized void registerTransformer(String name, int order, ClassFileTransformer transformer)
	{
		// Finds the first position with a higher order, so equal orders keep their registration
		// order: with orders [1, 5, 5, 9], a new 5 goes in at index 3.
		int at = 0;
		while (at < fRegistrations.size() && fRegistrations.get(at).fOrder <= order)
			at++;
		fRegistrations.add(at, new Registration(name, order, transformer));
		if (transformer instanceof IDynamicInstrumentationTransformer && fDynamicInstrumentationTransformer == null)
		{
			fDynamicInstrumentationTransformer = (IDynamicInstrumentationTransformer) transformer;
			// Without a stored Instrumentation no delegate is made here, and install does not come
			// back to set one.
			if (fInstrumentation != null)
				fDynamicInstrumentationTransformer.setClassRedefinitionDelegate(new InstrumentationHelper(fInstrumentation,
					fDynamicInstrumentationTransformer, fFeedback));
		}
		fFeedback.debug("Registered transformer " + name + " with order " + order); // $NON-NLS-1$
	}

	public synchronized void unregisterTransformer(String name, int order, ClassFileTransformer transformer)
	{
		// Only the first matching registration is removed; the kept dynamic transformer is
		// cleared, and no other registered one takes its place.
		for (int i = 0; i < fRegistrations.size(); i++)
		{
			if (fRegistrations.get(i).isFor(name, order, transformer))
			{
				fRegistrations.remove(i);
				if (transformer == fDynamicInstrumentationTransformer)
					fDynamicInstrumentationTransformer = null;
				return;
			}
		}
	}

	/**
	 * The registered transformer that redefines classes; null before one is registered.
	 */
	public synchronized IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer()
	{
		return fDynamicInstrumentationTransformer;
	}

	/**
	 * Runs the registered transformers on a class file, as the JVM's transformer does.
	 *
	 * @return the new class file, or null when it is left as it is
	 */
	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes)
	{
		if (fTransforming.get() != null || isSkipped(className, classBytes))
			return null;
		Registration[] registrations;
		synchronized (this)
		{
			// The copy is taken under the lock, so registrations made during the chain neither
			// disturb the loop nor wait for it.
			registrations = fRegistrations.toArray(new Registration[fRegistrations.size()]);
		}
		fTransforming.set(Boolean.TRUE);
		try
		{
			byte[] current = classBytes;
			boolean changed = false;
			for (int i = 0; i < registrations.length; i++)
			{
				try
				{
					// Each transformer gets the previous one's output, not the original bytes.
					byte[] result = registrations[i].fTransformer.transform(true, loader, className, classBeingRedefined, protectionDomain, current);
					if (result != null)
					{
						current = result;
						changed = true;
					}
				}
				catch (ThreadDeath e)
				{
					// ThreadDeath is passed on so the thread can stop. Any other failure is
					// logged, and the chain goes on with the bytes as they were before the failing
					// transformer.
					throw e;
				}
				catch (Throwable e)
				{
					fFeedback.error("Transformer " + registrations[i].fName + " failed on " + className, e); // $NON-NLS-1$
				}
			}
			// Null tells the JVM the class is unchanged; a transformer that returns any non-null
			// array counts as a change.
			return changed ? current : null;
		}
		finally
		{
			// Cleared in finally, so a rethrown ThreadDeath does not leave the thread marked as
			// transforming.
			fTransforming.remove();
		}
	}

	private static boolean isSkipped(String className, byte[] classBytes)
	{
		// The first eight bytes hold the magic number, minor version and major version; anything
		// shorter cannot be read.
		if (classBytes == null || classBytes.length < 8)
			return true;
		// The major version is big-endian in bytes 6 and 7: bytes 0x00 0x33 give 51 and pass,
		// while 0x00 0x34 give 52 and are skipped.
		int major = ((classBytes[6] & 0xff) << 8) | (classBytes[7] & 0xff);
		if (major > kHighestMajorVersion)
			return true;
		// A null name skips only the package check; the version check above still applies.
		if (className != null)
		{
			for (int i = 0; i < kSkippedPackages.length; i++)
			{
				if (className.startsWith(kSkippedPackages[i]))
					return true;
			}
		}
		return false;
	}
}
