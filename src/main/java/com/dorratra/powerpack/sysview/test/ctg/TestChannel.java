/*
 * Repeatedly sends one CICS program request through a gateway connection, with a channel holding a
 * single container, and prints a '+' per flow. main loops over doTest without end, so the program
 * runs until a call throws.
 */
package com.dorratra.powerpack.sysview.test.ctg;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

/*
 * A simple test of channels, flowing an ECIRequest with a channel and container through a JavaGateway.
 */
public class TestChannel extends Test {

	public static void main(String[] args) throws Exception {
		System.out.println("Begin " + TestChannel.class.getCanonicalName());
		
		TestChannel testObj = new TestChannel();
		
		
		// run the test repeatedly...
		while (true) {
			testObj.doTest();
			
		}
	}
	public String getDescription() {
		StringBuilder description = new StringBuilder();
		description.append("Each '+' indicates a completed flow using an ECIRequest, Channel, and Container.");
		return description.toString();
	}
	
	/**
	 * Each call opens a new gateway and reuses the same request for ten flows spaced one second
	 * apart, then closes the gateway, so one call takes at least ten seconds.
	 */
	public boolean doTest() throws Exception {
		ECIRequest flow = new ECIRequest( serverName, null, null, null, (byte[]) null,
				1, 0 );
		Channel reqChn = new Channel( "CLIENT_PROGRAM_CHANNEL" );
		reqChn.createContainer( "CLIENT_PROGRAM_CONTAINER", "CLIENT_PROGRAM_PROP" );
		
		flow.setChannel( reqChn );
		
		// port is stored as a string, so a non-numeric value fails here with
		// NumberFormatException.
		JavaGateway gateway = new JavaGateway(url, Integer.parseInt(port), null, null);
		
		for (int i=0; i<10; ++i) {
			gateway.flow(flow);
			System.out.print("+");
			Thread.sleep(1000);
		}
		
		gateway.close();
		
		return true;
	}
}
