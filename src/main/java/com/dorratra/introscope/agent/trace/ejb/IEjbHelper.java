package com.dorratra.introscope.agent.trace.ejb;

/**
 * Agent-to-application helper for EJB objects, reached by the agent without javax.ejb on its own
 * class path. Every getter answers null for null or unsuitable input.
 */
public interface IEjbHelper
{
	public Object getEJBHomeFromMessageDrivenContext(Object messageDrivenContextRef);

	public Object getEJBHomeFromSessionContext(Object sessionContextRef);

	public Object getEJBObjectFromSessionContext(Object sessionContextRef);

	public Object getEJBHomeFromEntityContext(Object entityContextRef);

	public Object getEJBObjectFromEntityContext(Object entityContextRef);

	public Object getEJBHomeFromEJBObject(Object ejbObjectRef);

	public Object getEJBMetaData(Object ejbHomeRef);

	public Class getRemoteInterfaceClass(Object ejbMetaDataRef);

	public boolean isSessionContext(Object invocationObject);

	public boolean isEntityContext(Object invocationObject);

	public boolean isMessageDrivenContext(Object invocationObject);

	public boolean isEjbHome(Object invocationObject);

	public boolean isEjbObject(Object invocationObject);
}
