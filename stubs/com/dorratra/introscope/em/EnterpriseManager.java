// Stand-in for the Enterprise Manager, the server the agent reports to: it takes what the agent sends, in process, and appends each metric to a file as one line "name = value", each transaction trace as one line "Transaction Trace: ...", each item of boundary-only transaction data as one line "Boundary Only Transaction Data: ...", each error snapshot as one line "Error Snapshot: ..." and each app-map node and edge as one line "App Map Node: ..." / "App Map Edge: ...", and offers the agent the business definitions of a rules file.
package com.dorratra.introscope.em;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import com.dorratra.apm.spec.tess.beans.bizdefinition.BizObjectIDParam;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionLibrary;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionUpdatesRegistrationService;
import com.dorratra.apm.spec.tess.beans.bizdefinition.SearchFilter;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponent;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponentUpdatesCallbackWrapper;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.enterprise.IEnterpriseManagerConnection;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.introscope.spec.server.transactiontrace.BoundaryOnlyTransactionData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent makes this by reflection with the file its profile names
 * (introscope.agent.enterprisemanager.metricsFile).
 */
public class EnterpriseManager implements IEnterpriseManagerConnection, IAppMapAgentService, IAgentBridgeService,
		IBizDefinitionLibrary, IBizDefinitionUpdatesRegistrationService
{
	private final File fFile;
	// the business definitions: read from the file the profile's
	// introscope.agent.enterprisemanager.bizdefFile names, one parameter rule a line
	// "process|transaction|component|type|name|equals or regex|pattern"; the rules of one component
	// are all on lines with its process, transaction and component names.
	public static final String kBizDefFileProperty = "introscope.agent.enterprisemanager.bizdefFile";
	private final Map<String, SearchFilter[]> fBizDefRegistrations = new HashMap<String, SearchFilter[]>();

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

	/**
	 * Boundary-only transaction data come as a batch: each of its items is a line of its own.
	 */
	public void IEnterpriseManagerConnection_sendTransactionTrace(TransactionComponentData trace)
	{
		if (trace instanceof BoundaryOnlyTransactionData)
		{
			for (int i = 0; i < trace.getSubNodeCount(); i++)
				appendLine("Boundary Only Transaction Data: " + trace.getSubNode(i));
			return;
		}
		appendLine("Transaction Trace: " + trace);
	}

	public void IEnterpriseManagerConnection_sendErrorSnapshot(TransactionComponentData snapshot)
	{
		appendLine("Error Snapshot: " + snapshot);
	}

	// the app-map service: one line per node and per edge; no aging time of its own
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

	public TransactionComponent[] findComprehensiveTransactionComponents(SearchFilter[] filters) throws ConnectionException
	{
		List<String> types = null;
		for (int i = 0; i < filters.length; i++)
		{
			if ("IDParamType".equals(filters[i].getName()))
				types = Arrays.asList(filters[i].getValue().split(","));
		}
		Map<String, List<BizObjectIDParam>> rules = new LinkedHashMap<String, List<BizObjectIDParam>>();
		try
		{
			IAgent agent = AgentShim.getAgent();
			String fileName = agent.IAgent_getIndexedProperties().getTrimmedProperty(kBizDefFileProperty);
			if (fileName == null)
				return new TransactionComponent[0];
			File file = new File(fileName);
			if (!file.isAbsolute())
				file = new File(new File(agent.IAgent_getConfigurationResource().IResource_getLocation()).getAbsoluteFile().getParentFile(), fileName);
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try
			{
				for (String line; (line = in.readLine()) != null;)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					String[] fields = line.split("\\|", 7);
					if (fields.length != 7 || !(fields[5].equals("equals") || fields[5].equals("regex")))
						throw new IOException("Not a business definition rule: " + line);
					if (types != null && !types.contains(fields[3]))
						continue;
					String component = fields[0] + "|" + fields[1] + "|" + fields[2];
					if (!rules.containsKey(component))
						rules.put(component, new ArrayList<BizObjectIDParam>());
					// action 1 matches the value as it is, 3 as a regular expression; the name is literal (0)
					rules.get(component).add(new BizObjectIDParam(fields[3], fields[4], fields[6], fields[5].equals("equals") ? 1 : 3, 0, true, true));
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			throw new ConnectionException(e);
		}
		TransactionComponent[] components = new TransactionComponent[rules.size()];
		int id = 0;
		for (Map.Entry<String, List<BizObjectIDParam>> rule : rules.entrySet())
		{
			String[] names = rule.getKey().split("\\|");
			components[id] = new TransactionComponent(Long.valueOf(id + 1), names[0], names[1], names[2], Boolean.TRUE, Boolean.FALSE,
					rule.getValue().toArray(new BizObjectIDParam[0]));
			id++;
		}
		return components;
	}

	/**
	 * Hands the callback every definition that passes the filters, at once.
	 */
	public String registerForComprehensiveTCUpdates(TransactionComponentUpdatesCallbackWrapper callback, SearchFilter[] filters) throws ConnectionException
	{
		String id;
		synchronized (fBizDefRegistrations)
		{
			id = String.valueOf(fBizDefRegistrations.size() + 1);
			fBizDefRegistrations.put(id, filters);
		}
		callback.transactionComponentResetAll(findComprehensiveTransactionComponents(filters));
		return id;
	}

	public void updateTCSearchFilters(String registrationId, SearchFilter[] filters) throws ConnectionException
	{
		synchronized (fBizDefRegistrations)
		{
			if (!fBizDefRegistrations.containsKey(registrationId))
				throw new ConnectionException(new IllegalArgumentException("No business definition registration " + registrationId));
			fBizDefRegistrations.put(registrationId, filters);
		}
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
