/*
 * An immutable key made of an ordered array of objects. Two candidates are equal when their arrays
 * hold equal elements in the same order. Null elements are replaced by one shared placeholder, so
 * nulls compare and hash the same way every time. getMetricEnabledCandidateFromCandidate builds a
 * new candidate with a metric name in front, which getMetric later reads back.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.util.HashCodeUtils;

import java.util.Arrays;

public class AUniqueCandidate implements IAppMapDecisionSupportBean.IUniqueCandidate {
    
    private final Object[] fArray;
    private final boolean fHasMetric;
    
    private static class NullObject {
        
    }
    /**
     * One shared placeholder instance, so every null slot in every candidate is equal to every
     * other and hashes the same.
     */
    private static final NullObject kNullObject = new NullObject();
    
    private AUniqueCandidate(Object[] array, boolean hasMetric) {
        // The caller's array is stored and its null slots are overwritten in place. An array
        // passed to getInstance(Object[]) is therefore changed.
        fArray = array;
        fHasMetric = hasMetric; 
        //replace nulls with a placeholder object
        for(int i = 0; i < array.length; i++) {
            if (fArray[i] == null) {
                fArray[i] = kNullObject;
            }
        }
    }
    
    public static AUniqueCandidate getInstance(Object[] array) {
        AUniqueCandidate result = new AUniqueCandidate(array, false);
        return result;
    }
    public static AUniqueCandidate getInstance(Object first) {
        AUniqueCandidate result = new AUniqueCandidate(new Object[] {first}, false);
        return result;
    }
    public static AUniqueCandidate getInstance(Object first, Object second) {
        AUniqueCandidate result = new AUniqueCandidate(new Object[] {first, second}, false);
        return result;
    }
    public static AUniqueCandidate getInstance(Object first, Object second, Object third) {
        AUniqueCandidate result = new AUniqueCandidate(new Object[] {first, second, third}, false);
        return result;
    }
    public static AUniqueCandidate getInstance(Object first, Object second, Object third, Object fourth) {
        AUniqueCandidate result = new AUniqueCandidate(new Object[] {first, second, third, fourth}, false);
        return result;
    }
    public static AUniqueCandidate getInstance(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        AUniqueCandidate result = new AUniqueCandidate(new Object[] {first, second, third, fourth, fifth, sixth}, false);
        return result;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AUniqueCandidate)) {
            return false;
        }
        
        AUniqueCandidate other = (AUniqueCandidate) obj;
        
        // fHasMetric is not compared. A metric-enabled candidate for "m" over (a) equals
        // getInstance("m", a).
        return Arrays.equals(fArray, other.fArray);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Starts from 17 and folds in each element in order through HashCodeUtils, so equal arrays
        // give equal hashes.
        int result = 17;
        for(int i = 0; i < fArray.length; i++) {
            result =  HashCodeUtils.unsafeAccumulateHashCode(result, fArray[i]);
        }
        
        return result;
    }

    public IAppMapDecisionSupportBean.IUniqueCandidate getMetricEnabledCandidateFromCandidate(String metric) {
        // The new array is one slot longer and places the metric in front: (a, b) with metric "m"
        // becomes ("m", a, b). This candidate's own array is not changed.
        Object[] newArray = new Object[fArray.length + 1];
        System.arraycopy(fArray, 0, newArray, 1, fArray.length);
        newArray[0] = metric;
        
        return new AUniqueCandidate(newArray, true);
    }

    public String getMetric() {
        if (fHasMetric) {
            // Slot 0 holds the metric only for candidates built by
            // getMetricEnabledCandidateFromCandidate.
            return fArray[0].toString();
        }
        return null;
    }

}
