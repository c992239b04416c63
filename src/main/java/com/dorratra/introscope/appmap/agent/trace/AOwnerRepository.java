/*
 * Holds the owners seen for one lookup: a local list, a remote list, and the last remote owner.
 * getInstance builds a new repository on every call, so nothing is shared between callers. The
 * list getters create an empty list when none is set. The setters store the given list by
 * reference.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.List;

final class AOwnerRepository implements IOwnerRepository {

    private List fLocalOwners;
    private List fRemoteOwners;
    private IAppMapOwner fLastremoteOwner;
    
    private AOwnerRepository() {
        //does nothing
    }
    
    public static final AOwnerRepository getInstance() {
        return new AOwnerRepository();
    }

    public List getCurrentLocalOwners() {
        if (fLocalOwners == null) {
            fLocalOwners = new ArrayList();
        }
        return fLocalOwners;
    }

    public List getCurrentRemoteOwners() {
        if (fRemoteOwners == null) {
            fRemoteOwners = new ArrayList();
        }
        return fRemoteOwners;
    }

    public boolean isEmpty() {
        // True when each list is either null or empty. A getter call that creates an empty list
        // therefore does not change the result.
        return ((fLocalOwners == null && fRemoteOwners == null) || //both lists are null
                (fLocalOwners == null && fRemoteOwners != null && fRemoteOwners.isEmpty()) || //remote id is empty and local id set to null
                (fRemoteOwners == null && fLocalOwners != null && fLocalOwners.isEmpty()) || //local id is empty and remote id is set to null
                (fLocalOwners != null && fLocalOwners.isEmpty() && fRemoteOwners != null && fRemoteOwners.isEmpty()) //both remote and local lists are there, but empty
                );
    }

    public IAppMapOwner getLastRemoteOwner() {
        // A missing last remote owner is replaced by AppDef.getNullInstance() and stored. After
        // this call hasLastRemoteOwner returns true, even if no owner was ever set.
        if (fLastremoteOwner == null) {
            fLastremoteOwner = AppDef.getNullInstance();
        }
        return fLastremoteOwner;
    }

    public void setLastRemoteOwner(IAppMapOwner owner) {
        fLastremoteOwner = owner;
    }

    public boolean hasLastRemoteOwner() {
        return fLastremoteOwner != null;
    }

    public boolean hasLocalOwners() {
        // Unlike the getters, these checks never create a list.
        return fLocalOwners != null && fLocalOwners.size() > 0; 
    }

    public boolean hasRemoteOwners() {
        return fRemoteOwners != null && fRemoteOwners.size() > 0;
    }

    public void setCurrentLocalOwners(List value) {
        fLocalOwners = value;
    }

    public void setCurrentRemoteOwners(List value) {
        fRemoteOwners = value;
    }
	
	
	
}
