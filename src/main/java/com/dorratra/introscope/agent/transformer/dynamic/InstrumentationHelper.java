/*
 * Redefines loaded classes by reading each class's bytes back through its loader and handing them
 * to Instrumentation.redefineClasses, which runs them through the registered transformers again.
 * Each public entry point only picks a list of classes: by name, by subtype, through the filter or
 * from a repository. It then calls redefine, which skips classes the filter or the JVM refuses and
 * reports each outcome to the callback. The asynchronous forms run the same work on a daemon
 * thread. All of them share the volatile fActive flag: once deactivate clears it, no new thread
 * starts, no further batch runs, and redefine returns false.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Redefines loaded classes through java.lang.instrument from their class files as their loaders
 * find them, so that the agent's transformers rewrite them again under the current directives.
 * Only classes the transformer's filter lets through are redefined.
 */
public class InstrumentationHelper extends AInstrumentationHelper
{
	/**
	 * Ignores both outcomes; used by the entry points that take no callback.
	 */
	private static final IClassRedefinitionCallback kNoCallback = new IClassRedefinitionCallback()
	{
		public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream)
		{
		}

		public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream)
		{
		}
	};

	private final Instrumentation fInstrumentation;
	private final IDynamicInstrumentationTransformer fTransformer;
	private final IModuleFeedbackChannel fFeedback;
	/**
	 * Starts true and is only ever set false, so a deactivated helper stays deactivated. It is
	 * volatile so that a running background thread sees the change at its next batch.
	 */
	private volatile boolean fActive = true;

	public InstrumentationHelper(Instrumentation instrumentation, IDynamicInstrumentationTransformer transformer, IModuleFeedbackChannel feedback)
	{
		fInstrumentation = instrumentation;
		fTransformer = transformer;
		fFeedback = feedback;
	}

	public boolean IClassRedefinitionDelegate_redefine(IClassName className, IClassRedefinitionCallback callback)
	{
		// Every loaded class with exactly that name is redefined; there can be more than one when
		// several loaders define it.
		return redefine(loadedClasses(className, false), callback);
	}

	public boolean IClassRedefinitionDelegate_redefineTree(IClassName className, IClassRedefinitionCallback callback)
	{
		return redefine(loadedClasses(className, true), callback);
	}

	public boolean IClassRedefinitionDelegate_redefineTree(IClassName className)
	{
		return IClassRedefinitionDelegate_redefineTree(className, kNoCallback);
	}

	public boolean IClassRedefinitionDelegate_redefineAll(IClassRedefinitionCallback callback)
	{
		List<Class> classes = new ArrayList<Class>();
		Class[] all = fInstrumentation.getAllLoadedClasses();
		for (int i = 0; i < all.length; i++)
		{
			// Keeps only the classes the filter expects to change. The filter is fetched from the
			// transformer again for each class.
			if (fTransformer.getDynamicInstrumentationFilter().isLikelyToChangeIfRedefined(all[i]))
				classes.add(all[i]);
		}
		return redefine(classes, callback);
	}

	public boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository repository)
	{
		// Unlike the callback form, these classes are not narrowed by isLikelyToChangeIfRedefined;
		// redefine still applies canRedefine.
		return redefine(toList(repository.getAllClassInVM()), kNoCallback);
	}

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batchInterval, final int batchAmount)
	{
		// The traced set is taken now, on the caller's thread, so classes loaded after this call
		// are not included.
		final Class[] all = getRedefinableTracedClassRepository().getAllClassInVM();
		return start(new Runnable()
		{
			public void run()
			{
				// Steps through the array batchAmount classes at a time and checks fActive before
				// each batch, so deactivate stops the run between batches. batchAmount must be
				// above zero for the loop to advance. Example: 250 classes with batchAmount 100
				// give batches starting at 0, 100 and 200, and the last one holds 50.
				for (int from = 0; from < all.length && fActive; from += batchAmount)
				{
					List<Class> batch = new ArrayList<Class>();
					// Math.min ends the last batch at the end of the array.
					for (int i = from; i < Math.min(all.length, from + batchAmount); i++)
						batch.add(all[i]);
					// The result is not looked at, so a batch with failures does not stop the run.
					redefine(batch, kNoCallback);
					try
					{
						// Sleeps after every batch, including the last.
						Thread.sleep(batchInterval);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the whole run, and later batches are left undone.
						return;
					}
				}
			}
		});
	}

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback completionCallback)
	{
		return IClassRedefinitionDelegate_redefineAllAsynchronously(completionCallback, getRedefinableTracedClassRepository(), kNoCallback);
	}

	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback completionCallback,
		final IRedefinedClassRepository repository, final IClassRedefinitionCallback callback)
	{
		return start(new Runnable()
		{
			public void run()
			{
				// Unlike the batched form, the repository is read on the background thread, and
				// all of its classes are redefined in one pass.
				redefine(toList(repository.getAllClassInVM()), callback);
			}
		});
	}

	public void IClassRedefinitionDelegate_deactivate()
	{
		fActive = false;
	}

	public IRedefinedClassRepository getRedefinableClassRepository()
	{
		return new IRedefinedClassRepository()
		{
			// Asks the JVM each time it is read, so it includes classes loaded after the
			// repository was created.
			public Class[] getAllClassInVM()
			{
				return fInstrumentation.getAllLoadedClasses();
			}
		};
	}

	public IRedefinedClassRepository getRedefinableTracedClassRepository()
	{
		return new IRedefinedClassRepository()
		{
			public Class[] getAllClassInVM()
			{
				// hasTracers is applied when the repository is read, so the set follows directive
				// changes made since it was created.
				List<Class> traced = new ArrayList<Class>();
				Class[] all = fInstrumentation.getAllLoadedClasses();
				for (int i = 0; i < all.length; i++)
				{
					if (fTransformer.getDynamicInstrumentationFilter().hasTracers(all[i]))
						traced.add(all[i]);
				}
				return traced.toArray(new Class[traced.size()]);
			}
		};
	}

	private boolean start(Runnable work)
	{
		// Refuses to start after deactivate. A true result only means the thread was started, not
		// that any class was redefined.
		if (!fActive)
			return false;
		Thread thread = new Thread(work, "Class Redefinition"); // $NON-NLS-1$
		// Daemon thread, so a redefinition still running does not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	private static List<Class> toList(Class[] classes)
	{
		List<Class> list = new ArrayList<Class>();
		for (int i = 0; i < classes.length; i++)
			list.add(classes[i]);
		return list;
	}

	/**
	 * The loaded classes of that name and, for a tree, those that extend or implement one of them.
	 */
	private List<Class> loadedClasses(IClassName className, boolean tree)
	{
		// Compared with Class.getName, so the name must be in the same binary form.
		String name = className.getReflectionFriendlyQualifiedNameString();
		Class[] all = fInstrumentation.getAllLoadedClasses();
		List<Class> roots = new ArrayList<Class>();
		for (int i = 0; i < all.length; i++)
		{
			// Several loaders can each define a class of this name, so every match becomes a root.
			if (all[i].getName().equals(name))
				roots.add(all[i]);
		}
		List<Class> result = new ArrayList<Class>(roots);
		if (tree)
		{
			for (int i = 0; i < all.length; i++)
			{
				for (int r = 0; r < roots.size(); r++)
				{
					// isAssignableFrom covers subclasses and implementations at any depth. The
					// identity test leaves out the root itself, and contains keeps a class shared
					// by several roots from being added twice.
					if (all[i] != roots.get(r) && roots.get(r).isAssignableFrom(all[i]) && !result.contains(all[i]))
						result.add(all[i]);
				}
			}
		}
		return result;
	}

	/**
	 * @return false when no class was redefined or one could not be
	 */
	private boolean redefine(List<Class> classes, IClassRedefinitionCallback callback)
	{
		// Returns false at once, before any callback, when deactivated or when the JVM cannot
		// redefine classes.
		if (!fActive || !fInstrumentation.isRedefineClassesSupported())
			return false;
		// Starts true only for a non-empty list, and any class that fails turns it false. Classes
		// skipped by the filter or the JVM leave it unchanged. Example: one class skipped as
		// unmodifiable plus one redefined gives true; an empty list gives false.
		boolean result = !classes.isEmpty();
		for (int i = 0; i < classes.size(); i++)
		{
			Class cls = classes.get(i);
			// Skipped classes are neither reported to the callback nor counted as failures.
			if (!fTransformer.getDynamicInstrumentationFilter().canRedefine(cls) || !fInstrumentation.isModifiableClass(cls))
				continue;
			byte[] bytes = classFile(cls);
			if (bytes == null)
			{
				fFeedback.debug("No class file found for " + cls.getName() + "; it is not redefined"); // $NON-NLS-1$
				// A missing class file counts as a failure.
				result = false;
				continue;
			}
			try
			{
				// One class per call, so a failure affects only that class and the rest of the
				// list is still tried.
				fInstrumentation.redefineClasses(new ClassDefinition[] { new ClassDefinition(cls, bytes) });
				// Runs only after a successful redefinition, with a new stream over the bytes that
				// were sent.
				callback.executeOnRedefinition(cls, new ByteArrayInputStream(bytes));
			}
			catch (UnsupportedOperationException e)
			{
				// The JVM throws this for changes it cannot apply to a loaded class, such as added
				// or removed fields or methods. Only this case goes to the callback, wrapped with
				// the class name.
				callback.executeOnUnsupportedOperation(new UnsupportedDIOperationException(cls.getName(), e), cls, new ByteArrayInputStream(bytes));
				result = false;
			}
			catch (UnmodifiableClassException e)
			{
				fFeedback.debug("Class " + cls.getName() + " cannot be redefined", e); // $NON-NLS-1$
				result = false;
			}
			catch (ClassNotFoundException e)
			{
				fFeedback.debug("Class " + cls.getName() + " cannot be redefined", e); // $NON-NLS-1$
				result = false;
			}
			catch (LinkageError e)
			{
				// LinkageError covers format and verification errors from the bytes. These are
				// logged as warnings, while the checked cases above go to debug.
				fFeedback.warn("Class " + cls.getName() + " cannot be redefined: " + e); // $NON-NLS-1$
				result = false;
			}
		}
		return result;
	}

	/**
	 * The class file as the class's loader (for the bootstrap loader, the system loader) finds it.
	 */
	private static byte[] classFile(Class cls)
	{
		// Resource path from the binary name: for example, a.b.C$D becomes a/b/C$D.class.
		String resource = cls.getName().replace('.', '/') + ".class"; // $NON-NLS-1$
		ClassLoader loader = cls.getClassLoader();
		// Bootstrap classes have a null loader, so the system class path is searched for them
		// instead. A class with no class file on any path gives a null stream.
		InputStream in = (loader == null) ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource);
		if (in == null)
			return null;
		try
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads until read returns -1.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				return out.toByteArray();
			}
			finally
			{
				// Closes the stream whether or not reading failed. An IOException from reading or
				// from closing makes the method return null.
				in.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
