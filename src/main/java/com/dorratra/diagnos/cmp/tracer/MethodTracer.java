/*
 * Immutable description of one tracer directive: which classes and methods it matches, which
 * tracer class to insert with what parameters and ordering, where it was declared, and its blame
 * kind. Equality and hashing use only the matching and insertion settings, so directives from
 * different files or lines with the same settings compare equal.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;

public final class MethodTracer
{
    /**
     * Shared empty array so callers need not allocate one.
     */
    public static final MethodTracer[] kZeroLengthArray = new MethodTracer[0];
    
    
    
    private final TracerGroup fTracerGroup;

    
    private final IClassName fInstrumentationClass;
    
    
    private final IClassMatcher fClassMatcher;
    
    
    private final IMethodMatcher fMethodMatcher;
    
    
    private final String fTracerParameters;
    
    
    private final boolean fNeedsParameterAccess;
    
    
    private final IClassName fTracerClass;

    
    /**
     * Sort key used by the aggregate; lower values come first.
     */
    private final int fTracerOrdering;
    
    
    
    private final String fFileName;
    private final int fLine;

    
    private final TracerName fTracerName;

    
    private final String fTracerResource;

    
    
    
    
    
    /**
     * The short constructor marks a tracer as maybe old blame only.
     */
    private final boolean fIsNewBlame;
    private final boolean fIsDeclaredOldBlame;
    private final boolean fIsMaybeOldBlame;
    

    
    /**
     * Leaves tracer name and resource null and sets the blame flags to false, false, true, so such
     * a tracer counts as maybe old blame.
     */
    public MethodTracer(final String fileName, final int line,
                final IClassName instrumentationClass, final TracerGroup tracerGroup,
                final IClassMatcher classMatcher,
                final IMethodMatcher methodMatcher, final String tracerParameters,
                final boolean needsParameterAccess, final IClassName tracerClass,
                final int tracerOrdering)
    {
        this(fileName, line, instrumentationClass, tracerGroup, classMatcher, 
                methodMatcher, tracerParameters, 
                needsParameterAccess, tracerClass, tracerOrdering, null, null, 
                           
                           
                       
                false, false, true);             
    }
    
    
    
    public MethodTracer(final String fileName, final int line,
                final IClassName instrumentationClassName, final TracerGroup tracerGroup,
                final IClassMatcher classMatcher,
                final IMethodMatcher methodMatcher, final String tracerParameters,
                final boolean needsParameterAccess, final IClassName tracerClass,
                final int tracerOrdering, final TracerName tracerName, 
                final String tracerResource,
                final boolean isNewBlame, final boolean isDeclaredOldBlame,
                final boolean isMaybeOldBlame)
    {
        fInstrumentationClass = instrumentationClassName;
        fTracerGroup = tracerGroup;
        fIsMaybeOldBlame = isMaybeOldBlame;
        // Stores an immutable matcher derived from the given one, so classMatcher must not be null
        // here.
        fClassMatcher = classMatcher.IClassMatcher_generateImmutableMatcher();
        fMethodMatcher = methodMatcher;
        fTracerParameters = tracerParameters;
        fNeedsParameterAccess = needsParameterAccess;
        fTracerClass = tracerClass;
        fTracerOrdering = tracerOrdering;
        fLine = line;
        fFileName = fileName;
        fTracerName = tracerName;
        fTracerResource = tracerResource;
        fIsNewBlame = isNewBlame;
        fIsDeclaredOldBlame = isDeclaredOldBlame;
    }
    
    
    protected final IClassName getInstrumentationClass()
    {
        return fInstrumentationClass;
    }
    
    public final TracerGroup getTracerGroup()
    {
        return fTracerGroup;
    }
    
    public final IClassMatcher getClassMatcher()
    {
        return fClassMatcher;
    }
    
    public final IMethodMatcher getMethodMatcher()
    {
        return fMethodMatcher;
    }
    
    
    public final String getTracerParameters()
    {
        return fTracerParameters;
    }
    
    
    /**
     * One tracer needing this is enough to make MethodTracerAggregator build an all-parameter
     * aggregate for the whole group.
     */
    public final boolean needsParameterAccess()
    {
        return fNeedsParameterAccess;
    }
    
    
    public final IClassName getTracerClass()
    {
        return fTracerClass;
    }

    
    public final int getTracerOrdering()
    { return fTracerOrdering; }

    
    public final TracerName getTracerName()
    { return fTracerName; }

    
    public final String getTracerResource()
    { return fTracerResource; }

    
    /**
     * Starts at 17 and folds in the same seven fields equals compares, keeping equal objects at
     * equal hashes; file, line, name, resource, parameter access and blame flags are left out.
     */
    public int hashCode()
    {
        final int kBasePrime = 17;
        int hash = kBasePrime;
        hash = HashCodeUtils.accumulateHashCode(hash, fClassMatcher);
        hash = HashCodeUtils.accumulateHashCode(hash, fInstrumentationClass);
        hash = HashCodeUtils.accumulateHashCode(hash, fMethodMatcher);
        hash = HashCodeUtils.accumulateHashCode(hash, fTracerClass);
        hash = HashCodeUtils.accumulateHashCode(hash, fTracerGroup);
        hash = HashCodeUtils.accumulateHashCode(hash, fTracerOrdering);
        hash = HashCodeUtils.accumulateHashCode(hash, fTracerParameters);
        return hash;        
    }

    
    public boolean equals(final Object o)
    {
        // instanceof already rejects null, and the class is final, so no subclass can break
        // symmetry.
        if ((null == o) || !(o instanceof MethodTracer))
            return false;
        MethodTracer mtracer = (MethodTracer) o;
        return (safeEquals(mtracer.fTracerParameters, fTracerParameters)
            && (mtracer.fTracerOrdering == fTracerOrdering)
            && safeEquals(mtracer.fClassMatcher, fClassMatcher)
            && safeEquals(mtracer.fInstrumentationClass, fInstrumentationClass)
            && safeEquals(mtracer.fMethodMatcher, fMethodMatcher)
            && safeEquals(mtracer.fTracerClass, fTracerClass)
            && safeEquals(mtracer.fTracerGroup, fTracerGroup));
    }

    private boolean safeEquals(final Object a, final Object b)
    {
        // Two nulls are equal, a null and a non-null are not, otherwise a.equals(b) decides.
        return a != null ? (b != null ? (a.equals(b)) : false) : (b == null); 
    }
    
    
    public String getInfo()
    { return fFileName + "; line: " + fLine; }                
    
    
    public String getFileName()
    { return fFileName; }
    
    
    public int getLine()
    { return fLine; }
    
    
    public String[] getTracerKeys()
    {
        // Falls back to IClassMatcher.kAllKeys when no matcher is stored.
        return (null != fClassMatcher) ? fClassMatcher.getMatcherKeys() 
                                        : IClassMatcher.kAllKeys;
    }
    
    
    
    
    public final boolean isNewBlame()
    {
        return fIsNewBlame;
    }
            
    
    
    
    public boolean isDeclaredOldBlame()
    {
        return fIsDeclaredOldBlame;
    }
    
    
    
    
    public boolean isMaybeOldBlame()
    {
        return fIsMaybeOldBlame;
    }    
}
