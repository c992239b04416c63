/*
 * Base for the CTG test programs. It holds the connection and target settings as public string
 * fields with defaults, lets command-line arguments override them by position, and leaves the test
 * body and its description to subclasses.
 */
package com.dorratra.powerpack.sysview.test.ctg;

public abstract class Test {
	// can pass in parameters for the test through command line arguments.
	public String url = "tcp://ctghost.example";
	public String port = "2008";
	public String serverName = "C660IPIC";
	public String programName = "SLEEP02";
	public String transactionName = "CSMI";
	public String applId = "A31ICCS8";
	
	public void printCommandLineArgs() {
		System.out.println("usage: Test* <url> <port> <serverName> <programName> <transactionName> <applId>");
		System.out.println("E.g.: Test* tcp://ctghost.example 2008 C660IPIC SLEEP02 CSMI A31ICCS8");
	}
	
	public void handleCommandLineArgs(String[] args) {
		printCommandLineArgs();
		for (int i=0; i<args.length; ++i) {
			switch(i) {
			case 0:
				url = args[0]; break;
			case 1:
				port = args[1]; break;
			case 2:
				serverName = args[2]; break;
			case 3:
				programName = args[3]; break;
			case 4:
				transactionName = args[4]; break;
			case 5:
				applId = args[5]; break;
			default:
				// do nothing
			}
			
		}
	}
	
	public abstract boolean doTest() throws Exception;
	
	public abstract String getDescription();
}
