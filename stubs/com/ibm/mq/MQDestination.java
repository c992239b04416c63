// Stands in for the MQ client's base of queues and topics: the reason code of the last call.
package com.ibm.mq;

public class MQDestination extends MQManagedObject
{
	private Pint reason = new Pint();

	/**
	 * Records the reason code of the call ending now (0 when it succeeded).
	 */
	void setReason(int reasonCode)
	{
		reason.x = reasonCode;
	}
}
