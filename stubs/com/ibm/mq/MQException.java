// Stands in for the MQ client's exception: the completion and reason codes of a failed call.
package com.ibm.mq;

public class MQException extends Exception
{
	private static final long serialVersionUID = 1L;

	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source)
	{
		// The source is dropped here, while the real exception keeps it.
		super("MQ call failed: completion code " + completionCode + ", reason code " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
