/*
 * Collects rules while directives are applied. Each skip or force-process call adds a string or
 * matcher to its list once, and generateFilter turns the lists and the per-class method maps into
 * a ClassModificationFilter. Merging another builder goes through a generated filter and reads its
 * getters back. equals and hashCode also compare freshly generated filters, so they follow
 * ClassModificationFilter's own equality.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers the skip and force-process rules of the directives and generates a
 * ClassModificationFilter. Names are kept in the string forms the filter compares: class names as
 * getContainerAndPackageAndNameString(), the other names as their toString().
 */
public final class ClassModificationFilterBuilder
{
    /**
     * Lists keep first-insertion order, and addOnce keeps them free of duplicates, so a rule
     * stated by several directives appears once.
     */
    private final List fSkipClasses = new ArrayList();
    private final List fSkipPackages = new ArrayList();
    private final List fSkipPackagePrefixes = new ArrayList();
    private final List fSkipContainers = new ArrayList();
    private final List fSkipContainerPrefixes = new ArrayList();
    private final List fSkipMethods = new ArrayList();
    /** IClassName to a Set of IMethodMatcher. */
    private final Map fSkipMethodsForClasses = new HashMap();
    /**
     * Same shape as fSkipMethodsForClasses. In this builder it is filled only by merging from
     * another filter.
     */
    private final Map fSkipMethodsForClassesExceptions = new HashMap();
    private final List fSkipMatchingClasses = new ArrayList();
    /**
     * Holds package-and-name strings without the container, unlike fSkipClasses.
     */
    private final List fForceProcessClassesPostmain = new ArrayList();
    private final List fForceProcessClassesPremain = new ArrayList();
    /**
     * These five lists mirror the static skip lists but apply only to dynamic instrumentation.
     */
    private final List fSkipDynamicInstrumentationContainerPrefixes = new ArrayList();
    private final List fSkipDynamicInstrumentationContainers = new ArrayList();
    private final List fSkipDynamicInstrumentationPackagePrefixes = new ArrayList();
    private final List fSkipDynamicInstrumentationPackages = new ArrayList();
    private final List fSkipDynamicInstrumentationClasses = new ArrayList();

    /**
     * The log is taken for the callers' sake; nothing is logged while rules are gathered.
     */
    public ClassModificationFilterBuilder(ICompilerLog log)
    {
    }

    public void skipClass(IClassName className)
    {
        addOnce(fSkipClasses, className.getContainerAndPackageAndNameString());
    }

    public void skipPackage(IPackageName packageName)
    {
        addOnce(fSkipPackages, packageName.toString());
    }

    public void skipPackagePrefix(IPackagePrefix prefix)
    {
        addOnce(fSkipPackagePrefixes, prefix.toString());
    }

    public void skipContainer(IContainerName containerName)
    {
        addOnce(fSkipContainers, containerName.toString());
    }

    public void skipContainerPrefix(IContainerPrefix prefix)
    {
        addOnce(fSkipContainerPrefixes, prefix.toString());
    }

    public void skipMethod(IMethodMatcher matcher)
    {
        // contains uses the matcher's equals, so a repeat is dropped only if the matcher class
        // defines equality. Otherwise only the same object counts as a duplicate.
        addOnce(fSkipMethods, matcher);
    }

    /**
     * Keyed by the IClassName object, so two names for one class share a set only if IClassName's
     * equals and hashCode agree.
     */
    public void skipMethodForClass(IClassName className, IMethodMatcher matcher)
    {
        Set matchers = (Set) fSkipMethodsForClasses.get(className);
        // The set is created the first time a class gets a rule, and the HashSet drops matchers
        // that are equal to one already held.
        if (matchers == null)
        {
            matchers = new HashSet();
            fSkipMethodsForClasses.put(className, matchers);
        }
        matchers.add(matcher);
    }

    public void skipMatchingClass(IClassMatcher matcher)
    {
        // Like skipMethod, duplicates are detected with the matcher's equals.
        addOnce(fSkipMatchingClasses, matcher);
    }

    public void addInstrumentableBootstrapClassPostmain(IClassName className)
    {
        // Stores only package and name, so the container is not part of a force-process rule.
        addOnce(fForceProcessClassesPostmain, className.getPackageAndNameString());
    }

    public void addInstrumentableBootstrapClassPremain(IClassName className)
    {
        addOnce(fForceProcessClassesPremain, className.getPackageAndNameString());
    }

    public void skipDynamicInstrumentationClass(IClassName className)
    {
        addOnce(fSkipDynamicInstrumentationClasses, className.getContainerAndPackageAndNameString());
    }

    public void skipDynamicInstrumentationPackage(IPackageName packageName)
    {
        addOnce(fSkipDynamicInstrumentationPackages, packageName.toString());
    }

    public void skipDynamicInstrumentationPackagePrefix(IPackagePrefix prefix)
    {
        addOnce(fSkipDynamicInstrumentationPackagePrefixes, prefix.toString());
    }

    public void skipDynamicInstrumentationContainer(IContainerName containerName)
    {
        addOnce(fSkipDynamicInstrumentationContainers, containerName.toString());
    }

    public void skipDynamicInstrumentationContainerPrefix(IContainerPrefix prefix)
    {
        addOnce(fSkipDynamicInstrumentationContainerPrefixes, prefix.toString());
    }

    /**
     * Adds every rule of the other builder to this one.
     */
    public void addClassModificationFilter(ClassModificationFilterBuilder other)
    {
        // The other builder's lists are only read, and its per-class sets are copied by
        // generateFilter before being merged here.
        addClassModificationFilter(other.generateFilter());
    }

    /**
     * Adds every rule of the filter to this one.
     */
    public void addClassModificationFilter(ClassModificationFilter filter)
    {
        // Merging keeps existing rules in place and appends new ones. For example, this [a, b]
        // merged with [b, c] gives [a, b, c].
        addAllOnce(fSkipClasses, filter.getSkipClasses());
        addAllOnce(fSkipPackages, filter.getSkipPackages());
        addAllOnce(fSkipPackagePrefixes, filter.getSkipPackagePrefixes());
        addAllOnce(fSkipContainers, filter.getSkipContainers());
        addAllOnce(fSkipContainerPrefixes, filter.getSkipContainerPrefixes());
        addAllOnce(fSkipMethods, filter.getSkipMethods());
        // Per-class sets are unioned. A class on both sides ends with every matcher from both, and
        // a class only in the other filter gets a new set here.
        mergeMethodSets(fSkipMethodsForClasses, filter.getSkipMethodsForClasses());
        mergeMethodSets(fSkipMethodsForClassesExceptions, filter.getSkipMethodsForClassesExceptions());
        addAllOnce(fSkipMatchingClasses, filter.getSkipMatchingClasses());
        addAllOnce(fForceProcessClassesPostmain, filter.getInstrumentableBootstrapClassesPostmain());
        addAllOnce(fForceProcessClassesPremain, filter.getInstrumentableBootstrapClassesPremain());
        addAllOnce(fSkipDynamicInstrumentationContainerPrefixes, filter.getSkipDynamicInstrumentationContainerPrefixes());
        addAllOnce(fSkipDynamicInstrumentationContainers, filter.getSkipDynamicInstrumentationContainers());
        addAllOnce(fSkipDynamicInstrumentationPackagePrefixes, filter.getSkipDynamicInstrumentationPackagePrefixes());
        addAllOnce(fSkipDynamicInstrumentationPackages, filter.getSkipDynamicInstrumentationPackages());
        addAllOnce(fSkipDynamicInstrumentationClasses, filter.getSkipDynamicInstrumentationClasses());
    }

    /**
     * The maps go through copyMethodSets, so later skipMethodForClass calls do not reach the sets
     * of a filter already generated. The lists are passed as they are held.
     */
    public ClassModificationFilter generateFilter()
    {
        return new ClassModificationFilter(fSkipClasses, fSkipPackages, fSkipPackagePrefixes, fSkipContainers,
            fSkipContainerPrefixes, fSkipMethods, copyMethodSets(fSkipMethodsForClasses),
            copyMethodSets(fSkipMethodsForClassesExceptions), fSkipMatchingClasses, fForceProcessClassesPostmain,
            fForceProcessClassesPremain, fSkipDynamicInstrumentationContainerPrefixes, fSkipDynamicInstrumentationContainers,
            fSkipDynamicInstrumentationPackagePrefixes, fSkipDynamicInstrumentationPackages, fSkipDynamicInstrumentationClasses);
    }

    /** Builders with the same rules are equal; the log does not count. */
    public boolean equals(Object obj)
    {
        // Each call generates two filters, copying both builders' maps. Because it uses the same
        // generateFilter as hashCode, the two stay consistent.
        return (obj instanceof ClassModificationFilterBuilder)
            && generateFilter().equals(((ClassModificationFilterBuilder) obj).generateFilter());
    }

    public int hashCode()
    {
        return generateFilter().hashCode();
    }

    /**
     * Uses a linear contains check, so adding n distinct rules to one list costs on the order of n
     * squared comparisons.
     */
    private static void addOnce(List list, Object element)
    {
        if (!list.contains(element))
        {
            list.add(element);
        }
    }

    /**
     * Accepts any Collection, so the filter's getters only need to return collections.
     */
    private static void addAllOnce(List list, java.util.Collection elements)
    {
        for (Iterator it = elements.iterator(); it.hasNext(); )
        {
            addOnce(list, it.next());
        }
    }

    private static void mergeMethodSets(Map target, Map source)
    {
        for (Iterator it = source.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) it.next();
            // An empty set is created for every source key before its value is looked at.
            Set matchers = (Set) target.get(entry.getKey());
            if (matchers == null)
            {
                matchers = new HashSet();
                target.put(entry.getKey(), matchers);
            }
            // A null source set adds nothing but leaves the key created above. For example, source
            // {A: null} gives target {A: {}}.
            if (entry.getValue() != null)
            {
                matchers.addAll((Set) entry.getValue());
            }
        }
    }

    /** The filter copies only the map, so the sets are copied here. */
    private static Map copyMethodSets(Map methodSets)
    {
        // Merging into an empty map builds a new outer map and new sets. No set is shared with the
        // builder, although the matcher objects themselves are.
        Map copy = new HashMap();
        mergeMethodSets(copy, methodSets);
        return copy;
    }
}
