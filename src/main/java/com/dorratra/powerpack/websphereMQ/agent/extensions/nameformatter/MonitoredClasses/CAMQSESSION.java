/*
 * Reads an MQSESSION's host and queue manager names by reflection. The session's private mqManCon
 * field gives its managed connection, whose hostname property and qmgrName field supply the names.
 * Both Field objects are cached on first use, tied to the first classes seen. Results are stored
 * in the inherited hostname and qmname fields and returned; on a failure a warning is logged and
 * the field keeps its previous value.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import java.lang.reflect.Field;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

/**
 * Host and queue manager of an MQSESSION, read from the managed connection in its own field
 * mqManCon (CAMQSESSIONClient reads the same field one class up).
 */
public class CAMQSESSION extends PlaceHolder {

	/**
	 * Cached from the first object's class; getDeclaredField sees only fields declared by that
	 * exact class, not inherited ones.
	 */
	private Field fMQSESSION_mqManCon = null;
	private Field fMQManagedConnectionJ11_qmgrName = null;

	private Object getManagedConnection(Object mqObject) throws Exception {
		if (fMQSESSION_mqManCon == null) {
			fMQSESSION_mqManCon = mqObject.getClass().getDeclaredField("mqManCon");
			fMQSESSION_mqManCon.setAccessible(true);
		}
		return fMQSESSION_mqManCon.get(mqObject);
	}

	@Override
	public String getHostName(InvocationData invocationdata) {
		try {
			Object mqManConObject = getManagedConnection(invocationdata.getInvocationObject());
			// The hostname comes from CAMQUtils by property name rather than from a field read
			// here.
			hostname = CAMQUtils.getPropertyMQManagedConnection(mqManConObject, "hostname");
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQSESSION:getHostName:Exception: "+e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		// Logged on success and failure alike; after a failure the value shown is whatever
		// hostname held before.
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSION:getHostName:Host Name: "+hostname);
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		try {
			Object mqManConObject = getManagedConnection(invocationdata.getInvocationObject());
			if (fMQManagedConnectionJ11_qmgrName == null) {
				// Looked up on the managed connection's own class and cached like the session
				// field.
				fMQManagedConnectionJ11_qmgrName = mqManConObject.getClass().getDeclaredField("qmgrName");
				fMQManagedConnectionJ11_qmgrName.setAccessible(true);
			}
			qmname = (String) fMQManagedConnectionJ11_qmgrName.get(mqManConObject);
			// The name is trimmed and stored trimmed, so e.g. " QM1 " becomes "QM1"; a null, empty
			// or all-blank name falls through to CAQueueManagerUtils.
			if (qmname == null || (qmname = qmname.trim()).length() == 0) {
				// The managed connection is read again through CAQueueManagerUtils when qmgrName
				// held nothing usable.
				qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqManConObject);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQSESSION:getQueueManagerName:Exception: "+e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSION:getQueueManagerName:Queue Manager Name: "+qmname);
		return qmname;
	}
}
