/*
 * Models one method_info entry of a parsed class file: on top of the field data it holds a method
 * name built from name and descriptor, an optional Code attribute and a link to the owning
 * DGClass. It answers the IModeledMethod queries (constructors, entry point, complexity, remote,
 * annotations) from the name, descriptor, access flags and attributes. Most instrumentation
 * methods first check that code exists and then delegate the bytecode change to DGCode. A method
 * is either read from a stream, where its Code attribute is bound back to it and its calls may be
 * logged, or created without code through the second constructor and given code later with
 * setCode.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidClassFileException;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGExceptionsAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.IAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGOpcodes;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.diagnos.personality.java.tracer.IJavaMethodTracerInstance;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DGMethod
    extends DGField
    implements DGOpcodes, IModeledMethod
{
    private static final String kMainMethodName = "main";
    /**
     * The descriptor of main: a single String array parameter and a void return.
     */
    private static final String kMainMethodDescriptor = "([Ljava/lang/String;)V";

    ////////////////////////////////////////////////////////////////////////
    // Member Properties
    ////////////////////////////////////////////////////////////////////////

    private DGClass fClass;
    /**
     * Null when the method has no Code attribute, such as native or abstract methods, and for
     * added methods until setCode runs; most mutators below do nothing when it is null.
     */
    private DGCode fCode;
    /**
     * Fixed at construction from the name and type descriptor taken from the constant pool.
     */
    private final IMethodName fMethodName;

    ///////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////

    private static final String kRemoteException = 
        "java/rmi/RemoteException";

    /**
     * @param cp
     * @param fin
     * @param log
     * @param cls
     * @throws DGClassLoadingException
     * @throws IOException
     */
    public DGMethod(
        DGConstantPool cp, 
        DataInputStream fin,
        ICompilerLog log, 
        DGClass cls) 
            throws DGClassLoadingException, IOException
    {
        super(cp, fin, log);
        
        try
        {
            // Name and descriptor are joined before parsing; for example "main" and
            // "([Ljava/lang/String;)V" give "main([Ljava/lang/String;)V". A string that cannot be
            // parsed is reported as an invalid class file.
            fMethodName = 
                MethodName.getMethodNameWithDescriptor( 
                    getName() + getTypeDescriptor() );
        }
        catch( ClassFileException icfe )
        {
            throw new DGInvalidClassFileException();
        }
        fClass = cls;

        if (fAttributes.hasCodeAttribute())
        {
            // The Code attribute is pointed back at this method so the code can reach its owner.
            DGCode code = fAttributes.getCodeAttribute();
            code.setMethod(this);
            fCode = code;
        }
        // The call graph is only read when dynamic-instrumentation logging is enabled; a method
        // without code is logged with a null invocation list.
        if ( log.ICompilerLog_isLogDynamicInstrEnabled() )
        {
            // Don't bother to get the call graph if method calls
            // aren't being logged
            try
            {
                List invocation = null;
                if ( fCode != null )
                {
                    invocation = fCode.getInvocations();
                }
                log.ICompilerLog_logMethodCalls( this, invocation );
            }
            catch ( DGClassModificationException generic )
            {
                // A failure while reading invocations during loading is reported as an invalid
                // class file.
                throw new DGInvalidClassFileException();
            }
        }
    }

    /**
     * An extend constructor to be used to add methods to a class.
     * @param cp DGConstantPool
     * @param fieldName String
     * @param fieldDesc String
     * @param accessFlags int
     * @throws DGClassModificationException
     */
    public DGMethod(
        DGConstantPool cp,
        String fieldName,
        String fieldDesc,
        int accessFlags) throws DGClassModificationException
    {
        // fClass is not set on this path, so getDGClass, getModeledClass and getClassMutator
        // return null for methods built this way.
        super(cp,fieldName,fieldDesc,accessFlags);
        try
        {
            fMethodName = 
                MethodName.getMethodNameWithDescriptor( 
                    getName() + getTypeDescriptor() );
        }
        catch( ClassFileException icfe )
        {
            // Here a descriptor that cannot be parsed is reported as a modification failure,
            // because the method is being added rather than loaded.
            throw new DGClassModificationException();
        }
    }
    
    /**
     * @return IModeledClass
     */
    public IModeledClass getModeledClass()
    {
        return getDGClass();
    }

    /**
     * @return com.dorratra.util.classfile.IMethodName
     */
    public IMethodName getMethodName()
    {
        return fMethodName;
    }

    /**
     * @return com.dorratra.util.classfile.IMethodSignature
     */
    public IMethodSignature getSignature()
    {
        return fMethodName.getSignature();
    }

    /**
     * @return boolean
     */
    public boolean isInstanceConstructor()
    {
        ClassFileFieldDescriptor returnType = null; 
        try
        {
            // If the descriptor cannot be parsed, the method is not treated as an instance
            // constructor and no exception escapes.
            returnType = 
                new ClassFileMethodDescriptor( getTypeDescriptor() ).getReturnType();
        }
        catch( InvalidMethodDescriptorException bad )
        {
            return false;
        }
        
        // Requires a Code attribute as well as the name <init> and a void return.
        return getCode() != null && getName().equals("<init>") && 
            returnType != null && returnType.isVoid();
    }

    /**
     * @return boolean
     */
    public boolean isClassConstructor()
    {
        return getName().equals("<clinit>");
    }

    /**
     * @return boolean
     */
    public boolean isStatic()
    {
        return (getAccessFlags() & ACC_STATIC) != 0;
    }

    /**
     * @return boolean
     */
    public boolean isComplex()
    {
        return isComplex( false );
    }
    
    public boolean isComplex( boolean considerRestrictedMethods  )
    {
        // A method counts as complex only when it has code that DGCode judges complex, has public
        // or package access (unless restricted methods are considered), is not <init> or <clinit>
        // and has no Synthetic attribute; for example a protected method with complex code counts
        // only when considerRestrictedMethods is true.
        return getCode() != null 
                && getCode().isComplex()
                && (considerRestrictedMethods ||  isPublicOrPackage(getAccessFlags()) )
                && !getName().equals("<init>")
                && !getName().equals("<clinit>")
                && !getAttributes().hasAttributeNamed( "Synthetic");
    }
    
    /**
     * @return boolean
     */
    @Override
    public boolean isRemote() 
    {
        // Remote means the Exceptions attribute lists java/rmi/RemoteException; a method with no
        // Exceptions attribute answers false.
        DGExceptionsAttribute exceptions = getExceptions();
        if (exceptions != null)
        {
            return exceptions.contains(kRemoteException);
        }
        
        return false;
    }

    /**
     * @return boolean
     */
    private static boolean isPublicOrPackage(int accessFlags) 
    {
        return ((accessFlags & ACC_PUBLIC) != 0 || isPackage(accessFlags));
    }
    
    /**
     * @return boolean
     */
    private static boolean isPackage(int accessFlags) 
    {
        // Package access means none of the public, protected or private bits is set, so flags
        // holding only ACC_STATIC count as package access.
        return ((accessFlags & ACC_PUBLIC) == 0 &&
                (accessFlags & ACC_PROTECTED) == 0 &&
                (accessFlags & ACC_PRIVATE) == 0);
    }
    /**
     * Determine if a method is a java-defined entry point
     * @return boolean
     */
    public boolean isEntryPoint()
    {
        // All four must hold: the name main, exactly the String-array-to-void descriptor, and both
        // the public and static bits.
        return getName().equals( kMainMethodName )
            && getTypeDescriptor().equals( kMainMethodDescriptor )
            && (getAccessFlags() & ACC_PUBLIC) != 0
            && (getAccessFlags() & ACC_STATIC) != 0;
    }

    public IClassMutator getClassMutator() {
        return fClass;
    }

    /**
     * @return com.dorratra.diagnos.personality.java.classfile.attributes.DGExceptionsAttribute
     */
    public DGExceptionsAttribute getExceptions()
    {
        return fAttributes.getExceptionsAttribute();
    }

    public DGClass getDGClass() {
        return fClass;
    }
    
    /**
     * @return com.dorratra.diagnos.personality.java.classfile.attributes.DGCode
     */
    public DGCode getCode()
    {
        return fCode;
    }

    /**
     * Get the invocations made by this method
     * @return The invocations, or an empty list if they could not be read
     */
    public List getInvocations()
    {
        // Any error while reading invocations is logged and an empty list is returned, so callers
        // always get a list.
        try
        {
            return getCode().getInvocations();
        }
        catch(DGClassModificationException e)
        {
            fLog.ICompilerLog_logException( e );
        }
        catch(Throwable t)
        {
            fLog.ICompilerLog_logException( t );
        }
        
        return new ArrayList();
    }

    /**
     * @param Java
     * @param maxStack
     * @param maxLocals
     * @throws DGClassModificationException
     */
    public void setCode(byte[] Java, int maxStack, int maxLocals)
        throws DGClassModificationException
    {
        // The "Code" name is added to the constant pool and its index is stored in the new
        // attribute, which is then appended to the method's attributes.
        int cpiName = fConstantPool.addUtf("Code");
        fCode = new DGCode(fConstantPool, cpiName, "Code", maxStack, maxLocals, Java);
        fAttributes.addAttribute(fCode);
    }

    /**
     * @throws DGClassModificationException
     */
    public void widenJumpOffsets(int minOffsetToWiden)
        throws DGClassModificationException
    {
        // Methods without code have no jumps, so nothing is done for them.
        if (fCode != null)
        {
            fCode.widenJumpOffsets(minOffsetToWiden);
        }
    }

    /**
     * @param cpiClass
     * @param cpiSubstituteClass
     * @throws DGClassModificationException
     */
    public void substituteClassAllocation(int cpiClass, int cpiSubstituteClass)
        throws DGClassModificationException
    {
        if (fCode != null)
        {
        	fCode.substituteClassAllocation(cpiClass, cpiSubstituteClass);
        }
    }

    /**
     * @throws DGClassModificationException
     */
    public void substituteObjrefResult(String substituteMethod)
        throws DGClassModificationException, IOException
    {
        // The argument must hold a '.' before the method name and a '(' that starts the
        // descriptor, or substring throws; for example
        // "pkg/Agent.wrap(Ljava/lang/Object;)Ljava/lang/Object;" splits into "pkg/Agent", "wrap"
        // and "(Ljava/lang/Object;)Ljava/lang/Object;".
        if (fCode != null)
        {
            // Split the substitute method into class, method name and descriptor
            int separator = substituteMethod.lastIndexOf('.');
            String className = substituteMethod.substring(0, separator);
            String methodNameAndDescriptor = substituteMethod.substring(separator + 1);
            separator = methodNameAndDescriptor.indexOf('(');
            String methodName = methodNameAndDescriptor.substring(0, separator);
            String methodDescriptor = methodNameAndDescriptor.substring(separator);
        	fCode.substituteObjrefResult(className, methodName, methodDescriptor);
        }
    }
    
    public void substituteResultByNamedProxy(
        IClassName agentEntryClass,
        String substituterMethod, 
        String signature, 
        String substituterName, 
        boolean canProvideSampleObject )
        throws DGClassModificationException, IOException
    {
        if (fCode != null)
        {
            // The return type string of this method is passed on with the substituter details.
            ISlotSignature originalMethodReturnSignature =
                getSignature().getReturnSlotSignature();
            
            fCode.substituteResultByNamedProxy(
                (ClassName) agentEntryClass,
                substituterMethod,
                signature,
                substituterName, 
                originalMethodReturnSignature.getSignatureString(),
                canProvideSampleObject );
        }
    }

    /**
     * @throws DGClassModificationException
     */
    public void noticeConstructorCompletion(String notificationMethod)
        throws DGClassModificationException, IOException
    {
        // The notification method string is split the same way as in substituteObjrefResult and
        // needs the same '.' and '(' separators.
        if (fCode != null)
        {
            // Split the notification method into class, method name and descriptor
            int separator = notificationMethod.lastIndexOf('.');
            String className = notificationMethod.substring(0, separator);
            String methodNameAndDescriptor = notificationMethod.substring(separator + 1);
            separator = methodNameAndDescriptor.indexOf('(');
            String methodName = methodNameAndDescriptor.substring(0, separator);
            String methodDescriptor = methodNameAndDescriptor.substring(separator);
        	fCode.insertStaticMethodCallAtConstructorFinish(className, methodName, methodDescriptor);
        }
    }

    /**
     * @throws DGClassModificationException
     */
    public void noticeFieldAssignments(
        IClassName agentEntryClass,
        IClassMatcher classesToNotice,
        IClassName eventNoticingClass)
        throws DGClassModificationException, IOException
    {
        if (fCode != null)
        {
        	// Both class names are cast to ClassName, so they must be that implementation of
        	// IClassName.
        	fCode.noticeFieldAssignments(
        	        (ClassName) agentEntryClass, 
        	        classesToNotice, 
        	        (ClassName) eventNoticingClass);
        }
    }

    /**
     * @throws DGClassModificationException
     */
    public void noticeObjectCreations(
        IClassName agentEntryClass,
        IClassMatcher classesToNotice, 
        IClassName eventNoticingClass)
        throws DGClassModificationException, IOException
    {
        if (fCode != null)
        {
        	// As in noticeFieldAssignments, both class names must be ClassName instances for the
        	// casts to succeed.
        	fCode.noticeObjectCreations(
        	    (ClassName) agentEntryClass,
        	    classesToNotice,
        	    (ClassName) eventNoticingClass);
        }
    }

    /**
     * @param bytecode
     * @throws DGClassModificationException
     */
    public void addBytecodeToMethodStart(DGByteCode bytecode)
        throws DGClassModificationException
    {
        // The inserted bytecode raises the maximum stack by the most slots it uses.
        insertCode(bytecode.getByteCode(), bytecode.getMaxStackSlotsUsed());
    }

    /**
     * @param Java
     * @param stackBump
     * @throws DGClassModificationException
     */
    public void insertCode(byte[] Java, int stackBump)
        throws DGClassModificationException
    {
        // The code is inserted first and the maximum stack is then raised by stackBump; without
        // code both steps are skipped.
        if (fCode != null)
        {
            fCode.insertCode(Java);
            fCode.bumpMaxStack(stackBump);
        }
    }

    /**
     * @return int
     */
    private int getMethodNameCPI() throws DGClassModificationException
    {
        // Reuses an existing constant-pool string for the method name when there is one, otherwise
        // adds it.
        return fConstantPool.addStringIfNecessary(getName());
    }

    /**
     * @return int
     */
    private int getClassNameCPI(String className)
        throws DGClassModificationException
    {
        return fConstantPool.addStringIfNecessary(className);
    }

    
    /**
     * @param annotationName
     */
    public boolean containsAnnotation(IClassName annotationName) 
    {
        // Only attributes that implement IAnnotationAttribute are searched, and the scan stops at
        // the first match.
        if (fAttributes.hasAnnotations())
        {
            Iterator fAttribsItr = fAttributes.getAttributes().iterator();
            DGAttribute attribute;
            while(fAttribsItr.hasNext())
            {
                attribute = (DGAttribute)fAttribsItr.next();
                
                if (attribute instanceof IAnnotationAttribute)
                {
                    IAnnotationAttribute annotationAttribute =
                        (IAnnotationAttribute)attribute;
        
                    if (annotationAttribute.containsAnnotation(annotationName))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void addInstrumentation( 
        String className, 
        int cpiMethodRef, 
        int instrumentationType ) throws DGClassModificationException, IOException 
    {
        // native and abstract methods have no code to instrument
        if( (fAccessFlags & (ACC_NATIVE | ACC_ABSTRACT) ) != 0 ) return;

        // Two constant-pool indices, the given class name and this method's name, are passed to
        // the inserted static call.
        int[] cpiParams =
            {
                getClassNameCPI( className ),
                getMethodNameCPI()
            };
        
        // Type 0 inserts the call at each athrow opcode, type 1 at catch handlers; any other value
        // inserts nothing, though the two strings above have already been added to the constant
        // pool.
        switch ( instrumentationType )
        {
            case 0:
            {
                fCode.insertStaticMethodCallAtOpcode( 
                    opc_athrow, cpiMethodRef, cpiParams, true);
                break;
            }
            case 1:
            {
                fCode.insertStaticMethodCallAtCatch( cpiMethodRef, cpiParams );
                break;
            }
        }
    } 

    /**
     * @param tracerInst
     * @throws DGClassModificationException
     * @throws IOException
     */
    public void applyTracerMutation(
        IJavaMethodTracerInstance tracerInst)
        throws DGClassModificationException, IOException 
    {
        // Unlike the other mutators there is no code check here, so this needs a method that has a
        // Code attribute.
        fCode.setMethodTracer(tracerInst);
    }
    
    /**
     * Return true if the method has a bytecode representation
     * @return boolean
     */
    public boolean hasBytecode()
    {
        // Judged from the native and abstract flags alone, not from whether a Code attribute was
        // read.
        return (fAccessFlags & (ACC_NATIVE | ACC_ABSTRACT)) == 0;
    }
    
	
}
