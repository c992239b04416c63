/*
 * Plants a timing tracer into one method. mutate first runs initialize, which adds to the method's
 * constant pool the tracer loader reference, the finishTrace reference and the probe's class name,
 * method name, descriptor, parameter and hash constants; it then passes this instance to the
 * method's applyTracerMutation. The three interface getters build begin, catch and exit bytecode
 * from those stored indexes. The begin getter records the tracer's local slot, which the catch and
 * exit bytecode read back, so it must be called first. Subclasses change the loader through
 * getLoaderName and getLoaderDescriptor, and they supply a this-storage slot and a
 * setInvocationObject index through two hooks that return -1 here.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidDescriptorException;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.TracerUtilities;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.DGMethodDescriptor;
import com.dorratra.diagnos.personality.java.classfile.bytecode.AggregateMethodTracerBeginByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.MethodExitByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.MethodTracerCatchByteCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

/**
 * This mutation applies a basic method tracer to a class method. 
 * <p>
 * A basic method tracer creates a tracer instance that measures 
 * time spent in the method. A probe is planted in the beginning
 * and end of the entire method, guarded by an exception block.
 * For example, an imaginary <tt>foo</tt> would be decorated, in
 * pseudocode as:<p>
 * 
 * <code>
 * <br>public void foo(int x)
 * <br>{
 * <br> IMethodTracer tracer = ProbeBuilderEntryPoint.loadTracer(...);
 * <br> tracer.startTrace();
 * <br> try
 * <br> {
 * <br> ... original code
 * <br> }
 * <br> catch (Exception e)
 * <br> {
 * <br>  tracer.finishTrace();
 * <br>  throw e;
 * <br> }
 * <br>}
 * </code><p>
 * 
 * Subclasses add constructor tracing and parameterized tracing.
 */

public class DGAggregateMethodTracerInstance implements IMutation, IJavaMethodTracerInstance
{    
    /**
     * Supplies the parameter string, which becomes both a constant and an input to the probe hash.
     */
    private final DGAggregateMethodTracer fMethodTracer;
    private final DGMethod fMethod;
    /**
     * Parsed once in the constructor from the method's type descriptor; its toString feeds both
     * the descriptor constant and the hash.
     */
    private final DGMethodDescriptor fMethodDescriptor;    
    private final ClassName fTracerLoadingClass;
    
    /**
     * Constant pool indexes in the traced method's class; they are valid only after initialize,
     * and before that each reads 0.
     */
    private int fCPITracerLoader;
    private int fCPITracerFinishTrace;
    private int fCPIProbeHashCode;
    private int fCPIProbeClassName;
    private int fCPIProbeMethodName;
    private int fCPIProbeMethodDescriptor;
    private int fCPIParameter;
    /**
     * Local variable slot that holds the tracer; it is set by the begin getter, not by initialize.
     */
    private int fLocalTracer;

    public DGAggregateMethodTracerInstance( DGAggregateMethodTracer methodTracer, DGMethod method, ClassName tracerLoadingClass )
    {
        fMethodTracer = methodTracer;
        fMethod = method;
        fTracerLoadingClass = tracerLoadingClass;
        fMethodDescriptor = getDescriptor( fMethod );
    }

    /**
     * Final, so every subclass keeps this order: the constant pool entries exist before the method
     * receives this instance.
     */
    public final void mutate() throws DGClassModificationException, IOException
    {
        initialize();
        fMethod.applyTracerMutation( this );
    }
    
    /**
     * Parses the type descriptor. A malformed descriptor reaches Assertion.unimplemented and, if
     * that returns, falls back to a descriptor built by the no-argument constructor.
     */
    private DGMethodDescriptor getDescriptor( DGMethod method )
    {
        try
        {
            return new DGMethodDescriptor( method.getTypeDescriptor() ); 
        }
        catch( DGInvalidDescriptorException dgide )
        {
            Assertion.unimplemented("All methods should have valid descriptors");
            return new DGMethodDescriptor();
        }
    }

    protected void initialize() throws DGClassModificationException
    {
        // Converts the slash-separated form to dotted form, so a/b/Foo becomes a.b.Foo; the dotted
        // name is the one stored and hashed.
        String probeClassName = fMethod.getDGClass().getClassName().getPackageAndNameString().replace( '/', '.' );
        String parameter = fMethodTracer.getTracerParameter();
        DGConstantPool cp = fMethod.getConstantPool();
        // The loader name and descriptor come from overridable hooks, so subclasses can change
        // which loader is referenced without touching this method.
        String loaderName = getLoaderName();
        String loaderDescriptor = getLoaderDescriptor();

        // The loader is a plain method reference in the tracer loading class, while finishTrace
        // below is an interface method reference on IMethodTracer.
        fCPITracerLoader = cp.addMethodReferenceIfNecessary(
                fTracerLoadingClass.toString(),
                loaderName,
                loaderDescriptor );

        fCPITracerFinishTrace = cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IMethodTracer",
                                                                           "IMethodTracer_finishTrace",
                                                                           "()V" );

        fCPIProbeClassName = cp.addStringIfNecessary( probeClassName );
        fCPIProbeMethodName = cp.addStringIfNecessary( fMethod.getName() );
        fCPIProbeMethodDescriptor = cp.addStringIfNecessary( fMethodDescriptor.toString() );
        // Hashes the same four strings that are stored as constants, so changing the class name,
        // method name, descriptor or parameter changes the probe hash.
        int hashcode = TracerUtilities.calculateProbeHashCode( probeClassName, fMethod.getName(), fMethodDescriptor.toString(), parameter );
        fCPIProbeHashCode = cp.addInteger( hashcode );
        fCPIParameter = cp.addStringIfNecessary( parameter );
    }

    protected final int getProbeHashCodeCPI()
    {
        return fCPIProbeHashCode;
    }       

    protected final DGMethodDescriptor getMethodDescriptor()
    {
        return fMethodDescriptor;
    }    

    protected int getTracerLoaderCPI()
    {
        return fCPITracerLoader;
    }

    protected int getTracerFinishTracerCPI()
    {
        return fCPITracerFinishTrace;
    }

    protected int getProbeClassNameCPI()
    {
        return fCPIProbeClassName;
    }

    protected int getProbeMethodNameCPI()
    {
        return fCPIProbeMethodName;
    }

    protected int getProbeMethodDescriptorCPI()
    {
        return fCPIProbeMethodDescriptor;
    }

    protected int getParameterCPI()
    {
        return fCPIParameter;
    }

    /**
     * Returns 0 until the begin getter has called setLocalTracer.
     */
    protected int getLocalTracer()
    {
        return fLocalTracer;
    }

    protected void setLocalTracer( int localTracer )
    {
        fLocalTracer = localTracer;
    }

    protected DGMethod getMethod()
    {
        return fMethod;
    }

    protected DGConstantPool getConstantPool()
    {
        return getMethod().getConstantPool();
    }
    
    protected String getTracerLoadingClass()
    {
        return fTracerLoadingClass.toString();
    }
    
    protected String getLoaderName()
    {
        return "ProbeBuilderEntryPoint_loadTracer";
    }
    
    protected String getLoaderDescriptor()
    {        
        return "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
    }
    
    /**
     * -1 means there is no saved this slot; the begin and exit bytecode receive the value as is,
     * and constructor subclasses override this to return a real local.
     */
    protected int getLocalThisStorage()
    {
        return -1;
    }

    /**
     * -1 means there is no setInvocationObject reference; constructor subclasses override it
     * together with getLocalThisStorage.
     */
    protected int getSetInvocationObjectCPI()
    {
        return -1;
    }
    
    /**
     * Generate the begin bytecode.
     * 
     * @see IJavaMethodTracerInstance#IMethodTracerInstance_getBeginByteCode()
     */
    public DGByteCode IMethodTracerInstance_getBeginByteCode() 
    throws DGClassModificationException, IOException
    {
        // Reads the fields directly instead of through the overridable getters, except for the
        // this-storage slot, which a constructor subclass supplies.
        AggregateMethodTracerBeginByteCode byteCode 
            = new AggregateMethodTracerBeginByteCode( fMethod.getCode(),
                                                 fCPITracerLoader,
                                                 fMethod.isStatic(), 
                                                 fCPIProbeHashCode, 
                                                 fCPIProbeClassName,
                                                 fCPIProbeMethodName, 
                                                 fCPIProbeMethodDescriptor, 
                                                 fCPIParameter,
                                                 getLocalThisStorage() ); 
        // Keeps the slot that the begin bytecode chose for the tracer, so catch and exit bytecode
        // built later reload the same local.
        setLocalTracer( byteCode.fLocal_tracer );
        return byteCode;
    }
    
    /**
     * Generate the catch block
     * 
     * @see IJavaMethodTracerInstance#IMethodTracerInstance_getCatchByteCode()
     */
    public DGByteCode IMethodTracerInstance_getCatchByteCode() 
    throws DGClassModificationException, IOException
    {
        // The catch code needs only the tracer slot and the finishTrace index.
        MethodTracerCatchByteCode byteCode 
            = new MethodTracerCatchByteCode( getLocalTracer(), getTracerFinishTracerCPI() );
        byteCode.initialize();
        return byteCode; 
    }

    /**
     * Generate the method exit 
     * 
     * @see IJavaMethodTracerInstance#IMethodTracerInstance_getMethodExitByteCode(int)
     */
    public DGByteCode IMethodTracerInstance_getMethodExitByteCode( int opcode )
    throws DGClassModificationException, IOException
    {
        // For non-constructor methods, the first two arguments are both -1.
        MethodExitByteCode byteCode 
            = new MethodExitByteCode( getLocalThisStorage(), getSetInvocationObjectCPI(), getLocalTracer() );
        // The opcode comes from the caller and is handed to initialize together with the
        // finishTrace index.
        byteCode.initialize( opcode, getTracerFinishTracerCPI() );
        return byteCode;
    }    
}
