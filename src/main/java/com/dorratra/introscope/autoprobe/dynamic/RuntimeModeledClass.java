/*
 * Adapts an already loaded Class to the IModeledClass interface by answering class-model queries
 * through reflection. The class name is parsed only when detailed info is requested, and the
 * feedback channel receives debug output when the superclass name cannot be parsed.
 * getAllDeclaredMethods, getAllMethods and referencesClass throw UnsupportedOperationException.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.annotation.Annotation;
import java.util.Iterator;

/**
 * A minimal implementation of IModeledClass that answers its questions through
 * reflection on an already loaded class.
 */
public class RuntimeModeledClass implements IModeledClass {

    private final Class fRuntimeClass;
    private IModuleFeedbackChannel fFeedback ;
    private IClassName fClassName ;

    /**
     * When getDetailedClassInfo is false, fClassName stays null and getClassName returns null; an
     * InvalidClassNameException from parsing the name propagates to the caller.
     */
    public RuntimeModeledClass(Class runtimeClass, boolean getDetailedClassInfo, IModuleFeedbackChannel feedback) throws InvalidClassNameException {
        fRuntimeClass = runtimeClass ;
        fFeedback = feedback ;
        if (getDetailedClassInfo) {
            fClassName = ClassName.getClassName(fRuntimeClass.getName()) ;
        }
    }

    public Iterator getAllDeclaredMethods() {
        throw new UnsupportedOperationException();
    }

    public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
        // getInterfaces returns only interfaces the class declares directly, so interfaces
        // inherited through superclasses or superinterfaces do not match here.
        Class [] intfs = fRuntimeClass.getInterfaces() ;
        for (int i = 0 ; i < intfs.length ; i++) {
            Class intf = intfs[i] ;
            if (intf.getName().equals(interfaceName.getReflectionFriendlyQualifiedNameString()))  {
                return true ;
            }
        }
        return false ;
    }

    public Iterator getAllMethods() {
        throw new UnsupportedOperationException();
    }

    public IClassName getClassName() {
        return fClassName ;
    }

    public IClassName getSuperClassName() {
        try {
            // getSuperclass is null for interfaces, primitives and Object itself, and a direct
            // subclass of Object is also treated as having no superclass, so all of these return
            // null.
            if (!hasSuperClass())
                return null ;
            return ClassName.getClassName(fRuntimeClass.getSuperclass().getName());
        } catch (InvalidClassNameException e) {
            // A name that cannot be parsed is logged at debug level and reported the same way as
            // having no superclass.
            fFeedback.debug(e) ;
            return null ;
        }
        
    }

    /**
     * Holds the Class for java.lang.Object, looked up on the first hasSuperClass call and shared
     * by all instances.
     */
    private static Class objectClass  ;
    public boolean hasSuperClass() {
        Class superClass = fRuntimeClass.getSuperclass();
        return superClass != null && !superClass.equals((objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass ) ;
    }
    
    public boolean isInterface() {
        return fRuntimeClass.isInterface() ;
    }

    public boolean isValueType() {
        return false;
    }

    public boolean containsAnnotation(IClassName annotationName) {
        // getDeclaredAnnotations skips inherited annotations and sees only those retained at
        // runtime.
        Annotation [] annotations = fRuntimeClass.getDeclaredAnnotations();
        for (int i = 0; i < annotations.length; i++) {
                Annotation annotation = annotations[i];
                if (annotation.annotationType().getName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
                        return true ;
        }
        return false ;
    }

    public boolean referencesClass(IClassName referencedName) {
        throw new UnsupportedOperationException();
    }

    public boolean isInstanceOf(IClassName interfaceName) {
        try {
            // Passing false loads the class without running its static initializers, and using the
            // target's class loader resolves the name where the target itself was loaded.
            Class interfaceClass = Class.forName (interfaceName.getReflectionFriendlyQualifiedNameString(),false,fRuntimeClass.getClassLoader());
            return interfaceClass.isAssignableFrom(fRuntimeClass);
		} catch (NullPointerException npe){
			return false ;
        } catch (ClassNotFoundException e) {
        	return false ;
        }
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an error while keeping the original as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
