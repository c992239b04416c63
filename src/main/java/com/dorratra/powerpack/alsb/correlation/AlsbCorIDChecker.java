/*
 * Holds a per-thread Boolean outbound flag, false until set, which AlsbCorrelationTracer sets and
 * InboundTransportMessageContextTracer reads and then removes.
 */
package com.dorratra.powerpack.alsb.correlation;

public class AlsbCorIDChecker {	
	
	private static ThreadLocal thcheckLocal = new ThreadLocal() {
		protected synchronized Boolean initialValue() {
			return new Boolean(false);
		}
	};
	
	public static Boolean isOutBound() {
		return (Boolean)thcheckLocal.get();
	}
	
	public static void setisOutBound(Boolean tf) {
		thcheckLocal.set(new Boolean(tf.booleanValue()));
	}
	
	public static void removeOutBound() {
		thcheckLocal.remove();
	}

}
