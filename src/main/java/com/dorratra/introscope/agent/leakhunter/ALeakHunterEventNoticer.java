/*
 * Decides which collections and maps the leak hunter tracks, and passes lookups to the
 * controller's potential leak tracker. findLeakReference hands this object to the tracker as the
 * reference creator, so for an object not yet tracked the tracker can call back into
 * createReference. A configuration listener keeps the ignore list and the bad-collection filter in
 * step with the "introscope.agent.leakhunter.ignore" properties. The filter starts as the one held
 * by the controller's settings and is replaced by a new one whenever the list changes.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.event.IEventNoticer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ALeakHunterEventNoticer
    implements IEventNoticer, ITrackedLeakReferenceCreator
{
    private final LeakHunterController fController;
    private BadCollectionFilter  fFilter ;
    private IAgent fAgent;

    private String[] fIgnoreCollectionArray = new String[0];

    private volatile boolean sEventNoticerInitialized = false;

    private static IConfigurationListener sListener;

    public ALeakHunterEventNoticer(IAgent agent)
    {
        fAgent  = agent;
        fController = LeakHunterController.getController(agent);
        fFilter = fController.getLeakHunterSettings().getBadCollectionFilter();

        fIgnoreCollectionArray = 
            agent.IAgent_getIndexedProperties().getAndCondenseAllTrimmedIndexedProperties("introscope.agent.leakhunter.ignore");

        // Each instance registers its own listener once. Its callbacks update the filter and
        // ignore list of that instance.
        synchronized (this.getClass())
        {
            if (!sEventNoticerInitialized)
            {
                initializeListener();
                sEventNoticerInitialized = true;
            }
        }
    }

    public void initializeListener()
    {
        // Initialize the configuration listener so we get updates of the properties
        // to know when to update the ignore collection  list.

        sListener = new IConfigurationListener()
        {
            public void onChange(IndexedProperties props)
            {
                String[] kEmptyArray = new String[0];

                String[] newPropArray = 
                    props.getAndCondenseAllTrimmedIndexedProperties("introscope.agent.leakhunter.ignore");

                // A missing list counts as an empty one, so Arrays.equals always has a real array
                // to compare. An empty list still yields a filter that holds only the built-in
                // WeakHashMap pattern.
                if (newPropArray == null){
                    newPropArray = kEmptyArray; 
                }
                
                String[] oldPropArray = fIgnoreCollectionArray;

                boolean areEqual = Arrays.equals(newPropArray,oldPropArray);

                if (!areEqual)
                {
                    // The new filter replaces the old one outright, so any patterns added to the
                    // old filter at run time are dropped, along with its cached verdicts.
                    fFilter = new BadCollectionFilter(newPropArray);
                    fAgent.IAgent_getModuleFeedback().info("Leakhunter ignore collection list has been updated");
                    fIgnoreCollectionArray = newPropArray;
                }
            }
        };
        fAgent.addConfigurationListener(sListener);
    }

    protected boolean shouldTrackNewReferences()
    {
        return fController.shouldTrackNewReferences();
    }

    protected ITrackedLeakReference findExistingLeakReference(Object objectReference)
    {
        if (fController.isEnabled()) {
            PotentialLeakTracker tracker =
                fController.getPotentialLeakTracker();
            return tracker.findLeakReference(objectReference);
        }
        // When the controller is disabled no lookup happens and callers get null.
        return null;
    }

    protected ITrackedLeakReference findLeakReference(Object objectReference)
    {
        if (fController.isEnabled()) {
            PotentialLeakTracker tracker =
                fController.getPotentialLeakTracker();
            // Passing this lets the tracker call createReference when the object is not tracked
            // yet.
            return tracker.createIfNecessary(objectReference, this);
        }
        return null;
    }

    public final ITrackedLeakReference createReference(Object trackedObject)
    {
        // A class name the filter rejects gets no reference. The filter caches each verdict by
        // class name, so later objects of the same class are answered from the cache.
        if (!fFilter.isOK(trackedObject.getClass().getName()))
        {
            return null;
        }

        if (trackedObject instanceof Collection)
        {
            return new TrackedCollectionReference();
        }
        else if (trackedObject instanceof Map && !(trackedObject instanceof WeakHashMap))
        {
            return new TrackedMapReference();
        }

        // Objects that are neither a Collection nor a Map get no reference.
        return null;
    }
}
