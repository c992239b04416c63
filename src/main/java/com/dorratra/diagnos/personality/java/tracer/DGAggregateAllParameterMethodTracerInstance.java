/*
 * Plants a tracer that also records the traced method's arguments and return value. When the
 * inherited mutate runs initialize, the base first adds the loader, finish-trace and probe
 * constants, and this class then adds interface method references for nine setParameter overloads,
 * setReturnValue, startTrace and setThrownException. The three bytecode getters pass these
 * constant pool indexes into the begin, catch and exit bytecode objects. The begin getter must run
 * before the other two, because it records the local slot of the tracer that they reload.
 * getLocalThisStorage and getSetInvocationObjectCPI return -1 from the base here, and the
 * constructor subclass overrides them.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.bytecode.AggregateMethodTracerAllParametersBeginByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.ParameterizedMethodExitByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.ParameterizedMethodTracerCatchByteCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;
import com.dorratra.util.classfile.java.ClassName;

import java.io.IOException;

/**
 * This mutation applies a parameterized method tracer to a class method. 
 * <p>
 * Given a method call <tt>foo(Object x, int y)</tt>, the method tracing mutation
 * plants a combination of calls to a tracer object. An imaginary <tt>foo</tt> would
 * be decorated in pseudocode as:<p>
 * 
 * <code>
 * <br>public void foo(Object x, int y)
 * <br>{
 * <br> IParameterizedMethodTracer tracer = ProbeBuilderEntryPoint.loadParameterizedTracer(...);
 * <br> tracer.setParameter(1, x);
 * <br> tracer.setParameter(2, y);
 * <br> // Begin timing
 * <br> tracer.startTrace();
 * <br> try
 * <br> {
 * <br> ... original code
 * <br> }
 * <br> catch (Exception e)
 * <br> {
 * <br>  tracer.setThrownException(e);
 * <br>  tracer.finishTrace();
 * <br>  throw e;
 * <br> }
 * <br>}
 * </code><p>
 */

public class DGAggregateAllParameterMethodTracerInstance extends DGAggregateMethodTracerInstance
{    
    
    /**
     * Constant pool indexes of the setParameter overloads, one per primitive kind plus Object;
     * each reads 0 until initialize runs, and all are passed together to the begin bytecode.
     */
    private int fCPISetParameterByteMethod;
    private int fCPISetParameterCharMethod;
    private int fCPISetParameterIntegerMethod;
    private int fCPISetParameterShortMethod;
    private int fCPISetParameterBooleanMethod;
    private int fCPISetParameterDoubleMethod;
    private int fCPISetParameterFloatMethod;
    private int fCPISetParameterLongMethod;
    private int fCPISetParameterObjectMethod;
    /**
     * Index of the setReturnValue reference that matches the traced method's return type, or -1
     * when the method returns void; the exit bytecode receives it either way.
     */
    private int fCPISetReturnValueMethod;
    private int fCPISetThrownExceptionMethod;
    private int fCPIStartTraceMethod;

    /**
     * Only passes its arguments to the base constructor; no constant pool entries exist until
     * mutate calls initialize.
     */
    public DGAggregateAllParameterMethodTracerInstance( DGAggregateAllParameterMethodTracer methodTracer,
                                                        DGMethod method, ClassName tracerLoadingClass  )
    {
        super( methodTracer, method, tracerLoadingClass );
    }

    /**
     * Add all the required constant pool elements required by the method tracer.
     * 
     * @see DGAggregateMethodTracerInstance#initialize()
     */
    protected void initialize() throws DGClassModificationException
    {
        // Must come first: the base fills the loader, finish-trace and probe indexes, and it calls
        // the overridden getLoaderName and getLoaderDescriptor to pick the parameterized loader.
        super.initialize();
        
        DGConstantPool cp = getConstantPool();
        
        // Each overload takes the parameter position as an int followed by the value, so the byte
        // variant is added with descriptor "(IB)V".
        fCPISetParameterByteMethod 
            = addSetParamMethod( cp, "B" );
        fCPISetParameterCharMethod
            = addSetParamMethod( cp, "C" );
        fCPISetParameterIntegerMethod
            = addSetParamMethod( cp, "I" );
        fCPISetParameterShortMethod
            = addSetParamMethod( cp, "S" );
        fCPISetParameterBooleanMethod
            = addSetParamMethod( cp, "Z" );
        fCPISetParameterDoubleMethod
            = addSetParamMethod( cp, "D" );
        fCPISetParameterFloatMethod
            = addSetParamMethod( cp, "F" );
        fCPISetParameterLongMethod
            = addSetParamMethod( cp, "J" );
        // Every reference argument, arrays included, goes through this single Object overload.
        fCPISetParameterObjectMethod
            = addSetParamMethod( cp, "Ljava/lang/Object;" );        
        
        // Relies on the descriptor that the base constructor parsed.
        fCPISetReturnValueMethod
            = addSetReturnValueMethod( getMethodDescriptor().getReturnType() );

        
        // startTrace is referenced on IMethodTracer, while the setParameter and setThrownException
        // references use IParameterizedMethodTracer.
        fCPIStartTraceMethod
            = cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IMethodTracer", 
                                                         "IMethodTracer_startTrace",
                                                         "()V" );                
        
        // Passed only to the catch bytecode, together with the inherited finish-trace index.
        fCPISetThrownExceptionMethod
            = cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer",
                                                         "IParameterizedMethodTracer_setThrownException",
                                                         "(Ljava/lang/Object;)V" );                
    }

    /**
     * Wraps desc between "(I" and ")V", so "J" gives "(IJ)V" and the Object form gives
     * "(ILjava/lang/Object;)V", and returns the pool index for that descriptor.
     */
    private int addSetParamMethod( DGConstantPool dgConstantPool,
                                   String desc )     
    throws DGClassModificationException
    {
        return dgConstantPool.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer",
                                                                      "IParameterizedMethodTracer_setParameter",
                                                                      "(I" + desc + ")V" );
    }
    
    /**
     * Returns -1 for void, so no constant is added and the exit bytecode gets -1. Otherwise it
     * references a one-argument setReturnValue: primitives use the return type's own string form,
     * and any reference type uses "(Ljava/lang/Object;)V", for example when the method returns a
     * String or an int[].
     */
    private int addSetReturnValueMethod( ClassFileFieldDescriptor returnType )
    throws DGClassModificationException
    {
        String returnTypeString = returnType.toString();
        if ( returnType.isVoid() )
            return -1;
        
        if ( returnType.isAnyReference() )
            // Objects and arrays are all passed as Object
            returnTypeString = "Ljava/lang/Object;";
        return getConstantPool().addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer", 
                                                           "IParameterizedMethodTracer_setReturnValue",
                                                           "(" + returnTypeString + ")V" );
    }

    /**
     * Overrides the hook that the base initialize reads, so the loader reference added there names
     * the parameterized loader in the tracer loading class.
     */
    protected String getLoaderName()
    {
        return "ProbeBuilderEntryPoint_loadParameterizedTracer"; 
    }
    
    protected String getLoaderDescriptor()
    {
        // Takes the same six arguments as the base loader descriptor; only the declared result
        // differs, IParameterizedMethodTracer instead of IMethodTracer.
        return "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;";
    }
    
    /**
     * Generate the begin bytecode, which is the parameterized tracer code.
     * 
     * @see IJavaMethodTracerInstance#IMethodTracerInstance_getBeginByteCode()
     */
    public DGByteCode IMethodTracerInstance_getBeginByteCode() 
    throws DGClassModificationException, IOException
    {
        // Combines the base probe indexes, the static flag, the parsed method descriptor, every
        // setParameter index and the startTrace index. The last argument is -1 here and a real
        // local slot only when the constructor subclass supplies one.
        AggregateMethodTracerAllParametersBeginByteCode byteCode 
            = new AggregateMethodTracerAllParametersBeginByteCode( getMethod().getCode(),
                                                 getTracerLoaderCPI(),
                                                 getMethod().isStatic(),
                                                 getProbeHashCodeCPI(),
                                                 getProbeClassNameCPI(),
                                                 getProbeMethodNameCPI(),
                                                 getParameterCPI(),
                                                 getProbeMethodDescriptorCPI(),
                                                 getMethodDescriptor(),
                                                 fCPISetParameterByteMethod, 
                                                 fCPISetParameterCharMethod, 
                                                 fCPISetParameterIntegerMethod,
                                                 fCPISetParameterShortMethod,
                                                 fCPISetParameterBooleanMethod, 
                                                 fCPISetParameterDoubleMethod, 
                                                 fCPISetParameterFloatMethod, 
                                                 fCPISetParameterLongMethod, 
                                                 fCPISetParameterObjectMethod,
                                                 fCPIStartTraceMethod,
                                                 getLocalThisStorage());
        // The begin bytecode chooses the tracer's local slot, and storing it here is what lets the
        // catch and exit getters reload the tracer; before this call getLocalTracer returns 0.
        setLocalTracer( byteCode.fLocal_tracer );
        return byteCode;
    }

    /**
     * Exception catch block for parameterized tracer
     *  
     * @see IJavaMethodTracerInstance#IMethodTracerInstance_getCatchByteCode()
     */
    public DGByteCode IMethodTracerInstance_getCatchByteCode() 
    throws DGClassModificationException, IOException
    {
        // Unlike the base catch code, this one also receives the setThrownException index.
        ParameterizedMethodTracerCatchByteCode byteCode 
            = new ParameterizedMethodTracerCatchByteCode( getLocalTracer(), getTracerFinishTracerCPI(), fCPISetThrownExceptionMethod );
        // Runs before the object is returned, so callers receive catch code that is already
        // initialized.
        byteCode.initialize();
        return byteCode;
    }

    /**
     * @see IJavaMethodTracerInstance#IMethodTracerInstance_getMethodExitByteCode(int)
     */
    public DGByteCode IMethodTracerInstance_getMethodExitByteCode( int opcode ) 
    throws DGClassModificationException, IOException
    {
        // The this-storage slot and the setInvocationObject index are both -1 unless the
        // constructor subclass overrides their getters; the return-value index is -1 for void
        // methods.
        ParameterizedMethodExitByteCode byteCode 
            = new ParameterizedMethodExitByteCode( getLocalThisStorage(), getSetInvocationObjectCPI(), 
                                                     getLocalTracer(), fCPISetReturnValueMethod );
        // The caller's opcode and the finish-trace index are supplied at initialize, not at
        // construction.
        byteCode.initialize( opcode, getTracerFinishTracerCPI() );
        return byteCode;
    }

}
