/*
 * Tracks the current owner for the running code and mirrors it into SharedCrossProcessData.
 * Subclasses supply the local storage and the cache access through the abstract methods. Pushing
 * an owner stores it locally, then writes it to the cache. Popping removes the local owner, then
 * writes the new current owner to the cache. getCurrentOwnerList combines the remote owners from
 * the cache and the local owners into a new AOwnerRepository.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

public abstract class AbstractNameHelper implements IAppMapNameHelper {

    protected static final Object kBootstrapClassloaderKey = "bootstrapClassloaderKey";
    
    public IOwnerRepository getCurrentOwnerList(SharedCrossProcessData cache) {
        IOwnerRepository result = AOwnerRepository.getInstance();
        // Remote owner names are read only when a last remote owner exists; otherwise the remote
        // list stays unset.
        IAppMapOwner last = getLastRemoteOwnerInCrossProcess(cache);
        //do we have stuff from remote
        if (last != null) {
            result.setLastRemoteOwner(last);
            List owners = getOwnerNamesInCrossProcess(cache);
            // An empty remote list is not stored, so the repository keeps a null list and isEmpty
            // still reports true for it.
            if (owners != null && !owners.isEmpty()) {
                result.setCurrentRemoteOwners(owners);
            }
        }
        
        //local
        List localOwners = protectedGetCurrentOwnerNames();
        if (localOwners != null && !localOwners.isEmpty()) {
            result.setCurrentLocalOwners(localOwners);
        }
        
        return result;
    }
    
    public void pushCurrentOwnerName(SharedCrossProcessData cache, IAppMapOwner appName) {
        setCurrentOwnerName(appName);
        setOwnerNameInCrossProcess(cache, appName);
    }
    
    public void popCurrentOwnerName(SharedCrossProcessData cache) {
        IAppMapOwner newCurrentAppName = unsetCurrentOwnerName();
        // Writes the owner that is now current, which is null when the popped owner was the last
        // one.
        setOwnerNameInCrossProcess(cache, newCurrentAppName);
    }
    
    public IAppMapOwner peekCurrentOwnerName() {
        IAppMapOwner currentAppName = protectedGetCurrentOwnerName();
        return currentAppName;
    }    
    
    protected abstract void setCurrentOwnerName(IAppMapOwner owner);
    
    protected abstract IAppMapOwner protectedGetCurrentOwnerName();
    
    protected abstract List protectedGetCurrentOwnerNames();
    
    protected abstract IAppMapOwner unsetCurrentOwnerName();
    
    protected abstract void setOwnerNameInCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner);
    
    protected abstract List getOwnerNamesInCrossProcess(SharedCrossProcessData cache);
    
    protected abstract IAppMapOwner getLastRemoteOwnerInCrossProcess(SharedCrossProcessData cache);
}
