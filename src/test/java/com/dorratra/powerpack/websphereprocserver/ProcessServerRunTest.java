/*
 * Runs ProcessServerHost once under the agent with one-second intervals. It checks the metrics
 * file for the process, activity and mediation flow counts, the fault count of each process, an
 * error snapshot, transaction traces and boundary-only data. It also checks host.out for log lines
 * that must not appear. The CorID is read from the navigation trace and then looked for in the
 * process's own trace, so that check relies on the navigation trace carrying a CorID entry.
 */
package com.dorratra.powerpack.websphereprocserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in process server runs under the agent with config/websphereprocserver.pbd: the process,
 * activity and mediation flow blame points (the process named from its template, each activity from
 * its template found through the template cache, the flow from its key and component), the fault
 * count of each process and its error snapshot, the piid, the CorID and the process's map node
 * carried to the thread the work was handed to (the boundary-only data of the activity run there
 * name the process as its logical caller).
 */
public class ProcessServerRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void processServerHostLeavesItsMetricsFaultsAndHandOff() throws Exception
	{
		List<String> lines = run();
		String all = String.join("\n", lines);
		// contains compares whole lines, so each count must be exactly 1 on a single interval
		// line.
		assertTrue(all, lines.contains("WPS|BusinessProcesses|OrderProcess:Responses Per Interval = 1"));
		for (String activity : List.of("ReceiveOrder", "ShipOrder", "ChargeCard"))
			assertTrue(all, lines.contains("WPS|BusinessProcesses|OrderProcess|Activities|" + activity + ":Responses Per Interval = 1"));
		// The ChargeCard activity's one error is the root cause that the process's error snapshot
		// names.
		assertTrue(all, lines.contains("WPS|BusinessProcesses|OrderProcess|Activities|ChargeCard:Errors Per Interval = 1"));
		assertTrue(all, lines.contains("WESB|MediationFlows|OrderModule|OrderMediation|uppercase:Responses Per Interval = 1"));
		// each fault counted under the process that had it, the second one's on the thread its work was handed to
		assertTrue(all, lines.contains("WPS|BusinessProcesses|OrderProcess:WPS Faults Per Interval = 1"));
		assertTrue(all, lines.contains("WPS|BusinessProcesses|RefundProcess:WPS Faults Per Interval = 1"));
		assertTrue(all, lines.contains("WPS|BusinessProcesses|RefundProcess|Navigation:Responses Per Interval = 1"));
		// The snapshot must name both the fault and its root cause in one line.
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Error Snapshot: WPS|BusinessProcesses|OrderProcess ")
			&& line.contains("Fault Name: CardDeclined and Root Cause: ChargeCard failed on run 1")));
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Transaction Trace: WPS|BusinessProcesses|OrderProcess|Navigation ")
			&& line.contains("Piid=_PI:90030001")));
		// The process's boundary-only data must include ReceiveOrder, nested under the process,
		// which carries node type 4.
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Boundary Only Transaction Data: WPS|BusinessProcesses|OrderProcess ")
			&& line.contains("{NodeType=4} [WPS|BusinessProcesses|OrderProcess|Activities|ReceiveOrder ")));
		// ShipOrder, run on the thread the work was handed to, must name the process as its
		// logical caller, with the process's node type 4.
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Boundary Only Transaction Data: WPS|BusinessProcesses|OrderProcess|Activities|ShipOrder ")
			&& line.contains("LogicalCaller=WPS|BusinessProcesses|OrderProcess, LogicalCallerNodeType=4")));
		String output = Files.readString(new File(fFolder.getRoot(), "host.out").toPath());
		assertTrue(output, !output.contains("ThreadCreationCache"));
		// The whole-line pattern keeps only the CorID value, up to the next "," or "}". Without a
		// navigation trace the value is "none", and on a line with no CorID the whole line is
		// kept, so either way the next check fails.
		String corId = lines.stream().filter(line -> line.startsWith("Transaction Trace: WPS|BusinessProcesses|OrderProcess|Navigation "))
			.map(line -> line.replaceAll(".*CorID=([^,}]+).*", "$1")).findFirst().orElse("none");
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Transaction Trace: WPS|BusinessProcesses|OrderProcess ")
			&& line.contains("CorID=" + corId)));
		// every name came out right, so no formatter was given one it cannot fill
		List<String> log = Files.readAllLines(new File(fFolder.getRoot(), "host.out").toPath());
		// Read again as lines, so that each log line is checked on its own.
		assertTrue(log.toString(), log.stream().noneMatch(line -> line.contains("[ERROR] [WebSphereProcessServer_WESB]")));
	}

	/**
	 * Runs the host under the shipped profile, its files moved into the test's folder; returns the
	 * metrics file's lines.
	 */
	private List<String> run() throws Exception
	{
		// Returns only the metrics; the test reads host.out itself from the same folder root.
		File profile = AgentRun.profile(fFolder.getRoot(), "websphereprocserver.properties", "introscope.agent.metrics.intervalSeconds=1");
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.wps.ProcessServerHost")
			.redirectErrorStream(true).redirectOutput(new File(fFolder.getRoot(), "host.out")).start();
		assertEquals(0, process.waitFor());
		return AgentRun.metrics(fFolder.getRoot());
	}
}
