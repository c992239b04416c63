package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Replaces {remote_portlet} with a display name found through a reflective chain:
 * getPortletDescription(User, String[]) on the traced object, then getPortletDescription(),
 * getDisplayName() and getValue(). A failure at any step gives "Unknown Portlet".
 */
public class ConsumerRPortletNameFormatter implements INameFormatter
{
    /*
     * Configuration constants.
     */
    private static final boolean kDebug = false;

    /*
     * Simple short names use to refer to things later.
     */
    private static final Class[] kEmptyClassArray = new Class[0];
    /**
     * Argument list for the parameterless calls in the chain.
     */
    private static final Object[] kEmptyObjectArray = new Object[0];
    private static final String kRemotePortletPlaceHolder = "{remote_portlet}";
    /**
     * Substituted on every failure, so a placeholder present in the name is always replaced.
     */
    private static final String kUnknownRemotePortlet = "Unknown Portlet";

    /*
     * Index of the User parameter in the invocation parameters.
     */
    private static final int kUserParamPos = 1;

    /*
     * Constants/state for getPortletDescriptionResponse().
     */
    private static final String kWPUserClassName = "com.ibm.wps.wsrp.consumer.User";
    private static final String kGetPortletDescriptionResponseMethodName =
            "getPortletDescription";
    /**
     * Method handles are cached in static fields shared by all instances. The first class that
     * resolves a method keeps it; a lookup that fails leaves the field null, so it is retried on
     * the next call.
     */
    private static Method getPortletDescriptionResponseMethod = null;

    /*
     * Constants/state for getPortletDescription().
     */
    private static final String kGetPortletDescriptionMethodName =
            "getPortletDescription";
    private static Method getPortletDescriptionMethod = null;

    /*
     * Constants/state for getLocalizedString().
     */
    private static final String kGetLocalizedStringMethodName =
            "getDisplayName";
    private static Method getLocalizedStringMethod = null;

    /*
     * Constants/state for getPortletName().
     */
    private static final String kGetPortletNameMethodName = "getValue";
    private static Method getPortletNameMethod = null;


    /**
     * Constructor.
     */
    public ConsumerRPortletNameFormatter()
    {
    }

    /**
     * Constructor- included to enable suport for this formatter having an
     * associated agent reference.
     */
    public ConsumerRPortletNameFormatter(final IAgent agent)
    {
    }

    /**
     * Given an object and a method name, attempts to find the public method in
     * the object's class. If unsuccessful, or if the method is abstract,
     * returns null.
     * 
     * @param theTracedObject
     *            the traced object
     * @param methodName
     *            the method name
     * @param classParameters
     *            the method parameter classes
     * 
     * @return <code>null</code> on failure, the located method on success
     */
    private Method getMethodSigniture(final Object theTracedObject,
            final String methodName, final Class[] classParameters)
    {
        // search for the specified method
        Method theMethod = null;
        // getMethod finds only public methods, including inherited ones; any exception becomes a
        // null result.
        try
        {
            // try to find the method
            theMethod =
                    theTracedObject.getClass().getMethod(methodName,
                            classParameters);
        }
        catch (Exception e)
        {
            /*
             * Supress the exception. Turn it into the final outcome.
             */
        }

        // null indicates failure
        if (theMethod == null)
        {
            return null;
        }

        // successfully located the method- if it's abstract, we're done
        final int modifiers = theMethod.getModifiers();
        // An abstract method cannot be invoked usefully, so it counts as not found.
        if (Modifier.isAbstract(modifiers))
        {
            return null;
        }

        // if we get here, we were successful
        return theMethod;
    }

    /**
     * Executes a method with the given parameters. On failure, returns null.
     * 
     * @param theTracedObject
     *            the traced object
     * @param introspectedMethod
     *            the method to execute
     * @param displayMethodName
     *            the method name (diagnostic, no other purpose)
     * @param theParams
     *            the parameters for the method
     * 
     * @return the method's result, null on failure
     */
    private Object getSimpleResult(final Object theTracedObject,
            final Method introspectedMethod, final String displayMethodName,
            final Object[] theParams)
    {
        // sanity check
        if (theTracedObject == null)
        {
            return null;
        }

        // execute the method
        try
        {
            /*
             * Undefined method behavior. No method value.
             */
            if (introspectedMethod == null)
            {
                return null;
            }

            // Exceptions from the target method or from an argument mismatch are swallowed and
            // give null.
            return introspectedMethod.invoke(theTracedObject, theParams);
        }
        catch (Exception e)
        {
            /*
             * Supress the exception. Turn it into the final outcome.
             */
        }

        /*
         * Execution unsuccessful (exception). No method value.
         */
        return null;
    }

    /**
     * Extracts the WP User from the Invocation Parameters. On failure,
     * returns null.
     * 
     * @param data
     *            the invocation data
     * 
     * @return the User, null on failure
     */
    private Object getUser(final InvocationData data)
    {
        // get it
        if (!data.hasInvocationParametersAvailable())
        {
            /*
             * No parameters. No method value.
             */
            return null;
        }
        // At least two parameters are needed for index 1 to exist.
        if (data.getInvocationParameterCount() <= kUserParamPos)
        {
            /*
             * User parameter not present. No method value.
             */
            return null;
        }
        final Object theUser = data.getInvocationParameterAsObject(kUserParamPos);
        if (theUser == null)
        {
            /*
             * User parameter is null. No method value.
             */
            return null;
        }

        // return the User
        return theUser;
    }

    /**
     * Extracts the WP PortletDescriptionResponse class from the portlet
     * server's RPConsumer. On failure, returns null.
     * 
     * @param theTracedObject
     *            the traced object
     * @param theUser
     *            the User
     * 
     * @return the PortletDescriptionResponse, null on failure
     */
    private Object getPortletDescriptionResponse(final Object theTracedObject,
            final Object theUser)
    {
        // sanity check
        if (theTracedObject == null)
        {
            /*
             * Traced object is null. No method value.
             */
            return null;
        }

        // first time, determine the method
        if (getPortletDescriptionResponseMethod == null)
        {
            // retrieve method signiture
            final ClassLoader classLoader =
                    theTracedObject.getClass().getClassLoader();
            Class kUserClass = null;
            // The second parameter type is String[]; the first is filled in only if the User class
            // loads.
            final Class[] classParams = {null, String[].class};
            try
            {
                // The User class is loaded through the traced object's class loader, so it is
                // resolved where the portal classes live rather than in the agent's loader.
                kUserClass = Class.forName(kWPUserClassName, true, classLoader);
                classParams[0] = kUserClass;
            }
            catch (Exception e)
            {
                /*
                 * Supress the exception. Turn it into the final outcome.
                 */
            }
            // Cached only when found. If the User class failed to load, the lookup still runs with
            // a null first type.
            getPortletDescriptionResponseMethod =
                    getMethodSigniture(theTracedObject,
                            kGetPortletDescriptionResponseMethodName,
                            classParams);
            if (getPortletDescriptionResponseMethod == null)
            {
                /*
                 * Unable to find method. No method value.
                 */
                return null;
            }
        }

        // executing the method knowing the signiture
        final Object[] theParams = {theUser, null};
        // The String[] argument is always passed as null.
        final Object thePortletDescriptionResponse =
                getSimpleResult(theTracedObject,
                        getPortletDescriptionResponseMethod,
                        kGetPortletDescriptionResponseMethodName, theParams);
        if (thePortletDescriptionResponse == null)
        {
            /*
             * Unable to get the value. No method value.
             */
            return null;
        }

        // return the PortletDescriptionResponse
        return thePortletDescriptionResponse;
    }

    /**
     * Extracts the WP PortletDescription class from the WP Portlet Server
     * PortletDescriptionResponse. On failure, returns null.
     * 
     * @param thePortletDescriptionResponse
     *            the PortletDescriptionResponse
     * 
     * @return the PortletDescription, null on failure
     */
    private Object getPortletDescription(final Object thePortletDescriptionResponse)
    {
        // sanity check
        if (thePortletDescriptionResponse == null)
        {
            return null;
        }

        // first time, determine the method
        if (getPortletDescriptionMethod == null)
        {
            // retrieve method signiture
            getPortletDescriptionMethod =
                    getMethodSigniture(thePortletDescriptionResponse,
                            kGetPortletDescriptionMethodName, kEmptyClassArray);
            if (getPortletDescriptionMethod == null)
            {
                /*
                 * Unable to find method. No method value.
                 */
                return null;
            }
        }

        // executing the method knowing the signiture
        final Object thePortletDescription =
                getSimpleResult(thePortletDescriptionResponse,
                        getPortletDescriptionMethod,
                        kGetPortletDescriptionMethodName, kEmptyObjectArray);
        if (thePortletDescription == null)
        {
            /*
             * Unable to get the value. No method value.
             */
            return null;
        }

        // return the PortletDescription
        return thePortletDescription;
    }

    /**
     * Extracts the WP LocalizedString class from the WP Portlet Server
     * PortletDescription. On failure, returns null.
     * 
     * @param thePortletDescription
     *            the PortletDescription
     * 
     * @return the LocalizedString, null on failure
     */
    private Object getLocalizedString(final Object thePortletDescription)
    {
        // sanity check
        if (thePortletDescription == null)
        {
            /*
             * No PortletDescription. No method value.
             */
            return null;
        }

        // first time, determine the method
        if (getLocalizedStringMethod == null)
        {
            // retrieve method signiture
            getLocalizedStringMethod =
                    getMethodSigniture(thePortletDescription,
                            kGetLocalizedStringMethodName, kEmptyClassArray);
            if (getLocalizedStringMethod == null)
            {
                /*
                 * Unable to find method. No method value.
                 */
                return null;
            }
        }

        // executing the method knowing the signiture
        final Object theLocalizedString =
                getSimpleResult(thePortletDescription,
                        getLocalizedStringMethod, kGetLocalizedStringMethodName,
                        kEmptyObjectArray);
        if (theLocalizedString == null)
        {
            /*
             * Unable to get the value. No method value.
             */
            return null;
        }

        // return the LocalizedString
        return theLocalizedString;
    }

    /**
     * Extracts the Portlet Name from the WP Portlet Server LocalizedString. On
     * failure, returns the Unknown Portlet string.
     * 
     * @param theLocalizedString
     *            the LocalizedString
     * 
     * @return String on success - portlet name, Unknown Portlet on failure
     */
    private String getPortletName(final Object theLocalizedString)
    {
        // sanity check
        if (theLocalizedString == null)
        {
            /*
             * No LocalizedString. Unknown Portlet name.
             */
            return kUnknownRemotePortlet;
        }

        // first time, determine the method
        if (getPortletNameMethod == null)
        {
            // retrieve method signiture
            getPortletNameMethod =
                    getMethodSigniture(theLocalizedString,
                            kGetPortletNameMethodName, kEmptyClassArray);
            if (getPortletNameMethod == null)
            {
                /*
                 * Unable to find method. Unknown Portlet name.
                 */
                return kUnknownRemotePortlet;
            }
        }

        // executing the method knowing the signiture
        String thePortletName;
        try
        {
            // A non-String result throws ClassCastException, which is caught below.
            thePortletName =
                    (String) getSimpleResult(theLocalizedString,
                            getPortletNameMethod, kGetPortletNameMethodName,
                            kEmptyObjectArray);
        }
        catch (Exception e)
        {
            /*
             * Unable to cast as String. Unknown Portlet name.
             */
            return kUnknownRemotePortlet;
        }
        // An empty name is treated the same as a missing one.
        if (thePortletName == null || thePortletName.length() <= 0)
        {
            /*
             * Unable to get the value. Unknown Portlet name.
             */
            return kUnknownRemotePortlet;
        }

        // return the PortletName
        return thePortletName;
    }

    /**
     * Formats the metric name.
     * 
     * @param theMetricName
     *            the original metric name
     * @param data
     *            the invocation data
     * 
     * @return the String with replacement
     */
    public final String INameFormatter_format(final String theMetricName,
            final InvocationData data)
    {
        // sanity check
        if (theMetricName == null)
        {
            // A null metric name is reported on stderr, and null is returned rather than a name.
            System.err.println("Error: ConsumerRPortletNameFormatter "
                    + "received null metric name");
            return null;
        }
        String component = theMetricName;

        // if the correct placeholder exists in the name
        if (component.indexOf(kRemotePortletPlaceHolder, 0) >= 0)
        {
            // get the name
            final Object theTracedObject = data.getInvocationObject();
            // Each step accepts a null input and returns null or the unknown name, so the chain
            // runs without intermediate checks.
            final Object theUser = getUser(data);
            final Object thePortletDescriptionResponse =
                    getPortletDescriptionResponse(theTracedObject, theUser);
            final Object thePortletDescription =
                    getPortletDescription(thePortletDescriptionResponse);
            final Object theLocalizedString =
                    getLocalizedString(thePortletDescription);
            final String thePortletName = getPortletName(theLocalizedString);

            // substitute it
            component = StringUtils
                            .replace(component, kRemotePortletPlaceHolder, thePortletName);
        }
        // Names without the placeholder are returned unchanged.
        return component;
    }
}
