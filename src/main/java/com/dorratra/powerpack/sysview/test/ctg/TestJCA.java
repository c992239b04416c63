/*
 * Runs the test classes named in a config file. Each named class that directly extends Test is
 * instantiated, given this program's arguments, described, and run a fixed number of times through
 * reflection. main reports how many classes were run.
 */
package com.dorratra.powerpack.sysview.test.ctg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class TestJCA {

	private String[] arguments;
	private static int limit = 5;

	private static final String kConfigFileName = "testClasses.config";

	public TestJCA(String[] args) {
		arguments = args;
	}

	public static void main(String[] args) throws Exception {
		TestJCA jcaTest = new TestJCA(args);

		System.out.println("Beginning " + TestJCA.class.getCanonicalName());
		System.out.println("Beginning assembly and run of tests.");

		int count = jcaTest.assembleAndRunAllTests();

		System.out.println("Assembled and ran " + count + " tests.");
		System.out.println("Test runs complete!");
	}

	private int assembleAndRunAllTests() throws Exception {
		System.out.println("Assembling tests from " + kConfigFileName);
		// Opened relative to the working directory, with one fully qualified class name per line;
		// a missing file ends the run with an exception.
		BufferedReader breader = new BufferedReader(new InputStreamReader(new FileInputStream(kConfigFileName)));

		int count=0;
		while (breader.ready() == true) {
			String className = breader.readLine().trim();

			System.out.println("Assembling and running tests for class " + className);

			// Blank lines are skipped, though the progress message above is still printed for
			// them.
			if (className.length() > 0) {
				Class<?> classObj = Class.forName(className);

				// Only direct subclasses of Test pass; a class that extends a subclass of Test is
				// reported and skipped.
				if (classObj.getSuperclass().equals(Test.class)) {
					// we can instantiate this class...

					Method handleArgumentsMethod = classObj.getMethod("handleCommandLineArgs", String[].class);
					Method getDescriptionMethod = classObj.getMethod("getDescription", (Class[]) null);
					Object testObj =  classObj.newInstance();

					// The cast makes the whole array one argument instead of spreading it as
					// varargs.
					handleArgumentsMethod.invoke(testObj, (Object) arguments);


					String description = (String) getDescriptionMethod.invoke(testObj, (Object[]) null);
					System.out.println(description);

					// now run the entries...

					Method doTestMethod = classObj.getMethod("doTest", (Class[]) null);
					// doTest runs exactly limit times, five by default. Any exception it throws
					// reaches here wrapped by invoke and stops the remaining classes.
					for (int i=0; i<limit; ++i) {
						doTestMethod.invoke(testObj, (Object[]) null);
					}

					++count;
				} else {
					System.out.println("Class not an instance of Test: " + classObj.getCanonicalName());
				}
			}
		}

		return count;
	}
}
