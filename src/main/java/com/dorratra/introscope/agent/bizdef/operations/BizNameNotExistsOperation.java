package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

public class BizNameNotExistsOperation implements IBizAction{
	private final String fName = "NAME_NOT_EXISTS_OPERATION"; 
    private IBizOperationType fType;
      
    /**
     * Constructor
     */
    public BizNameNotExistsOperation(IBizOperationType aType) {
        fType = aType;
    }

    /**
     * Value comparisons never match for this operation.
     */
    public boolean matches(BizDefEncapsulatedPattern matcherEncapsulatedPattern, String paramValue, boolean param) {
    	return false;
		
	}
    
	/**
	 * True when the named parameter is absent. Only the undefined-name marker triggers a map
	 * lookup; any other non-null value returns false.
	 */
	public boolean matches(Object parameterValue, BizDefEncapsulatedPattern name, BizDefEncapsulatedPattern pattern,
            CaseSensitiveMap parameterMap, boolean nameEnsitive, boolean valueSensitive) {
        
        // Caution: this method is not supposed to be used as a parameter value operation when either parameter name or value are null
		// if this comparison are done, always true is returned
		if (name == null || parameterMap == null) return true;
        if (parameterValue == null) return true; // the parameter has not arrived
        // This is an identity check against the marker object, so an equal but distinct object
        // does not trigger the lookup.
        if (parameterValue == BizUndefinedOperation.kUndefinedNameCheck) {
            if (name == null || parameterMap == null) return false;
            
            Object retval = parameterMap.get(name, nameEnsitive, valueSensitive);
            return (retval == null);
        }        
        return false;    
    }
    
    /**
    * Returns the type of operation
    */
   public IBizOperationType getType() {
   	return fType;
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
