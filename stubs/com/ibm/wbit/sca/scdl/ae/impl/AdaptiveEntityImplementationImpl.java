// Stand-in for the implementation of a business state machine: a process template whose target meta is of this class is a state machine.
package com.ibm.wbit.sca.scdl.ae.impl;

public class AdaptiveEntityImplementationImpl
{
}
