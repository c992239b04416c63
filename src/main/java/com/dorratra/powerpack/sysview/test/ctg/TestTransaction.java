package com.dorratra.powerpack.sysview.test.ctg;

import com.ibm.connector2.cics.ECIInteractionSpec;
import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;

/*
 * A simple test of transactions, using transactions and then rollbacks..
 */
public class TestTransaction extends Test {

	public static void main(String[] args) throws Exception {
		System.out.println("Begin " + TestTransaction.class.getCanonicalName());

		TestTransaction trans = new TestTransaction();
		// Arguments are applied only when present, so a bare run keeps the defaults without
		// printing usage.
		if (args.length > 0)
			trans.handleCommandLineArgs(args);
		
		// run the test repeatedly...
		while (true) {
			trans.doTest();
		}
	}

	public boolean doTest() throws Exception {
		ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
		

		mcf.setConnectionURL(url);
		mcf.setServerName(serverName);
		mcf.setPortNumber(port);
		mcf.setApplid(applId);

		//
		// 1. SUCCESSFUL CASE: DO SINGLE UNIT OF WORK EXECUTE ONE INTERACTION
		// AND COMMIT TRANSACTION
		//
		
		ConnectionFactory fa = (ConnectionFactory) mcf
				.createConnectionFactory();
		
		Connection con1 = fa.getConnection();
		// First transaction: one execute, then a commit on this connection.
		LocalTransaction tran = con1.getLocalTransaction();
		tran.begin();

		Interaction inter = con1.createInteraction();

		ECIInteractionSpec is = new ECIInteractionSpec();
		// Set one unit of work specific interaction options
		is.setCommareaLength(20);
		is.setReplyLength(20);

		is.setFunctionName(programName);
		is.setTranName(transactionName);
		is.setInteractionVerb(1);

		// This same record instance is used by both transactions.
		Record rec = new SimpleBrokenRecord();
		inter.execute(is, rec, rec);

		tran.commit();

		//
		// 2. FAILURE CASE: DO SINGLE UNIT OF WORK EXECUTE ONE INTERACTION AND
		// ROLL BACK THE TRANSACTION IF IT FAILS
		//

		tran = con1.getLocalTransaction();
		// A second local transaction begins on the same connection after the commit.
		tran.begin();

		// The two-argument execute returns an output record, which is dropped here. A failed
		// execute is caught and rolled back, so '+' still prints; only a rollback or close failure
		// escapes doTest.
		try {
			inter.execute(is, rec);
		} catch (Exception e) {
			tran.rollback();

		} finally {
			// Runs whether or not execute failed, closing the interaction before its connection.
			// Every doTest call builds new ones.
			inter.close();
			con1.close();
		}

		System.out.print("+");

		return true;
	}

	
	public String getDescription() {
		StringBuilder description = new StringBuilder();
		description.append("Each '+' represents a single transaction committed, and a second transaction rolled back.");
		return description.toString();
	}
}
