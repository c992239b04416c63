/*
 * Groups a flag name, an enabled state and a class matcher with a set of method-matcher entries,
 * and answers whether a modeled method is matched by any entry. Equality requires the same flag
 * name, the same enabled state and equal class matchers, while hashing uses just the flag name and
 * enabled state; the method-matcher entries take part in neither.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class abstracts a flag name and 
 * an associated ClassMatcher
 *
 */
public class FlagMatcher {
	private String fFlagName;
	private IClassMatcher fClassMatcher;
	/**
	 * Raw set of MethodMatcherInfo entries; adding an entry equal to one already held leaves the
	 * set unchanged, as judged by the entries' own equals and hashCode.
	 */
	private Set /* <MethodMatcherInfo> */ fMethodMatcherInfos = new HashSet();
	private boolean fIsEnabled;
	public FlagMatcher(String flagName,IClassMatcher classMatcher,boolean isEnabled){
		fFlagName = flagName;
		fClassMatcher = classMatcher;
		fIsEnabled = isEnabled;
	}
	public String getFlagName(){
		return fFlagName;
	}
	public IClassMatcher getClassMatcher(){
		return fClassMatcher;
	}
	public void addMethodMatcherInfo( MethodMatcherInfo matcherInfo){
		fMethodMatcherInfos.add(matcherInfo);
	}
	/**
	 * Returns the field itself, so callers that add or remove entries change this matcher.
	 */
	public Set  getMethodMatcherInfo( ){
		return fMethodMatcherInfos;
	}
	/**
	 * Shallow copy: a new set holding the same entry objects, so adding to or removing from the
	 * copy leaves this matcher's set alone.
	 */
	public Set  getClonedMethodMatcherSet( ){
		return (Set)((HashSet)fMethodMatcherInfos).clone();
	}
	public boolean isEnabled(){
		return fIsEnabled;
	}
	/**
	 * A More convenient function to perform method matching
	 * @param modeledMethod the method to match
	 * @return true if any of the method matchers matches the method
	 */
	public boolean matchesMethod(IModeledMethod modeledMethod){
		// Stops at the first matching entry; an empty set yields false.
		Iterator methodMatcherItr = fMethodMatcherInfos.iterator();
		while (methodMatcherItr.hasNext()){
			MethodMatcherInfo methodMatcherInfo = (MethodMatcherInfo)methodMatcherItr.next();
			IMethodMatcher methodMatcher = methodMatcherInfo.getMethodMatcher();
			if (methodMatcher.IMethodMatcher_matches(modeledMethod)){
				return true;
			}
		}
		return false;
	}
	
	public boolean equals(Object obj){
		FlagMatcher other = (FlagMatcher)obj;
		if (! other.getFlagName().equals(fFlagName)) return false ; 
		if (other.isEnabled() != fIsEnabled) return false;
		if (!other.getClassMatcher().equals(fClassMatcher)) return false ;
		return true;
	}
	public String toString(){
		return new StringBuffer()
					.append("Flag Matcher for flag [")
					.append(fFlagName).append("]").append(" is Enabled :")
					.append(fIsEnabled).toString();
	
	}
	public int hashCode(){
		return HashCodeUtils.accumulateHashCode(fFlagName.hashCode(),fIsEnabled);
	}
	
}
