/*
 * Tests that a parameter value differs from a pattern's literal text, for a value passed in
 * directly or one resolved from a CaseSensitiveMap. findValue is the shared resolver that the
 * regex and simple-match value operations in this package also call. Comparison is plain string
 * equality, and case-insensitive mode compares lowercased forms.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

public class BizNotEqualOperation implements IBizAction{
	private final String fName = "NOT_EQUALS_OPERATION"; 
    private final IBizOperationType fType;
      
    /**
     * Constructor
     */
    public BizNotEqualOperation(IBizOperationType aType) {
        fType = aType;
    }
    
    /**
    * Returns the type of operation
    */
   public IBizOperationType getType() {
   	return fType;
   }
   
	/**
	 * A null pattern gives false, so this overload never reports inequality without a pattern to
	 * compare against.
	 */
	public boolean matches(BizDefEncapsulatedPattern matcherEncapsulatedPattern, String value, boolean sensitive) {
        if (matcherEncapsulatedPattern != null) {
            String operationPatternToEvaluate = matcherEncapsulatedPattern.getPattern();
			if (!sensitive) {
				operationPatternToEvaluate = matcherEncapsulatedPattern.getLowercaseOnlyPattern();
			}
			String operationParameterToEvaluate = value;
			if (!sensitive) {
				operationParameterToEvaluate = operationParameterToEvaluate.toLowerCase(); 
			}       
            // Example: pattern "Gold", value "gold", sensitive false. The value stays "gold", and
            // if the pattern's lowercase-only form is also "gold", the result is false.
            return !(operationPatternToEvaluate.equals(operationParameterToEvaluate));
        } else return false;		
	}
			
    public boolean matches(Object parameterValue, BizDefEncapsulatedPattern name, BizDefEncapsulatedPattern pattern,
            CaseSensitiveMap parameterMap, boolean nameEnsitive, boolean valueSensitive) {
        if (name == null || pattern == null || parameterMap == null) return false;    
        String paramValue = findValue(parameterValue, name, parameterMap, nameEnsitive, valueSensitive);
        // A value that cannot be resolved, including one that is not a String, gives false rather
        // than counting as different.
        if (paramValue == null) return false;
		String operationPatternToEvaluate = pattern.getPattern();
		if (!valueSensitive) {
			operationPatternToEvaluate = pattern.getLowercaseOnlyPattern();
		}
		if (valueSensitive) return (!paramValue.equals(operationPatternToEvaluate));
        else return (!paramValue.toLowerCase().equals(operationPatternToEvaluate));
    }
       
    /**
     * Resolves the parameter value, looking it up in the map when the undefined-name marker is given.
     */
    static String findValue(Object parameterValue, BizDefEncapsulatedPattern name, CaseSensitiveMap parameterMap, boolean nameEnsitive, boolean valueSensitive) {
        // The marker is detected by identity and triggers a lookup by name, so the result reflects
        // the map view chosen by the case flags. Example: marker, both flags true and wrapped
        // {"id" -> {"7","8"}} give "7". A value of any other type, or null, gives null.
        Object aParamValue = parameterValue;
        if (aParamValue != null) {
            if (aParamValue == BizUndefinedOperation.kUndefinedNameCheck) {
                aParamValue = parameterMap.get(name, nameEnsitive, valueSensitive);
            } 
        }
        if (aParamValue == null) return null;
        else {
            if (aParamValue instanceof String[]) return ((String[]) aParamValue)[0];
            else if (aParamValue instanceof String) return aParamValue.toString();
            return null;
        }        
    }
    
    /**
     *  Name of the operation
     */
    public String toString() {
        return fName;
    }
        
    public boolean  equals(Object obj) {
    	if (obj == null) {
    		return false;
    	}
    	return (this.toString().equals(obj.toString()));
    }

    
    public int hashCode() {
        return this.toString().hashCode();
    }    
}
