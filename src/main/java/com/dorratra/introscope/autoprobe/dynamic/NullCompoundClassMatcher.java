package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class matcher that matches when any of its contained matchers matches.
 */
public class NullCompoundClassMatcher
        implements IClassMatcher
{

    /**
     * constructor.
     */
    public NullCompoundClassMatcher()
    {
        fClassMatchers = new HashSet();
    }

    /**
     * matchers.
     */
    private Set fClassMatchers;

    public IClassMatcher IClassMatcher_generateImmutableMatcher()
    {
        return null;
    }

    /**
     * Returns whether any contained matcher matches the class name.
     * 
     * @param className
     * @return true if any matcher matches
     */
    public boolean IClassMatcher_matches(IClassName className)
    {
        // An empty set matches nothing.
        Iterator itr = fClassMatchers.iterator();
        while (itr.hasNext())
        {
            IClassMatcher classMatcher = (IClassMatcher)itr.next();
            if (classMatcher.IClassMatcher_matches(className))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether any contained matcher matches the modeled class.
     * 
     * @param modeledClass
     * @return true if any matcher matches
     */
    public boolean IClassMatcher_matches(IModeledClass modeledClass)
    {
        Iterator itr = fClassMatchers.iterator();
        while (itr.hasNext())
        {
            IClassMatcher classMatcher = (IClassMatcher)itr.next();
            if (classMatcher.IClassMatcher_matches(modeledClass))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @see com.dorratra.diagnos.cmp.classmatcher.IClassMatcher#IClassMatcher_supportsNameMatching()
     */
    public boolean IClassMatcher_supportsNameMatching()
    {
        // Always false, whatever the contained matchers support.
        return false;
    }

    /**
     * add class matcher.
     * 
     * @param classMatcher IClassMatcher
     */
    public void addClassMatcher(IClassMatcher classMatcher)
    {
        // Backed by a HashSet, so a matcher equal to one already held is not added again.
        fClassMatchers.add(classMatcher);
    }

    /**
     * get class matcher.
     * 
     * @return the set of contained matchers
     */
    public Set getClassMatcherSet()
    {
        // Returns the live set, so changes made through it alter matching.
        return fClassMatchers;
    }

    /**
     * clear class matcher set.
     */
    public void clear()
    {
        fClassMatchers.clear();
    }

    /**
     * equals.
     * 
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        // o must be a non-null NullCompoundClassMatcher. Two are equal when their sets hold equal
        // matchers, in any order.
        NullCompoundClassMatcher that = (NullCompoundClassMatcher)o;
        return that.getClassMatcherSet().equals(this.fClassMatchers);
    }

    /**
     * hashCode.
     * 
     * @return int
     */
    public int hashCode()
    {
        return fClassMatchers.hashCode();
    }

    /**
     * @see com.dorratra.diagnos.cmp.classmatcher.IClassMatcher#getMatcherKeys()
     */
    public String[] getMatcherKeys()
    {
        // Collects the keys of all matchers in set iteration order, keeping duplicates across
        // matchers. An empty set yields an empty array, not null.
        List result = new ArrayList();
        Iterator i = fClassMatchers.iterator();
        while (i.hasNext())
        {
            IClassMatcher next = (IClassMatcher)i.next();
            String[] matcherKeys = next.getMatcherKeys();
            if (matcherKeys == null)
            {
                // one matcher has no keys, so no complete key list exists
                return null;
            }
            for (int j = 0; j < matcherKeys.length; j++)
            {
                result.add(matcherKeys[j]);
            }
        }

        String[] array = (String[])result.toArray(new String[0]);
        return array;
    }
}
