/*
 * Drives a JCA interaction against a CICS server. Each doTest builds a managed connection factory
 * from the inherited settings, opens a connection and an interaction, and executes the same
 * program call kLimit times. It then prints one '+' and closes both. main applies any arguments
 * and loops over doTest until an exception escapes.
 */
package com.dorratra.powerpack.sysview.test.ctg;

import com.ibm.connector2.cics.ECIInteractionSpec;
import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

/*
 * A simple test of JCA interactions, executing the same interaction repeatedly.
 */
public class TestInteraction extends Test {

	/**
	 * Public and non-final, so callers can change how many executes make up one '+';
	 * getDescription reads the current value each time.
	 */
	public static int kLimit = 100;
	
	public static void main(String[] args) throws Exception {
		System.out.println("Begin " + TestInteraction.class.getCanonicalName());

		TestInteraction theTest = new TestInteraction();

		if (args.length > 0) {
			theTest.handleCommandLineArgs(args);
		}
		
		// run the test repeatedly...
		while (true) {
			theTest.doTest();
		}
	}

	public boolean doTest() throws Exception {
		ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
		

		mcf.setConnectionURL(url);
		mcf.setServerName(serverName);
		mcf.setPortNumber(port);
		mcf.setApplid(applId);
		
		ConnectionFactory fa = (ConnectionFactory) mcf
				.createConnectionFactory();
		
		Connection con1 = fa.getConnection();
		Interaction inter = con1.createInteraction();

		ECIInteractionSpec is = new ECIInteractionSpec();
		// Set one unit of work specific interaction options
		is.setCommareaLength(20);
		is.setReplyLength(20);

		is.setFunctionName(programName);
		is.setTranName(transactionName);
		is.setInteractionVerb(1);

		SimpleBrokenRecord rec = new SimpleBrokenRecord();
		
		// The same record object is passed as both input and output on every execute.
		for (int i=0; i<kLimit; ++i) {
			inter.execute(is, rec, rec);
		}
		
		System.out.print("+");

		// The interaction is closed before the connection that created it.
		inter.close();
		con1.close();
		
		return true;
	}

	
	public String getDescription() {
		StringBuilder description = new StringBuilder();
		description.append("Each '+' is " + kLimit + " JCA interaction executes.");
		return description.toString();
	}

}
