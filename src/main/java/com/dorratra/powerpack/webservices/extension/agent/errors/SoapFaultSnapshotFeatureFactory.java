/*
 * A static-only wrapper that hands a SOAP fault message straight to
 * ErrorSnapshotFeatureFactory.flagErrorInManagedApplication and returns its result unchanged.
 */
package com.dorratra.powerpack.webservices.extension.agent.errors;

import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;

/**
 * Error snapshots of SOAP faults: a fault is sent as an error snapshot of the calling thread's
 * transaction, under the same switch as other error snapshots.
 */
public final class SoapFaultSnapshotFeatureFactory
{
	/**
	 * Private so that the class is used only through its static method.
	 */
	private SoapFaultSnapshotFeatureFactory()
	{
	}

	/**
	 * @return whether the fault is recorded
	 */
	public static boolean flagErrorInManagedApplication(String faultMessage)
	{
		return ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(faultMessage);
	}
}
