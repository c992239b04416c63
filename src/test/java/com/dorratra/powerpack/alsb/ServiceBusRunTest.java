/*
 * Runs ServiceBusHost in a child JVM under the alsb profile. The host's console output is read for
 * the correlation IDs the business services received, in HTTP and in SOAP headers. The metrics
 * file is then checked for response and error counts, transaction traces, caller links, and the
 * single error snapshot. The three constants are the metric paths shared by those checks.
 */
package com.dorratra.powerpack.alsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in service bus host runs under -javaagent with config/alsb.pbd and the profile
 * config/alsb.properties: a proxy service routes two requests to a business service, which
 * approves the first and answers the second with an error, which leaves one error snapshot named
 * after the business service; a second proxy routes a SOAP request to a SOAP business service,
 * whose request carries the CorID in its SOAP header too. Each outbound call is a business-service
 * node ("6") of the cross-process map.
 */
public class ServiceBusRunTest
{
	/**
	 * Both HTTP requests go through this business service, so its counts are 2 responses and 1
	 * error.
	 */
	private static final String kBusiness = "WebServices|OSB|BusinessServices|Orders/BusinessServices/CreditCheck";
	private static final String kProxy = "WebServices|OSB|ProxyServices|Orders/ProxyServices/OrderIntake";
	private static final String kOutboundSoap = "WebServices|OSB|Outbound|BusinessServices|Orders/BusinessServices/CreditCheckSOAP";

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void businessAndProxyServicesLeaveMetricsATraceAndPassTheCorIDInHttpAndSoapHeaders() throws Exception
	{
		// The shipped profile is used unchanged.
		File profileFile = AgentRun.profile(fFolder.getRoot(), "alsb.properties");

		Process process = AgentRun.java(fFolder.getRoot(), profileFile, System.getProperty("java.class.path"), "standin.alsb.ServiceBusHost")
			.redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		// Each CorID carries a suffix after the semicolon, and the two HTTP orders both end in ;1.
		assertTrue(output, output.contains("business service http://credit.example:7001/check received CorID=order-1;1"));
		assertTrue(output, output.contains("business service http://credit.example:7001/check received CorID=order-2;1"));
		// The SOAP order's ID also arrives in the named SOAP header.
		assertTrue(output, output.contains("business service http://credit.example:7001/soap/check received SOAP header WSCorIDSOAPHeader CorID=order-3;2"));

		List<String> lines = AgentRun.metrics(fFolder.getRoot());
		String all = lines.toString();
		assertTrue(all, lines.contains(kBusiness + ":Responses Per Interval = 2"));
		assertTrue(all, lines.contains(kBusiness + ":Errors Per Interval = 1"));
		assertTrue(all, lines.stream().anyMatch(line -> line.matches("\\Q" + kBusiness + "\\E:Average Response Time \\(ms\\) = \\d+")));
		assertTrue(all, lines.contains(kProxy + ":Responses Per Interval = 2"));
		assertTrue(all, lines.contains(kOutboundSoap + ":Responses Per Interval = 1"));
		// The outbound SOAP call must be recorded as a node of type 6.
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Boundary Only Transaction Data: " + kOutboundSoap + " ")
			&& line.contains("NodeType=6}")));
		assertTrue(all, lines.stream().anyMatch(line -> line.matches("\\Q" + kProxy + "\\E:Average Response Time \\(ms\\) = \\d+")));
		// Both calls to the business service are traced, the failed one as well.
		assertEquals(all, 2, lines.stream().filter(line -> line.startsWith("Transaction Trace: " + kBusiness + " ")
			&& line.contains("businessservice=Orders/BusinessServices/CreditCheck")).count());
		// The failed order is recognised by its correlation data and by the error message carried
		// in its trace.
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Transaction Trace: " + kBusiness + " ")
			&& line.contains("CorCrossProcessData=order-2") && line.contains("Error Message=amount 5000 refused")));
		// only the proxies' answers name a caller, each its own transaction's business-service call
		// (the failed order-2 has no answer)
		List<String> callers = lines.stream().filter(line -> line.contains("CallerTxnTraceId=")).toList();
		// Only two lines name a caller, in the order they appear in the file: order-1 first, then
		// order-3.
		assertEquals(all, 2, callers.size());
		assertTrue(all, callers.get(0).contains("CorID=order-1") && callers.get(1).contains("CorID=order-3"));
		// Each snapshot line is cut at " start=" to leave just its name. A snapshot line without
		// that marker would make indexOf return -1 and substring throw. Comparing with a
		// one-element list proves there is exactly one snapshot.
		assertEquals(all, List.of("Error Snapshot: " + kBusiness), lines.stream().filter(line -> line.startsWith("Error Snapshot: "))
			.map(line -> line.substring(0, line.indexOf(" start="))).toList());
	}
}
