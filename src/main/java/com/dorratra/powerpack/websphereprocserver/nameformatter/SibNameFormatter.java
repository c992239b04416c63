/*
 * Fills the {busname} and {destinationName} placeholders in a name template with the bus and
 * destination names of the session held by the traced dispatcher object, all read by reflection.
 * The Field for "_session" is looked up on the first call and cached in this instance, while the
 * session and its destination are read again on each call. Any failure is reported to the agent's
 * module feedback, and the template is returned with whatever substitutions were made before that
 * point.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SibNameFormatter implements INameFormatter {
	private static final String DESTINATION_NAME = "{destinationName}";
	private static final String BUSNAME  = "{busname}";
	private static final String SIBRADISPATCHER = "SibRaDispatcher";
	private static final String kSESSION = "_session";
	private static final String DESTINATION_NAME_METHOD = "getDestinationName";
	private static final String BUS_NAME_METHOD = "getBusName";

	private final IAgent agent ;
	private Field _sessionField;
	
	public SibNameFormatter(IAgent agent) {
		super();
		this.agent = agent;
	}

	@Override
	public String INameFormatter_format(String name, InvocationData data) {
		String formattedName = name;
		try {
			// The search starts at the superclass of the runtime class, so the traced object is
			// expected to sit one or two levels below the class that declares _session.
			Class dispatcherclass =data.getInvocationObject().getClass().getSuperclass();
			// Only one extra level is tried: if neither the superclass nor its parent declares
			// _session, getDeclaredField throws, the catch below logs it, and the field stays
			// null, so the lookup runs again on the next call.
			if (_sessionField ==null){
				if(!dispatcherclass.getSimpleName().equals(SIBRADISPATCHER))
					dispatcherclass = dispatcherclass.getSuperclass();
				// setAccessible is required because the field is read directly instead of through
				// an accessor, and it may not be public.
				_sessionField  = dispatcherclass.getDeclaredField(kSESSION);
				_sessionField.setAccessible(true);
			}
			if(_sessionField==null)
				this.agent.IAgent_getModuleFeedback().error("SibNameFormatter: _sessionField is null");
			else{
				// Only the Field is cached; its value is read from the current invocation object,
				// so each call sees that dispatcher's own session.
				Object session = _sessionField.get(data.getInvocationObject());
				if(session==null)
					this.agent.IAgent_getModuleFeedback().error("SibNameFormatter: session Object is null");
				else {
					// getMethod finds public methods only, including inherited ones.
					Method getDestinationmethod = session.getClass().getMethod("getDestinationAddress");
					getDestinationmethod.setAccessible(true);
					Object destination = getDestinationmethod.invoke(session);
					if (destination==null)
						this.agent.IAgent_getModuleFeedback().error("SibNameFormatter: destination Object is null");						
					else {
						// Bus name is replaced before destination name; each reflective lookup
						// runs only when its placeholder is present, and String.replace swaps
						// every occurrence.
						if (formattedName.contains(BUSNAME))
							formattedName = formattedName.replace(BUSNAME, analyzeBusName(formattedName,destination));
						if (formattedName.contains(DESTINATION_NAME)) 
							formattedName = formattedName.replace(DESTINATION_NAME, analyzeDestinationName(formattedName,destination));
					}
				}
			}
		} catch (Exception e) {
			// Any reflective failure lands here, including a NullPointerException when getBusName
			// or getDestinationName returns null; a bus name already substituted stays in the
			// returned name.
			this.agent.IAgent_getModuleFeedback().error(e);
		}
		return formattedName ;
	}
	
	private String analyzeDestinationName(String formattedName, Object destination) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method getDestinationNameMethod = destination.getClass().getMethod(DESTINATION_NAME_METHOD);
		getDestinationNameMethod.setAccessible(true);
		String destinatioName = (String) getDestinationNameMethod.invoke(destination);
		// "|" and ":" become "-", e.g. "Q1|in:a" becomes "Q1-in-a".
		destinatioName = destinatioName.replace("|", "-");
		destinatioName = destinatioName.replace(":", "-");
		return destinatioName;
	}

	private String analyzeBusName(String formattedName, Object destination) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method getBusNameMethod = destination.getClass().getMethod(BUS_NAME_METHOD);
		getBusNameMethod.setAccessible(true);
		String busName = (String) getBusNameMethod.invoke(destination);
		busName = busName.replace("|", "-");
		busName = busName.replace(":", "-");
		return busName;
	}


}
