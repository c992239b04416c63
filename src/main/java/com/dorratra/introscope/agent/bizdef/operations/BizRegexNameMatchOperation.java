/*
 * Finds parameters whose names fully match a regex and returns their values. The regex is the
 * pattern's replaced form, prefixed with (?i) when names ignore case. It is compiled by the
 * inherited getPattern and passed to CaseSensitiveMap's four-argument get, which applies it to
 * every key of the chosen view.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.List;
import java.util.regex.Pattern;

public class BizRegexNameMatchOperation extends AbstractRegexOperation implements IBizNameType {
	
	private final String fName = "REGEX_NAME_OPERATION"; 
    private IBizOperationType fType;
      
    /**
     * Constructor
     */
    public BizRegexNameMatchOperation(IBizOperationType aType) {
        fType = aType;
    }
    
    
    public List matches(BizDefEncapsulatedPattern nameOperatorEncapsulatedPattern, CaseSensitiveMap parameterMap, boolean nameEnsitive, boolean valueSensitive) {
        if (nameOperatorEncapsulatedPattern == null || parameterMap == null) return null;
        
        // When name matching is case-insensitive, the pattern is evaluated case-insensitively,
        // because it is matched against the lowercased keys.
        String nameOperatorPattern = nameOperatorEncapsulatedPattern.getReplacedPattern();
		String nameOperatorPatternToEvaluate = nameOperatorPattern;
		if (!nameEnsitive) {
			// The (?i) inline flag makes java.util.regex ignore ASCII case for the whole
			// expression, so "UserId" matches the lowercased key "userid".
			nameOperatorPatternToEvaluate = "(?i)" + nameOperatorPattern;
		}
    	Pattern patternMatcher = getPattern(nameOperatorPatternToEvaluate);
        // A null compiled pattern gives null, the same as no matching key.
        if (patternMatcher == null) return null;
        List matchedKeys = parameterMap.get(nameOperatorEncapsulatedPattern, nameEnsitive, valueSensitive, patternMatcher);
        if (matchedKeys != null) {
            return matchedKeys;
        }
        return null;        
    }    
    
    /**
    * Returns the type of operation
    */
   public IBizOperationType getType() {
   	return fType;
   }
   
   
   /**
    * Equality uses only the operation name, so every instance equals every other regardless of
    * fType.
    */
   public boolean  equals(Object obj) {
   	return (this.toString().equals(obj.toString()));
   }

    
   public int hashCode() {
       return this.toString().hashCode();
   }
   
   /**
    * Name of the operation.
    */
   public String toString(){
   	return fName;
   }
   	
}
