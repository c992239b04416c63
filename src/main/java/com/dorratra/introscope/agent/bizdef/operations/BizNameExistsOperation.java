/*
 * Checks that a named parameter exists by looking the name up through CaseSensitiveMap's
 * three-argument get with the caller's case flags. Any value found is wrapped in a one-element
 * list. Equality and hash code come from the fixed operation name, so all instances are
 * interchangeable as map keys or set members.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.ArrayList;
import java.util.List;

public class BizNameExistsOperation implements IBizNameType{
	private final String fName = "LITERAL_NAME_OPERATION"; 
    private IBizOperationType fType;
      
    /**
     * Constructor
     */
    public BizNameExistsOperation(IBizOperationType aType) {
        fType = aType;
    }
    
    public List matches(BizDefEncapsulatedPattern name, CaseSensitiveMap parameterMap,  boolean nameEnsitive, boolean valueSensitive) {
        
    	// Missing inputs give null, the same result as an absent name.
    	if (name == null || parameterMap == null) return null;
        
        Object retval = parameterMap.get(name, nameEnsitive, valueSensitive);
        if (retval != null) {
            ArrayList matchedKey = new ArrayList(1);
            matchedKey.add(retval);
            return matchedKey;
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
    *  Name of the operation
    */
   public String toString() {
       return fName;
   }
   
      
   public boolean  equals(Object obj) {
   	if (obj == null) {
   		return false;
   	}
   	// Any object whose toString returns the same name counts as equal.
   	return (this.toString().equals(obj.toString()));
   }


   public int hashCode() {
       return this.toString().hashCode();
   }
  
}
