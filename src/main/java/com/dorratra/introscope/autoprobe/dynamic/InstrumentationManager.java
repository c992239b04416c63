/*
 * Polls the AutoProbe configuration on the config heartbeat and, when the compiler settings object
 * has been replaced, scans a snapshot of every loaded class. It redefines those that a
 * SettingsDiff between the old and new settings selects, using each class's file bytes. The scan
 * is throttled: after fRedefineClassLimit redefinitions it saves its index, and a second heartbeat
 * behavior resumes it every 30 seconds until wrapUpRedefinition clears the state and adopts the
 * new settings. Separately, a common-heartbeat task waits for a server connection, then registers
 * the instrumentation bean on each connection-up and rebroadcasts status when the agent name
 * changes.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.UpdateDIStatusBehavior;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

/**
 * Watches the AutoProbe compiler settings and re-defines the already loaded
 * classes affected by a change, in throttled batches.
 */
public class InstrumentationManager
{

    /**
     * constants.
     */
    public static final char kDotSeparator = '.';
    public static final char kJarSeparator = '/';
    public static final String kClassExtension = ".class";
    private static final String kDynamicInstrumentBehaviorName = "Introscope Dynamic Instrumentation Behavior";
    private static final String kDynamicInstrumentationBatchBehaviorName = "Introscope Dynamic Instrumentation Batch Behavior";

    /*
     * Agent property keys for dynamic instrumentation.
     */
    public static final String kDynamicInstrumentationEnabled = "introscope.autoprobe.dynamicinstrument.enabled";
    public static final String kDynamicInstrumentationPollingInterval = "introscope.autoprobe.dynamicinstrument.pollIntervalMinutes";
    public static final String kDynamicInstrumentationBatchLimit = "introscope.autoprobe.dynamic.limitRedefinedClassesPerBatchTo";
    public static final String kClassFileSizeLimit = "introscope.autoprobe.dynamicinstrument.classFileSizeLimitInMegs";


    /**
     * Polling period of the directives sync behavior in milliseconds. It is static, and each
     * constructor that reads a positive pollIntervalMinutes value overwrites it for all instances.
     */
    private static long sBehaviorInterval = 1000 * 60; // 1 second * 60 = 1 minute
    /**
     * Period of the batch behavior that resumes a throttled scan: 30000 ms.
     */
    private static long sBatchInterval = 1000 * 30;
    /**
     * Default handed to safeGetPositiveIntProperty for the per-batch limit property.
     */
    private static int sBatchLimit = 10;

    /*
     * Agent, agent config, agent heartbeat.
     */
    final private IAgent fAgent;
    final private IAutoProbeConfig fAutoProbeConfig;
    final private Instrumentation fInstrumentation;
    final private IModuleFeedbackChannel fFeedback;
    final private IStringLocalizer fLocalizer;
    final private IntervalHeartbeat fHeartbeat;

    /*
     * Internal state.
     */
    private DGCompilerSettings fCompilerSettings;
    /**
     * Position in fAllClassesInVM where the next scan starts. It is set to i + 1 when a batch
     * reaches the limit, and reset to 0 by setupForRedefinition and wrapUpRedefinition.
     */
    private int fCurrentClassesIndex;
    /**
     * Snapshot from getAllLoadedClasses taken when a pass is set up; classes loaded after that
     * point are not visited in that pass.
     */
    private Class[] fAllClassesInVM;
    /**
     * Set true in setupForRedefinition and cleared when the scan reaches the end or throws. While
     * true, the sync behavior returns at once and only the batch behavior advances the scan. Being
     * volatile, a write is seen by whichever thread runs the next behavior.
     */
    private volatile boolean fRedefinitionInProgress;
    /**
     * Diff from the baseline settings to the current ones. Being non-null also marks a pass as set
     * up, so resumed batches reuse the same diff and snapshot.
     */
    private SettingsDiff fSettingsDiff;
    /**
     * Handle of the batch behavior. processAllClasses enables it when a pass is throttled and
     * wrapUpRedefinition disables it. It stays null when redefinition is unsupported or the
     * feature is off, and then neither behavior that calls processAllClasses is registered.
     */
    private IRegisteredBehavior fBatchBehavior;
    /**
     * Limit passed to ByteClassUtil.getBytesForClass, computed as the property value times 512.
     */
    private int fClassFileSizeLimit;
    /**
     * Number of redefinitions after which a scan pauses until the next batch tick.
     */
    private int fRedefineClassLimit;

    /**
     * Set once the connection observer and name change listeners have been registered.
     */
    protected static boolean fHasInitialized = false;
    /**
     * Module tag attached to the feedback messages from bean registration.
     */
    private static Module fModule = new Module("Instrumentation Manager");

    /**
     * Checks for changed directives and starts processing the classes.
     */
    private final class DirectivesSyncBehavior
            implements ITimestampedRunnable
    {
        DirectivesSyncBehavior()
        {
        }

        /**
         * Skipping while a pass is running keeps a mid-pass tick from restarting the scan at index
         * 0. A change seen after wrap-up starts a fresh pass.
         */
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            if (fRedefinitionInProgress)
            {
                return;
            }

            boolean settingsChanged = syncDirectives();
            if (settingsChanged)
            {
                processAllClasses();
            }
        }

    }

    private final class BatchBehavior
            implements ITimestampedRunnable
    {
        /**
         * Continues the scan from fCurrentClassesIndex. Because fSettingsDiff is still set,
         * setupForRedefinition keeps the existing snapshot.
         */
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            processAllClasses();
        }
    }

    /**
     * Gives the anonymous task a field through which it can close its own heartbeat registration;
     * the field is filled in after addBehavior returns.
     */
    abstract class WaitForConnectionRunnable
            implements ITimestampedRunnable
    {
        IRegisteredBehavior behaviorHandle;
    }

    /**
     * Reads the dynamic instrumentation properties and schedules the related behaviors.
     * @param agent - the agent.
     */
    public InstrumentationManager(IAgent agent, final IDynamicInstrumentationTransformer transformer,
                                  ICompilerLogger dlLogger, IAutoProbeConfig configRepository, Instrumentation inst)
    {
        fAgent = agent;
        fAutoProbeConfig = configRepository;
        fInstrumentation = inst;

        fFeedback = fAgent.IAgent_getModuleFeedback();
        fLocalizer = fAgent.IAgent_getStringLocalizer();
        fHeartbeat = fAgent.IAgent_getConfigHeartbeat();

        /*
         * Check agent properties to see if dynamic instrumentation is enabled
         */
        String isEnabled = kDynamicInstrumentationEnabled;
        // When the enabled property is false or absent, no baseline settings are taken and no
        // heartbeat behaviors are registered; only the bean registration task at the end runs.
        if (agent.IAgent_getIndexedProperties().getBooleanProperty(isEnabled, false))
        {
            String pollInterval = kDynamicInstrumentationPollingInterval;
            long longPoll = agent.IAgent_getIndexedProperties().getLongProperty(pollInterval);
            if (longPoll > 0)
            {
                // Converts minutes to milliseconds: for example 5 becomes 5 * 1000 * 60 = 300000.
                // A zero or negative value keeps the current interval, which defaults to 60000.
                sBehaviorInterval = longPoll * 1000 * 60;
            }
            fFeedback.debug("Dynamic Instrument Polling interval set to :" + (sBehaviorInterval / 60000) + "minutes");

            // Baseline settings. syncDirectives compares later settings to this object by
            // reference, and only wrapUpRedefinition replaces it.
            fCompilerSettings = fAutoProbeConfig.getCompilerSettings();

            // For example, a property value of 4 gives 4 * 512 = 2048, and the default of 1 gives
            // 512.
            fClassFileSizeLimit = agent.IAgent_getIndexedProperties()
                    .safeGetPositiveIntProperty(kClassFileSizeLimit, 1, fFeedback, fLocalizer) * 512;

            fFeedback.debug("Class File Limit set to :" + fClassFileSizeLimit);

            // Read once here, so later changes to the property do not affect a running manager.
            fRedefineClassLimit = agent.IAgent_getIndexedProperties()
            .safeGetPositiveIntProperty(kDynamicInstrumentationBatchLimit, sBatchLimit, fFeedback, fLocalizer);
            fFeedback.debug("Re-define Batch limit set to :" + fRedefineClassLimit);

            registerHeartBeat();
        }
        else
        {
            fFeedback.debug("Dynamic Instrumentation is turned off");
        }

        // Runs whether or not dynamic instrumentation is enabled, so the bean and status
        // broadcasting are set up in both cases.
        registerAgentBean(agent, transformer);
    }

    private void registerAgentBean(final IAgent agent, final IDynamicInstrumentationTransformer transformer)
    {
        // Polled on the common heartbeat until the server connection manager, a connected server
        // and the transformer's class redefinition delegate are all present. It then performs the
        // one-time setup and closes its own registration.
        WaitForConnectionRunnable task = new WaitForConnectionRunnable()
        {
            public void ITimestampedRunnable_execute(long nowInMillis)
            {
                IsengardServerConnectionManager connectionManager = agent.IAgent_getIsengardServerConnection();
                if (connectionManager != null 
                        && connectionManager.getConnectedServer() != null
                        && connectionManager.getConnectedServer().isConnected()
                        && transformer.getClassRedefinitionDelegate() != null)
                {
                    // fHasInitialized is static, so the connection observer, the status behavior
                    // and both name listeners are added only once across all instances.
                    if (fHasInitialized == false)
                    {
                        // register the bean each time the connection comes up
                        connectionManager.addConnectionObserver(new IServerConnectionNotification()
                        {
                            public void connectionDown()
                            {
                            }

                            // Re-registers the bean on each connection-up reported after the
                            // observer was added. The connection manager is looked up again from
                            // the agent rather than taken from the captured local.
                            public void connectionUp()
                            {
                                registerDynamicInstrumentationBeans(agent.IAgent_getIsengardServerConnection(),
                                                            agent);
                            }
                        });

                        // Started once, together with the listeners, inside the one-time block.
                        UpdateDIStatusBehavior updateStatusBehavior = new UpdateDIStatusBehavior(agent, transformer);
                        updateStatusBehavior.start();
                        
                        // re-broadcast the DI status when the agent name changes
                        agent.IAgent_addNameChangeListener(new INameChangeListener() {
                            public void INameChangeListener_nameChanged(String name)
                            {
                                fFeedback.debug("Dynamic Instrumentation is noticing that the name of the agent changed");
                                agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer()
                                .getDynamicInstrumentationService().forceBroadcast();
                                fFeedback.debug("Dynamic Instrumentation has reset the DI status");
                            }
                            
                        });
                        
                        agent.IAgent_addNegotiatedNameChangeListener(new INameChangeListener()
                                {                    
                                    public void INameChangeListener_nameChanged(String name)
                                    {
                                        fFeedback.debug("Dynamic Instrumentation is noticing that the negotiated name of the agent changed");
                                        agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer()
                                        .getDynamicInstrumentationService().forceBroadcast();
                                        fFeedback.debug("Dynamic Instrumentation has reset the DI status");
                                    }
                                });
                        
                        fHasInitialized = true;
                    }

                    // Closing the registration here stops further polling once setup has been
                    // done.
                    if (fHasInitialized)
                    {
                        if (this.behaviorHandle != null)
                        {
                            behaviorHandle.close();
                        }
                    }
                }

            }
        };

        // Delay in milliseconds added to the current time for the task's start argument; the task
        // is added with 1000 as its interval argument.
        long medium = 5000;
        IRegisteredBehavior behavior = agent.IAgent_getCommonHeartbeat().addBehavior(task, "Waiting for Dynamic", true,
                                                    1000, System.currentTimeMillis() + medium);
        // Assigned after addBehavior returns. A run that happened before this assignment would
        // find behaviorHandle null and skip closing, and a later run would close it.
        task.behaviorHandle = behavior;
    }


    /**
     * Registers the dynamic instrumentation agent bean.
     */
    private boolean registerDynamicInstrumentationBeans(IsengardServerConnectionManager isengardServerConnection,
                                                        IAgent agent)
    {
        fFeedback.verbose(fModule, "Registering agent beans");

        ConnectedServer connectedServer = isengardServerConnection.getConnectedServer();
        // With no connected server, this returns false without logging an error.
        if (connectedServer == null)
        {
            return false;
        }

        boolean successStatus = false;
        try
        {
            // Only BeanActivationException is caught. The localized deployment message is logged
            // only after addBean returns normally, and only then is true returned.
            connectedServer.addBean(AgentDynamicInstrumentationBean.class, agent);
            String displayMessage = "Dynamic_Instrumentation_Bean_deployed";
            displayMessage = fLocalizer.IStringLocalizer_getLocalizedString(displayMessage);
            agent.IAgent_getModuleFeedback()
                    .info(fModule, displayMessage);

            successStatus = true;
        }
        catch (BeanActivationException e)
        {
            fFeedback.error(fModule, "Unable to register Dynamic Instrumentation bean");
            fFeedback.verbose(fModule, "Unable to register Dynamic Instrumentation bean", e);
        }
        return successStatus;
    }



    /**
     * Registers the directives sync behavior and the (initially disabled)
     * batch behavior on the heartbeat, if class redefinition is supported.
     */
    private void registerHeartBeat()
    {
        // Without redefinition support, only a warning is logged and neither behavior is
        // registered, so no pass can ever start.
        if (!fInstrumentation.isRedefineClassesSupported())
        {
            String displayMessage = "Dynamic_Instrumentation_Disabled";
            displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, "");
            fFeedback.warn(displayMessage);
        }
        else
        {
            String displayMessage = "Dynamic_Instrumentation_Enabled";
            displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, "");
            fFeedback.info(displayMessage);
            // The sync behavior runs every sBehaviorInterval ms and starts a pass whenever
            // syncDirectives reports a new settings object.
            ITimestampedRunnable syncUpDirectivesBehavior = new DirectivesSyncBehavior();
            boolean absorb = true;
            fHeartbeat.addBehavior(syncUpDirectivesBehavior, kDynamicInstrumentBehaviorName, absorb, sBehaviorInterval, false);
            
            ITimestampedRunnable batchBehavior = new BatchBehavior();
            // The handle is kept so processAllClasses can turn the batch behavior on when it
            // throttles and wrapUpRedefinition can turn it off.
            fBatchBehavior = fHeartbeat.addBehavior(batchBehavior, kDynamicInstrumentationBatchBehaviorName, false, sBatchInterval, false);

        }

    }


    /**
     * Returns whether the compiler settings differ from the ones
     * last processed.
     */
    private boolean syncDirectives()
    {
        fFeedback.debug("Syncing up directives");

        // Reference comparison: a new object with equal contents still counts as a change, and an
        // edit made in place to the same object does not.
        if (fAutoProbeConfig.getCompilerSettings() == fCompilerSettings)
        {
            fFeedback.debug("[Dynamic Instrumentation]Compiler Settings did not change");
            return false;
        }

        String displayMessage = "Detected_Changed_Directives";
        displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, "");
        fFeedback.info(displayMessage);
        fFeedback.debug("[Dynamic Instrumentation]Compiler Settings changed");

        // fCompilerSettings is not updated here. The baseline moves only in wrapUpRedefinition, so
        // the diff built in setupForRedefinition still sees the old settings.
        return true;
    }

    /**
     * Iterates through the loaded classes and redefines those that need it.
     * Once the batch limit is reached, the position is saved and the batch
     * behavior continues from there on the heartbeat.
     */
    private void processAllClasses()
    {
        // A local count, so each call, whether from the sync tick or a batch tick, may redefine up
        // to fRedefineClassLimit classes.
        int fTotalClassesRedefined = 0;
        String displayMessage = "Processing_All_Classes";
        displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, "");
        fFeedback.info(displayMessage);

        // Builds the snapshot and diff only when no pass is set up. On resumed batches it keeps
        // them and leaves the saved index alone.
        setupForRedefinition();

        if (fFeedback.isDebugEnabled())
        {
            fFeedback.debug("starting at index ->" + fCurrentClassesIndex + "Total Classes -" + fAllClassesInVM.length);
        }
        try {
            // Example with a limit of 10: if the 10th class that needs redefinition is at index
            // 250, the index is saved as 251 and the batch behavior is enabled. The tick about 30
            // s later resumes at 251 with the count back at 0.
            for (int i = fCurrentClassesIndex; i < fAllClassesInVM.length; i++)
            {
                Class clazz = fAllClassesInVM[i];
                boolean needsIt = needsRedefine(clazz);

                if (needsIt)
                {
                    redefineClass(clazz);
                    fTotalClassesRedefined++;

                    if (fTotalClassesRedefined >= fRedefineClassLimit)
                    {
                        fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Throttling_Redefine", String
                                .valueOf(fTotalClassesRedefined)));
                        // Saved before returning so the next batch skips the class just redefined.
                        fCurrentClassesIndex = i + 1;
                        if (!fBatchBehavior.IRegisteredBehavior_isActive())
                        {
                            fFeedback.debug("enabling batch behavior for re-define at classes index -" + i);
                            fBatchBehavior.IRegisteredBehavior_setEnableState(true);
                        }
                        // Returns with fRedefinitionInProgress still true, so the finally block
                        // skips wrap-up and the sync behavior keeps standing aside.
                        return;
                    }

                }
            }
            /*
             * We are done re-defining all the classes
             */
            fRedefinitionInProgress = false;
        }
        catch (Throwable e)
        {
            // Any error ends the pass: the remaining classes are not visited, and the finally
            // block wraps up and adopts the current settings as the new baseline.
            fRedefinitionInProgress = false;
            fFeedback.debug(e);
            e.printStackTrace();
        }
        finally
        {
            //if we are done re-defining, with or without error, then wrap it up
            if (!fRedefinitionInProgress)
            {
                // Reached when the loop ran to the end or threw. It is not reached after the
                // throttled return, because the flag is still true.
                wrapUpRedefinition();
            }
        }
    }

    private void setupForRedefinition()
    {
        fFeedback.debug("Setting up for re-definition");
        /**
         * Set up the state...
         */
        if (fSettingsDiff == null)
        {
            // Diff from the baseline settings to those current right now. needsRedefine consults
            // it for every class in this pass.
            fSettingsDiff = new SettingsDiff(fCompilerSettings, fAutoProbeConfig.getCompilerSettings(), fFeedback);
            // The snapshot fixes the scan's length for the whole pass, across all batches.
            fAllClassesInVM = fInstrumentation.getAllLoadedClasses();
            fRedefinitionInProgress = true;
            fCurrentClassesIndex = 0;
            fFeedback.debug("total classes in the VM->" + fAllClassesInVM.length);
        }
    }

    /**
     * Cleanup everything and turn off the re-define batch behavior.
     */
    private void wrapUpRedefinition()
    {
        String displayMessage = "Finished_Processing_All_Classes";
        displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, "");
        fFeedback.info(displayMessage);

        // Clearing the diff makes the next setupForRedefinition start a fresh pass at index 0.
        fSettingsDiff = null;
        fAllClassesInVM = null;
        fCurrentClassesIndex = 0;
        // Adopts the current settings as the baseline, so syncDirectives reports no change until
        // the settings object is replaced again.
        fCompilerSettings = fAutoProbeConfig.getCompilerSettings();

        // Turning the batch behavior off here stops the 30-second ticks once the pass ends.
        if (fBatchBehavior.IRegisteredBehavior_isActive())
        {
            fBatchBehavior.IRegisteredBehavior_setEnableState(false);
        }
    }

    /**
     * Figure out if the class needs a redefine.
     * This is based on the difference between the old and new compiler settings.
     */
    private boolean needsRedefine(Class clazz)
    {
        // The skip check uses fCompilerSettings, which during a pass still holds the settings from
        // before the change.
        if (Util.shouldSkip(clazz, fCompilerSettings))
        {
            return false;
        }
        if (fFeedback.isDebugEnabled())
        {
            fFeedback.debug("Checking to see if class " + clazz.getName() + " needs to be re-defined.");
        }

        /**
         * Only re-define classes that are caught up in the diff.
         */
        if (fSettingsDiff.doesClassNeedRedefine(clazz))
        {
            fFeedback.debug("Class " + clazz.getName() + " needs to be re-defined.");
            return true;
        }
        return false;
    }

    /**
     * Do the actual re-definition of the clazz.
     */
    private void redefineClass(Class clazz)
    {
        if (fFeedback.isDebugEnabled())
        {
            fFeedback.debug("[Dynamic Instrumentation]Attempting to re-define Class " + clazz.getName());
        }
        byte[] classBytes = null;
        try
        {
            // Reads the class file bytes, bounded by fClassFileSizeLimit. A null result skips the
            // class without logging anything here.
            classBytes = ByteClassUtil.getBytesForClass(clazz, fClassFileSizeLimit, fFeedback);

            if (classBytes != null)
            {
                // Reads the first four bytes as an int. Only arrays that start with the class file
                // magic number are handed to redefineClasses; any others are logged as skipped.
                int cookie = ByteClassUtil.byteArrayToInt(classBytes, 0);

                // class file magic number
                if (cookie == 0xCAFEBABE)
                {
                    ClassDefinition classDef = new ClassDefinition(clazz, classBytes);
                    // Redefines one class per call, so a rejected definition affects only this
                    // class.
                    fInstrumentation.redefineClasses(new ClassDefinition[]{classDef});
                    String displayMessage = "Redefined_Class";
                    displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, clazz.getName());
                    fFeedback.info(displayMessage);
                }
                else
                {
                    String displayMessage = "Redefined_Class_Skipped";
                    displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, clazz.getName());
                    fFeedback.info(displayMessage);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            // Failures here and in the catches below are logged and not rethrown.
            // processAllClasses therefore still counts the class toward the batch limit and moves
            // on.
            String displayMessage = "Class_Redefine_Failed";
            displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, "");
            fFeedback.warn(displayMessage, e);
        }
        catch (UnmodifiableClassException e)
        {
            String displayMessage = "Class_Redefine_Failed";
            displayMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString(displayMessage, "");
            fFeedback.warn(displayMessage, e);
        }
        catch (IOException e)
        {
            // An I/O failure while reading the bytes is logged only at debug level; it is quieter
            // than the warnings above.
            fFeedback.debug("Could not obtain class bytes for the class -" + clazz.getName(), e);

        }
        catch (Throwable e)
        {
            fFeedback.debug("Re-define failed for class-" + clazz.getName(), e);
        }

    }
}
