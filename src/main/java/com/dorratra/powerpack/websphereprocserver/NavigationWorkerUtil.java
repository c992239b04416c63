/*
 * Reads the process instance id and the timestamp from an engine message wrapper by reflection,
 * calling no-argument methods declared on the wrapper's own runtime class even when they are not
 * public.
 */
package com.dorratra.powerpack.websphereprocserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NavigationWorkerUtil {

	private static final String PIID_METHOD = "getPIID";
	
	private static final String TIMESTAMP_METHOD = "getTimeStamp";

	public static Object analyzePiid(Object enginemessagewrapper)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {

		Object piidObject = null;
		
		if (enginemessagewrapper != null) {
			
			// getDeclaredMethod sees only methods declared on that exact class, so an inherited
			// getPIID causes NoSuchMethodException.
			Method getPIIDMethod = enginemessagewrapper.getClass()
					.getDeclaredMethod(PIID_METHOD);

			getPIIDMethod.setAccessible(true);

			piidObject = getPIIDMethod.invoke(enginemessagewrapper);
		}

		if (piidObject != null) {
			
			return piidObject;
		}

		return null;
	}
	
	public static Object analyzeTimestamp(Object enginemessagewrapper)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {

			// Unlike analyzePiid there is no null guard here, so the wrapper must not be null.
			Method getTimeStampMethod = enginemessagewrapper.getClass()
					.getDeclaredMethod(TIMESTAMP_METHOD);

			getTimeStampMethod.setAccessible(true);

			return getTimeStampMethod.invoke(enginemessagewrapper);
	}
}
