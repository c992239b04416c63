/*
 * Polls one Stats-typed attribute of one MBean and feeds each long value the interpreter extracts
 * into its own fluctuating counter accumulator. Each accumulator is created when its value first
 * appears and is reused on later polls. update reads the attribute and reports the values, clear
 * zeroes every accumulator, and destroy removes the accumulators from the agent's factory. All
 * three are synchronized, so a poll never interleaves with a clear or a destroy.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The metrics of one JSR77 Stats attribute: "<root>|<statistic name>:<value name>" per long value
 * the interpreter finds; a rate view reports the change since the previous poll.
 */
public class MBeanInterpreterJMXDataView implements IJMXDataView {

	private final IAgent fAgent;
	private final ObjectName fObjectName;
	private final MBeanServer fServer;
	private final String fAttributeName;
	private final String fRootMetricName;
	private final MBeanInterpreterJSR77 fInterpreter;
	private final boolean fRate;
	/** Metric name to accumulator, made as the values first appear. */
	private final Map fAccumulators = new LinkedHashMap();
	/**
	 * Previous raw value per metric name, read only by rate views; clear leaves it in place.
	 */
	private final Map fLastValues = new HashMap();

	public MBeanInterpreterJMXDataView(IAgent agent, ObjectName objectName, MBeanServer server, String attName, String rootMetricName,
		MBeanInterpreterJSR77 interpreter, boolean rateCounter) {
		fAgent = agent;
		fObjectName = objectName;
		fServer = server;
		fAttributeName = attName;
		fRootMetricName = rootMetricName;
		fInterpreter = interpreter;
		fRate = rateCounter;
	}

	public synchronized boolean IJMXDataView_update() throws Exception {
		Object stats;
		// Only MBeanException counts as a failed poll and returns false. Other exceptions from the
		// server or the interpreter propagate to the caller.
		try {
			stats = fServer.getAttribute(fObjectName, fAttributeName);
		} catch (MBeanException e) {
			return false;
		}
		if (stats == null) {
			return false;
		}
		Map values = fInterpreter.interpret(stats);
		for (Iterator iterator = values.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String name = fRootMetricName + "|" + entry.getKey();
			ILongFluctuatingCounterDataAccumulator accumulator = (ILongFluctuatingCounterDataAccumulator) fAccumulators.get(name);
			if (accumulator == null) {
				// One accumulator per metric name, requested from the factory once and then taken
				// from the map.
				accumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(name);
				fAccumulators.put(name, accumulator);
			}
			// The interpreter keeps only getters that return a primitive long, so each value
			// arrives as a boxed Long.
			long current = ((Long) entry.getValue()).longValue();
			if (fRate) {
				// put stores the current value and returns the previous one. Example: values 100
				// then 130 report 0 on the first poll and 30 on the second; a drop to 120 then
				// reports -10.
				Long last = (Long) fLastValues.put(name, entry.getValue());
				accumulator.ILongCounterDataAccumulator_setValue(last == null ? 0 : current - last.longValue());
			} else {
				accumulator.ILongCounterDataAccumulator_setValue(current);
			}
		}
		return true;
	}

	public synchronized void IJMXDataView_clear() {
		// The accumulators stay registered and the last values are kept, so a rate view's next
		// delta is still taken from the last poll before the clear.
		for (Iterator iterator = fAccumulators.values().iterator(); iterator.hasNext();) {
			((ILongFluctuatingCounterDataAccumulator) iterator.next()).ILongCounterDataAccumulator_setValue(0);
		}
	}

	public synchronized void IJMXDataView_destroy() {
		DataAccumulatorFactory factory = fAgent.IAgent_getDataAccumulatorFactory();
		// Afterwards the map is empty, so a later update would request new accumulators from the
		// factory.
		for (Iterator iterator = fAccumulators.values().iterator(); iterator.hasNext();) {
			factory.removeDataAccumulator((ILongFluctuatingCounterDataAccumulator) iterator.next());
		}
		fAccumulators.clear();
	}

	public String getFullMetricName() {
		return fRootMetricName;
	}
}
