// Stands in for the MQ client's int holder.
package com.ibm.mq;

public class Pint
{
	public int x;
}
