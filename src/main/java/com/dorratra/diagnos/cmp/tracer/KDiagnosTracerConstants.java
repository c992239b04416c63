/*
 * Names and JVM type descriptors of the agent entry points and tracer interface methods that
 * inserted bytecode calls, plus two attribute names. Descriptors use the class-file form with
 * slashes in class names, so they must match the target methods exactly or the generated calls
 * fail to resolve at run time.
 */
package com.dorratra.diagnos.cmp.tracer;

public abstract class KDiagnosTracerConstants
{
    
    public static final String kTracerLoaderName = "ProbeBuilderEntryPoint_loadTracer";
    /**
     * Five String or Object arguments, returning the IMethodTracer interface.
     */
    public static final String kTracerLoaderDescriptor =
        "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
    public static final String kTracerInterfaceName =
        "com/dorratra/introscope/agent/trace/IMethodTracer";

    public static final String kTracerStartName = "IMethodTracer_startTrace";
    public static final String kTracerStartDescriptor = "()V";
    public static final String kTracerFinishName = "IMethodTracer_finishTrace";
    public static final String kTracerFinishDescriptor = "()V";
    public static final String kTracerSetInvocationObjectName = "IMethodTracer_setInvocationObject";
    public static final String kTracerSetInvocationObjectDescriptor = "(Ljava/lang/Object;)V";

    
    public static final String kAllParameterTracerLoaderName = "ProbeBuilderEntryPoint_loadParameterizedTracer";
    public static final String kAllParameterTracerInterfaceName =
        "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer";
    /**
     * Same as the plain loader but with a sixth String argument and the parameterized tracer
     * interface as return type.
     */
    public static final String kAllParameterTracerLoaderDescriptor =
        "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;";
 
    public static final String kTracerSetParameterName = "IParameterizedMethodTracer_setParameter";
    /**
     * The argument type descriptor goes between prefix and suffix, so an Object value gives
     * (ILjava/lang/Object;)V with the int first.
     */
    public static final String kTracerSetParameterDescriptorPrefix = "(I";
    public static final String kTracerSetParameterDescriptorSuffix = ")V";
    public static final String kTracerSetReturnValueName = "IParameterizedMethodTracer_setReturnValue";
    /**
     * Built the same way without the int, e.g. (J)V for a long return value.
     */
    public static final String kTracerSetReturnValueDescriptorPrefix = "(";
    public static final String kTracerSetReturnValueDescriptorSuffix = ")V";
    public static final String kTracerSetThrownExceptionName = "IParameterizedMethodTracer_setThrownException";
    public static final String kTracerSetThrownExceptionDescriptor = "(Ljava/lang/Object;)V";

    
    public static final String kNameOnlyTracerLoaderName = "ProbeBuilderEntryPoint_loadNameTracer";
    public static final String kNameOnlyTracerLoaderDescriptor =
        "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";

    
    public static final String kNameAttribute = "name";

    
    public static final String kThresholdAttribute = "threshold";

    
    /**
     * Same method name as kTracerLoaderName; the JVM tells the two overloads apart only by
     * descriptor, and this one starts with an int.
     */
    public static final String kAggregateTracerLoaderName = "ProbeBuilderEntryPoint_loadTracer";
    public static final String kAggregateTracerLoaderDescriptor =
        "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";

    
    public static final String kAggregateAllParameterTracerLoaderName = "ProbeBuilderEntryPoint_loadParameterizedTracer";
    /**
     * Shares its name with kAllParameterTracerLoaderName and differs only in descriptor, like the
     * plain aggregate loader.
     */
    public static final String kAggregateAllParameterTracerLoaderDescriptor =
        "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;";

    
    public static final String kInitializationMethodName = "ProbeBuilderEntryPoint_initializeAgentShim";
    public static final String kInitializationMethodDescriptor = "(Ljava/lang/String;)V";

    public static final String kProxyConstructorMethodName = "createProxyObject";    
    
}
