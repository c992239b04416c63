package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is helper for the application names, adding the logic to pass application name
 * in backend calls
 */
public class AppMapApplicationCrossProcessHelper extends AppMapCrossProcessHelper {

    /**
     * kAppNameKey carries the merged name list sent onward; kAppNameLocalKey holds names set in
     * this process until the merge callback folds them in. A value under either key is one String
     * for a single name or a list of names.
     */
    protected final static String kAppNameKey = "AppMapAppNames";
    protected final static String kAppNameLocalKey = "AppMapLocalAppNames";

    /**
     * Eager singleton, so the merge callback below is registered once, when this class
     * initializes.
     */
    private final static AppMapApplicationCrossProcessHelper kInstance = new AppMapApplicationCrossProcessHelper();

    public static AppMapApplicationCrossProcessHelper getInstance() {
        return kInstance;
    }

    private AppMapApplicationCrossProcessHelper() {
        // The callback runs right before transmission and folds the local names into the outgoing
        // key.
        SharedCrossProcessData.ICrossProcessDataCallBack cbo = new SharedCrossProcessData.ICrossProcessDataCallBack() {
            public void prepareOptionalParameters(SharedCrossProcessData data) {
                mergeApplicationNameList(data);
            }
        };
        SharedCrossProcessData.addCrossProcessDataCallback(cbo);
    }

    /**
     * Get the application names referenced in the calling process.
     * @param cache the cross process data interface to this other side
     * @return the application owner instances
     */
    public List getCallingProcessOwners(SharedCrossProcessData cache) {
        if (cache != null) {
            // One incoming name arrives as a String and several as a list, so the String form is
            // checked first. Returns null when the cache is null or nothing came in.
            String appName = cache.getStringParamIn(kAppNameKey);
            if (appName != null) {
                // just 1 name
                List apps = new ArrayList(1);
                AppDef app = AppDef.getInstance(appName);
                apps.add(app);
                return apps;
            } else {
                // check now for a list
                List appNames = cache.getListParamIn(kAppNameKey);
                if (appNames != null) {
                    Iterator i = appNames.iterator();
                    List apps = new ArrayList(appNames.size());
                    while (i.hasNext()) {
                        String name = (String)i.next();
                        AppDef def = AppDef.getInstance(name);
                        apps.add(def);
                    }
                    return apps;
                }
            }
        }
        return null;
    }

    /**
     * Set the called application owner.
     * @param cache the cross process data interface to this other side
     * @param owner the application owner
     */
    public void setCalledProcessOwner(SharedCrossProcessData cache, IAppMapOwner owner) {
        if (cache != null) {
            // A missing, unnamed or null-instance owner clears the local entry instead of sending
            // an empty name.
            if ((owner == null) || (owner.getName() == null) || owner.isNullInstance()) {
                // special support for no name.
                cache.removeParamOut(kAppNameLocalKey);
            } else {
                cache.addParamOut(kAppNameLocalKey, owner.getName());
            }
            // We want to always remove this value.
            cache.removeParamOut(kAppNameKey);
        }
    }

    /**
     * Set the called application owner.
     * @param cache the cross process data interface to this other side
     * @param owners the application owners
     */
    public void setCalledProcessOwners(SharedCrossProcessData cache, List owners) {
        if (cache != null) {
            if ((owners == null) || owners.isEmpty()) {
                // special support for no name.
                cache.removeParamOut(kAppNameLocalKey);
            } else if (owners.size() == 1) {
                // A single owner is stored as a plain String so the merge reads it as the
                // single-value form. Elements may be owners, which are reduced to their names, or
                // other objects, which are used through toString.
                Object o = owners.get(0);
                if (o instanceof IAppMapOwner) {
                    o = ((IAppMapOwner)o).getName();
                }
                cache.addParamOut(kAppNameLocalKey, o.toString());
            } else {
                // Elements that are not owners are kept in the list as they are.
                ArrayList l = new ArrayList(owners.size());
                Iterator i = owners.iterator();
                while (i.hasNext()) {
                    Object o = i.next();
                    if (o instanceof IAppMapOwner) {
                        o = ((IAppMapOwner)o).getName();
                    }
                    l.add(o);
                }
                cache.addParamOut(kAppNameLocalKey, l);
            }
            // We want to always remove this value.
            cache.removeParamOut(kAppNameKey);
        }
    }

    /**
     * Set the called application owner. This is the version where it is just a
     * string, not an owner. The helper will perform merging internally
     * @param cache the cross process data interface to this other side
     * @param addedOwner the application owner name to add
     */
    public void setCalledProcessOwnersStringOnly(SharedCrossProcessData cache, String addedOwner) {
        if (cache != null) {
            Object o = cache.getObjectParamOut(kAppNameLocalKey);
            // The stored value may be a String, an ArrayList or absent; any other type counts as
            // absent and is overwritten. Example: "A", then adding "B", gives ["A","B"]; adding
            // "C" gives ["A","B","C"]. Duplicates are not filtered.
            String currentOwner = (o == null) ? null : (o instanceof String) ? o.toString() : null;
            ArrayList currentOwners = (o == null) ? null : (o instanceof ArrayList) ? (ArrayList)o : null;
            if (currentOwners != null) {
                // The stored list is changed in place, then put back.
                currentOwners.add(addedOwner);
                cache.addParamOut(kAppNameLocalKey, currentOwners);
            } else if (currentOwner != null) {
                currentOwners = new ArrayList();
                currentOwners.add(currentOwner);
                currentOwners.add(addedOwner);
                cache.addParamOut(kAppNameLocalKey, currentOwners);
            } else {
                cache.addParamOut(kAppNameLocalKey, addedOwner);
            }
            // We want to always remove this value.
            cache.removeParamOut(kAppNameKey);
        }
    }

    /**
     * Set the called application owner only if there were no values set earlier.
     * This avoids overwriting earlier results.
     * @param cache the cross process data interface to this other side
     * @param callback the call back interface to receive the result
     */
    public void setCalledProcessOwnersStringOnlyIfEmpty(SharedCrossProcessData cache,
                                                        ICallbackOnLazyPushOwnerName callback) {
        if (cache != null) {
            // The callback is asked for a name only when nothing is set yet, so its lookup is
            // skipped otherwise.
            Object o = cache.getObjectParamOut(kAppNameLocalKey);
            if (o != null) {
                // something already set, do not overwrite
                return;
            }
            // fill it up now
            setCalledProcessOwnersStringOnly(cache, callback.getOwnerName());
        }
    }

    /**
     * Remove the called application owner only if it was there earlier.
     * @param cache the cross process data interface to this other side
     * @param removedOwner the owner name to remove on this side
     */
    public void removeCalledProcessOwnersStringOnly(SharedCrossProcessData cache, String removedOwner) {
        if (cache != null) {
            Object o = cache.getObjectParamOut(kAppNameLocalKey);
            String currentOwner = (o == null) ? null : (o instanceof String) ? o.toString() : null;
            ArrayList currentOwners = (o == null) ? null : (o instanceof ArrayList) ? (ArrayList)o : null;
            if (currentOwners != null) {
                // Only the first equal entry is removed. A list left with one name goes back to
                // the plain String form. Example: ["A","B"] minus "B" leaves "A".
                currentOwners.remove(removedOwner);
                if (currentOwners.size() == 0) {
                    cache.removeParamOut(kAppNameLocalKey);
                } else if (currentOwners.size() == 1) {
                    cache.addParamOut(kAppNameLocalKey, (String)currentOwners.get(0));
                } else {
                    cache.addParamOut(kAppNameLocalKey, currentOwners);
                }
            } else if ((currentOwner != null) && currentOwner.equals(removedOwner)) {
                // A single stored name is removed only on an exact match; otherwise it stays.
                cache.removeParamOut(kAppNameLocalKey);
            }
            // We want to always remove this value.
            cache.removeParamOut(kAppNameKey);
        }
    }

    /** Merge the app name lists together. Called right before the transmission actually takes place.
     * This manipulates directly the information in the cache
     * @param data the cache information to update
     */
    private void mergeApplicationNameList(SharedCrossProcessData data) {
        String appIn = data.getStringParamIn(kAppNameKey);
        List appsIn = data.getListParamIn(kAppNameKey);
        String appLocal = data.getStringParamOut(kAppNameLocalKey);
        List appsLocal = data.getListParamOut(kAppNameLocalKey);
        String appOut = data.getStringParamOut(kAppNameKey);
        List appsOut = data.getListParamOut(kAppNameKey);

        // Runs only while the outgoing key is unwritten. The setters above remove that key, so a
        // later change causes a fresh merge.
        if ((appOut == null) && (appsOut == null)) {
            // not written yet, we have something to write!
            int len = 0;
            // len counts every name. appOut keeps the last single String seen and is used only
            // when len is 1. Example: appIn "A" and appsLocal ["B","C"] give len 3 and an outgoing
            // list ["A","B","C"], incoming names first.
            if (appIn != null) {
                len++;
                appOut = appIn;
            } else if (appsIn != null) {
                len += appsIn.size();
            }
            if (appLocal != null) {
                len++;
                appOut = appLocal;
            } else if (appsLocal != null) {
                len += appsLocal.size();
            }
            if (len == 0) {
                // nothing!
            } else if (len == 1) {
                // optimize the single value case
                if (appOut != null) {
                    data.addParamOut(kAppNameKey, appOut);
                } else {
                    // With len 1 and no String, one list has exactly one entry; an empty list in
                    // the other slot adds 0, e.g. appsIn [] and appsLocal ["X"].
                    if ((appsIn != null) && (appsIn.size() == 1)) {
                        data.addParamOut(kAppNameKey, (String)appsIn.get(0));
                    } else if ((appsLocal != null) && (appsLocal.size() == 1)) {
                        data.addParamOut(kAppNameKey, (String)appsLocal.get(0));
                    }
                }
            } else {
                appsOut = new ArrayList(len);
                if (appIn != null) {
                    appsOut.add(appIn);
                } else if (appsIn != null) {
                    appsOut.addAll(appsIn);
                }
                if (appLocal != null) {
                    appsOut.add(appLocal);
                } else if (appsLocal != null) {
                    appsOut.addAll(appsLocal);
                }
                data.addParamOut(kAppNameKey, (ArrayList)appsOut);
            }
            // The local key is always consumed here, even when len is 0. Local names travel only
            // inside kAppNameKey.
            data.removeParamOut(kAppNameLocalKey);
        }
    }
}
