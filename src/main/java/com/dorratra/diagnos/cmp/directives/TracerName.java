/*
 * Wraps a tracer name string that has passed validation as a core Java identifier. Instances come
 * only from getTracerName, which turns an InvalidIdentifierException into a
 * DGInvalidTracerNameException carrying the rejected identifier. Two names are equal when their
 * strings are equal.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.java.ClassFileValidationUtilities;

public final class TracerName{
  private final String fName;

  /**
   * Private so that every instance goes through the validation in getTracerName.
   */
  private TracerName(String name){
    fName = name;
  }

  public String getName(){
    return fName;
  }

  public String toString(){
    return getName();
  }

  public boolean equals(Object obj){
    if(obj instanceof TracerName){
      return getName().equals(((TracerName)obj).getName());
    }
    else{
      return false;
    }
  }

  public int hashCode(){
    return getName().hashCode();
  }


  public static TracerName getTracerName(String name) throws DGInvalidTracerNameException{
    try {
      ClassFileValidationUtilities.validateCoreJavaIdentifier(name);
    }
    catch (InvalidIdentifierException iie) {
      throw new DGInvalidTracerNameException(iie.getIdentifier());
    }
    return new TracerName(name);
  }
}
