/*
 * Wraps a metric path string as a value object. Equality and hash both go through String.valueOf,
 * so two null paths are equal and hash alike, and instances with the same text count as one path
 * in sets and maps.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import java.io.Serializable;

import com.dorratra.introscope.spec.server.appmap.IMetricPath;

/**
 * A metric name of a vertex; equal names are the same path.
 */
public class AMetricPath implements IMetricPath, Serializable {
	private static final long serialVersionUID = 1L;

	private final String fPath;

	public AMetricPath(String path) {
		fPath = path;
	}

	public String getMetricPath() {
		return fPath;
	}

	public boolean equals(Object other) {
		return other instanceof AMetricPath && String.valueOf(fPath).equals(String.valueOf(((AMetricPath) other).fPath));
	}

	public int hashCode() {
		return String.valueOf(fPath).hashCode();
	}

	public String toString() {
		return fPath;
	}
}
