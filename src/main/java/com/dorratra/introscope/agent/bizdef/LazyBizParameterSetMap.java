/*
 * Builds request parameters on demand from a raw map of request values and caches them in this
 * HashMap itself. The first get for a type reads one fixed key from lazyMap, wraps a found value
 * in a BizParameter and stores it. A miss is stored as the kNullResult sentinel, so each type is
 * looked up at most once while callers still receive null. The typed put does nothing, so entries
 * appear only through get. Whether verbose feedback is on is read once in the constructor, and it
 * decides whether each newly built parameter is logged.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.introscope.agent.bizdef.parameters.BizParameter;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LazyBizParameterSetMap extends HashMap implements IBizParameterSet {
    
    /**
     * The agent must be non-null; its feedback channel and localizer are fetched once here.
     * Verbose state is captured now, so a later change for kBizDefModule does not affect this
     * instance's logging.
     */
    public LazyBizParameterSetMap(IBizDefSupportBean support, Map lazyMap,
            IAgent agent) {
		super();
		fSupport = support;
		this.lazyMap = lazyMap;
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fLocalizer = fAgent.IAgent_getStringLocalizer();
		fIsVerboseEnabled = fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule);
	}

	/**
	 * This overload takes typed arguments, so HashMap's own put(Object, Object) stays reachable,
	 * and that is what get uses through super.put.
	 */
	public void put(IBizParameterType type, IBizParameter parameter) {
        // do nothing
    }

    public IBizParameter get(IBizParameterType type) throws UnsupportedEncodingException {       
        IBizParameter result = (IBizParameter) super.get(type);
        // No cache entry yet: build the parameter from lazyMap and cache the outcome either way.
        if (result == null) {
			result = getBizParameterByType(type);
        	if (result == null) {
        		// HashMap.get returns null both for an absent key and for a key mapped to null, so
        		// a miss is stored as the sentinel; a second get of the same type skips the lookup
        		// and still returns null.
        		result = kNullResult;
        		super.put(type, result);
        		return null;
        	} else {
        		super.put(type, result);
            	return result;
        	}        	
        } else {
        	// The sentinel is recognised by identity and turned back into null, so callers never
        	// see it.
        	if (result == kNullResult) {
        		return null;
        	} else {
        		return result;
        	}
        }
    }

	/**
	 * Each branch compares type by identity with the instance BizDefType.getInstance returns for a
	 * name, reads one fixed key from lazyMap and wraps any non-null value; a missing key gives
	 * null.
	 */
	@SuppressWarnings("unchecked")
	private IBizParameter getBizParameterByType(IBizParameterType type) throws UnsupportedEncodingException {
		if (type == BizDefType.getInstance("PATH")) {
			// The path parameter comes from the "URL" entry, which is cast to String.
			String result = (String) lazyMap.get("URL"); 
			if (result != null) { 
			    IBizParameter parameter = new BizParameter("Path", result, type); 
			    if (fIsVerboseEnabled) { 
			        fFeedback.verbose(KBizConstants.kBizDefModule, 
			        	fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet")); 
			        fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString()); 
			    } 
			    return parameter;
			} else {
				return null;
			}
		} else if (type == BizDefType.getInstance("HOST")) {
			String result = (String) lazyMap.get("Server Name"); 
			if (result != null) { 
			    IBizParameter parameter = new BizParameter("Host", result, type); 
			    if (fIsVerboseEnabled) { 
			        fFeedback.verbose(KBizConstants.kBizDefModule, 
			        	fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet")); 
			        fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString()); 
			    } 
			    return parameter;
			} else {
				return null;
			}
		} else if (type == BizDefType.getInstance("PORT")) {
			// The port stays the String read from "Server Port" and is not parsed as a number.
			String result = (String) lazyMap.get("Server Port");
			if (result != null) { 
			    IBizParameter parameter = new BizParameter("Port", result, type); 
			    if (fIsVerboseEnabled) { 
			        fFeedback.verbose(KBizConstants.kBizDefModule, 
			        	fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet")); 
			        fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString()); 
			    } 
			    return parameter;
			} else {
				return null;
			}
		} else if (type == BizDefType.getInstance("QUERY")) {
			String result = (String) lazyMap.get("URL Query"); 
			if (result != null) { 
				Map queryMap = new HashMap();
    			// The query string is decoded as US-ASCII into a fresh map; the resulting
    			// parameter has a null name and carries the parsed values as a CaseSensitiveMap.
    			TomcatUtil.parseParameters(queryMap, result, "US-ASCII");
			    IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(queryMap), type); 
			    if (fIsVerboseEnabled) { 
			        fFeedback.verbose(KBizConstants.kBizDefModule, 
			        	fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet")); 
			        fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString()); 
			    } 
			    return parameter;
			} else {
				return null;
			}
		} else if (type == BizDefType.getInstance("POST")) {
			Object servletURI = lazyMap.get("URL");
			// The veto check comes before the post parameters are read, so a vetoed URI yields
			// null even when post parameters exist, and that miss is then cached as the sentinel.
			if (!fSupport.isVetoedPostURI(servletURI)) {
				Map result = (Map) lazyMap.get("introscope.agent.HttpServletTracer.postParameters");
				if (result != null) {
					IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type);
					if (fIsVerboseEnabled) {
						fFeedback.verbose(KBizConstants.kBizDefModule,
								fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
						fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
					}
					return parameter;
				}
			}
			return null;
		} else if (type == BizDefType.getInstance("COOKIE")) {
			Map result = (Map) lazyMap.get("introscope.agent.HttpServletTracer.cookieParameters");
			if (result != null) {
				IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type);
				if (fIsVerboseEnabled) {
					fFeedback.verbose(KBizConstants.kBizDefModule,
							fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
					fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
				}
				return parameter;
			} else {
				return null;
			}
		} else if (type == BizDefType.getInstance("HTTP")) {
			Map result = (Map) lazyMap.get("introscope.agent.HttpServletTracer.headerParameters");
			if (result != null) {
				IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type);
				if (fIsVerboseEnabled) {
					fFeedback.verbose(KBizConstants.kBizDefModule,
							fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
					fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
				}
				return parameter;
			} else {
				return null;
			}
		} else if (type == BizDefType.getInstance("XWTG")) {
			// XWTG values are read as a map stored under the type's own name.
			Map result = (Map) lazyMap.get("XWTG");
			if (result != null) { 
			    IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type); 
			    if (fIsVerboseEnabled) { 
			        fFeedback.verbose(KBizConstants.kBizDefModule, 
			        		fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet")); 
			        fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString()); 
			    } 
			    return parameter;
			} else {
    			return null;
			}
		} else {
			// Types not listed above return null and are cached as the sentinel like any other
			// miss.
			return null;
		}
	}
    
    /**
     * Counts cached entries, sentinels included: after get on PATH with no "URL" entry and on PORT
     * with a port present, size is 2.
     */
    public int size() {
        return super.size();
    }
    
    /**
     * Source of the raw request values; it is only read here, never modified.
     */
    private final Map lazyMap;
    private final IAgent fAgent;
    private final IStringLocalizer fLocalizer;
    private final IModuleFeedbackChannel fFeedback;
    private final IBizDefSupportBean fSupport;
	private final boolean fIsVerboseEnabled;
    /**
     * Marks a type that was looked up and found nothing; it is matched by identity, every accessor
     * returns null, and getName returns "null".
     */
    IBizParameter kNullResult = new IBizParameter() {   
        public IBizParameterType getType() {
            return null;
        }

        public String getValue() {
            return null;
        }

        public String getValue(String parameterName) {
            return null;
        }

        public CaseSensitiveMap getValues() {
            return null;
        }

		public String getName() {
			return "null";
		}};
}
