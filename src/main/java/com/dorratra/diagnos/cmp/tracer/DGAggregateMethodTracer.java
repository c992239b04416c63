/*
 * Combines the MethodTracer entries that apply to one method into a single unit, so that a mutator
 * inserts one combined tracer. Tracers arrive one at a time through addTracer, which records their
 * blame kinds and the loading class. newMutation then hands this object and that class to the
 * mutator. getTracerParameter and both logging paths walk the tracers sorted by ordering value,
 * while the backing list keeps insertion order.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.DGCompilerLog;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DGAggregateMethodTracer
{
    /**
     * Set by addTracer when an added tracer reports that blame kind; a tracer sets at most one of
     * the three, checked in the order new, declared old, maybe old, and they only steer which log
     * format is used.
     */
    private boolean containsNewBlame;    
    private boolean containsDeclaredOldBlame;    
    private boolean containsMaybeOldBlame;   
                            
    
    
    /**
     * Raw list in insertion order; every reader casts its elements to MethodTracer.
     */
    private final List fIndividualTracers = new ArrayList();    
    private IClassName fTracerLoadingClass = null;


    private void setTracerLoadingClass(IClassName tracerLoadingClass)
    {
        fTracerLoadingClass = tracerLoadingClass;
    }


    protected final IClassName getTracerLoadingClass()
    { return fTracerLoadingClass; }


    public void addTracer(final MethodTracer tracer)
    {
        fIndividualTracers.add(tracer);
        
        Assertion.wilyAssert(false);
        
        
        // Each call overwrites the class, so after several tracers the aggregate keeps the
        // instrumentation class of the last one added.
        setTracerLoadingClass(tracer.getInstrumentationClass());  
        
        // Because of the else-if chain, a tracer flagged as both new and old blame counts only as
        // new blame.
        if (tracer.isNewBlame())
        {
            containsNewBlame = true;
        }
        else if (tracer.isDeclaredOldBlame())
        {
            containsDeclaredOldBlame = true;
        }
        else if (tracer.isMaybeOldBlame())
        {
            containsMaybeOldBlame = true;
        }
    }
    
    



    /**
     * Instance constructors get their own mutation kind; both kinds receive this aggregate and the
     * loading class of the last added tracer.
     */
    public IMutation newMutation(final IMethodMutator mutator,
                                 final IModeledMethod method)
        throws DGClassModificationException
    {
        Assertion.wilyAssert(false);
        Assertion.wilyAssert(false);
        if (method.isInstanceConstructor())
        {
            return mutator.newAggregateConstructorMethodTracerMutation(
                                                    method, this, getTracerLoadingClass());
        }
        else
        {
            return mutator.newAggregateMethodTracerMutation(method, this, getTracerLoadingClass());
        }
    }
    
    
    /**
     * Each tracer, in ordering order, adds a comma, its reflection-friendly tracer class name, a
     * comma and its parameters: tracer A with ordering 2 and parameters x plus tracer B with
     * ordering 1 and parameters y give ,B,y,A,x with class names for the letters; no tracers give
     * an empty string.
     */
    public String getTracerParameter()
    {
        Assertion.wilyAssert(false);
        ArrayList list = new ArrayList(fIndividualTracers.size());
        for (int i = 0; i < fIndividualTracers.size(); i++)
        {
            MethodTracer t = (MethodTracer) fIndividualTracers.get(i);
            TracerInfo ti = new TracerInfo(t.getTracerOrdering(), t.getTracerClass(),
                                                    t.getTracerParameters());
            list.add(ti);
        }
        // Collections.sort is stable, so tracers with equal ordering keep the order in which they
        // were added.
        Collections.sort(list);
        
        StringBuffer buf = new StringBuffer();
        
        

        for (int i = 0; i < list.size(); i++)
        {
            TracerInfo ti = (TracerInfo) list.get(i);
            buf.append(",");
            buf.append(ti.getFactoryClass().getReflectionFriendlyQualifiedNameString());
            buf.append(",");
            buf.append(ti.getTracerParameters());
        }
        return buf.toString();
    }
    
    
    
    

    private int getTracerCount()
    { return fIndividualTracers.size(); }
    
    
    
    
    /**
     * Sorting happens on a fresh list of wrappers, so the backing list stays in insertion order.
     */
    private Iterator getSortedLogMethodTracerIterator()
    {
        List tracers = new ArrayList(fIndividualTracers.size());
        for (int i = 0; i < fIndividualTracers.size(); i++)
        {
            MethodTracer t = (MethodTracer) fIndividualTracers.get(i);
            tracers.add(new TracerLogInfo(t));
        }
        Collections.sort(tracers);
        return tracers.iterator();
    }
    
    
    
    
    private Iterator getDGMethodTracerIterator()
    {
        return fIndividualTracers.iterator();
    }
    
    
    
    
    
    
    
    /**
     * The detailed per-tracer message is used only when new blame is mixed with declared or maybe
     * old blame; otherwise each tracer goes to the log's method-tracer entry with 0 as second
     * argument, in ordering order.
     */
    public void logAggregateMethodTracer(final ICompilerLog log,
                                        final IModeledMethod m)
    {
        if ((containsNewBlame) && 
            (containsDeclaredOldBlame || containsMaybeOldBlame))
        {
            logDetailedAggregateMethodTracer(log, m);
        }
        else
        {
            for (final Iterator it = getSortedLogMethodTracerIterator(); 
                        it.hasNext(); 
                    ) 
            {
                final TracerLogInfo t = (TracerLogInfo) it.next();
                log.ICompilerLog_logMethodTracer(m, 0, t.t);
            }
        }
    }
    
    
    
    
    
    private void logDetailedAggregateMethodTracer(final ICompilerLog log,
                                        final IModeledMethod m)
    {
        // A null method is shown as <Unknown> rather than dereferenced.
        String name = "<Unknown>";
        if (null != m)
            name = m.getMethodName().getNameString();
        // Every message starts with eight spaces and the name run through staticPadPostfix with
        // 35; the same prefix is reused for each tracer.
        name = "        " + DGCompilerLog.staticPadPostfix(name, 35);
        for (final Iterator it = getSortedLogMethodTracerIterator(); 
                    it.hasNext(); 
                ) 
        {
            final TracerLogInfo t = (TracerLogInfo) it.next();
            log.ICompilerLog_logMessage(t.getVerboseLog(name));
        }
    }
    
    
    
    
    /**
     * Holds what getTracerParameter needs; the factory class is filled from the tracer class.
     */
    private static final class TracerInfo implements Comparable
    {
        private final int fOrdering;
        private final IClassName fFactoryClass;
        private final String fTracerParameters;
        public TracerInfo(final int ordering, final IClassName factoryClass,
                          final String whiteParams)
        {
            fOrdering = ordering;
            fFactoryClass = factoryClass;
            fTracerParameters = whiteParams;
        }
        
        public IClassName getFactoryClass()
        { return fFactoryClass; }
        
        public String getTracerParameters()
        { return fTracerParameters; }
        
        public int compareTo(Object o)
        {
            TracerInfo ti = (TracerInfo) o;
            return fOrdering - ti.fOrdering;
        }                
    }
    
    
    /**
     * Sort wrapper around one MethodTracer, compared by the same ordering value as TracerInfo.
     */
    private static final class TracerLogInfo implements Comparable
    {
        final MethodTracer t;
        public TracerLogInfo(final MethodTracer tracer)
        { t = tracer; }
        public int compareTo(Object o)
        {
            TracerLogInfo tli = (TracerLogInfo) o;
            return t.getTracerOrdering() - tli.t.getTracerOrdering();
        }                

        /**
         * Yields the prefix, then inserted method tracer object allocation: with the tracer class
         * name, followed by its order, file and line separated by semicolons.
         */
        public String getVerboseLog(final String name)
        {
            final WilyStringBuilder sb = new WilyStringBuilder();
            sb.append(name);
            final String tracerName = t.getTracerClass().getContainerAndPackageAndNameString();
            sb.append(" inserted method tracer object allocation: ").append(tracerName);
            sb.append("; tracer order: ").append(t.getTracerOrdering());
            sb.append("; file: ").append(t.getFileName());
            sb.append("; line: ").append(t.getLine());
            return sb.toString();
        }
    }
}
