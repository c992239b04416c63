package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.BizDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * This is helper for the BTC (Business Transaction Component) names, adding the logic to pass business process name
 * in backend calls
 */
public class AppMapBtcCrossProcessHelper extends AppMapCrossProcessHelper {

    /**
     * The BTC name and id travel as two separate String parameters.
     */
    protected final static String kBtcNameKey = "AppMapBtcName";
    protected final static String kBtcIdKey = "AppMapBtcId";

    private final static AppMapBtcCrossProcessHelper kInstance = new AppMapBtcCrossProcessHelper();

    public static AppMapBtcCrossProcessHelper getInstance() {
        return kInstance;
    }

    private AppMapBtcCrossProcessHelper() {
        SharedCrossProcessData.ICrossProcessDataCallBack cbo = new SharedCrossProcessData.ICrossProcessDataCallBack() {
            public void prepareOptionalParameters(SharedCrossProcessData data) {
                mergeBtcNameList(data);
            }
        };
        SharedCrossProcessData.addCrossProcessDataCallback(cbo);
    }

    /**
     * Get the btc names referenced in the calling process.
     * @param cache the cross process data interface to this other side
     * @return the btc names
     */
    public List getCallingProcessOwners(SharedCrossProcessData cache) {
        if (cache != null) {
            String btcNameIn = cache.getStringParamIn(kBtcNameKey);
            // Both name and id are needed; if either is missing, null is returned.
            if (btcNameIn == null) {
                return null;
            }
            String btcIdIn = cache.getStringParamIn(kBtcIdKey);
            if (btcIdIn == null) {
                return null;
            }
            // An id that cannot be parsed is warned about and taken as 0, and the BizDef is still
            // created.
            long btcId = 0;
            try {
                btcId = Long.parseLong(btcIdIn);
            } catch (NumberFormatException e) {
                try {
                    // Failures of the feedback channel are swallowed, so parsing never throws from
                    // here.
                    AgentShim.getAgent().IAgent_getModuleFeedback().warn("Error when parsing incoming id for business process " + btcIdIn);
                } catch (Exception ex) {
                    // ignore failures of the feedback channel
                }
            }
            List result = new ArrayList(1);
            BizDef newBtc = BizDef.getInstance(btcNameIn, btcId);
            result.add(newBtc);
            return result;
        }
        return null;
    }

    /**
     * Set the called BTC (business process) owner.
     * @param cache the cross process data interface to this other side
     * @param owner the BTC (business process) owner
     */
    public void setCalledProcessOwner(SharedCrossProcessData cache, IAppMapOwner owner) {
        if (cache != null) {
            // Delayed instances are not sent either. Name and id are removed together, so one is
            // never sent without the other.
            if ((owner == null) || (owner.getName() == null) || owner.isNullInstance() || owner.isDelayedInstance()) {
                // special support for no name.
                cache.removeParamOut(kBtcNameKey);
                cache.removeParamOut(kBtcIdKey);
            } else {
                cache.addParamOut(kBtcNameKey, owner.getName());
                // The id is sent as a decimal String, e.g. 42 becomes "42".
                cache.addParamOut(kBtcIdKey, "" + owner.getId());
            }
        }
    }

    /**
     * Set the called BTC (business process) owner.
     * @param cache the cross process data interface to this other side
     * @param owners the BTC (business process) owner
     */
    public void setCalledProcessOwners(SharedCrossProcessData cache, List owners) {
        if (cache != null) {
            if ((owners == null) || owners.isEmpty()) {
                // special support for no name.
                cache.removeParamOut(kBtcNameKey);
                cache.removeParamOut(kBtcIdKey);
            } else {
                // Only the first owner is used, and it must be an IAppMapOwner.
                IAppMapOwner owner = (IAppMapOwner)owners.get(0);
                if (owner == null || owner.isNullInstance() || owner.isDelayedInstance()) {
                    cache.removeParamOut(kBtcNameKey);
                    cache.removeParamOut(kBtcIdKey);
                } else {
                    cache.addParamOut(kBtcNameKey, owner.getName());
                    cache.addParamOut(kBtcIdKey, "" + owner.getId());
                }
            }
        }
    }

    /** Copy the incoming btc name and id to the outgoing parameters. Called right before the transmission actually takes place.
     * This manipulates directly the information in the cache.
     * @param data the cache information to update
     */
    private void mergeBtcNameList(SharedCrossProcessData data) {
        // Runs right before transmission and passes incoming BTC values onward. Name and id are
        // checked separately, and empty Strings are not forwarded.
        String btcName = data.getStringParamIn(kBtcNameKey);
        if (btcName != null && btcName.length() > 0) {
            data.addParamOut(kBtcNameKey, btcName);
        }
        String btcId = data.getStringParamIn(kBtcIdKey);
        if (btcId != null && btcId.length() > 0) {
            data.addParamOut(kBtcIdKey, btcId);
        }
    }
}
