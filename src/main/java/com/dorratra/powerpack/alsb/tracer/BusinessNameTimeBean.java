/*
 * A plain mutable holder with no checks: its fields start as null, 0 and null until set, and
 * getTime returns whatever millisecond value the caller stored.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

/**
 * What IdStore keeps for one business-service call between its start and its return: the
 * business service name, the start time in milliseconds and the cross-process data taken at start.
 */
public class BusinessNameTimeBean {
	private String fName;
	private long fTime;
	/**
	 * Holds the SharedCrossProcessData captured when the call started.
	 */
	private SharedCrossProcessData fCorid;

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public long getTime() {
		return fTime;
	}

	public void setTime(long time) {
		fTime = time;
	}

	public SharedCrossProcessData getCorid() {
		return fCorid;
	}

	public void setCorid(SharedCrossProcessData corid) {
		fCorid = corid;
	}
}
