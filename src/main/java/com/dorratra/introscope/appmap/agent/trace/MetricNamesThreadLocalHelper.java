package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.util.adt.WeakWeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Per-thread stack of metric name maps, one for each pushed candidate; names are added only to the
 * map on top.
 */
public class MetricNamesThreadLocalHelper {
	private final static Module kModule = new Module("MetricNamesThreadLocalHelper");
	/** wrapper zur weakweakidentityhashmap mit map und Candidate key */
	private static class MetricNameMapWrapper {
		/**
		 * Values are held as WeakReference (see extractEntriesInMap), so entries can vanish once
		 * nothing else refers to them.
		 */
		final WeakWeakIdentityHashMap newComponentMetricNames;
		final IAppMapDecisionSupportBean.IUniqueCandidate candidate;
		MetricNameMapWrapper(WeakWeakIdentityHashMap map, IAppMapDecisionSupportBean.IUniqueCandidate candidate) {
			newComponentMetricNames=map;
			this.candidate = candidate;
		}
	}

	/** ThreadLokaler Stack fuer die aktuell gueltigen Metricnamen-Maps */
	private static ThreadLocal fCurrentComponentMetricNames = new ThreadLocal(){
		protected java.lang.Object initialValue() {
		    return new Stack();
		}
	};
	
	/** Dummy-Map, in die nichts eingetragen wird */
	private static MetricNameMapWrapper kStaticMap = new MetricNameMapWrapper(new WeakWeakIdentityHashMap(), null);

	/** legt eine neue Metricnamen-Map fuer den Candidate auf den Stack
	 * 
	 */
	public static void pushActiveMetricNameMap(IAppMapDecisionSupportBean.IUniqueCandidate candidate) {
		// A fresh map on each push keeps names added under an inner candidate out of the outer
		// one.
		WeakWeakIdentityHashMap newComponentMetricNames = new WeakWeakIdentityHashMap();
		Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
		myMetricStack.push(new MetricNameMapWrapper(newComponentMetricNames, candidate));
	}
	/** Freigabe der Map
	 * 
	 */
	public static void popMetricNamesMap() {
		Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
		// Throws EmptyStackException on an empty stack, so every pop must match an earlier push on
		// the same thread.
		myMetricStack.pop();
	}
	/** 
	 * add a candidate metric name to the current active metric map.
	 * if the metric is a dynamic metric, it needs to managed by AppMap. for this, the metric name is stored in an ThreadLocal.
	 * @param nameParameter the cookie sent as param to Tracer
	 * @param result must not be null. otherwise nothing is done
	 */
	public static void addMetricName (String nameParameter, String result, IModuleFeedbackChannel feedback) {
		// feedback must not be null even when nothing gets added, because its trace flag is read
		// first.
		boolean isTraceEnabled = feedback.isTraceEnabled(kModule);
		
		if (isTraceEnabled) {
			feedback.trace(kModule, "Tring to add metric "+nameParameter+";"+result);
		}
		// A null name or result is dropped without a trace message.
		if ((result != null) && (nameParameter != null)) {
			Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
			//analog pop wird in einer Methodenklammer aufgerufen. in der aber u.u. doppelt gegengerechnet wird fuer Inner, in diesem Fall kann der Stack auch leer sein zum pop.
			if (!myMetricStack.isEmpty()) {
				MetricNameMapWrapper myMap = (MetricNameMapWrapper)myMetricStack.peek();
				if (myMap != null && myMap != MetricNamesThreadLocalHelper.kStaticMap) {
					myMap.newComponentMetricNames.put(nameParameter,result);
				} else if (isTraceEnabled) {
					feedback.trace(kModule, "not added for dummy map metric "+nameParameter+";"+result);
				}
			} else if (isTraceEnabled) {
				feedback.trace(kModule, "not added for stack empty metric "+nameParameter+";"+result);
				
			}
		}
	}
	
	private static Map getActiveMetricNameMap() {
		//mit peek nachsehen keine Threadsicherheit noetig, da immer nur direkt nachher ausgelesen wird
		Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
		if (!myMetricStack.empty()) {
			MetricNameMapWrapper myMap = (MetricNameMapWrapper)myMetricStack.peek();
			// Returns a copy with only the entries still reachable. A null wrapper gives an empty
			// map; the dummy map or an empty stack give null.
			if (myMap != kStaticMap) {
				Map myMetrics = new HashMap();
				if (myMap != null) { 
					extractEntriesInMap(myMap, myMetrics);
				}
				return myMetrics;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	private static void extractEntriesInMap(MetricNameMapWrapper myMap, Map myMetrics) {
		for (Iterator i = myMap.newComponentMetricNames.entrySet().iterator();i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			WeakReference reference = (WeakReference) entry.getValue();
			Object value = reference.get();
			// Cleared references are skipped, so the copy can be smaller than the weak map.
			if (value != null) {
				myMetrics.put(entry.getKey(),value);
			}
		} 
	}
	
	private static IAppMapDecisionSupportBean.IUniqueCandidate getActiveMapUniqueCandidate() {
		//mit peek nachsehen keine Threadsicherheit noetig, da immer nur direkt nachher ausgelesen wird
		Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
		if (!myMetricStack.empty()) {
			MetricNameMapWrapper myMap = (MetricNameMapWrapper)myMetricStack.peek();
			if (myMap != kStaticMap) {
				 return myMap.candidate;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/** Evaluiert alle Keys in der mom aktiven Metricnamensliste ob einzigartig in ihrer master metric.
	 * 
	 * @return die einzigartigen Metric-Candidates je Key, oder null wenn keiner
	 */
	public static Map evaluateMetrixUniquenes (IAppMapDecisionSupportBean oracle) {

		// Stays null unless at least one name passes the oracle, so callers must handle null
		// rather than an empty map.
		Map uniqueMetrics = null;
		Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
		if (!myMetricStack.empty()) {
			MetricNameMapWrapper myMap = (MetricNameMapWrapper)myMetricStack.peek();
			if (myMap != kStaticMap && myMap != null) {
				Map possibleMetrics = new HashMap();
				extractEntriesInMap(myMap, possibleMetrics);
				IAppMapDecisionSupportBean.IUniqueCandidate candidate = myMap.candidate; 
				if (possibleMetrics != null && candidate != null && possibleMetrics.size()>0) {
					for (java.util.Iterator i = possibleMetrics.entrySet().iterator();i.hasNext();) {
						Map.Entry entry = (Map.Entry)i.next();
						// The stored result, not the name, is checked for uniqueness. For example,
						// after addMetricName("a", "X", f), the candidate for "X" is stored under
						// key "a".
						String key = (String)  entry.getValue();
						
						IAppMapDecisionSupportBean.IUniqueCandidate metricCandidate = candidate.getMetricEnabledCandidateFromCandidate(key);
						if (oracle.evaluateNodeMetricUniquenes(metricCandidate)) {
							if (uniqueMetrics == null) {
								uniqueMetrics = new HashMap();
							}
							uniqueMetrics.put(entry.getKey(),metricCandidate);
						} 
					}
				}
			}
		}
		return uniqueMetrics;
	}

	/** reset empties the stack
	 * 
	 */
	public static void reset() {
		Stack myMetricStack = (Stack) fCurrentComponentMetricNames.get();
		// Clears only this thread's stack, discarding any pushes that were not popped.
		myMetricStack.clear();
	}
}
