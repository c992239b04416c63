/*
 * createView sorts the attribute's declared type name into number, string or neither. It reserves
 * the metric name in a static set and returns a NumberView or StringView. Each update reads the
 * attribute through the MBeanServer and stores it in an accumulator fetched by name from the
 * agent's factory. IJMXDataView_destroy removes that accumulator and frees the name. Another view
 * can take the same metric name only after the earlier one is destroyed; until then createView
 * throws.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringConstantDataAccumulator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Makes the view of one MBean attribute from its type: numbers become long metrics (a rate view
 * reports the change since the previous poll), strings, booleans and characters string metrics,
 * and other types no view. Each metric name is used by one view at a time.
 */
public class DataViewFactory {

	/**
	 * Matched by exact string equality with the attribute's type name, so a subclass or an
	 * unlisted Number type gets no view.
	 */
	private static final List kNumberTypes = Arrays.asList(new String[] { "byte", "short", "int", "long", "float", "double",
		"java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
		"java.math.BigInteger", "java.math.BigDecimal", "java.util.concurrent.atomic.AtomicInteger",
		"java.util.concurrent.atomic.AtomicLong" });
	private static final List kStringTypes = Arrays.asList(new String[] { "java.lang.String", "boolean", "java.lang.Boolean", "char",
		"java.lang.Character" });

	/**
	 * Static, so it is shared by every view this class creates. It is guarded by synchronizing on
	 * itself.
	 */
	private static final Set sNamesInUse = new HashSet();

	/**
	 * @return the view, or null when the type gives no metric (string types when excluded or for
	 *         a rate view)
	 * @throws AccumulatorAlreadyExistsException when another view reports fullMetricName
	 */
	public static IJMXDataView createView(IAgent agent, ObjectName objectName, String attType, String attName, MBeanServer server,
		String fullMetricName, boolean excludeStringMetrics, boolean rateCounter) throws AccumulatorAlreadyExistsException {
		boolean isNumber = kNumberTypes.contains(attType);
		// A non-number passes only when it is a string type that is neither excluded nor requested
		// as a rate. For example, "java.lang.String" with rateCounter true returns null.
		if (!isNumber && (!kStringTypes.contains(attType) || excludeStringMetrics || rateCounter)) {
			return null;
		}
		synchronized (sNamesInUse) {
			// Reserved before the view exists, and taken until destroy. A type rejected above
			// never reserves a name.
			if (!sNamesInUse.add(fullMetricName)) {
				throw new AccumulatorAlreadyExistsException(fullMetricName);
			}
		}
		if (isNumber) {
			return new NumberView(agent, objectName, attName, server, fullMetricName, rateCounter);
		}
		return new StringView(agent, objectName, attName, server, fullMetricName);
	}

	/**
	 * One attribute read from its MBean for one metric.
	 */
	private abstract static class AAttributeView implements IJMXDataView {
		protected final IAgent fAgent;
		private final ObjectName fObjectName;
		private final String fAttributeName;
		private final MBeanServer fServer;
		protected final String fMetricName;

		AAttributeView(IAgent agent, ObjectName objectName, String attName, MBeanServer server, String metricName) {
			fAgent = agent;
			fObjectName = objectName;
			fAttributeName = attName;
			fServer = server;
			fMetricName = metricName;
		}

		public boolean IJMXDataView_update() throws Exception {
			Object value;
			try {
				// Other exceptions declared by getAttribute, such as InstanceNotFoundException,
				// propagate to the caller.
				value = fServer.getAttribute(fObjectName, fAttributeName);
			} catch (MBeanException e) {
				// The getter threw: the value may be there next time.
				return false;
			}
			// A null value leaves the metric at whatever it held before.
			if (value == null) {
				return false;
			}
			setValue(value);
			return true;
		}

		public void IJMXDataView_destroy() {
			DataAccumulatorFactory factory = fAgent.IAgent_getDataAccumulatorFactory();
			// The name is freed only after the accumulator has been removed.
			removeAccumulator(factory);
			synchronized (sNamesInUse) {
				sNamesInUse.remove(fMetricName);
			}
		}

		public String getFullMetricName() {
			return fMetricName;
		}

		abstract void setValue(Object value);

		abstract void removeAccumulator(DataAccumulatorFactory factory);
	}

	private static final class NumberView extends AAttributeView {
		/** Made at the first value, so that an attribute that cannot be read reports nothing. */
		private ILongFluctuatingCounterDataAccumulator fAccumulator;
		private final boolean fRate;
		private boolean fHasLast = false;
		private long fLast;

		NumberView(IAgent agent, ObjectName objectName, String attName, MBeanServer server, String metricName, boolean rate) {
			super(agent, objectName, attName, server, metricName);
			fRate = rate;
		}

		synchronized void setValue(Object value) {
			Number number = (Number) value;
			// Decimal types are rounded to the nearest long (2.5 gives 3, -2.5 gives -2). Other
			// types go through longValue, which keeps only the low 64 bits of a BigInteger beyond
			// the long range.
			long current = (number instanceof Double || number instanceof Float || number instanceof java.math.BigDecimal)
				? Math.round(number.doubleValue()) : number.longValue();
			if (fRate) {
				// The first poll only sets the base.
				set(fHasLast ? current - fLast : 0);
				fLast = current;
				fHasLast = true;
			} else {
				set(current);
			}
		}

		/**
		 * Does not reset fLast, so the next rate poll still measures from the last value read.
		 */
		public synchronized void IJMXDataView_clear() {
			set(0);
		}

		private void set(long value) {
			if (fAccumulator == null) {
				// Fetched by name the first time any value is set, then reused.
				fAccumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(fMetricName);
			}
			fAccumulator.ILongCounterDataAccumulator_setValue(value);
		}

		synchronized void removeAccumulator(DataAccumulatorFactory factory) {
			if (fAccumulator != null) {
				factory.removeDataAccumulator(fAccumulator);
			}
		}
	}

	private static final class StringView extends AAttributeView {
		private IStringConstantDataAccumulator fAccumulator;

		StringView(IAgent agent, ObjectName objectName, String attName, MBeanServer server, String metricName) {
			super(agent, objectName, attName, server, metricName);
		}

		/**
		 * String.valueOf turns true into "true" and a char into a one-character string.
		 */
		void setValue(Object value) {
			set(String.valueOf(value));
		}

		public void IJMXDataView_clear() {
			set("");
		}

		private synchronized void set(String value) {
			// Asks the factory on every set, passing the value, and keeps only the latest
			// accumulator for removal.
			fAccumulator = fAgent.IAgent_getDataAccumulatorFactory().safeGetStringConstantDataAccumulator(fMetricName, value);
		}

		synchronized void removeAccumulator(DataAccumulatorFactory factory) {
			if (fAccumulator != null) {
				factory.removeDataAccumulator(fAccumulator);
			}
		}
	}
}
