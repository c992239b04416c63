/*
 * Adds a correlation id to the "serviceInput" entry of the request IData object. The id is added
 * only when the first two invocation arguments are "wm.tn.route" and "invokeWrapper". Argument 2
 * is treated as the IData object. ValuesEmulator is resolved through that object's own class
 * loader. Its static get reads "serviceInput", and putCorId writes the outgoing correlation id
 * there under "CorID". Finish does nothing.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThreadQueueInvokeTracer extends ASingleInstanceTracerFactory{
	
	public ThreadQueueInvokeTracer(IAgent agent, AttributeListing m_parameters,
			ProbeIdentification p, Object tracedObject) {
		super(agent, m_parameters, p, tracedObject);	
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	
	}


	/**
	 * Tries the context class loader first, then plain Class.forName, then the invocation object's
	 * loader. Returns null when all three fail.
	 */
	private Class getClassInstance(String className, InvocationData data){
		
		Class clsIData = null;
		
		try{
			clsIData = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		}catch(Exception e){
			
			try{
				clsIData = Class.forName(className);
			}catch(Exception e1){
			}
		}
		
		// The third attempt runs only if the first two left the class unresolved; its exceptions
		// are swallowed.
		if(clsIData == null){
			try {
				clsIData = Class.forName(className, false, data.getInvocationObject().getClass().getClassLoader());
			} catch (Exception e2) {
			}
		}
		
		return clsIData;
	
	}
	

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		
		Object objParam0 = data.getInvocationParameterAsObject(0);
		Object objParam1 = data.getInvocationParameterAsObject(1);
		
		// Both arguments must match; any other queue invocation is left untouched.
		if(objParam0.equals("wm.tn.route") && objParam1.equals("invokeWrapper")){
			
			Object objIData = data.getInvocationParameterAsObject(2);
			try {

				// Using the argument's own loader means the Class objects match that argument's
				// actual type, which the reflective get and put calls need.
				Class clsIData = Class.forName("com.wm.data.IData",
						false, objIData.getClass().getClassLoader());
				Class clsValuesEmulator = Class.forName(
						"com.wm.data.ValuesEmulator", false, objIData.getClass()
								.getClassLoader());

				if(clsValuesEmulator == null)
					clsValuesEmulator = Class.forName(
							"com.wm.data.ValuesEmulator", false, Thread.currentThread()
									.getContextClassLoader());

				Method mtGetValuesEm = clsValuesEmulator.getMethod("get",
						clsIData, String.class);

				// The nested "serviceInput" value, not the outer object, is what receives the id.
				Object objServiceInput = mtGetValuesEm.invoke(null, objIData,
						"serviceInput");

				Method mthPutValuesEm = clsValuesEmulator.getMethod("put",
						clsIData, String.class,Object.class);
				
				
				String corId = putCorId(objServiceInput, mthPutValuesEm);
				

				WMUtils.getLogger().debug("ThreadQueueInvokeTracer.ITracer_startTrace:"+corId);

			} catch (Exception e) {
				// Reflection failures are printed, and the traced call proceeds without the id.
				e.printStackTrace();
			} 
		}
		
		
		
	}

	/**
	 * Writes the outgoing correlation id into the given IData object through the static put
	 * method, and returns the id so the caller can log it.
	 */
	protected String putCorId(Object objServiceInput,
			Method mthPutValuesEm) throws IllegalAccessException,
			InvocationTargetException {
		
		String corId = new CorrelationId()
				.getOutgoingCorrelationIdStrippedForHeader();

		mthPutValuesEm.invoke(null, objServiceInput, "CorID",
				corId);

		return corId;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
