/*
 * Wraps a reflected java.lang.reflect.Method as an IModeledMethod for the codeless class model
 * built by DGCodelessClass. The name and signature come from a MethodName built once in the
 * constructor, and the static flag is read from the reflected modifiers. The annotation,
 * complexity, entry-point and remote queries always answer false, and hasBytecode always reports
 * that no bytecode exists.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DGCodelessMethod implements IModeledMethod {
    Method mSeed;
    IMethodName mName;
    IModeledClass mClass;
    
    public DGCodelessMethod( IModeledClass clazz, Method m ) 
    	throws InvalidMethodDescriptorException, InvalidMethodNameException {
        mSeed = m;
        // Built eagerly, so a name or descriptor that cannot be modeled throws here, where
        // DGCodelessClass catches it and skips the method.
        mName = MethodName.getMethodName(mSeed, true);
        mClass = clazz;
    }
    
    public boolean containsAnnotation(IClassName annotationName) {
        return false;
    }
    
    public IMethodName getMethodName() {
        return mName;
    }

    public IModeledClass getModeledClass() {
        return mClass;
    }
    
    public IMethodSignature getSignature() {
        return mName.getSignature();
    }

    public boolean hasBytecode() {
        return false;
    }
    
    /**
     * Compares the reflected method name with the owning class's name string;
     * isInstanceConstructor uses the same test, so both give the same answer for any method.
     */
    public boolean isClassConstructor() {
        return mSeed.getName().equals( mClass.getClassName().getNameString() );
    }

    public boolean isComplex() {
        return isComplex( false ); 
    }
    
    public boolean isComplex(boolean includeRestricted) {
        return false;
    }

    public boolean isEntryPoint() {
        return false;
    }
    public boolean isInstanceConstructor() {
        return mSeed.getName().equals( mClass.getClassName().getNameString() );
    }
    
    public boolean isRemote() {
        return false;
    }
    
    public boolean isStatic() {
        // The static bit is taken from the reflected modifiers rather than from class-file access
        // flags.
        int modifier = mSeed.getModifiers();
        return Modifier.isStatic(modifier);
    }
}
