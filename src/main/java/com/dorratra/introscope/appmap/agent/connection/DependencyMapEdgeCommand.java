/*
 * Sends a batch of dependency-map edge records to the app map agent service, then reacts to the
 * send's outcome. handleAgentCommand does the sending. onAgentCommandCompletion takes a status
 * code and updates the consecutive-problem counter shared through AppMapService, limits how much
 * error logging happens, and tells every stored callback whether the data went out. getKey returns
 * the class name, so all edge commands share one key. merge appends another edge command's data
 * and callbacks to this one, so one completion notifies the callbacks of both.
 */
package com.dorratra.introscope.appmap.agent.connection;

import com.dorratra.introscope.agent.connection.IConsolidableAgentCommand;
import com.dorratra.introscope.agent.connection.IConsolidableAppMapAgentServiceCommand;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DependencyMapEdgeCommand implements IConsolidableAppMapAgentServiceCommand {
    private static com.dorratra.util.feedback.Module kModule;
    /**
     * Edge records handed to handleUpdateEdgeData; merge appends to this list, so it must be
     * mutable.
     */
    private final List fData;
    private final List fCallbacks;
    private IModuleFeedbackChannel fLog;
    
    /**
     * The given callback list is stored as is, not copied, and later merges add to it.
     */
    public DependencyMapEdgeCommand(List callback, IModuleFeedbackChannel log, List data) {
        super();
        fCallbacks = callback;
        fData = data;
        fLog = log;
    }

    /**
     * Wraps the single callback in a new ArrayList so that merge can add further callbacks to it.
     */
    public DependencyMapEdgeCommand(IAppMapDecisionSupportBean.ICallBackOnSent callback, IModuleFeedbackChannel log, List data) {
        super();
        fCallbacks = new ArrayList();
        fCallbacks.add(callback);
        fData = data;
        fLog = log;
    }

    public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException {
        if (fLog.isTraceEnabled(kModule)) {
            fLog.trace(kModule, "Sending metrics for " + fData);
        }
        service.handleUpdateEdgeData(fData);
    }

    public void onAgentCommandCompletion(int success) {
        // Status 2 is a failed send. The value returned by next() decides the logging: below the
        // maximum each failure is logged; at exactly the maximum a final notice is logged and
        // evaluateShutdown runs; above it nothing is logged. With a maximum of 5, the failure that
        // returns 5 triggers the notice and the shutdown check, and returns of 6 or more are
        // silent.
        if (success == 2) {
            int consecutiveErrors = AppMapService.getConsecutiveProblems().next();
            if (consecutiveErrors < AppMapService.getMaxConsecutiveErrors()) {
                fLog.error(kModule, "Cannot send " + fData);
                fLog.debug(kModule, "This is the " + consecutiveErrors + " error");
            } else if (consecutiveErrors == AppMapService.getMaxConsecutiveErrors()) {
                fLog.error(kModule, "Cannot send " + fData);
                fLog.error(kModule, "Reached the limit of " + consecutiveErrors + " for reporting app map data send errors. " + " Additional errors will not be logged until " + "" + "at least one packet of app map data get successfully delivered");
                
                AppMapService.evaluateShutdown();
            }
        } else if (success == 1) {
            int consecutiveErrors = AppMapService.getConsecutiveProblems().next(); 
            if (consecutiveErrors < AppMapService.getMaxConsecutiveErrors()) {
                if (fLog.isDebugEnabled(kModule)) {
                    fLog.debug(kModule, "Rolling back data because connection is not available." + fData);
                }
            } else if (consecutiveErrors == AppMapService.getMaxConsecutiveErrors()) {
                fLog.error(kModule, "Reached the limit of " + consecutiveErrors + " for reporting app map data send errors. " + " Additional errors will not be logged until " + "" + "at least one packet of app map data get successfully delivered");
                
                AppMapService.evaluateShutdown();
            }
        }
        
        //If we succedded at sending some data, we should reset the stuff
        boolean successCondition = (success == 0);
        //A success after reaching the error limit resumes error logging
        if (successCondition && AppMapService.getConsecutiveProblems().peek() >= AppMapService.getMaxConsecutiveErrors()) {
            // Only runs when the counter had reached the maximum, that is, when error logging had
            // been silenced.
            fLog.info(kModule, "A packet of data was successfully transmitted. Resuming logging for errors");
        }
        //a successful send resets the problems counter
        if (successCondition) {
            // Must come after the peek check above; resetting first would hide the resume message.
            AppMapService.getConsecutiveProblems().reset();
        }
                
        //notify callbacks whether the data was sent downstream
        for(Iterator i = fCallbacks.iterator(); i.hasNext(); ) {
            ((IAppMapDecisionSupportBean.ICallBackOnSent)i.next()).onSent(success == 0);
        }
        
    }

    public void merge(IConsolidableAgentCommand command) {
        if (command instanceof DependencyMapEdgeCommand) {
            // Commands of any other type are ignored. The other command's records are appended
            // after this command's own records.
            fData.addAll(((DependencyMapEdgeCommand)command).fData);
            fCallbacks.addAll(((DependencyMapEdgeCommand)command).fCallbacks);
        }
    }

    public String getKey() {
        return getClass().getName();
    }
    static {
        kModule = new Module("AppMapEdgeCommand");
    }

}
