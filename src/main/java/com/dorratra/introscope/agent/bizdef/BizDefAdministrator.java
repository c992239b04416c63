/*
 * Keeps the agent's business transaction definitions and matches HTTP requests against them. A
 * heartbeat task waits for a server connection, fetches transaction components from the EM library
 * service, turns each into a BizTrxDef and an ordered BizRulePatternSet, and registers a callback
 * that later adds, updates, removes or reloads them. Definitions live in static state: an
 * identifying and a non-identifying rule pattern array set scanned when matching, plus 32-way
 * striped maps linking each set to its transaction and back. getBusinessTransactionComponent
 * gathers request parameters, decides how POST parameters count, matches, and caches the result in
 * the invocation data.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.apm.spec.tess.beans.bizdefinition.BizObjectIDParam;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionLibrary;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionUpdatesRegistrationService;
import com.dorratra.apm.spec.tess.beans.bizdefinition.ITransactionComponentUpdatesCallback;
import com.dorratra.apm.spec.tess.beans.bizdefinition.SearchFilter;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponent;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponentUpdatesCallbackWrapper;
import com.dorratra.introscope.agent.CEMFilterHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.introscope.agent.bizdef.definition.BizTrxDef;
import com.dorratra.introscope.agent.bizdef.parameters.BizParameter;
import com.dorratra.introscope.agent.bizdef.patternDef.BizHttpRulePattern;
import com.dorratra.introscope.agent.bizdef.patternDef.BizRulePatternArraySet;
import com.dorratra.introscope.agent.bizdef.patternDef.BizRulePatternSet;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.servlet.ServletParameterLoader;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Business Definition Administrator. This is a singleton
 */
public class BizDefAdministrator implements IBizDefSupportBean, ITraceSupport {

    /**
     * Sent as the IDParamType search filter value, so the EM returns only components whose ID
     * parameters use these types; computeBizRulePatternSet maps each of them to a BizDefType.
     */
    private static final String kValidParameterTypes = "QUERY,COOKIE,POST,HTTP,X_WTG_INFO,URL";
    /**
     * Module tag passed to every hot configuration property registered below.
     */
    private static final Module kModule = new Module("BizDef");

    // Timeout for bizdef service calls in milliseconds
    private static final long kBizDefServiceTimeout = 15000;

    // Periodic interval for retry biz def registration
    private static final long kBizDefRegistrationRetryPeriod = 300000;

    // Initial retry time for  registration
    private static final long kBizDefRegistrationInitialRetry = 1000;

    // Initial delay time for  registration
    private static final long kBizDefRegistrationInitialDelay = 5000;

    /*  constants used for configuration of Business Definitions matching module. */
    public static final String kBizDefListeningEnabled = "introscope.biz.def.listening.enabled";
    /**
     * One property name serves both the old-mode and the new-mode match-post properties; only one
     * of them is registered, chosen in setAgent.
     */
    private static final String kBizDefMatchPostParams = "introscope.agent.bizdef.matchPost";
    /**
     * Values of this property ending in '*' become URI prefixes, all others exact URIs; see
     * BizDefVetoedURIConfigurationProperty.set.
     */
    private static final String kBizDefVetoedURIPostParams = "introscope.agent.bizdef.matchPost.vetoedURI";
    private static final String kGenerateDebugMetricsEnablingProperty = "introscope.agent.bizdef.matchPost.vetoedURI.generatemetrics";
    private static final String kBizDefVetoedURIPostParamsMaxNum = "introscope.agent.bizdef.matchPost.vetoedURI.max";
    private static final String kForceTurnOffNonIdentifyingTxnProperty = "introscope.agent.bizdef.turnOff.nonIdentifying.txn";

    private static final String kBizDefMatchPostNeverString = "never"; /* do not match POST parameters */
    private static final String kBizDefMatchPostBeforeString = "before"; /* match POST parameters before trace start */
    private static final String kBizDefMatchPostAfterString = "after"; /* match POST parameters after trace end */
    /**
     * The position of each string in these choice arrays equals the int constant below: never is
     * 0, before is 1, after is 2.
     */
    private static final String[] kBizDefMatchPostChoice = {kBizDefMatchPostNeverString, kBizDefMatchPostBeforeString, kBizDefMatchPostAfterString }; /* marks if we should match POST parameters as well */
    private static final String[] kBizDefMatchPostChoiceNewConfig = {kBizDefMatchPostNeverString, kBizDefMatchPostBeforeString, kBizDefMatchPostAfterString }; /* marks if we should match POST parameters as well */
    private static final int kBizDefMatchPostNever = 0;
    private static final int kBizDefMatchPostBefore = 1;
    private static final int kBizDefMatchPostAfter = 2;

    /**
     * Created only in old configuration mode; in new mode it stays null and the new-mode property
     * writes fBizDefMatchPostValue directly.
     */
    private BizDefMatchPostConfigurationProperty fBizDefMatchPostProperty = null;
    /**
     * Current POST match policy, one of the three constants above; callers copy it into a local so
     * one request's decisions all use a single value even if the property changes meanwhile.
     */
    private volatile int fBizDefMatchPostValue = kBizDefMatchPostNever;
    /**
     * Localizer key of the last POST warning logged, so checkForPostParameters repeats a warning
     * only when the policy changes.
     */
    private String fLastPostParameterWarning = "";
    /**
     * True once both the definition load and the update callback registration have succeeded;
     * connectionDown resets it so the heartbeat or connectionUp registers again.
     */
    private static volatile boolean fRegisterSuccess = false;

    /**
     * Fixed once in setAgent from the component tracer; picks which configuration properties exist
     * and whether request parameters are built eagerly or lazily.
     */
    private volatile boolean isUsingOldConfig = false;
    /**
     * True while any loaded rule pattern contains a POST pattern; when false the vetoed-URI checks
     * always answer false.
     */
    private volatile boolean fIsUsingPostParams = false;

    /**
     * Set after the connection observer and name-change listener are added, so the heartbeat adds
     * them only once.
     */
    protected static boolean fHasInitialized = false;
    
    /**
     * Number of stripes per map family; each stripe is a separate HashMap guarded by its own
     * monitor.
     */
    private static final int kMapCount = 32;
    /**
     * Mask for getIndex; it works because kMapCount is a power of two, so hashCode & 31 always
     * lands in 0..31.
     */
    private static final int kMapBitField = kMapCount - 1;
    /**
     * Four stripe families: transaction to rule pattern set and rule pattern set to transaction,
     * each split into identifying and non-identifying components.
     */
    private static final Map[] sIdentifyingBizTrxsToRulePatternMap = new Map[kMapCount];
    private static final Map[] sRulePatternSetToIdentifyingBizTrxsMap = new Map[kMapCount];
    private static final Map[] sNonIdentifyingBizTrxsToRulePatternMap = new Map[kMapCount];
    private static final Map[] sRulePatternSetToNonIdentifyingBizTrxsMap = new Map[kMapCount];

    static {
        initializeBizTrxsToRulePattern();
        initializeRulePatternSetToBizTrxs();
    }

    private static void initializeBizTrxsToRulePattern() {
        initializeBizTrxsToRulePattern(sIdentifyingBizTrxsToRulePatternMap);
        initializeBizTrxsToRulePattern(sNonIdentifyingBizTrxsToRulePatternMap);
    }

    /**
     * Fills every stripe with an empty HashMap; the stripes are created once here and afterwards
     * only cleared, never replaced.
     */
    private static void initializeBizTrxsToRulePattern(Map[] sBizTrxsToRulePatternMap) {
        for (int i = 0; i < kMapCount; i++) {
            sBizTrxsToRulePatternMap[i] = new HashMap();
        }
    }

    private static void initializeRulePatternSetToBizTrxs() {
        initializeRulePatternSetToBizTrxs(sRulePatternSetToIdentifyingBizTrxsMap);
        initializeRulePatternSetToBizTrxs(sRulePatternSetToNonIdentifyingBizTrxsMap);
    }

    private static void initializeRulePatternSetToBizTrxs(Map[] sRulePatternSetToBizTrxsMap) {
        for (int i = 0; i < kMapCount; i++) {
            sRulePatternSetToBizTrxsMap[i] = new HashMap();
        }
    }

    /**
     * Ordered collections of rule pattern sets whose matches() picks a set for a request;
     * loadBusinessDefinitions replaces both with new empty instances rather than clearing them.
     */
    private static BizRulePatternArraySet sRulePatternArraySetForIdentifyingComponents = new BizRulePatternArraySet();
    private static BizRulePatternArraySet sRulePatternArraySetForNonIdentifyingComponents = new BizRulePatternArraySet();

    static {
        initializeRulePatternArraySet();
    }

    private static void initializeRulePatternArraySet() {
        sRulePatternArraySetForIdentifyingComponents = new BizRulePatternArraySet();
        sRulePatternArraySetForNonIdentifyingComponents = new BizRulePatternArraySet();
    }

    /**
     * Assigned only by the first setAgent call with a non-null agent; every other method relies on
     * it, and on fFeedback and fLocalizer, being set.
     */
    private IAgent fAgent = null;
    private IModuleFeedbackChannel fFeedback;
    private IStringLocalizer fLocalizer;
    private IBizDefinitionUpdatesRegistrationService fBizDefUpdatesRegService;
    private TransactionComponentUpdatesCallbackWrapper fTxCompUpdatesCallbackWrapper;
    private ITransactionComponentUpdatesCallback fTrxComponentCallbackHandler;
    /**
     * Host|process|agent name used in the last successful callback registration or filter update;
     * compared in the name-change listener to skip no-op updates.
     */
    private static String fAgentName = null; // track business defs for the current agent name
    /**
     * Identifier returned by registerForComprehensiveTCUpdates and passed back to
     * updateTCSearchFilters when the agent name changes.
     */
    private String fBizDefinitionRegistrationID = null;

    /**
     * Set of URIs for which POST parameters are not matched.
     */
    private static final AtomicReference fVetoedURI = new AtomicReference(new HashSet());

    /**
     * List of URI prefixes from configuration; replaced as a whole on each property change and
     * scanned linearly by isVetoedPostURIByPrefix.
     */
    private static final AtomicReference fVetoedURIPrefixes = new AtomicReference(new LinkedList());

    /**
     * When true, each successful vetoed URI addition records the whole vetoed set as a string
     * event.
     */
    volatile static private boolean fGenerateDebugMetrics = false;

    /**
     * The default is one thousand post URIs before we start firing alerts.
     */
    volatile static private int fMaxVetoedURI = 1000;

    /**
     * Makes the too-many-vetoed-URIs warning appear once; cleared when the maximum property
     * changes.
     */
    volatile private static boolean fMaxVetoedURIWarningGiven = false;

    /** Holds the configuration property that forces the suppression of non Identifying business Transaction identification */
    volatile static private boolean fForceTurnOffNonIdentifyingTxn = false;
    
    /**
     * Matching is possible only when at least one of the two array sets holds a rule pattern set.
     */
    public boolean isPatternSetInitialized() {
        return sRulePatternArraySetForIdentifyingComponents.size() > 0 || sRulePatternArraySetForNonIdentifyingComponents.size() > 0;
    }

    /**
     * Stores the set-to-transaction link in the stripe chosen by the set's hash; identifying
     * response-based transactions are dropped here, matching the skip done while loading. A second
     * put with an equal set replaces the earlier transaction.
     */
    public void addBizTrxDef(BizRulePatternSet bizRulePatternSet, IBizTrx bizTrx) {
        int index = getIndex(bizRulePatternSet);

        Map[] mapToUse = null;
        if (bizTrx.isIdentifying()) {
            if (bizTrx.isResponseBased()) {
                return;
            }
            mapToUse = sRulePatternSetToIdentifyingBizTrxsMap;
        } else {
            mapToUse = sRulePatternSetToNonIdentifyingBizTrxsMap;
        }
        
        Map map = mapToUse[index];
        synchronized (map) {
            map.put(bizRulePatternSet, bizTrx);
        }
    }
    
    /**
     * Unlike the add, the family is chosen from the rule pattern set's own isIdentifying flag and
     * there is no response-based check; returns the removed transaction or null.
     */
    public IBizTrx removeBizTrx(BizRulePatternSet bizRulePatternSet) {
        int index = getIndex(bizRulePatternSet);
        
        Map mapToUse =  bizRulePatternSet.isIdentifying() ? sRulePatternSetToIdentifyingBizTrxsMap[index] : sRulePatternSetToNonIdentifyingBizTrxsMap[index];
        
        IBizTrx removedBizTrx = removeBizTrx(bizRulePatternSet, mapToUse);
        
        return removedBizTrx; 
    }

    private IBizTrx removeBizTrx(BizRulePatternSet bizRulePatternSet, Map map) {
        IBizTrx value = null;
        synchronized (map) {
            value = (IBizTrx) map.remove(bizRulePatternSet);
        }
        return value;
    }

    /**
     * Empties every stripe of both set-to-transaction families, each under its own lock.
     */
    private void clearBizTrxDef() {
        clearBizTrxDef(sRulePatternSetToIdentifyingBizTrxsMap);
        clearBizTrxDef(sRulePatternSetToNonIdentifyingBizTrxsMap);
    }
    
    private void clearBizTrxDef(Map[] sRulePatternSetToBizTrxsMap) {
        for (int i = 0; i < sRulePatternSetToBizTrxsMap.length; i++) {
            synchronized (sRulePatternSetToBizTrxsMap[i]) {
                sRulePatternSetToBizTrxsMap[i].clear();
            }
        }
    }

    /**
     * Reverse link: here the stripe index comes from the transaction's hash, so the lookup methods
     * below must use the same key to find it.
     */
    public void addBizTrxDefToRulePatternSet(IBizTrx bizTrx, BizRulePatternSet bizRulePatternSet) {
        int index = getIndex(bizTrx);
        Map[] mapToUse = null;
        if (bizTrx.isIdentifying()) {
            if (bizTrx.isResponseBased()) {
                return;
            }
            mapToUse = sIdentifyingBizTrxsToRulePatternMap;
        } else {
            mapToUse = sNonIdentifyingBizTrxsToRulePatternMap;
        }
        Map map = mapToUse[index];
        synchronized (map) {
            map.put(bizTrx, bizRulePatternSet);
        }
    }

    public void clearBizTrxDefToRulePatternSet() {
        clearBizTrxDefToRulePatternSet(sIdentifyingBizTrxsToRulePatternMap);
        clearBizTrxDefToRulePatternSet(sNonIdentifyingBizTrxsToRulePatternMap);
    }

    public void clearBizTrxDefToRulePatternSet(Map[] sBizTrxsToRulePatternMap) {
        for (int i = 0; i < sBizTrxsToRulePatternMap.length; i++) {
            synchronized (sBizTrxsToRulePatternMap[i]) {
                sBizTrxsToRulePatternMap[i].clear();
            }
        }
    }

    
    /**
     * Returns null for identifying response-based transactions without touching the maps, as they
     * are never stored.
     */
    public BizRulePatternSet getBizRulePatternSet(IBizTrx bizTrx) {
        int index = getIndex(bizTrx);
        Map[] mapToUse = null;
        if (bizTrx.isIdentifying()) {
            if (bizTrx.isResponseBased()) {
                return null;
            }
            mapToUse = sIdentifyingBizTrxsToRulePatternMap;
        } else {
            mapToUse = sNonIdentifyingBizTrxsToRulePatternMap;
        }
        Map map = mapToUse[index];
        BizRulePatternSet value = null;
        synchronized (map) {
            value = (BizRulePatternSet) map.get(bizTrx);
        }
        return value;
    }

    /**
     * Mirrors getBizRulePatternSet but removes the entry; returns the removed set or null.
     */
    public BizRulePatternSet removeBizRulePatternSet(IBizTrx bizTrx) {
        int index = getIndex(bizTrx);
        Map[] mapToUse = null;
        if (bizTrx.isIdentifying()) {
            if (bizTrx.isResponseBased()) {
                return null;
            }
            mapToUse = sIdentifyingBizTrxsToRulePatternMap;
        } else {
            mapToUse = sNonIdentifyingBizTrxsToRulePatternMap;
        }
        Map map = mapToUse[index];
        BizRulePatternSet value = null;
        
        synchronized (map) {
            value = (BizRulePatternSet) map.remove(bizTrx);
        }
        return value;
    }
    
    /**
     * Appends, so a set added later is placed after all earlier ones in the array set's order.
     */
    public void addRulePatternSet(BizRulePatternArraySet sRulePatternArraySet, BizRulePatternSet bizRulePatternSet) {
        sRulePatternArraySet.addPatternAtEnd(bizRulePatternSet);
    }
    
    public void removeRulePatternSet(BizRulePatternArraySet sRulePatternArraySet,  BizRulePatternSet bizRulePatternSet) {
        sRulePatternArraySet.removePattern(bizRulePatternSet);
    }
    

    /**
     * Converts one EM component into a BizTrxDef with the component's id, process, transaction and
     * component names and its identifying and response-based flags; returns null only for a null
     * component.
     */
    private IBizTrx computeBizTrx(TransactionComponent trxComponent) {

        BizTrxDef bizTrxDef = null;
        if (trxComponent != null) {
            bizTrxDef = new BizTrxDef(trxComponent.getId().longValue(), trxComponent.getBusinessProcessName(), trxComponent.getBusinessTransactionName(),
                    trxComponent.getTransactionComponentName(), trxComponent.getIsIdentifying().booleanValue(), trxComponent.getIsResponseBased().booleanValue());
            if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                fFeedback.verbose(KBizConstants.kBizDefModule, "Registered Business Transaction Component...");
                fFeedback.verbose(KBizConstants.kBizDefModule,
                        "Business Transaction Definition consists of Business Transaction Component = " + bizTrxDef.getBizFullDescriptionName());
            }
        } else {
            if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                fFeedback.verbose(KBizConstants.kBizDefModule, "Unable to Register Business Transaction Component not defined...");
            }
        }
        return bizTrxDef;
    }

    /**
     * Builds one rule pattern per ID parameter in the component's order; a component with null
     * parameters yields an empty set, which loadBusinessDefinitions and updateBusinessDefinitions
     * then refuse by its zero length.
     */
    private BizRulePatternSet computeBizRulePatternSet(TransactionComponent trxComponent) {
        BizObjectIDParam[] params = trxComponent.getIdParams();
        BizRulePatternSet rulePatternSet = new BizRulePatternSet(trxComponent);
        if (params != null) {
            for (int j = 0; j < params.length; j++) {
                BizObjectIDParam param = params[j];
                String patternName = param.getName();
                String patternValue = param.getPattern();
                String patternType = param.getType();
                boolean caseSensitiveName = param.isNameCaseSensitive();
                boolean caseSensitiveValue = param.isValueCaseSensitive();

                IBizParameterType type = null;
                // URL parameters split on the name: "Path" becomes PATH, "Host" becomes HOST, and
                // any other name, for example "Port", becomes PORT.
                if (patternType.equals("URL")) {
                    if (patternName.equals("Path")) {
                        type = BizDefType.getInstance("PATH");
                    } else if (patternName.equals("Host")) {
                        type = BizDefType.getInstance("HOST");
                    } else {
                        type = BizDefType.getInstance("PORT");
                    }
                } else if (patternType.equals("COOKIE")) {
                    type = BizDefType.getInstance("COOKIE");
                } else if (patternType.equals("POST")) {
                    type = BizDefType.getInstance("POST");
                } else if (patternType.equals("QUERY")) {
                    type = BizDefType.getInstance("QUERY");
                } else if (patternType.equals("HTTP")) {
                    type = BizDefType.getInstance("HTTP");
                } else if (patternType.equals("X_WTG_INFO")) {
                    type = BizDefType.getInstance("XWTG");
                } else {
                    // this should never happen, otherwise it is an invalid type
                    type = BizDefType.getInstance(patternType);
                }

                // Action codes: 1 simple match, 2 name must not exist, 3 regex on the value; any
                // other code gives the undefined operation.
                int actionType = param.getAction();
                int nameType = param.getNameType();
                IBizOperationType op = null;

                if (actionType == 1) {
                    op = KBizConstants.kBizSimpleMatchOperationType;
                } else if (actionType == 2) {
                    op = KBizConstants.kBizNameNotExistsOperationType;
                } else if (actionType == 3) {
                    op = KBizConstants.kBizRegexValueOperationType;

                } else {
                    op = KBizConstants.kBizUndefinedOperationType;
                }

                // Name type codes 1 and 3 both give regex name matching, 0 gives literal; others
                // give undefined.
                IBizOperationType nameTypeOp = null;
                if (nameType == 0) {
                    nameTypeOp = KBizConstants.kBizLiteralNameOperationType;
                } else if (nameType == 1) {
                    nameTypeOp = KBizConstants.kBizRegexNameOperationType;
                } else if (nameType == 3) {
                    nameTypeOp = KBizConstants.kBizRegexNameOperationType;
                } else {
                    nameTypeOp = KBizConstants.kBizUndefinedOperationType;
                }

                IBizRulePattern rulePattern = new BizHttpRulePattern(patternName, type, patternValue, op, nameTypeOp, caseSensitiveName, caseSensitiveValue);

                if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                    fFeedback.verbose(KBizConstants.kBizDefModule, "Found the following parameter rules...");
                    fFeedback.verbose(KBizConstants.kBizDefModule, "Pattern Name = " + patternName + ", " + "Pattern Value = " + patternValue + ", " + "Type value = "
                            + type.toString() + ", " + "NameType Operation value = " + nameTypeOp.toString() + ", " + "Action Operation value = " + op.toString() + ", "
                            + "Case Sensitivity for Pattern Name = " + caseSensitiveName + ", " + "Case Sensitivity for Pattern Value = " + caseSensitiveValue);
                }

                // Patterns keep the order of the component's ID parameters.
                rulePatternSet.addPatternAtEnd(rulePattern);
            }
        }
        return rulePatternSet;
    }

    /**
     * Based on the set of TransactionComponent objects received from the EM, instantiates the equivalent in
     * jarvis format, and add them to honor the filters.
     * 
     * @param trxComponents the transaction components received from the EM
     */
    private void loadBusinessDefinitions(TransactionComponent[] trxComponents) throws ConnectionException {
        // A full reload: both stripe families are emptied and both array sets replaced before
        // anything is added, so components absent from this batch disappear.
        clearBizTrxDef();
        clearBizTrxDefToRulePatternSet();
        initializeRulePatternArraySet();
        if (trxComponents != null) {
            for (int i = 0; i < trxComponents.length; i++) {

                // IS Enterprise Manager Trx Params
                TransactionComponent trxComponent = trxComponents[i];
                // Jarvis Business Trx
                IBizTrx bizTrxDef = computeBizTrx(trxComponent);

                // IS Enterprise Manager rule patterns
                BizRulePatternSet rulePatternSet = computeBizRulePatternSet(trxComponent);

                /* Add Business Trx definition fully resolved with rule patterns sets and parents business trxs */
                if ((bizTrxDef != null) && (rulePatternSet.getLength() > 0)) {

                    if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                        fFeedback.verbose(KBizConstants.kBizDefModule, "Adding Business Rule Set and Business Transaction to matching set #" + bizTrxDef.getBizFullName()
                                + " isIdentifying  is## " + bizTrxDef.isIdentifying() + " isResponseBased is## " + bizTrxDef.isResponseBased());
                    }
                    // Identifying response-based components are skipped entirely; they appear in
                    // no array set and no map.
                    boolean isIdentifying = trxComponent.getIsIdentifying();
                    BizRulePatternArraySet rulePatternSetArrayToUse = null;
                    if (isIdentifying) {
                        if (trxComponent.getIsResponseBased()) {
                            continue;
                        }
                        rulePatternSetArrayToUse = sRulePatternArraySetForIdentifyingComponents;
                    } else {
                        rulePatternSetArrayToUse = sRulePatternArraySetForNonIdentifyingComponents;
                    }

                    // An equal set already present is not appended twice, but the maps below still
                    // get the new transaction, so the later of two components with equal sets wins
                    // in the set-to-transaction map.
                    if (!rulePatternSetArrayToUse.contains(rulePatternSet)) {
                        addRulePatternSet(rulePatternSetArrayToUse, rulePatternSet);
                        
                    }

                    // Marks the transaction so getBusinessTransactionComponent can tell a match
                    // that depended on POST data.
                    if (rulePatternSet.containsPostParameters()) {
                        ((BizTrxDef) bizTrxDef).setPostParams();
                    }
                    // Both directions are stored: set to transaction for matching, transaction to
                    // set for later updates and removals.
                    addBizTrxDef(rulePatternSet, bizTrxDef);
                    addBizTrxDefToRulePatternSet(bizTrxDef, rulePatternSet);

                } else {
                    if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                        fFeedback.verbose(KBizConstants.kBizDefModule, "Failed to add Business Rule Set and Business Transaction to matching set");
                    }

                }
            }

        }

    }

    /**
     * Based on the set of TransactionComponent objects received from the EM, replaces the previously
     * registered rule pattern sets of those components with the new ones.
     * 
     * @param trxComponents the transaction components received from the EM
     */
    private void updateBusinessDefinitions(TransactionComponent[] trxComponents) throws ConnectionException {
        // Used for both adds and updates: for each component the previously stored set, if any, is
        // unlinked and the new one linked, without clearing other definitions.
        if (trxComponents != null) {
            for (int i = 0; i < trxComponents.length; i++) {

                // IS Enterprise Manager Trx Params
                TransactionComponent trxComponent = trxComponents[i];
                // Jarvis Business Trx
                IBizTrx bizTrxDef = computeBizTrx(trxComponent);

                // IS Enterprise Manager rule patterns
                BizRulePatternSet rulePatternSet = computeBizRulePatternSet(trxComponent);

                /* Add Business Trx definition fully resolved with rule patterns sets and parents business trxs */
                if ((bizTrxDef != null) && (rulePatternSet.getLength() > 0)) {

                    if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                        fFeedback.verbose(KBizConstants.kBizDefModule, "Updating Business Rule Set and Business Transaction to matching set");
                    }
                    // Looked up before the response-based skip; for a new component this returns
                    // null and the removal steps below do nothing.
                    BizRulePatternSet oldRulePatternSet = getBizRulePatternSet(bizTrxDef);

                    boolean isIdentifying = trxComponent.getIsIdentifying();
                    BizRulePatternArraySet rulePatternArraySetToUse = null;
                    if (isIdentifying) {
                        if (trxComponent.getIsResponseBased()) {
                            continue;
                        }
                        rulePatternArraySetToUse = sRulePatternArraySetForIdentifyingComponents;
                    } else {
                        rulePatternArraySetToUse = sRulePatternArraySetForNonIdentifyingComponents;
                    }

                    // The old set is removed from the array set and both maps before the new one
                    // is added, so an unchanged set is re-appended at the end of the array set's
                    // order.
                    if (rulePatternArraySetToUse.contains(oldRulePatternSet)) {
                        removeRulePatternSet(rulePatternArraySetToUse, oldRulePatternSet);
                    }

                    removeBizRulePatternSet(bizTrxDef);

                    if (oldRulePatternSet != null) {
                        removeBizTrx(oldRulePatternSet);
                    }

                    if (!rulePatternArraySetToUse.contains(rulePatternSet)) {
                        addRulePatternSet(rulePatternArraySetToUse, rulePatternSet);
                    }

                    if (rulePatternSet.containsPostParameters()) {
                        ((BizTrxDef) bizTrxDef).setPostParams();
                    }
                    addBizTrxDef(rulePatternSet, bizTrxDef);
                    addBizTrxDefToRulePatternSet(bizTrxDef, rulePatternSet);
                    // Ages the data kept for this transaction id at once, after the new definition
                    // is in place.
                    WilyTransactionStructure.getInstance().ageBizTrxDataImmediately(bizTrxDef.getId());
                } else {
                    if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                        fFeedback.verbose(KBizConstants.kBizDefModule, "Failed to update Business Rule Set and Business Transaction to matching set");
                    }

                }
            }

        }
    }

    /**
     * Based on the set of TransactionComponent objects received from the EM, removes the
     * registered rule pattern sets of those components.
     * 
     * @param trxComponents the transaction components received from the EM
     */
    private void removeBusinessDefinitions(TransactionComponent[] trxComponents) throws ConnectionException {
        // Removal uses the stored transaction-to-set link rather than the component's own
        // parameters, so the set removed is the one that was registered.
        if (trxComponents != null) {
            for (int i = 0; i < trxComponents.length; i++) {

                // IS Enterprise Manager Trx Params
                TransactionComponent trxComponent = trxComponents[i];
                // Jarvis Business Trx
                IBizTrx bizTrxDef = computeBizTrx(trxComponent);
                BizRulePatternSet rulePatternSet = null;
                boolean isIdentifying = trxComponent.getIsIdentifying();
                BizRulePatternArraySet rulePatternSetArrayToUse = null;
                if (isIdentifying) {
                    if (trxComponent.getIsResponseBased()) {
                        continue;
                    }
                    rulePatternSetArrayToUse = sRulePatternArraySetForIdentifyingComponents;
                } else {
                    rulePatternSetArrayToUse = sRulePatternArraySetForNonIdentifyingComponents;
                }

                /* remove Business Trx definition fully resolved with rule patterns sets and parents business trxs */
                if (bizTrxDef != null) {

                    if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                        fFeedback.verbose(KBizConstants.kBizDefModule, "Removing Business Rule Set and Business Transaction to matching set");
                    }
                    // If no set was stored for the transaction, an error is logged and nothing is
                    // changed.
                    rulePatternSet = getBizRulePatternSet(bizTrxDef);
                    if (rulePatternSet == null) {
                        fFeedback.error(KBizConstants.kBizDefModule,
                                "Cannot remove Business rule Set, because it does not exist. Component = " + bizTrxDef.getBizFullName());

                    } else {

                        if (rulePatternSetArrayToUse.contains(rulePatternSet)) {
                            removeRulePatternSet(rulePatternSetArrayToUse, rulePatternSet);
                        }

                        // Unlinks the set from its transaction, then the transaction from its set,
                        // then ages the transaction's data.
                        removeBizTrx(rulePatternSet);
                        
                        removeBizRulePatternSet(bizTrxDef);
                        
                        WilyTransactionStructure.getInstance().ageBizTrxDataImmediately(bizTrxDef.getId());

                    }

                } else {
                    if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
                        fFeedback.verbose(KBizConstants.kBizDefModule, "Failed to remove Business Rule Set and Business Transaction to matching set");
                    }

                }
            }

        }
    }

    /**
     * Looks up the business definition library service of the connected EM.
     */
    private IBizDefinitionLibrary loadLibrary() throws ServiceException, ConnectionException {
        // Looks the service up through the connection's post office with the 15-second timeout;
        // called on each registration attempt.
        IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();

        PostOffice po = connectionManager.getPostOffice();
        IBizDefinitionLibrary bizDefLib = (IBizDefinitionLibrary) MessageServiceFactory.getService(po, IBizDefinitionLibrary.class, kBizDefServiceTimeout);
        return bizDefLib;
    }

    /**
     * Returns the business transaction definition matching the given parameter set
     */
    private IBizTrx getBizTrxDef(IBizParameterSet bizParameterSet, int postFlag, boolean isVerbose, InvocationData invocationData) throws Exception {

        // Refuses to match with no rules at all; getBusinessTransactionComponent checks
        // isPatternSetInitialized first, so it normally does not reach this.
        if (sRulePatternArraySetForIdentifyingComponents.size() == 0 && sRulePatternArraySetForNonIdentifyingComponents.size() == 0) {
            throw new Exception("Parameter Array Set needs to be initialized with Rule Sets");
        }

        // The identifying rule sets are matched first; the non-identifying set is only tried in
        // the overload below.
        BizRulePatternSet patternSet = sRulePatternArraySetForIdentifyingComponents.matches(bizParameterSet, fFeedback, postFlag, isVerbose, fForceTurnOffNonIdentifyingTxn);
        return getBizTrxDef(bizParameterSet, patternSet, invocationData, postFlag, isVerbose);

    }
    
    /**
     * Chooses between an identifying and a non-identifying match and records in the invocation
     * data which one is used for sending a trace. The identifying match is returned whenever there
     * is one; the non-identifying set is matched only if non-identifying matching is not turned
     * off and either nothing identifying matched or no trace is requested for it.
     */
    private IBizTrx getBizTrxDef(IBizParameterSet bizParameterSet, BizRulePatternSet bizRulePatternSet, InvocationData invocationData, int postFlag, boolean isVerbose) throws Exception {

        IBizTrx returnValue = null;
        IBizTrx bizTrxInIdentifyingStructure = null;
        IBizTrx bizNonIdentifyingTrxDef = null;
        boolean isTraceRequestedForIdentifying = false;
        boolean bizTxnDataForTraceAlreadySet = false;
        int index = -1;
        if (bizRulePatternSet != null) {
            index = getIndex(bizRulePatternSet);
            // The same set's hash picks the stripe used when it was stored in addBizTrxDef.
            bizTrxInIdentifyingStructure = getBizTrxDef(bizRulePatternSet, sRulePatternSetToIdentifyingBizTrxsMap, index);
            if (!fForceTurnOffNonIdentifyingTxn) {
                isTraceRequestedForIdentifying = (bizTrxInIdentifyingStructure == null) ? false : CEMFilterHelper.getInstance().isTraceRequestedFor(
                        bizTrxInIdentifyingStructure.getBizTrxName());
            }

        }
        // Example: an identifying match "Checkout" without a trace filter and a non-identifying
        // match with one returns "Checkout" but records the non-identifying one for the trace.
        if (!fForceTurnOffNonIdentifyingTxn && (bizTrxInIdentifyingStructure == null || !isTraceRequestedForIdentifying)) {
            bizRulePatternSet = sRulePatternArraySetForNonIdentifyingComponents.matches(bizParameterSet, fFeedback, postFlag, isVerbose, fForceTurnOffNonIdentifyingTxn);
            if (bizRulePatternSet != null) {
                index = getIndex(bizRulePatternSet);
                bizNonIdentifyingTrxDef = getBizTrxDef(bizRulePatternSet, sRulePatternSetToNonIdentifyingBizTrxsMap, index);
                if (bizNonIdentifyingTrxDef != null) {
                    /*
                     * if matched non identifying transaction and CEM filter is set for non identifying transaction 
                     * set invocationData which indicates business transaction data is existing for non identifying transaction
                     * as current business transaction is not found for identifying transaction component name. 
                     */
                    if (!isTraceRequestedForIdentifying && CEMFilterHelper.getInstance().isTraceRequestedFor(bizNonIdentifyingTrxDef.getBizTrxName())) {
                        // Setting this flag stops the identifying result below from overwriting
                        // the trace entry.
                        invocationData.put("BusinessTrxDataUsedForSendingTrace", bizNonIdentifyingTrxDef);
                        if (bizTrxInIdentifyingStructure != null) {
                            fFeedback.debug("Matched identifying txn business definition " + bizTrxInIdentifyingStructure.getBizFullName()
                                    + " As transaction trace filter is not set for identifying component, sending trace by matching with non-identifying transaction #"
                                    + bizNonIdentifyingTrxDef.getBizFullName());
                        }
                        bizTxnDataForTraceAlreadySet = true;
                    }
                }
            }
        }
        returnValue = (bizTrxInIdentifyingStructure != null) ? bizTrxInIdentifyingStructure : bizNonIdentifyingTrxDef;

        // record the identifying transaction used for sending the trace
        if (returnValue != null && returnValue.isIdentifying() && !bizTxnDataForTraceAlreadySet) {
            // An identifying result records itself for trace sending unless a non-identifying
            // match already claimed that entry; a lone non-identifying result without a trace
            // filter records nothing.
            invocationData.put("BusinessTrxDataUsedForSendingTrace", returnValue);
        }
        if (returnValue != null) {
            fFeedback.debug("Found business transaction definition as " + returnValue.getBizFullName() + " isIdentifying  is## " + returnValue.isIdentifying()
                    + " isResponseBased is## " + returnValue.isResponseBased());
        }
        return returnValue;
    }
    
    /**
     * Reads one stripe under its lock; the index must come from getIndex on the same set.
     */
    private IBizTrx getBizTrxDef(BizRulePatternSet bizRulePatternSet, Map[] sRulePatternSetBizTrxsMap, int index) {
        Map map = sRulePatternSetBizTrxsMap[index];
        IBizTrx bizTrx = null;
        synchronized (map) {
            bizTrx = (IBizTrx) map.get(bizRulePatternSet);
        }

        return bizTrx;
    }

    /**
     * Class constructor
     */
    private BizDefAdministrator() {
        // registerCallbacks replaces this handler with a new one on each successful definition
        // load.
        fTrxComponentCallbackHandler = new TransactionComponentUpdatesCallBackHandler();

    }

    /**
     * Holder class: the JVM creates the single instance on first use of getInstance and runs that
     * construction once.
     */
    private static final class BizDefAdministratorInstancer {
        public static final BizDefAdministrator kInstance = new BizDefAdministrator();
    }

    /**
     * Gets the singleton instance for a business definition administrator.
     */
    static BizDefAdministrator getInstance() {
        return BizDefAdministratorInstancer.kInstance;
    }

    
    /*
     * Compute the index of the map that contains the bizDefData given the bizDefData hash code.
     */
    private int getIndex(Object key) {
        // Stripe index from the low five bits of the hash; for example hash 100 gives 100 & 31 =
        // 4, and hash -1 gives 31, so negatives stay in range.
        return key.hashCode() & kMapBitField;
    }

    /**
     * Build a bizDef centric parameter set given a decorated HTTP servlet Parameter set. It leaves behind non-request properties
     * 
     * @param Map
     *            params - request parameter set as gathered by the servlet tracer (See HttpServletTracer.).
     * @return Map bussiness definition centric parameter set
     */
    protected BizParameterSetMap buildBizHttpParameterSet(Map params, boolean isVerboseEnabled) throws UnsupportedEncodingException {

        // Converts the servlet tracer's map into typed parameters; keys that are not Strings or
        // not recognised are ignored. Returns null when the input is null or empty, or when no key
        // produced a parameter.
        if (params != null && params.size() > 0) {
            if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Building_BizCentricMetrics"));
            }
            BizParameterSetMap bizParameterSet = new BizParameterSetMap();

            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getKey() instanceof String) {
                    // The request URL becomes the PATH parameter named "Path", matching the name
                    // computeBizRulePatternSet expects for URL path rules.
                    if (entry.getKey().equals("URL")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("PATH");
                            IBizParameter parameter = new BizParameter("Path", (String) entry.getValue(), type);
                            bizParameterSet.put(type, parameter);

                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("Server Name")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("HOST");
                            IBizParameter parameter = new BizParameter("Host", (String) entry.getValue(), type);
                            bizParameterSet.put(type, parameter);

                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("Server Port")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("PORT");
                            IBizParameter parameter = new BizParameter("Port", (String) entry.getValue(), type);
                            bizParameterSet.put(type, parameter);

                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("URL Query")) {
                        // The raw query string is parsed into a name-to-value map with US-ASCII
                        // decoding, then wrapped for case-sensitive lookup as the QUERY parameter.
                        if (entry.getValue() != null) {
                            Map queryMap = new HashMap();
                            TomcatUtil.parseParameters(queryMap, (String) entry.getValue(), "US-ASCII");
                            IBizParameterType type = BizDefType.getInstance("QUERY");
                            IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(queryMap), type);
                            bizParameterSet.put(type, parameter);
                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.postParameters")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("POST");
                            IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                            bizParameterSet.put(type, parameter);
                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.cookieParameters")) {
                        // Cookie, header and XWTG entries are expected to hold Maps and are
                        // wrapped directly as their parameter types.
                        IBizParameterType type = BizDefType.getInstance("COOKIE");
                        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                        bizParameterSet.put(type, parameter);
                        if (isVerboseEnabled) {
                            fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                            fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                        }
                    }
                    // A separate if rather than else-if, but the keys differ, so each entry still
                    // reaches at most one branch.
                    if (entry.getKey().equals("introscope.agent.HttpServletTracer.headerParameters")) {
                        IBizParameterType type = BizDefType.getInstance("HTTP");
                        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                        bizParameterSet.put(type, parameter);
                        if (isVerboseEnabled) {
                            fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                            fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                        }
                    }
                    if (entry.getKey().equals("XWTG")) {
                        IBizParameterType type = BizDefType.getInstance("XWTG");
                        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                        bizParameterSet.put(type, parameter);
                        if (isVerboseEnabled) {
                            fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                            fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                        }
                    }

                }
            }
            // An all-unrecognised input gives null rather than an empty set, so the caller skips
            // matching.
            if (bizParameterSet.isEmpty()) {
                return null;
            } else {
                return bizParameterSet;
            }

        }

        return null;
    }

    /**
     * Build a bizDef centric parameter set given a decorated HTTP servlet Parameter set. It leaves behind non-request properties
     * 
     * @param Map
     *            params - request parameter set as gathered by the servlet tracer (See HttpServletTracer.).
     * @return Map bussiness definition centric parameter set
     */
    protected BizParameterSetMap buildLazyBizHttpParameterSet(Map params, boolean isVerboseEnabled) throws UnsupportedEncodingException {

        // Builds the same mapping as buildBizHttpParameterSet, key for key, with the same null
        // returns.
        if (params != null && params.size() > 0) {
            if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Building_BizCentricMetrics"));
            }
            BizParameterSetMap bizParameterSet = new BizParameterSetMap();

            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getKey() instanceof String) {
                    if (entry.getKey().equals("URL")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("PATH");
                            IBizParameter parameter = new BizParameter("Path", (String) entry.getValue(), type);
                            bizParameterSet.put(type, parameter);
                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("Server Name")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("HOST");
                            IBizParameter parameter = new BizParameter("Host", (String) entry.getValue(), type);
                            bizParameterSet.put(type, parameter);
                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("Server Port")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("PORT");
                            IBizParameter parameter = new BizParameter("Port", (String) entry.getValue(), type);
                            bizParameterSet.put(type, parameter);
                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("URL Query")) {
                        if (entry.getValue() != null) {
                            Map queryMap = new HashMap();
                            TomcatUtil.parseParameters(queryMap, (String) entry.getValue(), "US-ASCII");
                            IBizParameterType type = BizDefType.getInstance("QUERY");
                            IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(queryMap), type);
                            bizParameterSet.put(type, parameter);
                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.postParameters")) {
                        if (entry.getValue() != null) {
                            IBizParameterType type = BizDefType.getInstance("POST");
                            IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                            bizParameterSet.put(type, parameter);
                            if (isVerboseEnabled) {
                                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                            }
                        }

                    } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.cookieParameters")) {
                        IBizParameterType type = BizDefType.getInstance("COOKIE");
                        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                        bizParameterSet.put(type, parameter);
                        if (isVerboseEnabled) {
                            fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                            fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                        }
                    }
                    if (entry.getKey().equals("introscope.agent.HttpServletTracer.headerParameters")) {
                        IBizParameterType type = BizDefType.getInstance("HTTP");
                        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                        bizParameterSet.put(type, parameter);
                        if (isVerboseEnabled) {
                            fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                            fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                        }
                    }
                    if (entry.getKey().equals("XWTG")) {
                        IBizParameterType type = BizDefType.getInstance("XWTG");
                        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
                        bizParameterSet.put(type, parameter);
                        if (isVerboseEnabled) {
                            fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                            fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
                        }
                    }

                }
            }
            if (bizParameterSet.isEmpty()) {
                return null;
            } else {
                return bizParameterSet;
            }

        }

        return null;
    }

    
    /**
     * Accepts only the first non-null agent; later calls change nothing. Always returns true.
     */
    boolean setAgent(IAgent agent) {
        synchronized (BizDefAdministratorInstancer.kInstance) {
            if (fAgent == null && agent != null) {
                fAgent = agent;
                fFeedback = fAgent.IAgent_getModuleFeedback();
                fLocalizer = fAgent.IAgent_getStringLocalizer();

                // The heartbeat task is scheduled before the configuration properties exist; its
                // first run is delayed by kBizDefRegistrationInitialDelay.
                registerServices();
                isUsingOldConfig = agent.IAgent_getComponentTracer().isAgentOldMode();

                // Old mode registers the match-post property, defaulting to after, plus the
                // vetoed-URI maximum and list; no force-off property, so non-identifying matching
                // stays on.
                if (isUsingOldConfig) {
                    fBizDefMatchPostProperty = new BizDefMatchPostConfigurationProperty(agent);
                    agent.IAgent_getConfigurationManager().add(fBizDefMatchPostProperty, true);
                    agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIMaxCountProperty(agent), true);
                    agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIConfigurationProperty(agent), true);
                } else {
                    // New mode defaults match-post to before, adds the debug-metrics property and
                    // the force-off property, whose default of TRUE disables non-identifying
                    // matching.
                    agent.IAgent_getConfigurationManager().add(new BizDefMatchPostConfigurationNewConfigProperty(agent), true);
                    agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIConfigurationProperty(agent), true);
                    agent.IAgent_getConfigurationManager().add(new DoGeneratePostVetoedMetricsProperty(agent), true);
                    agent.IAgent_getConfigurationManager().add(new ForceTurnOffNonIdentifyingTxnProperty(agent), true);
                    agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIMaxCountProperty(agent), true);
                }
            }
        }

        return true;
    }

    /**
     * Schedules a heartbeat behavior that registers the agent for Business Definitions once the EM connection is up
     */
    public void registerServices() {
        // Local abstract class giving the anonymous runnable a field, so the connection observer
        // inside it can reach its own heartbeat behavior handle.
        abstract class WaitForConnectionRunnable implements ITimestampedRunnable {
            IRegisteredBehavior behaviorHandle;
        }
        
        WaitForConnectionRunnable target = new WaitForConnectionRunnable() {
            /**
             * This method would register to the EM the agent for Business Definitions. To do
             * this we need to know to what EM we are currently connected. To know that, we need
             * a connection manager, through which we can get the Connection.
             */
            public void ITimestampedRunnable_execute(long nowInMillis) {
                // Each heartbeat pass does nothing until the server connection reports connected.
                IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();

                if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected()) {
                    // On the first connected pass only the observers are added; actual
                    // registration happens in connectionUp or on later heartbeat passes.
                    if (!fHasInitialized) {
                        manager.addConnectionObserver(new IServerConnectionNotification() {

                            public void connectionUp() {

                                // Registration is two steps; callbacks are registered only after
                                // the full definition load succeeded, and failure of either leaves
                                // fRegisterSuccess false.
                                if (!fRegisterSuccess) {
                                    fRegisterSuccess = registerAgentToEM();
                                    if (fRegisterSuccess) {
                                        fRegisterSuccess = registerCallbacks();
                                    }
                                }

                                if (!fRegisterSuccess) {
                                    // After a failed registration the heartbeat retries every
                                    // 300000 ms, five minutes.
                                    behaviorHandle.IRegisteredBehavior_setPeriod(kBizDefRegistrationRetryPeriod);
                                }
                            }

                            public void connectionDown() {
                                // Marks registration lost so the next connectionUp or heartbeat
                                // pass starts over with a full reload.
                                fRegisterSuccess = false;
                            }
                        });

                        manager.addNegotiatedNameChangeListener(new INameChangeListener() {
                            public void INameChangeListener_nameChanged(String newName) {
                                // Ensure that has registered successfully
                                String[] tripletId = fAgent.IAgent_getHostProcessAgentTriplet();
                                // The new name replaces only the third triplet part; host and
                                // process stay, giving host|process|newName.
                                String agentName = tripletId[0] + "|" + tripletId[1] + "|" + newName;

                                // Filters are updated only for an established registration whose
                                // name really changed; a failed update clears fRegisterSuccess, so
                                // the heartbeat then re-registers from scratch.
                                if (fRegisterSuccess  && (fAgentName != null) &&  !fAgentName.equals(agentName)) {
                                    fRegisterSuccess = updateCallbacks(agentName);
                                }

                            }
                        });
                        fHasInitialized = true;
                    } else {
                        // Later passes retry the same two-step registration while it has not
                        // succeeded.
                        if (!fRegisterSuccess) {
                            fRegisterSuccess = registerAgentToEM();
                            if (fRegisterSuccess) {
                                fRegisterSuccess = registerCallbacks();
                            }
                        }
                    }
                }
            }
        };
        // Adds the task to the shared heartbeat with kBizDefRegistrationInitialRetry and a first
        // start kBizDefRegistrationInitialDelay, 5000 ms, from now.
        IRegisteredBehavior behavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(target, "Waiting for Business Defintion Updates", true, kBizDefRegistrationInitialRetry,
                System.currentTimeMillis() + kBizDefRegistrationInitialDelay);
        // Stored so connectionUp can lengthen the retry period through setPeriod.
        target.behaviorHandle = behavior;
    }

    /**
     * Fetches every component matching this agent's name and the allowed parameter types and fully
     * reloads the definitions; returns false after logging any exception.
     */
    public boolean registerAgentToEM() {
        try {

            String[] tripletId = fAgent.IAgent_getHostProcessAgentTriplet();
            // Example: a triplet of "web01", "Tomcat" and "Agent1" gives "web01|Tomcat|Agent1".
            String agentName = tripletId[0] + "|" + tripletId[1] + "|" + tripletId[2];

            SearchFilter a = getAgentFilter(agentName);
            SearchFilter b = getParamTypeFilter();

            SearchFilter[] filters = { a, b };
            IBizDefinitionLibrary library = loadLibrary();
            // The filter array pairs the agent name filter with the parameter type filter, so
            // components with other parameter types are not returned.
            TransactionComponent[] trxComponents = library.findComprehensiveTransactionComponents(filters);
            loadBusinessDefinitions(trxComponents);
            // Run after the reload so fIsUsingPostParams reflects the new rules.
            checkForPostParameters(); // ensure that post parameters are turned off as necessary
            // Runs on each successful registration, including re-registration after a reconnect.
            fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(CEMFilterHelper.getInstance());
            return true;
        } catch (ServiceException se) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred and could not register Business Definitions");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + se.getMessage(), se);
        } catch (ConnectionException ce) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred and could not register Business Definitions");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + ce.getMessage(), ce);
        } catch (Exception e) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred and could not register Business Definitions");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Subscribes for component updates with the same two filters used for the initial load; the
     * returned id is kept for later filter updates.
     */
    public boolean registerCallbacks() {
        try {
            IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();

            PostOffice po = connectionManager.getPostOffice();
            IBizDefinitionUpdatesRegistrationService fBizDefUpdatesRegService = (IBizDefinitionUpdatesRegistrationService) MessageServiceFactory.getService(po,
                    IBizDefinitionUpdatesRegistrationService.class, kBizDefServiceTimeout);

            String[] tripletId = fAgent.IAgent_getHostProcessAgentTriplet();
            String agentName = tripletId[0] + "|" + tripletId[1] + "|" + tripletId[2];

            // Saved before the service call, so the name-change listener compares against this
            // name even if the registration below fails.
            fAgentName = agentName;  // save the agent getting business defs
            SearchFilter a = getAgentFilter(agentName);
            SearchFilter b = getParamTypeFilter();


            SearchFilter[] filters = { a, b };

            // The wrapper ties the handler to the post office so EM update messages reach
            // transactionComponentAdd and the other handler methods.
            fTrxComponentCallbackHandler = new TransactionComponentUpdatesCallBackHandler();
            TransactionComponentUpdatesCallbackWrapper fTxCompUpdatesCallbackWrapper = new TransactionComponentUpdatesCallbackWrapper(po, fTrxComponentCallbackHandler);
            fBizDefinitionRegistrationID = fBizDefUpdatesRegService.registerForComprehensiveTCUpdates(fTxCompUpdatesCallbackWrapper, filters);
            return true;

        } catch (ServiceException se) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + se.getMessage(), se);
        } catch (ConnectionException ce) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + ce.getMessage(), ce);
        } catch (Exception e) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Zero and one are passed through unchanged to SearchFilter with each field name and value.
     */
    private SearchFilter getParamTypeFilter() {
        return new SearchFilter("IDParamType", 0, 1, kValidParameterTypes);
    }

    private SearchFilter getAgentFilter(String agentName) {
        return new SearchFilter("agentName", 0, 1, agentName);
    }
    
    private SearchFilter getPrevAgentFilter(String agentName) {
        return new SearchFilter("prevAgentName", 0, 1, agentName);
    }

    
    /**
     * Changes the filters of the existing subscription: the previous name, the new name and the
     * parameter type filter; fAgentName advances only when the service call succeeds.
     */
    public boolean updateCallbacks(String newAgentName) {
        try {
            IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();

            PostOffice po = connectionManager.getPostOffice();
            IBizDefinitionUpdatesRegistrationService fBizDefUpdatesRegService = (IBizDefinitionUpdatesRegistrationService) MessageServiceFactory.getService(po,
                    IBizDefinitionUpdatesRegistrationService.class, kBizDefServiceTimeout);

            // The previous agent name comes from fAgentName before it is overwritten below.
            SearchFilter a = getPrevAgentFilter(fAgentName);
            SearchFilter b = getAgentFilter(newAgentName);
            SearchFilter c = getParamTypeFilter();

            SearchFilter[] filters = { a, b, c };

            fBizDefUpdatesRegService.updateTCSearchFilters(fBizDefinitionRegistrationID, filters );

            fAgentName = newAgentName; // update agent name if no exception above
            return true;

        } catch (ServiceException se) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + se.getMessage(), se);
        } catch (ConnectionException ce) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + ce.getMessage(), ce);
        } catch (Exception e) {
            fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + e.getMessage(), e);
        }

        return false;
    }

    
    /**
     * Receives EM update batches; each method changes the definitions and then rechecks POST
     * usage, since the changed rules may add or drop POST patterns.
     */
    private class TransactionComponentUpdatesCallBackHandler implements ITransactionComponentUpdatesCallback {

        public TransactionComponentUpdatesCallBackHandler() {
        }

        /**
         * This method is called when the biz definitions have been added
         * 
         * @param tc
         * @throws ConnectionException
         */
        public void transactionComponentAdd(TransactionComponent[] tc) throws ConnectionException {
            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug("*****************transactionComponentAdd***********************");
            }

            // Adds go through the update path, which unlinks any previously stored set for the
            // component before linking the new one.
            updateBusinessDefinitions(tc); // update the rule pattern set

            checkForPostParameters(); // ensure that post parameters are turned off as necessary
        }

        /**
         * This method is called when the biz defintions for a TransactionComponent is removed
         * 
         * @param tc
         * @throws ConnectionException
         */
        public void transactionComponentRemove(TransactionComponent[] tc) throws ConnectionException {
            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug("*****************transactionComponentRemove***********************");
            }

            removeBusinessDefinitions(tc); // update the rule pattern set

            checkForPostParameters(); // ensure that post parameters are turned off as necessary 

        }

        /**
         * Nothing is done when the subscription closes; registration state is reset only by
         * connectionDown.
         */
        public void closing() throws ConnectionException {
        }

        /**
         * This method is called when all the biz definitions are replaced
         * 
         * @param tcs
         * @throws ConnectionException
         */
        public void transactionComponentResetAll(TransactionComponent[] tcs) throws ConnectionException {
            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug("*****************transactionComponentResetAll***********************");
            }

            // Replaces all definitions, as in the initial load.
            loadBusinessDefinitions(tcs); // update the rule pattern set

            checkForPostParameters(); // ensure that post parameters are turned off as necessary
        }

        /**
         * This method is called when the biz defintions change
         * 
         * @param tc
         * @throws ConnectionException
         */
        public void transactionComponentUpdate(TransactionComponent[] tc) throws ConnectionException {

            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug("*****************transactionComponentUpdate***********************");
            }
            updateBusinessDefinitions(tc); // update the rule pattern set
            checkForPostParameters(); // ensure that post parameters are turned off as necessary

        }
    }

    /**
     * New-mode match-post property; its default is before and it never stores after.
     */
    private final class BizDefMatchPostConfigurationNewConfigProperty extends EnumConfigurationProperty {

        int value;

        private BizDefMatchPostConfigurationNewConfigProperty(IAgent agent) {
            super(kBizDefMatchPostParams, new Integer(kBizDefMatchPostBefore), kBizDefMatchPostChoiceNewConfig, agent.IAgent_getModuleFeedback(), kModule, agent
                    .IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            int value = ((Integer) newValue).intValue();
            // Example: a configured "after" arrives as 2 and is stored as 1, before, with an info
            // message.
            if (value == kBizDefMatchPostAfter) {

                fAgent.IAgent_getModuleFeedback()
                        .info(
                                "The parameter after is not allowed for the match post configuration in new mode. It is going to be modified to the value 'before'");
                value = kBizDefMatchPostBefore;
            }
            fBizDefMatchPostValue = value;
            // Re-evaluates the warning so a policy change is reported when POST rules are loaded.
            checkForPostParameters(); // ensure that consistent warning is given
        }
    }

    /**
     * Old-mode match-post property with default after; all three choices are stored as given.
     */
    private final class BizDefMatchPostConfigurationProperty extends EnumConfigurationProperty {
         
        private BizDefMatchPostConfigurationProperty(IAgent agent) {
            super(kBizDefMatchPostParams, new Integer(kBizDefMatchPostAfter), kBizDefMatchPostChoice, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public int getPostMatchPolicy() {
            return fBizDefMatchPostValue;
        }

        public void set(Object newValue) {
            fBizDefMatchPostValue = ((Integer) newValue).intValue();
            checkForPostParameters(); // ensure that consistent warning is given
        }
    }

    /**
     * Boolean property with default TRUE; while true, getBizTrxDef never consults the
     * non-identifying rule sets.
     */
    final class ForceTurnOffNonIdentifyingTxnProperty extends BooleanConfigurationProperty {

        private ForceTurnOffNonIdentifyingTxnProperty(IAgent agent) {
            super(kForceTurnOffNonIdentifyingTxnProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            fForceTurnOffNonIdentifyingTxn = ((Boolean) newValue).booleanValue();
        }
    }


    /**
     * Enables the debug event recorded on each vetoed URI addition; default false.
     */
    final class DoGeneratePostVetoedMetricsProperty extends BooleanConfigurationProperty {

        private DoGeneratePostVetoedMetricsProperty(IAgent agent) {
            super(kGenerateDebugMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            fGenerateDebugMetrics = ((Boolean) newValue).booleanValue();
        }
    }

    /**
     * Maximum vetoed URI count, default 1000; a change also re-enables the one-time warning.
     */
    final class BizDefVetoedURIMaxCountProperty extends IntegerConfigurationProperty {

        private BizDefVetoedURIMaxCountProperty(IAgent agent) {
            super(kBizDefVetoedURIPostParamsMaxNum, new Integer(1000), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            fMaxVetoedURI = ((Integer) newValue).intValue();
            fMaxVetoedURIWarningGiven = false; // reset warning if the value changes
        }
    }

    /**
     * Hot string-set property listing URIs or URI prefixes for which POST parameters are not
     * matched.
     */
    final private class BizDefVetoedURIConfigurationProperty extends StringSetConfigurationProperty {

        public BizDefVetoedURIConfigurationProperty(IAgent agent) {
            this(kBizDefVetoedURIPostParams, new HashSet(), "Hot_Property_Configuration_Property", null, true, true, agent.IAgent_getModuleFeedback(), kModule, agent
                    .IAgent_getStringLocalizer());
        }

        private BizDefVetoedURIConfigurationProperty(String name, Set defaultValue, String descriptionKey, String unitsKey, boolean isHot, boolean isNullValid,
                IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
            super(name, defaultValue, descriptionKey, unitsKey, isHot, isNullValid, feedback, module, localizer);
        }

        /**
         * A null value changes nothing. Otherwise the prefix list is replaced, while exact URIs
         * are merged into the existing vetoed set, so URIs added earlier at run time stay.
         */
        public final void set(Object value) {
            if (value != null) {
                String[] values = ((String[]) ((Set) value).toArray(new String[0]));
                LinkedList prefixList = new LinkedList();
                HashSet fixedSet = new HashSet();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].endsWith("*")) {
                        // entries ending with '*' are prefixes
                        String prefix = values[i].substring(0, values[i].length() - 1);
                        prefixList.add(prefix);

                    } else {
                        fixedSet.add(values[i]);
                    }
                }
                // Swapped in as one reference, so readers see either the whole old list or the
                // whole new one.
                fVetoedURIPrefixes.set(prefixList);
                // merge the fixed URIs into the vetoed set, retrying if another thread changed it meanwhile
                boolean done = false;
                // Copy-on-write merge: a new set is built from the current one and swapped in only
                // if no other thread swapped first; otherwise the loop rebuilds from the newer
                // set.
                while (!done) {
                    HashSet oldSet = (HashSet) fVetoedURI.get();
                    HashSet newSet = new HashSet(oldSet);
                    newSet.addAll(fixedSet);
                    done = fVetoedURI.compareAndSet(oldSet, newSet);
                }
            }
        }
    }

    /**
     * @return true if the URI starts with one of the vetoed prefixes
     */
    private boolean isVetoedPostURIByPrefix(String uriString) {
        // go through the list of value URI prefixes first since we could have thousands
        List list = (List) fVetoedURIPrefixes.get();
        // Linear scan; the first prefix that the URI starts with decides, so the cost grows with
        // the number of prefixes.
        ListIterator it = list.listIterator();
        while (it.hasNext()) {
            String prefix = (String) it.next();
            if (uriString.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean#isVetoedPostURI(java.lang.Object)
     */
    public boolean isVetoedPostURI(Object servletURI) {
        // Vetoes apply only while POST rules exist and the policy is before; otherwise every URI
        // is reported as not vetoed.
        if (fIsUsingPostParams && fBizDefMatchPostValue == kBizDefMatchPostBefore) {
            String uriString = servletURI.toString();
            // TODO To deal with a large collection of prefixes we need a different data structure because we are searching a
            // linear list
            if (isVetoedPostURIByPrefix(uriString)) {
                return true;
            }
            // Reads one snapshot of the set; writers always swap in new sets, so this set does not
            // change under the lookup.
            Set localHandle = (Set) fVetoedURI.get();
            return localHandle.contains(uriString);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean#addVetoedPostURI(java.lang.Object)
     */
    public boolean addVetoedPostURI(Object Uri) {
        // Same gate as isVetoedPostURI; false means the URI was not added.
        if (fIsUsingPostParams && fBizDefMatchPostValue == kBizDefMatchPostBefore) {
            String uriString = Uri.toString();
            // A URI already covered by a prefix is not stored, which keeps the exact set small.
            if (isVetoedPostURIByPrefix(uriString)) {
                // do not add vetoed URIs that match prefix
                return false;
            }
            return addVetoedPostURIOnRecursion(uriString);
        }
        return false;
    }

    /**
     * @return true if the URI was added to the vetoed set
     */
    private boolean addVetoedPostURIOnRecursion(String servletURI) {
        // TODO To deal with a large collection of prefixes we need to eliminate prefixes in our set and add in our prefixes if
        // they match.
        Set localHandle = (Set) fVetoedURI.get();
        // Returns false if the URI is already present, whichever thread added it.
        if (localHandle.contains(servletURI)) {
            // another thread has already added this URI to the vetoed list
            return false;
        }
        // if there are too many vetoed URI's stop adding any
        if (localHandle.size() > fMaxVetoedURI) {
            // Reached only when the set holds more than fMaxVetoedURI entries: with 1000, a set of
            // 1000 still accepts one more, a set of 1001 refuses all.
            if (!fMaxVetoedURIWarningGiven) {
                fMaxVetoedURIWarningGiven = true;
                fFeedback.warn(KBizConstants.kBizDefModule,
                        "Agent has noticed too many URLs that cannot be processed for POST parameters. Please review your configuration.");
            }
            return false;
        }

        // A new set is built rather than changing the shared one, so concurrent readers keep a
        // consistent snapshot.
        HashSet newSet = new HashSet();
        newSet.addAll(localHandle);
        newSet.add(servletURI);
        // If another thread swapped the set first, the addition restarts through addVetoedPostURI,
        // which re-reads the set and rechecks the policy and prefixes.
        if (!fVetoedURI.compareAndSet(localHandle, newSet)) {
            // another context updated the value so this one never got set. Try again.
            return addVetoedPostURI(servletURI);
        } else {
            // The event string is the whole current set, so its length grows with every vetoed
            // URI.
            if (fGenerateDebugMetrics) {
                IStringEveryEventDataAccumulator acc = fAgent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(
                        "Agent Stats|Sustainability|Post Safeguards:Vetoed URI for Post");
                acc.IStringEveryEventDataAccumulator_addString(fVetoedURI.get().toString());
            }
            return true;
        }
    }

    private void checkForPostParameters() {

        // Copied once so all three policy tests below see one value.
        int policy = fBizDefMatchPostValue;
        // POST usage is recomputed from both array sets on every call; fLastPostParameterWarning
        // is not reset here, so a policy warning already given is not repeated when POST rules
        // return.
        if (!sRulePatternArraySetForIdentifyingComponents.containsPostPattern() && !sRulePatternArraySetForNonIdentifyingComponents.containsPostPattern()) { // not currently
            // using POST params at all
            fIsUsingPostParams = false;
        } else {
            fIsUsingPostParams = true;

            // Exactly one of these three branches runs, since the policy holds one of the three
            // constants.
            if (policy == kBizDefMatchPostBefore) {
                if (!fLastPostParameterWarning.equals("BizDef_Warn_PostMatchBefore")) {
                    fFeedback.warn(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Warn_PostMatchBefore"));
                }
                fLastPostParameterWarning = "BizDef_Warn_PostMatchBefore";
            }
            if (policy == kBizDefMatchPostAfter) {
                if (!fLastPostParameterWarning.equals("BizDef_Warn_PostMatchAfter")) {
                    fFeedback.warn(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Warn_PostMatchAfter"));
                }
                fLastPostParameterWarning = "BizDef_Warn_PostMatchAfter";
            }
            if (policy == kBizDefMatchPostNever) {

                if (!fLastPostParameterWarning.equals("BizDef_Warn_PostMatchNever")) {
                    fFeedback.warn(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Warn_PostMatchNever"));
                }
                fLastPostParameterWarning = "BizDef_Warn_PostMatchNever";
            }
        }

    }

    /**
     * Called at trace start and again at trace finish with the same invocation data; the first
     * conclusive outcome is cached there, and a null result is also cached when nothing matches.
     */
    public IBizTrx getBusinessTransactionComponent(Object invocationData, boolean isStartTrace) {

        InvocationData data = null;
        if (invocationData instanceof InvocationData) {
            data = (InvocationData) invocationData;
        }
        if (data == null) {
            return null;
        }

        // Returns null, without caching anything, until definitions have been loaded.
        if (!this.isPatternSetInitialized()) {
            return null; // not initialized
        }

        IBizTrx result = null;
        try {

            // A cached flag is reused at trace start whatever its value, but at finish only when
            // TRUE; a FALSE flag set at start, for a match that depended on POST data, forces a
            // new match at finish.
            Boolean bizDefIdentified = (Boolean) data.get("introscope.agent.bizDefIdentified");
            if ((bizDefIdentified != null) && (isStartTrace || bizDefIdentified.booleanValue())) {

                result = (IBizTrx) data.get("BusinessTrxData");

            } else {

                boolean isVerboseEnabled = fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule);
                if (isVerboseEnabled) {
                    if (isStartTrace) {
                        fFeedback.verbose("Invoking Business Transaction Match in start_trace() of " + data.getInvocationObject().getClass().getName());
                    } else {
                        fFeedback.verbose("Invoking Business Transaction Match in finsh_trace() of " + data.getInvocationObject().getClass().getName());
                    }
                }
                // Read once so the parameter loading and postFlag choices below agree.
                int postPolicy = fBizDefMatchPostValue;

                int postFlag;

                Map httpParams = null;
                // Old mode and .NET build the parameter map with ServletParameterLoader; otherwise
                // the map already gathered in the invocation data is used.
                if (isUsingOldConfig || isDotNet) {
                    httpParams = new HashMap();
                    ServletParameterLoader loader = new ServletParameterLoader(fAgent, fFeedback, "BizTrxTracer", httpParams);
                    loader.setLoadExtraParams(true);

                    // POST parameters are loaded at start only under policy before, and at finish
                    // under any policy except never.
                    if (isStartTrace && postPolicy == kBizDefMatchPostBefore || !isStartTrace && postPolicy != kBizDefMatchPostNever) {
                        loader.setLoadPostParams(true);
                    }

                    loader.executeSafe(data);
                } else {
                    httpParams = data.getServletParameterMap();
                }

                // postFlag stays before for non-POST requests or when no method is present.
                String method = (String) httpParams.get("HTTP Method");
                postFlag = kBizDefMatchPostBefore;

                // For POST at start, policy after gives after, before gives never, never gives
                // before; at finish, policy never gives before and any other gives never.
                if (method != null && method.equals("POST")) {
                    if (isStartTrace) { // After should be honored if and only if the event is issued by a method exit.
                        if (postPolicy == kBizDefMatchPostAfter) {
                            postFlag = kBizDefMatchPostAfter;
                        } else if (postPolicy == kBizDefMatchPostBefore) {
                            postFlag = kBizDefMatchPostNever;
                        } else {
                            postFlag = kBizDefMatchPostBefore;
                        }
                    } else {
                        if (postPolicy == kBizDefMatchPostNever) {
                            postFlag = kBizDefMatchPostBefore;
                        } else {
                            postFlag = kBizDefMatchPostNever;
                        }
                    }
                }

                IBizParameterSet bizParams = null;
                // Old mode builds the typed parameter set eagerly; new mode wraps the raw map in
                // LazyBizParameterSetMap.
                if (isUsingOldConfig) {
                    bizParams = buildBizHttpParameterSet(httpParams, isVerboseEnabled);
                } else {
                    bizParams = new LazyBizParameterSetMap(this, httpParams, fAgent);
                }

                // The parameter set is stored even when it is null or when matching later fails.
                data.put("introscope.agent.bizHttpParamSet", bizParams);

                // A null parameter set skips matching; getBizTrxDef may also record the trace
                // transaction in data.
                result = (bizParams == null) ? null : this.getBizTrxDef(bizParams, postFlag, isVerboseEnabled, data);

                if (result != null) {
                    // Example: a POST at start under policy after gives postFlag after; a match
                    // whose rules use POST data is discarded and flagged FALSE so the finish call
                    // matches again.
                    if (postFlag == kBizDefMatchPostAfter && result.containsPostParams()) {
                        data.put("introscope.agent.bizDefIdentified", Boolean.FALSE);
                        result = null;
                    } else {
                        data.put("introscope.agent.bizDefIdentified", Boolean.TRUE);
                        data.put("BusinessTrxData", result);
                    }
                } else {
                    // No match is also cached as identified, so later calls return null without
                    // matching again.
                    data.put("introscope.agent.bizDefIdentified", Boolean.TRUE);
                    data.put("BusinessTrxData", null);

                }
            }

        } catch (Throwable t) {
            // Any error, including from parameter loading, is logged; the result is then whatever
            // had been assigned before the failure, usually null.
            fFeedback.error(KBizConstants.kBizDefModule, "Error occured while matching Business Definitions");
            fFeedback.debug(KBizConstants.kBizDefModule, "Unable to match Business Definitions: ", t);
        }

        return result;
    }

    
    /*
     * java.lang.ref.Reference is only expected to be loadable in a JVM; if it cannot be found
     * the agent is assumed to run on .NET.
     */
    private static final boolean isDotNet;
    private static final String kJavaOnlyClassName = "java.lang.ref.Reference";

    static {
        // Resolves at class initialisation whether the runtime is a JVM: if the class loads,
        // isDotNet is false; if loading throws ClassNotFoundException, it is true.
        boolean computeDotNet = true;
        try {
            computeDotNet = Class.forName(kJavaOnlyClassName) == null;
        } catch (ClassNotFoundException e) {
            computeDotNet = true;
        }
        isDotNet = computeDotNet;
    }

}
