// Stand-in for the Enterprise Manager, the server the agent reports to: it takes what the agent sends, in process, and appends each metric to a file as one line "name = value", each transaction trace as one line "Transaction Trace: ...", each error snapshot as one line "Error Snapshot: ..." and each app-map node and edge as one line "App Map Node: ..." / "App Map Edge: ...".
package com.dorratra.introscope.em;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import com.dorratra.introscope.agent.enterprise.IEnterpriseManagerConnection;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * The agent makes this by reflection with the file its profile names
 * (introscope.agent.enterprisemanager.metricsFile).
 */
public class EnterpriseManager implements IEnterpriseManagerConnection, com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService, com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService
{
	private final File fFile;

	public EnterpriseManager(File file)
	{
		fFile = file;
	}

	public synchronized void IEnterpriseManagerConnection_sendMetrics(List<String> names, List<String> values)
	{
		try
		{
			File folder = fFile.getAbsoluteFile().getParentFile();
			if (folder != null)
				folder.mkdirs();
			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fFile, true), "UTF-8"));
			try
			{
				for (int i = 0; i < names.size(); i++)
					out.write(names.get(i) + " = " + values.get(i) + System.getProperty("line.separator"));
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			System.err.println("Enterprise Manager stand-in: cannot write " + fFile + ": " + e);
		}
	}

	public void IEnterpriseManagerConnection_sendTransactionTrace(TransactionComponentData trace)
	{
		appendLine("Transaction Trace: " + trace);
	}

	public void IEnterpriseManagerConnection_sendErrorSnapshot(TransactionComponentData snapshot)
	{
		appendLine("Error Snapshot: " + snapshot);
	}

	// [X5] the app-map service: one line per node and per edge; no aging time of its own
	public void handleUpdateVertexData(List vertices)
	{
		for (Object vertex : vertices)
			appendLine("App Map Node: " + vertex);
	}

	public void handleUpdateEdgeData(List edges)
	{
		for (Object edge : edges)
			appendLine("App Map Edge: " + edge);
	}

	/**
	 * This Enterprise Manager sets no app-map aging time, so the agent ages with its profile's.
	 */
	public long getGranularityForAgent()
	{
		return 0;
	}

	private synchronized void appendLine(String line)
	{
		try
		{
			File folder = fFile.getAbsoluteFile().getParentFile();
			if (folder != null)
				folder.mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(fFile, true), "UTF-8");
			try
			{
				out.write(line + System.getProperty("line.separator"));
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			System.err.println("Enterprise Manager stand-in: cannot write " + fFile + ": " + e);
		}
	}
}
