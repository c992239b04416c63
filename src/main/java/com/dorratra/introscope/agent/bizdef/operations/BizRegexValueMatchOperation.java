/*
 * Tests whether a parameter value fully matches a regex pattern. One overload takes the value
 * directly, and the other resolves it through BizNotEqualOperation.findValue. Both then reject
 * values flagged by the inherited paramValueExceedSize. In case-insensitive mode both switch to
 * the lowercase replaced pattern and lowercase the value, then match through the inherited
 * getMatcher.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.regex.Matcher;

public class BizRegexValueMatchOperation extends AbstractRegexOperation implements IBizAction {
	private final String fName = "REGEX_VALUE_OPERATION";
	private IBizOperationType fType;
	
	/**
	 * Constructor
	 */
	public BizRegexValueMatchOperation(IBizOperationType aType) {
		fType = aType;
	}
	
	public boolean matches(BizDefEncapsulatedPattern matcherRegexPingEncapsulatedPattern,String paramValue, boolean sensitive) {
		if ((matcherRegexPingEncapsulatedPattern == null)||(paramValue == null)) {
			return false;
		}
		String theEvaluationValue = paramValue;
		
		// Parameter Value Lenght evaluation
		if (paramValueExceedSize(theEvaluationValue)) {
			return false;
		}
		
		// In case-insensitive mode both sides are lowercased, so the regex needs no (?i) flag.
		// Value "ABC" becomes "abc" and matches if the lowercase replaced pattern is "a.c".
		String regexPing = matcherRegexPingEncapsulatedPattern.getReplacedPattern();
		if (!sensitive) {
			regexPing = matcherRegexPingEncapsulatedPattern.getLowercaseReplacedPattern();
			theEvaluationValue = theEvaluationValue.toLowerCase();
		}
		Matcher patternMatcher = getMatcher(regexPing, theEvaluationValue);
		if (patternMatcher == null) {
			return false;
		}
		// matches() requires the whole value to match, so "a.c" rejects "abcd".
		return patternMatcher.matches();
	}			

	public boolean matches(Object parameterValue, BizDefEncapsulatedPattern name, BizDefEncapsulatedPattern pattern,
            CaseSensitiveMap parameterMap, boolean nameSensitive, boolean valueSensitive) {
        
        // Caution: this method is not supposed to be used as a parameter value operation when either parameter name or value are null
		// if this comparison are done, always false is returned
		if (name == null || pattern == null || parameterMap == null) {
			return false;
		}
        	
        // The value comes from the marker lookup or from the direct argument. Non-String values
        // resolve to null and give false.
        String paramValue = BizNotEqualOperation.findValue(parameterValue, name, parameterMap, nameSensitive, valueSensitive);
    	if (paramValue == null) return false;
		
		// parameter size evaluation
		if (paramValueExceedSize(paramValue)) {
			return false;
		}
		
        String regexPing = pattern.getReplacedPattern();
		if (!valueSensitive) {
			regexPing = pattern.getLowercaseReplacedPattern();
			paramValue = paramValue.toLowerCase();
		}
		Matcher patternMatcher = getMatcher(regexPing, paramValue);
		if (patternMatcher == null) {
			return false;
		}
		return patternMatcher.matches();        
    }
	
	
	
	/**
	 * Returns the type of operation
	 */
	public IBizOperationType getType() {
		return fType;
	}
	
	/**
	 * Name of the operation.
	 */
	public String toString(){
		return fName;
	}
	
	/**
	 * Equality uses only the operation name, so all instances compare equal.
	 */
	public boolean  equals(Object obj) {
		return (this.toString().equals(obj.toString()));
	}
	
	
	public int hashCode() {
		return this.toString().hashCode();
	}	
}
