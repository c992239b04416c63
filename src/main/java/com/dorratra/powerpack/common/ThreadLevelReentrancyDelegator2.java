package com.dorratra.powerpack.common;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Utility tracer to allow tracer level reentrancy by dynamically allocating the delegate tracer to a thread. This means all
 * reentrant executions will not be explicitly traced and will become part of the timing for the real execution. The delegate
 * tracer is specified via a property.
 */
public final class ThreadLevelReentrancyDelegator2 extends ATracerFactory
{
    /**
     * Holds the per-thread depth information used to track reentrancy.
     */
    private static ThreadLocal g_seenMetrics = new ThreadLocal()
    {
        // Each thread gets its own HashMap, so depth counts are never shared across threads and
        // need no locking. It maps a name parameter to a MutableInteger depth.
        public Object initialValue()
        {
            return new HashMap();
        }
    };

    /**
     * This is the PBD property name used to identify the delegate tracer
     */
    public static final String kstDelegateClassParamName = "delegatetracer";

    /**
     * Both fields stay null when the property is absent or construction fails, and every method
     * then falls back to a neutral result.
     */
    private ITracerFactory        delegate = null;
    private ThreadLevelReentrancyDummy dummy = null;

    public static String getTracerName()
    {
        return "ThreadLevelReentrancyDelegator";
    }
    
    public ThreadLevelReentrancyDelegator2( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
    {
        super( agent, parameters, probe, sampleTracedObject );
        
        // Without this property no delegate is built and allocate always returns null.
        String delegateName = getParameter( kstDelegateClassParamName );
        if ( delegateName != null ) {
            dummy = ThreadLevelReentrancyDummy.getInstance();
            
            try {
                
                // Loaded through this class's defining class loader, so the delegate must be
                // visible from it.
                Class delegateClass = Class.forName( delegateName );
                // The delegate needs a public constructor with exactly this four-argument
                // signature. It receives this factory's own arguments unchanged.
                Class[] paramTypes = { IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class };
                Constructor constructor = delegateClass.getConstructor( paramTypes );
                Object[] args = { agent, parameters, probe, sampleTracedObject };
                delegate = (ITracerFactory) constructor.newInstance( args );
                
            } catch ( ClassNotFoundException e ) {
                getModuleFeedback().error( getTracerName() + ": Cannot load delegate tracer: \"" + delegateName + "\".  Check your PBD." );
                getModuleFeedback().verbose( e );
            } catch ( NoSuchMethodException e ) {
                getModuleFeedback().error( getTracerName() + ": Cannot find constructor for delegate tracer: \"" + delegateName + "\".  Are you sure this is a tracer?" );
                getModuleFeedback().verbose( e );
            } catch ( SecurityException e ) {
                getModuleFeedback().error( getTracerName() + ": Security exception with constructor for delegate tracer: \"" + delegateName + "\"" );
                getModuleFeedback().verbose( e );
            } catch ( InstantiationException e ) {
                getModuleFeedback().error( getTracerName() + ": InstantiationException while constructing delegate tracer factory: \"" + delegateName + "\". Are you trying to instantiate an abstract tracer?" );
                getModuleFeedback().verbose( e );
            } catch ( InvocationTargetException e ) {
                getModuleFeedback().error( getTracerName() + ": InvocationTargetException while constructing delegate tracer factory: \"" + delegateName + "\"." );
                // Logs the cause at error level, where the other cases log the exception only
                // verbosely.
                getModuleFeedback().error( e.getTargetException() );
            } catch ( IllegalAccessException e ) {
                getModuleFeedback().error( getTracerName() + ": IllegalAccessException while constructing delegate tracer factory: \"" + delegateName + "\".  Are you sure this is a tracer?" );
                getModuleFeedback().verbose( e );
            } catch ( IllegalArgumentException e ) {
                getModuleFeedback().error( getTracerName() + ": IllegalArgumentException while constructing delegate tracer factory: \"" + delegateName + "\".  Are you sure this is a tracer?" );
                getModuleFeedback().verbose( e );
            } catch ( ExceptionInInitializerError e ) {
                getModuleFeedback().error( getTracerName() + ": ExceptionInInitializerError while constructing delegate tracer factory: \"" + delegateName + "\".  TracerFactory failed static initialization." );
                getModuleFeedback().verbose( e );
            }
        }
    }

    public int ITracerFactory_getVersion()
    {
        // Without a delegate, returns 0 here, null for the reentrancy level and false for shutoff.
        if( delegate == null )
            return 0;
        return delegate.ITracerFactory_getVersion();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        if( delegate == null )
            return null;
        return delegate.ITracerFactory_getReentrancyLevel();
    }

    public boolean ITracerFactory_isShutoff()
    {
        if( delegate == null )
            return false;
        return delegate.ITracerFactory_isShutoff();
    }

    public ITracer ITracerFactory_allocateTracer( int tracerIndex, InvocationData data )
    {
        // Returns before touching the depth map, so no entry is created on this path. A later
        // release for the same name then finds no entry and throws.
        if( delegate == null || dummy == null )
            return null;

        /* Pull the map out of the thread local variable. */
        HashMap seenMetrics = (HashMap) g_seenMetrics.get();

        /* Pull out the metric name for fast access. */
        String unformattedName = getNameParameter();

        /* Pull out the depth. */
        MutableInteger mapValue = (MutableInteger) seenMetrics.get( unformattedName );

        // Depth per name on this thread: the outer call goes 0 to 1 and gets a real tracer, and a
        // nested call goes 1 to 2 and gets the dummy. Releases go 2 to 1, then 1 to 0 and free the
        // real tracer. The entry stays at 0 rather than being removed.
        if ( mapValue == null ) {
            /* We've never seen this metric before. */
            seenMetrics.put( unformattedName, new MutableInteger( 1 ) );
            return delegate.ITracerFactory_allocateTracer( tracerIndex, data );
        } else if ( mapValue.getValue() == 0 ) {
            /*
             * Map value was zero.
             */

            /* This is the top level of the stack for this metric. */
            mapValue.inc();
            return delegate.ITracerFactory_allocateTracer( tracerIndex, data );
        } else {
            /* This is reentrant. */
            mapValue.inc();
            return dummy;
        }
    }

    /**
     * Must pair one-to-one with allocate on the same thread and name. A missing or negative depth
     * throws IllegalStateException.
     */
    public void ITracerFactory_releaseTracer( int tracerIndex, ITracer tracer )
    {
        /* Pull the map out of the thread local variable. */
        HashMap seenMetrics = (HashMap) g_seenMetrics.get();

        /* Pull out the metric name for fast access. */
        String unformattedName = getNameParameter();

        /* Pull out the depth. */
        MutableInteger mapValue = (MutableInteger) seenMetrics.get( unformattedName );

        if ( mapValue == null ) {
            throw new IllegalStateException( getTracerName() + ": Stack depth isn't present on release: " + unformattedName );
        } else if ( mapValue.getValue() < 0 ) {
            throw new IllegalStateException( getTracerName() + ": Stack depth is negative: " + unformattedName );
        } else if ( mapValue.getValue() == 1 ) {
            /*
             * value was one before this thread decremented the value. this is the top level at the time of allocate.
             */
            mapValue.dec();
            delegate.ITracerFactory_releaseTracer( tracerIndex, tracer );
        } else {
            /* This is not the top of the stack for this metric. */
            mapValue.dec();
        }
    }
}
