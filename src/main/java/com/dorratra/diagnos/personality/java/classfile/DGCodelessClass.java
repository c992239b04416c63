/*
 * Models a class from a loaded java.lang.Class through reflection instead of from class-file
 * bytes, so it can answer IModeledClass queries for a class that has no bytecode to read. The
 * constructor fixes the class name and, when the seed has one, the superclass name. Declared
 * methods are wrapped as DGCodelessMethod on the first getAllDeclaredMethods call and then cached.
 * The annotation, interface-inheritance, class-reference and instance-of queries always answer
 * false.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DGCodelessClass
	implements IModeledClass
{
    /**
     * The reflective class that the method list, isInterface and isValueType read from.
     */
    Class mSeed;
    ClassName   fName;
    ClassName   fSuperClassName;
    List		fModeledMethods;
    
    
    public DGCodelessClass(Class seed) throws InvalidClassNameException 
    {
        this.mSeed = seed;
        
        fName = ClassName.getClassName(seed.getName());
        // java.lang.Object, interfaces and primitive types have no superclass, so fSuperClassName
        // stays null and hasSuperClass reports false for them.
        if ( seed.getSuperclass() != null )
        	fSuperClassName = ClassName.getClassName(seed.getSuperclass().getName());
    }
    
    public Iterator getAllDeclaredMethods() {
        // The list is built once, on the first call; later calls return a new iterator over the
        // same cached list.
        if ( fModeledMethods == null ) {
            List result = new ArrayList();
            Method[] methods = mSeed.getDeclaredMethods();
            for ( int i=0; i <methods.length; i++) {
                try {
                    IModeledMethod method = new DGCodelessMethod( this, methods[i]);
                    result.add( method );
                } catch ( InvalidMethodDescriptorException e ) {
                    e.printStackTrace();
                } catch ( InvalidMethodNameException e ) {
                    e.printStackTrace();
                }
            }
            fModeledMethods = result;
        }
        return fModeledMethods.iterator();
    }

    public boolean containsAnnotation( IClassName annotationName) {
        return false;
    }

    public IClassName getClassName() {
        return fName;
    }

    public IClassName getSuperClassName() {
        return fSuperClassName;
    }

    public boolean hasSuperClass() {
        return fSuperClassName != null;
    }
    
    public boolean inheritsDirectlyFromInterface( IClassName interfaceName )
    {
        return false;		
    }
    
    public boolean isInterface() {
        return mSeed.isInterface();
    }

    /**
     * Only a primitive seed counts as a value type.
     */
    public boolean isValueType() {
        return mSeed.isPrimitive();
    }

    public boolean referencesClass( IClassName referencedName )
    {
        return false;		
    }
    
    public boolean isInstanceOf( IClassName interfaceName )
    {
    	return false;
    }
}
