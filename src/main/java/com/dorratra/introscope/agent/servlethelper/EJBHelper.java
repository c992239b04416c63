package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.trace.ejb.IEjbHelper;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;

/**
 * EJBHelper, an agent to app helper.  This helper class is registered with the
 * EjbHelperFactory during the agent startup, and helps on the tracing of EJBs.
 */
public class EJBHelper implements IEjbHelper
{
    /**
     * Get the EJBHome from the <seealso cref="javax.ejb.MessageDrivenContext"/>
     *
     * @param messageDrivenContextRef
     *            a Object pointing to a <b>javax.ejb.MessageDrivenContext</b>
     *
     * @return the home object
     */
    public Object getEJBHomeFromMessageDrivenContext(
            Object messageDrivenContextRef)
    {
        // Every getter here follows one rule: null input yields null. Input of the wrong type
        // makes the cast throw ClassCastException, which is caught and also yields null. Any
        // exception from the container yields null too. Tracing therefore never throws into the
        // traced bean.
        try
        {
            final MessageDrivenContext messageDrivenContext = (MessageDrivenContext) messageDrivenContextRef;
            if (messageDrivenContext == null)
            {
                return null;
            }
            return messageDrivenContext.getEJBHome();
        }
        catch (final Exception e)
        {
            // The container may throw IllegalStateException from getEJBHome, for example when the
            // bean has no home; the caller sees null.
            return null;
        }
    }

    /**
     * Get the EJBHome from the <seealso cref="javax.ejb.SessionContext"/>
     *
     * @param sessionContextRef
     *            a Object pointing to a <b>javax.ejb.SessionContext</b>
     *
     * @return the home object
     */
    public Object getEJBHomeFromSessionContext(Object sessionContextRef)
    {
        try
        {
            final SessionContext sessionContext = (SessionContext) sessionContextRef;
            if (sessionContext == null)
            {
                return null;
            }
            return sessionContext.getEJBHome();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Get the EJBObject from the <seealso cref="javax.ejb.SessionContext"/>
     *
     * @param sessionContextRef
     *            a Object pointing to a <b>javax.ejb.SessionContext</b>
     *
     * @return the EJBObject object
     */
    public Object getEJBObjectFromSessionContext(Object sessionContextRef)
    {
        try
        {
            final SessionContext sessionContext = (SessionContext) sessionContextRef;
            if (sessionContext == null)
            {
                return null;
            }
            // getEJBObject throws IllegalStateException for a bean without a remote view; that
            // case returns null, like a null context.
            return sessionContext.getEJBObject();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Get the EJBHome from the <seealso cref="javax.ejb.EntityContext"/>
     *
     * @param entityContextRef
     *            a Object pointing to a <b>javax.ejb.EntityContext</b>
     *
     * @return the home object
     */
    public Object getEJBHomeFromEntityContext(Object entityContextRef)
    {
        try
        {
            final EntityContext entityContext = (EntityContext) entityContextRef;
            if (entityContext == null)
            {
                return null;
            }
            // Entity getters follow the same rule as the session getters: null or wrong-type
            // input, or any container exception, gives null.
            return entityContext.getEJBHome();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Get the EJBObject from the <seealso cref="javax.ejb.EntityContext"/>
     *
     * @param entityContextRef
     *            a Object pointing to a <b>javax.ejb.EntityContext</b>
     *
     * @return the ejbObject object
     */
    public Object getEJBObjectFromEntityContext(Object entityContextRef)
    {
        try
        {
            final EntityContext entityContext = (EntityContext) entityContextRef;
            if (entityContext == null)
            {
                return null;
            }
            return entityContext.getEJBObject();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    
    /**
     * Get the EJBHome from the <seealso cref="javax.ejb.EJBObject"/>
     *
     * @param ejbObjectRef
     *            a Object pointing to a <b>javax.ejb.EJBObject</b>
     *
     * @return the home object
     */
    public Object getEJBHomeFromEJBObject(Object ejbObjectRef)
    {
        try
        {
            final EJBObject ejbObject = (EJBObject) ejbObjectRef;
            if (ejbObject == null)
            {
                return null;
            }
            // getEJBHome on an EJBObject is a remote call and can throw RemoteException, which
            // ends here as null.
            return ejbObject.getEJBHome();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    
    /**
     * Get the EJBMetaData from the <seealso cref="javax.ejb.EJBHome"/>
     *
     * @param ejbHomeRef
     *            a Object pointing to a <b>javax.ejb.EJBHome</b>
     *
     * @return the meta data object
     */
    public Object getEJBMetaData(Object ejbHomeRef)
    {
        try
        {
            final EJBHome home = (EJBHome) ejbHomeRef;
            if (home == null)
            {
                return null;
            }
            // getEJBMetaData can throw RemoteException; a null result can therefore mean either no
            // home or a failed call.
            return home.getEJBMetaData();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Get the remoteInterfaceClass from the
     * <seealso cref="javax.ejb.EJBMetaData"/> Object
     *
     * @param ejbMetaDataRef
     *            a Object pointing to a <b>javax.ejb.EJBMetaData</b>
     *
     * @return the remote interface class
     */
    public Class getRemoteInterfaceClass(Object ejbMetaDataRef)
    {
        try
        {
            final EJBMetaData ejbMetaData = (EJBMetaData) ejbMetaDataRef;
            if (ejbMetaData == null)
            {
                return null;
            }
            // The metadata comes from getEJBMetaData above, so a null there ends as null here.
            return ejbMetaData.getRemoteInterfaceClass();
        }
        catch (final Exception e)
        {
            return null;
        }
    }


    /**
     * Checks the instance against the <b>javax.ejb.SessionContext</b>.
     *
     * @param invocationObject the instance
     * @return true if the object is instance of javax.ejb.SessionContext
     */
    public boolean isSessionContext(Object invocationObject)
    {
        // instanceof is already false for null, so null input always yields false. The check is
        // against the javax.ejb type visible to this class's loader.
        return (invocationObject != null && invocationObject instanceof SessionContext);
    }

    /**
     * Checks the instance against the <b>javax.ejb.EntityContext</b>.
     *
     * @param invocationObject the instance
     * @return true if the object is instance of javax.ejb.EntityContext
     */
    public boolean isEntityContext(Object invocationObject)
    {
        return (invocationObject != null && invocationObject instanceof EntityContext);
    }

    /**
     * Checks the instance against the <b>javax.ejb.MessageDrivenContext</b>.
     *
     * @param invocationObject the instance
     * @return true if the object is instance of javax.ejb.MessageDrivenContext
     */
    public boolean isMessageDrivenContext(Object invocationObject)
    {
        return (invocationObject != null && invocationObject instanceof MessageDrivenContext);
    }

    /**
     * Checks the instance against the <b>javax.ejb.EJBHome</b>.
     *
     * @param invocationObject the instance
     * @return true if the object is instance of javax.ejb.EJBHome
     */
    public boolean isEjbHome(Object invocationObject)
    {
        return (invocationObject != null && invocationObject instanceof EJBHome);
    }

    /**
     * Checks the instance against the <b>javax.ejb.EJBObject</b>.
     *
     * @param invocationObject the instance
     * @return true if the object is instance of javax.ejb.EJBObject
     */
	public boolean isEjbObject(Object invocationObject) {
        // Like the other checks, this never throws and answers false for null.
        return (invocationObject != null && invocationObject instanceof EJBObject);
	}
}
