/*
 * Holds one thread's cross-process transaction state, with the incoming and outgoing sides kept
 * apart. syncCache fills the incoming side from what a caller sent, and the outgoing side is
 * assembled for the next call. getOutgoingSerializableInstance first runs every registered
 * callback. It then snapshots the correlation id, outgoing sequence id, caller node, non-blocking
 * mark and the out parameters. endCorrelation resets only the correlation fields and both
 * parameter maps. The instance fields have no synchronization; only sCallbacks is shared between
 * threads.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;

/**
 * What a thread knows of the transaction it runs as part of one that crosses processes: the
 * correlation id and sequence id, the node that called in, the parameters that came in with the
 * call ("in") and those to send with the next outgoing call ("out"). Each thread has one
 * (ComponentTracer.staticGetCrossProcessDataCache()).
 */
public class SharedCrossProcessData
{
	/**
	 * Called before the outgoing data is taken, so that extensions can add their parameters.
	 */
	public static interface ICrossProcessDataCallBack
	{
		public void prepareOptionalParameters(SharedCrossProcessData data);
	}

	/**
	 * The outgoing data of a thread, as it travels to the process called (or to another thread of
	 * this one).
	 */
	public static class SerializableSharedCrossProcessData implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String fCorrelationID;
		private final String fSequenceId;
		private final String fCallerNodeId;
		private final String fCallerNodeType;
		private final boolean fNonBlocking;
		/**
		 * Declared as HashMap, which is serializable. It holds a copy, so later changes to the
		 * thread's out map leave a taken snapshot unchanged.
		 */
		private final HashMap<String, Object> fParameters;

		SerializableSharedCrossProcessData(String correlationID, String sequenceId, String callerNodeId, String callerNodeType,
			boolean nonBlocking, Map<String, Object> parameters)
		{
			fCorrelationID = correlationID;
			fSequenceId = sequenceId;
			fCallerNodeId = callerNodeId;
			fCallerNodeType = callerNodeType;
			fNonBlocking = nonBlocking;
			fParameters = new HashMap<String, Object>(parameters);
		}
	}

	/**
	 * This list is shared by all threads. Being copy-on-write, it lets callbacks be added while
	 * another thread iterates it.
	 */
	private static final List<ICrossProcessDataCallBack> sCallbacks = new CopyOnWriteArrayList<ICrossProcessDataCallBack>();

	private String fCorrelationID;
	private SequenceId fSequenceId;
	private String fIncomingCalledByNodeId;
	private String fIncomingCalledByNodeType;
	private String fOutgoingCallerNodeId;
	private String fOutgoingCallerNodeType;
	private int fDependencyPropagationFlag;
	private boolean fNextCallNonBlocking;
	/** The outgoing ids handed out in this thread's correlation (CorrelationId). */
	int fOutgoingCount;
	/**
	 * The parameters received with the incoming call. syncCache replaces them all at once.
	 */
	private final Map<String, Object> fParametersIn = new HashMap<String, Object>();
	/**
	 * The parameters for outgoing calls. They stay across calls until they are removed or
	 * endCorrelation clears them.
	 */
	private final Map<String, Object> fParametersOut = new HashMap<String, Object>();

	public static void addCrossProcessDataCallback(ICrossProcessDataCallBack callback)
	{
		sCallbacks.add(callback);
	}

	public String getCorrelationID()
	{
		return fCorrelationID;
	}

	public void setCorrelationID(String correlationID)
	{
		fCorrelationID = correlationID;
	}

	/**
	 * Ends the thread's correlation: no correlation id, no sequence id, no outgoing ids open, and
	 * none of the parameters that came in or were to go out with it.
	 */
	public void endCorrelation()
	{
		fCorrelationID = null;
		fSequenceId = null;
		fOutgoingCount = 0;
		fParametersIn.clear();
		fParametersOut.clear();
	}

	/**
	 * The sequence id of this thread's part of the transaction, or null outside one.
	 */
	public SequenceId getSeqID()
	{
		return fSequenceId;
	}

	public void createSeqID(String sequenceId)
	{
		fSequenceId = new SequenceId(sequenceId);
	}

	/**
	 * Adds one to the last number of the sequence id ("1:2" becomes "1:3"); without one it
	 * starts at "1".
	 */
	public void incrementSequenceId()
	{
		if (fSequenceId == null)
		{
			// Without a sequence id the default SequenceId is taken and nothing is incremented.
			fSequenceId = new SequenceId();
			return;
		}
		String id = fSequenceId.getSequenceId();
		int colon = id.lastIndexOf(':');
		try
		{
			// Example: "1:2" splits at the last colon into "1:" and 2, giving "1:3". "4" has no
			// colon, so colon is -1 and it becomes "5".
			fSequenceId = new SequenceId(id.substring(0, colon + 1) + (Integer.parseInt(id.substring(colon + 1)) + 1));
		}
		catch (NumberFormatException e)
		{
			// When the last part is not a number, a level is added: "1:x" becomes "1:x:1".
			fSequenceId = new SequenceId(id + ":1");
		}
	}

	public String getIncomingCalledByNodeId()
	{
		return fIncomingCalledByNodeId;
	}

	public void setIncomingCalledByNodeId(String nodeId)
	{
		fIncomingCalledByNodeId = nodeId;
	}

	public String getIncomingCalledByNodeType()
	{
		return fIncomingCalledByNodeType;
	}

	public void setIncomingCalledByNodeType(String nodeType)
	{
		fIncomingCalledByNodeType = nodeType;
	}

	/**
	 * The node the next outgoing call names as its caller.
	 */
	public String getOutgoingCallerNodeId()
	{
		return fOutgoingCallerNodeId;
	}

	public void setOutgoingCallerNodeId(String nodeId)
	{
		fOutgoingCallerNodeId = nodeId;
	}

	public String getOutgoingCallerNodeType()
	{
		return fOutgoingCallerNodeType;
	}

	public void setOutgoingCallerNodeType(String nodeType)
	{
		fOutgoingCallerNodeType = nodeType;
	}

	/**
	 * 1 when something not seen before turned up in this transaction, so that its dependencies are
	 * reported; 0 otherwise.
	 */
	public int getDependencyPropagationFlag()
	{
		return fDependencyPropagationFlag;
	}

	public void setDependencyPropagationFlag(int flag)
	{
		fDependencyPropagationFlag = flag;
	}

	/**
	 * The next outgoing call does not wait for its answer (a message sent, a job handed over).
	 */
	public void markNextCrossProcessCallAsNonBlocking()
	{
		fNextCallNonBlocking = true;
	}

	public void addParamOut(String key, Object value)
	{
		fParametersOut.put(key, value);
	}

	public void removeParamOut(String key)
	{
		fParametersOut.remove(key);
	}

	public Object getObjectParamOut(String key)
	{
		return fParametersOut.get(key);
	}

	public String getStringParamOut(String key)
	{
		return asString(fParametersOut.get(key));
	}

	public List getListParamOut(String key)
	{
		return asList(fParametersOut.get(key));
	}

	public String getStringParamIn(String key)
	{
		return asString(fParametersIn.get(key));
	}

	public List getListParamIn(String key)
	{
		return asList(fParametersIn.get(key));
	}

	/**
	 * A list's first element; other values as strings.
	 */
	private static String asString(Object value)
	{
		if (value instanceof List)
			value = ((List) value).isEmpty() ? null : ((List) value).get(0);
		return (value == null) ? null : value.toString();
	}

	/**
	 * A list as it is, another value as a list of one, null as null.
	 */
	private static List asList(Object value)
	{
		if (value == null || value instanceof List)
			return (List) value;
		List<Object> list = new ArrayList<Object>(1);
		list.add(value);
		return list;
	}

	/**
	 * What the next outgoing call carries, after the callbacks added their parameters; taking it
	 * ends the mark of a non-blocking call.
	 */
	public SerializableSharedCrossProcessData getOutgoingSerializableInstance()
	{
		// The callbacks run before the snapshot, so parameters they add through addParamOut are
		// included in it.
		for (ICrossProcessDataCallBack callback : sCallbacks)
			callback.prepareOptionalParameters(this);
		SerializableSharedCrossProcessData data = new SerializableSharedCrossProcessData(fCorrelationID,
			(fSequenceId == null) ? null : fSequenceId.getOutgoingSequenceId(), fOutgoingCallerNodeId, fOutgoingCallerNodeType,
			fNextCallNonBlocking, fParametersOut);
		// The non-blocking mark covers a single call. It is reset once taken, so the next call is
		// blocking unless it is marked again.
		fNextCallNonBlocking = false;
		return data;
	}

	/**
	 * What the next outgoing call carries, kept in this process (e.g. until an asynchronous answer
	 * comes back): the outgoing data as a receiver takes it (its "out" parameters are the copy's
	 * "in" parameters), which sends the same data again when its own outgoing instance is taken.
	 */
	public SharedCrossProcessData getOutgoingNonSerializedInstance()
	{
		SerializableSharedCrossProcessData data = getOutgoingSerializableInstance();
		SharedCrossProcessData copy = new SharedCrossProcessData();
		// syncCache fills the copy's correlation, sequence, incoming node and in parameters. The
		// lines below also restore its outgoing side, so the copy sends the same data again.
		copy.syncCache(data);
		copy.fOutgoingCallerNodeId = data.fCallerNodeId;
		copy.fOutgoingCallerNodeType = data.fCallerNodeType;
		copy.fNextCallNonBlocking = data.fNonBlocking;
		copy.fParametersOut.putAll(data.fParameters);
		return copy;
	}

	/**
	 * Takes what a caller sent as this thread's incoming data: its parameters become the "in"
	 * parameters, its caller node the incoming one.
	 */
	public void syncCache(SerializableSharedCrossProcessData data)
	{
		fCorrelationID = data.fCorrelationID;
		// A new SequenceId is built from the string, so this thread's sequence is its own object.
		fSequenceId = (data.fSequenceId == null) ? null : new SequenceId(data.fSequenceId);
		fIncomingCalledByNodeId = data.fCallerNodeId;
		fIncomingCalledByNodeType = data.fCallerNodeType;
		// Clearing first means keys from an earlier call do not survive.
		fParametersIn.clear();
		fParametersIn.putAll(data.fParameters);
	}
}
