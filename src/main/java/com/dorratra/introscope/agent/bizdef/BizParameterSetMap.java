/*
 * Stores parameters keyed by parameter type. Seven HTTP types (header, port, post param, cookie,
 * path, server, URL) are held in dedicated fields, and every other type goes into a HashMap. put
 * and get compare the key by identity against the BizDefType constants, so only those exact
 * instances reach the fields. A flag records whether any dedicated field was ever assigned, so
 * that isEmpty can account for them.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.bizdef.parameters.BizParameter;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;

import java.util.HashMap;

/**
 *
 * Simple map based parameter set implementation.
 */
public class BizParameterSetMap implements IBizParameterSet {
    /**
     * Holds parameters for every type other than the seven kept in dedicated fields.
     */
    private HashMap fMap = new HashMap();

    /**
     * Returns the previous value, like Map.put. For the seven dedicated types the value is cast to
     * BizParameter, so any other object throws ClassCastException, and even a null value sets the
     * flag.
     */
    public Object put(Object key, Object value)
    {
        if( key == BizDefType.kBizHttpHeaderType ) {
            Object result = kBizHttpHeaderValue;
            
            kBizHttpHeaderValue = (BizParameter)value;
            kHasSpecialValues = true;
            
            return result;
        } else if( key == BizDefType.kBizHttpPortType) {
            Object result = kBizHttpPortValue;

            kBizHttpPortValue = (BizParameter)value;
            kHasSpecialValues = true;
            
            return result;
        } else if( key == BizDefType.kBizHttpPostParamType ) {
            Object result = kBizHttpPostParamValue;

            kBizHttpPostParamValue = (BizParameter)value;
            kHasSpecialValues = true;
            
            return result;
        } else if( key == BizDefType.kBizHttpCookieType ) {
            Object result = kBizHttpCookieValue;

            kBizHttpCookieValue = (BizParameter)value;
            kHasSpecialValues = true;
            
            return result;
        } else if( key == BizDefType.kBizHttpPathType ) {
            Object result = kBizHttpPathValue;

            kBizHttpPathValue = (BizParameter)value;
            kHasSpecialValues = true;
            
            return result;
        } else if( key == BizDefType.kBizHttpServerType ) {
            Object result = kBizHttpServerValue;

            kBizHttpServerValue = (BizParameter)value;
            kHasSpecialValues = true;
            
            return result;
        } else if( key == BizDefType.kBizHttpURLType ) {
            Object result = kBizHttpURLValue;

            kBizHttpURLValue = (BizParameter)value;
            kHasSpecialValues = true;
            
            return result;
        } else
        {
            // Any other key lands in the map without a cast; get later casts what it finds back to
            // BizParameter.
            return putInMap(key, value);
        }
    }
    
    private Object putInMap(Object key, Object value)
    {
        return fMap.put(key, value);
    }
    
    
    /**
     * An empty map alone is not enough, because a set holding only dedicated-field values must
     * still report non-empty.
     */
    public boolean isEmpty()
    {
        return fMap.isEmpty() && ( kHasSpecialValues == false );
    }
    
    /**
     * Mirrors put's identity checks, so a type stored in a dedicated field is never looked up in
     * the map and vice versa; a type never set returns null.
     */
    public final IBizParameter get(IBizParameterType type)
    {
        if( type == BizDefType.kBizHttpHeaderType ) {
            return kBizHttpHeaderValue;
        } else if( type == BizDefType.kBizHttpPortType ) {
            return kBizHttpPortValue;
        } else if( type == BizDefType.kBizHttpPostParamType ) {
            return kBizHttpPostParamValue;
        } else if( type == BizDefType.kBizHttpCookieType ) {
            return kBizHttpCookieValue;
        } else if( type == BizDefType.kBizHttpPathType ) {
            return kBizHttpPathValue;
        } else if( type == BizDefType.kBizHttpServerType ) {
            return kBizHttpServerValue;
        } else if( type == BizDefType.kBizHttpURLType ) {
            return kBizHttpURLValue;
        } else {
            return getFromMap(type);
        }
    }
    
    /**
     * A value put into the map that is not a BizParameter throws ClassCastException here.
     */
    private BizParameter getFromMap(IBizParameterType type)
    {
        return (BizParameter)fMap.get(type);
    }
    
    private BizParameter kBizHttpHeaderValue;
    private BizParameter kBizHttpPortValue;
    private BizParameter kBizHttpPostParamValue;
    private BizParameter kBizHttpCookieValue;
    private BizParameter kBizHttpPathValue;
    private BizParameter kBizHttpServerValue;
    private BizParameter kBizHttpURLValue;
    
    /**
     * Set by every dedicated-field put and never cleared, so after one such put isEmpty stays
     * false, even if the value put was null.
     */
    private boolean kHasSpecialValues;
}
