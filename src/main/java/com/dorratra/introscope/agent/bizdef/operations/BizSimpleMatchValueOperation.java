/*
 * Matches a parameter value against a simple pattern in which '*' switches from exact comparison
 * to regex matching. Without '*', the pattern's plain or lowercase-only form is compared with
 * equals. With '*', the pattern's replaced escaped form, or its lowercase variant, is compiled
 * through getPattern, which caches compiled patterns per thread in sPatterns. One overload takes
 * the value directly; the other resolves it through BizNotEqualOperation.findValue and first
 * rejects values over kMaxValueLength characters.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BizSimpleMatchValueOperation implements IBizAction {
	private final String fName = "SIMPLE_MATCH_VALUE_OPERATION";
	/**
	 * Per-thread map from regex source to compiled Pattern. Each thread gets its own HashMap from
	 * initialValue, so no cache is shared between threads.
	 */
	private static ThreadLocal sPatterns;
	private IBizOperationType fType;
	
	static {
		sPatterns = new ThreadLocal() {
			protected Object initialValue() {
				return new HashMap();
			}
		};
	}
	
	/**
	 * Swaps in a new ThreadLocal, so every thread starts again with an empty cache on its next
	 * getPattern call.
	 */
	private static void reinitializePatternMap() {
		sPatterns = new ThreadLocal() {
			protected Object initialValue() {
				return new HashMap();
			}
		};		
	}
	
	/**
	 * Constructor
	 */
	public BizSimpleMatchValueOperation(IBizOperationType aType) {
		fType = aType;
	}
	
	public boolean matches(BizDefEncapsulatedPattern operationEncapsulatedOperationPattern, String operationParameterValue, boolean sensitive) {
        if ((operationEncapsulatedOperationPattern == null)||(operationParameterValue == null))return false;
		String operationPattern = operationEncapsulatedOperationPattern.getPattern();
		String operationPatternToEvaluate = operationPattern;
		String operationParameterToEvaluate = operationParameterValue;
		if (!sensitive) {
			operationPatternToEvaluate = operationEncapsulatedOperationPattern.getLowercaseOnlyPattern();
			operationParameterToEvaluate = operationParameterToEvaluate.toLowerCase();
		}
		// The '*' test runs on the case-adjusted pattern. Example: pattern "Gold" without '*',
		// value "gold", sensitive false. The lowercased strings are compared, and they match if
		// the lowercase-only form is "gold".
		if (operationPatternToEvaluate.indexOf("*") < 0) {
			if(operationParameterToEvaluate.equals(operationPatternToEvaluate))return true;
			return false;
		}else {
			// Managing special characters
			if (sensitive) {
				operationPatternToEvaluate = operationEncapsulatedOperationPattern.getReplacedEscapedPattern();					
			} else {
				operationPatternToEvaluate = operationEncapsulatedOperationPattern.getLowerCaseReplacedEscapedPattern();
			}
			Pattern patternMatcher = getPattern(operationPatternToEvaluate);
			if (patternMatcher != null) {
				Matcher matcher = patternMatcher.matcher(operationParameterToEvaluate);
				return matcher.matches();
			}			
		}
		return false;
	}
	

    public boolean matches(Object parameterValue, BizDefEncapsulatedPattern name, BizDefEncapsulatedPattern pattern,
            CaseSensitiveMap parameterMap, boolean nameEnsitive, boolean valueSensitive) {
        if (name == null || pattern == null || parameterMap == null) return false;    
        String paramValue = BizNotEqualOperation.findValue(parameterValue, name, parameterMap, nameEnsitive, valueSensitive);
        if (paramValue == null) return false;
		
		// parameter size evaluation
		if (paramValueExceedSize(paramValue)) {
			return false;
		}
		
		String regexPing = null;
		// Here the '*' test runs on the raw pattern, before any case adjustment.
		boolean useRegex = (pattern.getPattern().indexOf("*") >= 0);
		if (useRegex) {
			if (!valueSensitive) {
				regexPing = pattern.getLowerCaseReplacedEscapedPattern();
			} else {
				regexPing = pattern.getReplacedEscapedPattern();
			}
		} else {
			if (!valueSensitive) {
				regexPing = pattern.getLowercaseOnlyPattern();
			} else {
				regexPing = pattern.getPattern();
			}			
		}
		
		
		// Only the pattern side is case-adjusted in this overload. A value resolved from the map
		// through the marker is already lowercased by the map's value views when valueSensitive is
		// false.
		if (!useRegex) {
			if (paramValue.equals(regexPing)) {
                return true;
            }
			return false;
		} else {
			Pattern patternMatcher = getPattern(regexPing);
			if (patternMatcher == null) return false;
			Matcher matcher = patternMatcher.matcher(paramValue);
			boolean retVal = matcher.matches();          
	        return retVal; 
		}
    }

	private String getLowercase(String value) {
		return value.toLowerCase();
	}

	/**
	 * Returns the type of operation
	 */
	public IBizOperationType getType() {
		return fType;
	}
	
	/**
	 * Returns the compiled pattern, cached per thread.
	 */
	private static Pattern getPattern(String pattern) {
		// Returns the cached Pattern for this exact source string, compiling and storing it on a
		// miss. Pattern.compile throws PatternSyntaxException for a malformed source, and the
		// exception propagates to the caller.
		Map map = (HashMap)sPatterns.get();
		Pattern patternResult = (Pattern)map.get(pattern);
		if(patternResult != null){
			return patternResult;
		}
		patternResult = Pattern.compile(pattern);
		map.put(pattern,patternResult);
		return patternResult;		
	}

	/**
	 * Name of the operation.
	 */
	public String toString(){
		return fName;
	}
	
	/**
	 * escapeUnsupportedRegexChars Escapes the regular expression
	 * metacharacters contained in the given text.
	 * 
	 * @param clearText
	 *            the original text which will be transform to a regex form
	 * @return a java regex pattern
	 */
	private static final String escapeUnsupportedRegexChars(String clearText) {
		 // Puts a backslash before each character that requiresUnsupportedEscape accepts and
		 // copies the rest, so '*' survives: "a.b*" becomes "a\.b*".
		 StringBuffer result = new StringBuffer();
		 for(int i = 0;i < clearText.length();i++){
		 char currentChar = clearText.charAt(i);
		 if(requiresUnsupportedEscape(currentChar)){
		 result.append("\\");
		 }
		 result.append(currentChar);
		 }
		 return result.toString();
	}

	
	private static final boolean requiresUnsupportedEscape(char inputCharacter) {
		// Fifteen characters need escaping, and '*' is not among them.
		switch(inputCharacter){
			case '\\':
			case '?':
			case ')':
			case '+':
			case '$':
			case '.':
			case '|':
			case '(':
			case '{':
			case '[':
			case '^':
			case '-':
			case ']':
			case '}':
			case '&':
				return true;
			default:
				return false;
		}
	}

	private static final String replace(String s, String one, String another) {
		if (s != null) {
			// Replaces every non-overlapping occurrence of one, scanning left to right and
			// resuming after each match: replace("a*b*", "*", ".*") gives "a.*b.*". A null input
			// gives the empty string.
			int len = one.length();
			StringBuffer sb = new StringBuffer();
			int found = -1;
			int start = 0;
			while ((found = s.indexOf(one, start)) != -1) {
				sb.append(s.substring(start, found));
				sb.append(another);
				start = found + len;
			}
			sb.append(s.substring(start));
			return sb.toString();
		} else {
			return "";
		}
	}
	

	private static final int kMaxValueLength = 10000;
	private static final boolean paramValueExceedSize(String paramValue) {
		// Only strictly longer values are rejected: 10000 characters pass and 10001 fail. A null
		// value never exceeds the limit.
		if ((paramValue != null)&&(paramValue.length() > kMaxValueLength)) {
			return true;
		}
		return false;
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
