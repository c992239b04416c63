/*
 * The base constructor for native platform monitors runs a fixed sequence. It fingerprints the
 * subclass's class-file location, rejects unsupported platforms, loads the native library from the
 * agent extension directory, logs the load, and registers a shutdown hook that calls terminate.
 * Subclasses supply the supported platform names and the termination. The name and agent are kept
 * for their messages and feedback.
 */
package com.dorratra.introscope.agent.platform;

import java.io.File;
import java.net.URL;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The common part of the platform monitors: checks that the platform this JVM runs on (os.name,
 * os.version) is supported, then loads the monitor's native library from the agent extension
 * directory. A missing library ends in an UnsatisfiedLinkError.
 */
public abstract class ADefaultPlatformStatistics implements IPlatformStatistics {
	private final String fName;

	private final IAgent fAgent;

	/**
	 * Hash code of the URL the monitor class was loaded from; the native side is given it to check
	 * who calls it.
	 */
	protected final long fValidateCounter;

	protected ADefaultPlatformStatistics(String name, IAgent agent, String libraryFileName) throws PlatformLibraryException {
		fName = name;
		fAgent = agent;
		// getClass() is the concrete subclass, so the resource is that subclass's own class file:
		// for a class p.Foo the lookup is "Foo.class" relative to package p. When no URL is found,
		// the counter is 0.
		URL classURL = getClass().getResource(getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + ".class");
		fValidateCounter = (classURL == null) ? 0L : classURL.toString().hashCode();

		// Runs before the library is loaded, so an unsupported OS fails with
		// PlatformLibraryNotSupportedException rather than a link error. It is called from the
		// base constructor, before subclass fields are initialised, so getSupportedPlatforms must
		// not rely on those fields.
		checkSupportedPlatform(System.getProperty("os.name"), System.getProperty("os.version"));

		File library = new File(agent.IAgent_getExtensionAdministrator().getAgentExtensionDirectory(), libraryFileName);
		// System.load needs an absolute path, hence getAbsolutePath.
		System.load(library.getAbsolutePath());
		agent.IAgent_getModuleFeedback().verbose(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
			"Agent_Platform_Monitor_Library_Loaded_Message", name, library.getAbsolutePath()));

		// terminate runs when the JVM shuts down, long after the subclass's constructor has built
		// the back end; a monitor whose constructor failed has none to end
		Runtime.getRuntime().addShutdownHook(new Thread(fName + " Terminator") {
			public void run() {
				try {
					terminate();
				} catch (Exception e) {
					// the process ends anyway
				}
			}
		});
	}

	/**
	 * The platform names this monitor supports.
	 */
	protected abstract String[] getSupportedPlatforms();

	/**
	 * Releases the native library's resources; called when the JVM shuts down.
	 */
	protected abstract void terminate() throws PlatformLibraryException;

	/**
	 * Throws PlatformLibraryNotSupportedException unless platformName is one of
	 * getSupportedPlatforms().
	 */
	protected void checkSupportedPlatform(String platformName, String platformVersion) throws PlatformLibraryException {
		String[] supported = getSupportedPlatforms();
		// Only os.name is matched, exactly and case-sensitively; the version appears only in the
		// error message. A null os.name matches nothing and so throws.
		for (int i = 0; i < supported.length; i++) {
			if (supported[i].equals(platformName))
				return;
		}
		throw new PlatformLibraryNotSupportedException(new FormattedLocalizableMessage(
			"Agent_Platform_Monitor_Platform_Not_Supported_Message", fName, platformName, platformVersion));
	}

	public String IPlatformStatistics_getName() {
		return fName;
	}

	protected IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}

	protected IStringLocalizer getStringLocalizer() {
		return fAgent.IAgent_getStringLocalizer();
	}
}
