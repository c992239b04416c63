/*
 * Calls context, service-reference and header methods by reflection, so this code has no
 * compile-time link to the classes that define them. Each lookup finds a public method by name on
 * the runtime class of the object passed in, caches the Method in a static field and invokes it on
 * later calls. Each cache is filled by a check, a lock on that method's own monitor and a second
 * check, so concurrent first calls do only one lookup. Only setTransportHeader compares the cached
 * class with each new argument and looks the method up again when they differ.
 */
package com.dorratra.powerpack.alsb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ALSBMethods implements KConstants{
    /**
     * Parameter list for getMethod lookups of no-argument methods.
     */
    private static Class[] empty_params = new Class[0];

    public static Class[] onlyString_params = { String.class };
    /**
     * The (String, Object) signature used to find setHeader(name, value).
     */
    public static Class[] StringObject_params = { String.class,Object.class };
    private static Class CLASS_getMsgCtxVariable=null;
    private static Class CLASS_setMsgCtxVariable=null;
    private static Class CLASS_setHeader=null;
    private static Class CLASS_getSoapHeader=null;
    
    private static Method METHOD_getMsgCtxVariable=null;
    private static Method METHOD_setMsgCtxVariable=null;
    private static Method METHOD_getRouterctxServiceRef=null;
    private static Method METHOD_setHeader=null;
    private static Method METHOD_getPipelinectxServiceRef=null;
    private static Method METHOD_getFullName=null;
    private static Method METHOD_getMessageContext=null;
    private static Method METHOD_getSoapHeader=null;
    /**
     * One monitor per cached method, so filling one cache never waits on another.
     */
    private static final Object getMsgCtxVariable_lock = new Object();
    private static final Object setMsgCtxVariable_lock = new Object();
    private static final Object getRouterctxServiceRef_lock = new Object();
    private static final Object getPipelinectxServiceRef_lock = new Object();
    private static final Object getFullName_lock = new Object();
    private static final Object getMessageContext_lock = new Object();
    private static final Object setHeader_lock = new Object();
    private static final Object getSoapHeader_lock = new Object();


    /**
     * Returns getServiceRef() of a router context. The Method comes from the class of the first
     * object ever passed here; a later argument that is not an instance of that class makes invoke
     * throw IllegalArgumentException.
     */
    public static Object getRouterctxServiceRef(Object routerCtxObj) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object result;
        if(METHOD_getRouterctxServiceRef== null){
            synchronized (getRouterctxServiceRef_lock) {
                // Second check inside the lock: a thread that waited while another filled the
                // cache skips the lookup.
                if(METHOD_getRouterctxServiceRef== null){
                    Class<? extends Object> cls=routerCtxObj.getClass();
                    // If the class has no public getServiceRef(), getMethod throws
                    // NoSuchMethodException and the field stays null, so the next call tries
                    // again.
                    METHOD_getRouterctxServiceRef = cls.getMethod("getServiceRef", empty_params);
                }
            }
        }
        result = METHOD_getRouterctxServiceRef.invoke(routerCtxObj);
        return result;
    }
    
    /**
     * Same pattern as getRouterctxServiceRef, but cached in its own field, so router and pipeline
     * context classes each keep their own Method.
     */
    public static Object getPipelinectxServiceRef(Object pipelineCtx) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object result;
        if(METHOD_getPipelinectxServiceRef== null){
            synchronized (getPipelinectxServiceRef_lock) {
                if(METHOD_getPipelinectxServiceRef== null){
                    Class<? extends Object> cls=pipelineCtx.getClass();
                    METHOD_getPipelinectxServiceRef = cls.getMethod("getServiceRef", empty_params);
                }
            }
        }
        result = METHOD_getPipelinectxServiceRef.invoke(pipelineCtx);
        return result;
    }
    
    /**
     * Returns getFullName() of a service reference, with the Method cached from the first
     * argument's class.
     */
    public static Object getFullName(Object svcref) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object result;
        if(METHOD_getFullName== null){
            synchronized (getFullName_lock) {
                if(METHOD_getFullName== null){
                    Class<? extends Object> cls=svcref.getClass();
                    METHOD_getFullName = cls.getMethod("getFullName", empty_params);
                }
            }
        }
        result = METHOD_getFullName.invoke(svcref);
        return result;
    }
    
    /**
     * Returns getMessageContext() of a router context, with the Method cached from the first
     * argument's class.
     */
    public static Object getMessageContext(Object objRouterContext) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object result;
        if(METHOD_getMessageContext== null){
            synchronized (getMessageContext_lock) {
                if(METHOD_getMessageContext== null){
                    Class<? extends Object> cls=objRouterContext.getClass();
                    METHOD_getMessageContext = cls.getMethod("getMessageContext", empty_params);
                }
            }
        }
        result = METHOD_getMessageContext.invoke(objRouterContext);
        return result;
    }
    
    /**
     * Calls setHeader(name, value) on the headers object. reqHeaders must not be null, and any
     * class not named RequestHeadersImpl needs a superclass that declares or inherits a public
     * setHeader.
     */
    public static void setTransportHeader(Object reqHeaders, String name,Object value) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        
        if(METHOD_setHeader== null){
            synchronized (setHeader_lock) {
                if(METHOD_setHeader== null){
                    // A class whose name equals RequestHeadersImpl, ignoring case, is searched as
                    // is; for any other class the superclass is searched.
                    if(!reqHeaders.getClass().getName().equalsIgnoreCase("RequestHeadersImpl")){
                        CLASS_setHeader=reqHeaders.getClass().getSuperclass();
                    }else{
                        CLASS_setHeader=reqHeaders.getClass();
                    }
                    METHOD_setHeader = CLASS_setHeader.getMethod("setHeader", StringObject_params);
                }
            }
        }
        Class cls;
        Method method;
        // Class and Method are read together under the lock, so they match even while another
        // thread switches them to a different headers class.
        synchronized (setHeader_lock) {
            cls=CLASS_setHeader;
            method=METHOD_setHeader;
        }
        // Fast path: the cached class is the argument's own class or its direct superclass.
        // Example: cached class B and an argument of class C extends B pass through the superclass
        // test.
        if(cls.getName().equals(reqHeaders.getClass().getName())||cls.getName().equals(reqHeaders.getClass().getSuperclass().getName()))
            method.invoke(reqHeaders, name,value);
        else{
            // cached method belongs to another headers class: look it up again
            synchronized (setHeader_lock) {
                // Checked again under the lock, because another thread may already have switched
                // the cache to this argument's class.
                if(!CLASS_setHeader.getName().equals(reqHeaders.getClass().getName())&&!CLASS_setHeader.getName().equals(reqHeaders.getClass().getSuperclass().getName())){
                    if(!reqHeaders.getClass().getName().equalsIgnoreCase("RequestHeadersImpl")){
                        CLASS_setHeader=reqHeaders.getClass().getSuperclass();
                    }else{
                        CLASS_setHeader=reqHeaders.getClass();
                    }
                    METHOD_setHeader = CLASS_setHeader.getMethod("setHeader", StringObject_params);
                }
                // Read while still holding the lock, so the invoke below uses the Method that
                // matches this argument.
                method=METHOD_setHeader;
            }
            method.invoke(reqHeaders, name,value);
        }
        
    }
}
