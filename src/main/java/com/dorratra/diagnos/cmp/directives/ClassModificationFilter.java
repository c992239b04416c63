/*
 * Decides which classes and methods instrumentation should skip, and which bootstrap classes it
 * must force-process, from name sets, prefix lists, class matchers and per-class method matchers.
 * The constructor copies every input collection, and the getters return those copies directly.
 * Class checks normalize the name, then test exact class names, the container, container prefixes,
 * the package and package prefixes in that order, returning at the first hit; the
 * dynamic-instrumentation check repeats this with its own collections. Method checks let per-class
 * exceptions override per-class skips, while a separate set of global method matchers is tested on
 * its own. Equality and hashing cover all sixteen collections.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.NameUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class and method filtering deciding what to skip or force-process during instrumentation.
 */
public final class ClassModificationFilter {
    
    /**
     * Prefixes are compared with startsWith against the container part of the name, including the
     * character at the container end index.
     */
    private final List fSkipContainerPrefixes;
    private final Set fSkipContainers;
    /**
     * Unlike container prefixes, package prefixes are compared against the whole normalized class
     * name, not only its package part.
     */
    private final List fSkipPackagePrefixes;
    private final Set fSkipPackages;
    private final Set fSkipClasses;
    
    /**
     * Maps IClassName keys to sets of IMethodMatcher; keys are compared with looselyMatches during
     * a scan, not by map lookup.
     */
    private final Map fSkipMethodsForClasses;
    /**
     * Same shape as the per-class skip map; a matching method here is never skipped by the
     * class-and-method check.
     */
    private final Map fSkipMethodsForClassesExceptions;
    
    /**
     * IClassMatcher instances, consulted only when a modeled class is checked, never for a bare
     * name string.
     */
    private final List fSkipMatchingClasses;
    
    /**
     * IMethodMatcher instances applied to a method regardless of its class.
     */
    private Set fSkipMethods;
    /**
     * Membership is tested with contains after normalizing only the queried name, so entries must
     * already be in normalized form.
     */
    private final List fForceProcessClassesPostmain;
    private final List fForceProcessClassesPremain;
    
    /**
     * The five dynamic-instrumentation collections mirror the static skip collections and are read
     * only by shouldSkipDynamicInstrumentation and their getters.
     */
    private final List fSkipDynamicInstrumentationContainerPrefixes;
    private final Set fSkipDynamicInstrumentationContainers;
    private final List fSkipDynamicInstrumentationPackagePrefixes;
    private final Set fSkipDynamicInstrumentationPackages;
    private final Set fSkipDynamicInstrumentationClasses;

    public ClassModificationFilter(
            List skipClasses,
            List skipPackages,
            List skipPackagePrefixes,
            List skipContainers,
            List skipContainerPrefixes,
            List skipMethods,
            Map skipMethodsForClasses,
            Map skipMethodsForClassesExceptions,
            List skipMatchingClasses,
            List forceProcessClassesPostmain,
            List forceProcessClassesPremain,
            List skipDynamicInstrumentationContainerPrefixes,
            List skipDynamicInstrumentationContainers,
            List skipDynamicInstrumentationPackagePrefixes,
            List skipDynamicInstrumentationPackages,
            List skipDynamicInstrumentationClasses)
    {
        // Copies make the filter independent of later changes to the caller's collections; lists
        // keep order and duplicates, sets drop duplicates, and a null argument fails here because
        // the collection constructors reject null.
        fSkipContainerPrefixes = new ArrayList(skipContainerPrefixes);
        fSkipContainers = new HashSet(skipContainers);
        fSkipPackagePrefixes = new ArrayList(skipPackagePrefixes);
        fSkipPackages = new HashSet(skipPackages);
        fSkipClasses = new HashSet(skipClasses);
        fSkipMethods = new HashSet(skipMethods);
        fSkipMethodsForClasses = new HashMap(skipMethodsForClasses);
        fSkipMethodsForClassesExceptions = new HashMap(skipMethodsForClassesExceptions);
        fSkipMatchingClasses = new ArrayList(skipMatchingClasses);
        fForceProcessClassesPostmain = new ArrayList(forceProcessClassesPostmain);
        fForceProcessClassesPremain = new ArrayList(forceProcessClassesPremain);
        fSkipDynamicInstrumentationContainerPrefixes = new ArrayList(skipDynamicInstrumentationContainerPrefixes);
        fSkipDynamicInstrumentationContainers = new HashSet(skipDynamicInstrumentationContainers);
        fSkipDynamicInstrumentationPackagePrefixes = new ArrayList(skipDynamicInstrumentationPackagePrefixes);
        fSkipDynamicInstrumentationPackages = new HashSet(skipDynamicInstrumentationPackages);
        fSkipDynamicInstrumentationClasses = new HashSet(skipDynamicInstrumentationClasses);
    }
    
    /**
     * Getters hand out the internal collections themselves, so modifying a returned collection
     * changes skip decisions, equality and hash code.
     */
    public List getSkipDynamicInstrumentationContainerPrefixes() {
        return fSkipDynamicInstrumentationContainerPrefixes;
    }
    
    public Set getSkipDynamicInstrumentationContainers() {
        return fSkipDynamicInstrumentationContainers;
    }
    
    public List getSkipDynamicInstrumentationPackagePrefixes() {
        return fSkipDynamicInstrumentationPackagePrefixes;
    }

    public Set getSkipDynamicInstrumentationPackages() {
        return fSkipDynamicInstrumentationPackages;
    }

    public Set getSkipDynamicInstrumentationClasses() {
        return fSkipDynamicInstrumentationClasses;
    }

    public Set getSkipClasses() {
        return fSkipClasses;
    }
    
    public Set getSkipPackages() {
        return fSkipPackages;
    }
    
    public List getSkipPackagePrefixes() {
        return fSkipPackagePrefixes;
    }
    
    public Set getSkipContainers() {
        return fSkipContainers;
    }
    
    public List getSkipContainerPrefixes() {
        return fSkipContainerPrefixes;
    }

    public Map getSkipMethodsForClasses() {
        return fSkipMethodsForClasses;
    }

    public Map getSkipMethodsForClassesExceptions() {
        return fSkipMethodsForClassesExceptions;
    }
    
    public Set getSkipMethods() {
        return fSkipMethods;
    }
    
    public List getSkipMatchingClasses() {
        return fSkipMatchingClasses;
    }
    
    List getForceProcessClassesPostmain() {
        return fForceProcessClassesPostmain;
    }
    
    List getForceProcessClassesPremain() {
        return fForceProcessClassesPremain;
    }
    
    /**
     * Builds a new list with postmain entries first, then premain entries, keeping duplicates that
     * appear in both.
     */
    public List getAllInstrumentableBootstrapClasses() {
        ArrayList result = new ArrayList();
        result.addAll(fForceProcessClassesPostmain);
        result.addAll(fForceProcessClassesPremain);
        return result;
    }
    
    public List getInstrumentableBootstrapClassesPostmain() {
        return fForceProcessClassesPostmain;
    }
    
    public List getInstrumentableBootstrapClassesPremain() {
        return fForceProcessClassesPremain;
    }
    
    private String normalize(String className) {
        return NameUtilities.normalizeClassName(className);
    }
    
    /**
     * True when the normalized name appears in either force-process list; skip rules are not
     * consulted.
     */
    public boolean shouldInstrument(String className) {
        String normalizedString = normalize(className);
        
        boolean result = fForceProcessClassesPostmain.contains(normalizedString) || 
        			fForceProcessClassesPremain.contains(normalizedString);
        
        return result;
    }
    
    /**
     * Class matchers run first and can skip a class that no name rule covers; only then is the
     * container-and-package-and-name string passed to the name rules.
     */
    public boolean shouldSkip(IModeledClass theClass) {
        for (int i=0;i < fSkipMatchingClasses.size();i++) {
            IClassMatcher matcher = (IClassMatcher)fSkipMatchingClasses.get(i);
            if (matcher.IClassMatcher_matches(theClass)) return true;
        }
        String className = theClass.getClassName().getContainerAndPackageAndNameString();
        return shouldSkip(className);
    }
    
    /**
     * Normalizing first makes every later comparison use the same form as the stored entries.
     */
    public boolean shouldSkip(String className) {
        className = normalize(className);
        
        //to check element matching we should check the exact name and the name in the filter as an element if a container is not specified.
    		if (fSkipClasses.contains(className) || fSkipClasses.contains(ClassFileUtilities.filterForClasses(className))) {
    			return true;
    		}
        
        // An end index of zero or below means no container was found, and the container checks are
        // skipped entirely.
        int containerIndex = NameUtilities.findContainerEndIndex(className);
        if (containerIndex > 0) {
            String containerName = className.substring(0,containerIndex+1);
            if (fSkipContainers.contains(containerName)) {
                return true;
            }
            for (int i=0;i < fSkipContainerPrefixes.size();i++) {
                String prefix = (String)fSkipContainerPrefixes.get(i);
                if (containerName.startsWith(prefix)) {
                    return true;
                }
            }
        }
        
        // The package string ends before the character at the package end index, whereas the
        // container string includes it.
        int packageIndex = NameUtilities.findPackageEndIndex(className);
        if (packageIndex > 0) {
            String classPackage = className.substring(0,packageIndex);
    			if (fSkipPackages.contains(classPackage) || fSkipPackages.contains(ClassFileUtilities.filterForClasses(classPackage))) {
                return true;
            }
        }
        // Prefix checks run even when no package was found; since this is a plain startsWith, a
        // prefix without a trailing separator also matches sibling packages whose names extend it.
        for (int i=0;i < fSkipPackagePrefixes.size();i++) {
            String prefix = (String)fSkipPackagePrefixes.get(i);
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Same order of checks as the name-based shouldSkip, but against the dynamic-instrumentation
     * collections, with no class matchers.
     */
    public boolean shouldSkipDynamicInstrumentation(String className) {
        className = normalize(className);
        
        //to check element matching we should check the exact name and the name in the filter as an element if a container is not specified.
    		if (fSkipDynamicInstrumentationClasses.contains(className) || fSkipDynamicInstrumentationClasses.contains(ClassFileUtilities.filterForClasses(className))) {
    			return true;
    		}
        
        int containerIndex = NameUtilities.findContainerEndIndex(className);
        if (containerIndex > 0) {
            String containerName = className.substring(0,containerIndex+1);
            if (fSkipDynamicInstrumentationContainers.contains(containerName)) {
                return true;
            }
            for (int i=0;i < fSkipDynamicInstrumentationContainerPrefixes.size();i++) {
                String prefix = (String)fSkipDynamicInstrumentationContainerPrefixes.get(i);
                if (containerName.startsWith(prefix)) {
                    return true;
                }
            }
        }
        
        int packageIndex = NameUtilities.findPackageEndIndex(className);
        if (packageIndex > 0) {
            String classPackage = className.substring(0,packageIndex);
    			if (fSkipDynamicInstrumentationPackages.contains(classPackage) || fSkipDynamicInstrumentationPackages.contains(ClassFileUtilities.filterForClasses(classPackage))) {
                return true;
            }
        }
        for (int i=0;i < fSkipDynamicInstrumentationPackagePrefixes.size();i++) {
            String prefix = (String)fSkipDynamicInstrumentationPackagePrefixes.get(i);
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Leaves the class-level rules out, so only the per-class method exceptions and skips decide.
     */
    public boolean shouldSkip(IModeledClass theClass, IModeledMethod theMethod) {
        return shouldSkip(theClass,theMethod,false);
    }

    /**
     * Every entry is scanned rather than looked up, because membership is decided by
     * looselyMatches instead of equals; entries whose method set is null are passed over, and the
     * first matching method matcher ends the search.
     */
    private static boolean findInClassMethodSet(Map classMethodSet, IClassName theClass, IModeledMethod theMethod) {
        Iterator eit = classMethodSet.entrySet().iterator();
        while (eit.hasNext()) {
            Map.Entry entry = (Map.Entry)eit.next();
            IClassName currentName = (IClassName)entry.getKey();
            Set methodSet = (Set)entry.getValue();
            if (ClassFileUtilities.looselyMatches(currentName, theClass) && methodSet != null) {
                Iterator it = methodSet.iterator();
                while (it.hasNext()) {
                	IMethodMatcher matcher = (IMethodMatcher)it.next();
                	if (matcher.IMethodMatcher_matches(theMethod)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Order matters: the exception map is checked first, so a listed method is never skipped even
     * when its class matches a skip rule or the per-class skip map; the global method set is not
     * consulted here.
     */
    public boolean shouldSkip(IModeledClass theClass, IModeledMethod theMethod, boolean checkClass) {
        IClassName theClassName = theClass.getClassName();
        if (findInClassMethodSet(fSkipMethodsForClassesExceptions,theClassName,theMethod)) {
            return false;
        }
        if (checkClass && shouldSkip(theClass)) {
            return true;
        }
        return findInClassMethodSet(fSkipMethodsForClasses,theClassName,theMethod);
    }
    
    /**
     * Linear scan over all method matchers; expected to be adequate while the list stays small.
     */
    public boolean shouldSkip(IModeledMethod theMethod) {
        // The loop stops once a matcher matches, so later matchers are not evaluated.
        boolean result = false;
        Iterator it = fSkipMethods.iterator();
        while (it.hasNext() && !result) {
            IMethodMatcher matcher = (IMethodMatcher)it.next();
            if (matcher.IMethodMatcher_matches(theMethod)) result = true;
        }
        return result;
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof ClassModificationFilter) {
            ClassModificationFilter cmf = (ClassModificationFilter)obj;
            // List-backed fields, including the class matchers and force-process lists, compare in
            // order, so the same entries in another order make the filters unequal.
            return fSkipClasses.equals(cmf.fSkipClasses) &&
							fSkipPackages.equals(cmf.fSkipPackages) &&
							fSkipPackagePrefixes.equals(cmf.fSkipPackagePrefixes) &&
							fSkipContainers.equals(cmf.fSkipContainers) &&
							fSkipContainerPrefixes.equals(cmf.fSkipContainerPrefixes) &&
							fSkipMethods.equals(cmf.fSkipMethods) &&
							fSkipMethodsForClasses.equals(cmf.fSkipMethodsForClasses) &&
							fSkipMatchingClasses.equals(cmf.fSkipMatchingClasses) &&
							fForceProcessClassesPostmain.equals(cmf.fForceProcessClassesPostmain) &&
							fSkipMethodsForClassesExceptions.equals(cmf.fSkipMethodsForClassesExceptions) &&
							fForceProcessClassesPremain.equals(cmf.fForceProcessClassesPremain) &&
							fSkipDynamicInstrumentationContainerPrefixes.equals(cmf.fSkipDynamicInstrumentationContainerPrefixes) &&
							fSkipDynamicInstrumentationContainers.equals(cmf.fSkipDynamicInstrumentationContainers) &&
							fSkipDynamicInstrumentationPackagePrefixes.equals(cmf.fSkipDynamicInstrumentationPackagePrefixes) &&
							fSkipDynamicInstrumentationPackages.equals(cmf.fSkipDynamicInstrumentationPackages) &&
							fSkipDynamicInstrumentationClasses.equals(cmf.fSkipDynamicInstrumentationClasses);
        } else {
            return false;
        }
    }
    
    /**
     * Folds the hash of each of the same sixteen collections used by equals, so equal filters
     * always produce equal hash codes.
     */
    public int hashCode() {
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, fSkipClasses.hashCode());
        result = HashCodeUtils.accumulateHashCode(result, fSkipPackages.hashCode());
        result = HashCodeUtils.accumulateHashCode(result, fSkipPackagePrefixes.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipContainers.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipContainerPrefixes.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipMethods.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipMethodsForClasses.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipMatchingClasses.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fForceProcessClassesPostmain.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipMethodsForClassesExceptions.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fForceProcessClassesPremain.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipDynamicInstrumentationContainerPrefixes.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipDynamicInstrumentationContainers.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipDynamicInstrumentationPackagePrefixes.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipDynamicInstrumentationPackages.hashCode());
			result = HashCodeUtils.accumulateHashCode(result, fSkipDynamicInstrumentationClasses.hashCode());
        return result;
    }

}
