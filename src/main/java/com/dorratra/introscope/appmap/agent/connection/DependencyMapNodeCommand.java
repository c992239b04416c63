/*
 * Sends a batch of dependency-map vertex records through handleUpdateVertexData, then handles the
 * outcome the same way as the edge command. It uses the same shared AppMapService counter, the
 * same logging limit and shutdown check, and the same callback notification. The two commands
 * differ only in the service method called, the log module, and the type accepted by merge. Since
 * getKey returns the class name, node commands all share one key, and merge folds one node
 * command's data and callbacks into another.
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

public class DependencyMapNodeCommand implements IConsolidableAppMapAgentServiceCommand {
    /**
     * Vertex records passed to handleUpdateVertexData; merge appends to this list in place.
     */
    private final List fData;
    private final IModuleFeedbackChannel fLog;
    private final List fCallbacks;
    private static Module kModule = new Module("AppMapNodeCommand");

    public DependencyMapNodeCommand(IAppMapDecisionSupportBean.ICallBackOnSent callback, IModuleFeedbackChannel log, List data) {
        super();
        fCallbacks = new ArrayList();
        fCallbacks.add(callback);
        fData = data;
        fLog = log;
    }
    
    /**
     * Keeps the caller's callback list by reference, so a later merge modifies that same list.
     */
    public DependencyMapNodeCommand(List callbacks, IModuleFeedbackChannel log, List data) {
        super();
        fCallbacks = callbacks;
        fData = data;
        fLog = log;
    }

    public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException {
        if (fLog.isTraceEnabled(kModule)) {
            fLog.trace(kModule, "Sending " + fData);
        }
        service.handleUpdateVertexData(fData);
    }

    public void onAgentCommandCompletion(int success) {
        // Status 2 failures are logged until the counter value from next() reaches the maximum. At
        // that value one limit notice is logged and evaluateShutdown is called. Beyond it the
        // failures are silent until a success resets the counter.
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
            // Status 1 counts toward the same limit as status 2, but below the limit it is only
            // logged at debug level.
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
            // Reached only when a success follows a period of silenced errors, because peek is
            // compared before the reset below.
            fLog.info(kModule, "A packet of data was successfully transmitted. Resuming logging for errors");
        }
        //a successful send resets the problems counter
        if (successCondition) {
            // Resets the counter shared by edge and node commands, so a node success also
            // re-enables error logging for edge sends.
            AppMapService.getConsecutiveProblems().reset();
        }
        
        // Each callback is told true only when the status was 0.
        for(Iterator i = fCallbacks.iterator(); i.hasNext(); ) {
            ((IAppMapDecisionSupportBean.ICallBackOnSent)i.next()).onSent(successCondition);
        }

    }

    public void merge(IConsolidableAgentCommand command) {
        // Only another node command is merged; an edge command passed here is left alone.
        if (command instanceof DependencyMapNodeCommand) {
            fData.addAll(((DependencyMapNodeCommand)command).fData);
            fCallbacks.addAll(((DependencyMapNodeCommand)command).fCallbacks);
        }
        
    }

    public String getKey() {
        return getClass().getName();
    }

}
