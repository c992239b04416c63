/*
 * Answers inheritance and annotation questions about a class by building its ancestor name list
 * breadth-first, starting from its direct superclass and interfaces. A per-helper cache resolves
 * each ancestor name once, to a parsed class file, a loaded Class or, when both fail, the bare
 * name. The class asked about is not itself among the names checked, and the walk stops at names
 * that could not be resolved.
 */
package com.dorratra.introscope.autoprobe;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.introscope.agent.transformer.dynamic.IDeepInheritanceHelper;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

/**
 * The deep inheritance helper AutoProbe installs on the thread that instruments a class: it answers
 * the deep matchers by walking the superclasses and interfaces of the class being loaded, as its
 * class loader sees them. A parent's class file is read through the loader, not loaded, so that it
 * is still instrumented when it loads; only a class file the compiler cannot read (the JDK's own)
 * is looked at as a loaded class.
 */
public class DeepInheritanceHelper implements IDeepInheritanceHelper
{
    /**
     * The loader of the class being instrumented. When it is null, class files are read through
     * the system loader, and Class.forName uses the bootstrap loader.
     */
    private final ClassLoader fLoader;
    // dotted name -> DGClass, Class, or the name itself when neither can be had
    private final Map fParents = new HashMap();

    public DeepInheritanceHelper(ClassLoader loader)
    {
        fLoader = loader;
    }

    public boolean addInheritanceMatchRequest(IModeledClass cls, IClassName superClassName)
    {
        // Names are compared in dotted form on both sides, such as "java.io.Serializable".
        return ancestors(cls).contains(superClassName.getReflectionFriendlyQualifiedNameString());
    }

    public boolean addAnnotationMatchRequest(IModeledClass cls, IClassName annotationName)
    {
        return anyDeclares(ancestors(cls), annotationName);
    }

    public boolean addAnnotationShallowMatchRequest(IModeledClass cls, IClassName annotationName)
    {
        // The shallow check looks only at the direct superclass and interfaces.
        return anyDeclares(directParents(cls), annotationName);
    }

    /**
     * The walk needs no roots: each request reads the parents of the class it is asked about.
     */
    public void noticeFoundRoot(IClassName rootName)
    {
    }

    public void noticeFoundAnnotationRoot(IClassName rootName, IClassName annotationName)
    {
    }

    private List directParents(IModeledClass cls)
    {
        List names = new ArrayList();
        if (cls.hasSuperClass())
            names.add(cls.getSuperClassName().getReflectionFriendlyQualifiedNameString());
        // Only a DGClass exposes interface names; any other IModeledClass contributes its
        // superclass alone. Interface names arrive slash-separated and are turned into dotted
        // form.
        if (cls instanceof DGClass)
        {
            String[] interfaceNames = ((DGClass) cls).getInterfaces().getInterfaceNames();
            for (int i = 0; i < interfaceNames.length; i++)
                names.add(interfaceNames[i].replace('/', '.'));
        }
        return names;
    }

    /**
     * The names of all superclasses and interfaces, direct parents first.
     */
    private List ancestors(IModeledClass cls)
    {
        List names = directParents(cls);
        // names grows while it is being iterated, so size() is read again on each pass and every
        // added ancestor is visited in turn. The contains check keeps a shared ancestor, such as
        // an interface reached through two parents, from being added or visited twice.
        for (int i = 0; i < names.size(); i++)
        {
            List parents = parentsOf(parent((String) names.get(i)));
            for (int j = 0; j < parents.size(); j++)
            {
                if (!names.contains(parents.get(j)))
                    names.add(parents.get(j));
            }
        }
        return names;
    }

    private boolean anyDeclares(List names, IClassName annotationName)
    {
        for (int i = 0; i < names.size(); i++)
        {
            Object parent = parent((String) names.get(i));
            // A name that resolved to neither a parsed file nor a Class cannot be checked and is
            // passed over.
            if (parent instanceof DGClass && ((DGClass) parent).containsAnnotation(annotationName))
                return true;
            if (parent instanceof Class)
            {
                Annotation[] annotations = ((Class) parent).getDeclaredAnnotations();
                for (int j = 0; j < annotations.length; j++)
                {
                    // A loaded class's annotations are matched by the annotation type's binary
                    // name against the requested name.
                    if (annotations[j].annotationType().getName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
                        return true;
                }
            }
        }
        return false;
    }

    private List parentsOf(Object parent)
    {
        List names = new ArrayList();
        if (parent instanceof DGClass)
            return directParents((DGClass) parent);
        if (parent instanceof Class)
        {
            Class superclass = ((Class) parent).getSuperclass();
            if (superclass != null)
                names.add(superclass.getName());
            Class[] interfaces = ((Class) parent).getInterfaces();
            for (int i = 0; i < interfaces.length; i++)
                names.add(interfaces[i].getName());
        }
        return names;
    }

    private Object parent(String name)
    {
        Object parent = fParents.get(name);
        // read never returns null, so a failed lookup is cached as its name and never tried again.
        if (parent == null)
        {
            parent = read(name);
            fParents.put(name, parent);
        }
        return parent;
    }

    private Object read(String name)
    {
        String resource = name.replace('.', '/') + ".class";
        try
        {
            InputStream in = (fLoader != null) ? fLoader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
            if (in != null)
            {
                try
                {
                    return new DGClass(in);
                }
                finally
                {
                    in.close();
                }
            }
        }
        catch (Exception e)
        {
            // not a class file the compiler reads; looked at as a loaded class below
        }
        try
        {
            // false skips static initialisation; a LinkageError, like ClassNotFoundException,
            // leaves only the name.
            return Class.forName(name, false, fLoader);
        }
        catch (ClassNotFoundException e)
        {
            return name;
        }
        catch (LinkageError e)
        {
            return name;
        }
    }
}
