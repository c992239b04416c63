package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;

import java.lang.reflect.Method;

/**
 * Wraps an object and compares it with another wrapped object.
 * The comparison relies on the results of the public getter methods of the
 * wrapped objects.
 */
public class EqualsProxy {
	private Object delegate;
	private static final String kGetter = "get"; //$NON-NLS-1$
	private static final Object[] kEmptyObjArray = new Object[]{};
	
	public EqualsProxy(Object delegate){
		this.delegate= delegate;
	}
	public Object getDelegate(){
		return delegate;
	}
	
	/**
	 * Two proxies are equal when their delegates have the same class name and every public method
	 * whose name starts with "get" returns equal results on both. A getter that throws is reported
	 * and skipped, not counted as a difference.
	 */
	public boolean equals(Object obj) {
	    Object other = ((EqualsProxy)obj).getDelegate() ;
	    //If the object are not the same class
	   if (!delegate.getClass().getName().equals(other.getClass().getName())) return false;
	    else {
	        // getMethods also returns inherited public methods such as getClass, so their results
	        // take part in the comparison.
	        Method [] myMethods = delegate.getClass().getMethods();
	        for (int i =0;i<myMethods.length;i++){
	            Method myMethod = myMethods[i];
	            if (myMethod.getName().startsWith(kGetter)){
	                try {
	                    // The method is looked up again on the other object because the two
	                    // classes match by name only and may be distinct Class objects.
	                    Method otherMethod = other.getClass().getMethod(myMethod.getName(),myMethod.getParameterTypes());
	                    // Called with no arguments, so a "get" method that takes parameters throws
	                    // and the catch below skips it.
	                    Object myResult = myMethod.invoke(delegate,kEmptyObjArray );
	                    Object otherResult = otherMethod.invoke(other,kEmptyObjArray) ;
	                    if (myResult == null || otherResult == null) {
	                        if (myResult != otherResult) return false;
	                    } else
	                    //Method matchers are compared by their class only
	                    if (myResult instanceof IMethodMatcher){
	                        // Method matcher results count as equal when their class names match,
	                        // whatever their state.
	                        if (!isMethodMatcherEqual((IMethodMatcher)myResult,(IMethodMatcher)otherResult)) return false ;   
	                                                
	                    } else if (!myResult.equals(otherResult)) return false;
	                }catch (Exception e){
	                    e.printStackTrace();
	                }
	            }
	        }
	        
	    }
	    return true;
	}

    /**
     * This is kludge to see if two instances of IMethodMatcher are equal:
     * they are considered equal when they are of the same class.
     */
    private boolean isMethodMatcherEqual(IMethodMatcher myMethodMatcher ,
            IMethodMatcher otherMethodMatcher ) {
        if (myMethodMatcher.getClass().getName().equals(otherMethodMatcher.getClass().getName())){
            return true;
        }
        return false;
    }

}
