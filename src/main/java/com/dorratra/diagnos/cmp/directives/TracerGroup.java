/*
 * Holds one tracer group's settings and answers skip questions for classes and methods. It keeps a
 * flag name, enabled, locked-disabled and changeable switches, a class matcher and a modification
 * filter. The three shouldSkip methods hand the class, method or pair straight to that filter.
 * Equality compares the name, the enabled switch, the matcher and the filter, but not the locked
 * or changeable switches. The hash uses only the name, so equal groups always hash alike.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class TracerGroup{
  private final FlagName fFlagName;
  private final boolean fEnabled;
  private final boolean fStaticChangeable;
  private final boolean fLockedDisabled;
  private final IClassMatcher fClassMatcher;
  private final ClassModificationFilter fFilter;

  public TracerGroup(FlagName flagName, boolean enabled, boolean lockedDisabled, boolean changeable, IClassMatcher classMatcher, ClassModificationFilter filter){
    fFlagName = flagName;
    fEnabled = enabled;
    fLockedDisabled = lockedDisabled;
    fStaticChangeable = changeable;
    // The group keeps the matcher returned by IClassMatcher_generateImmutableMatcher, not the
    // argument itself.
    fClassMatcher = classMatcher.IClassMatcher_generateImmutableMatcher();
    fFilter = filter;
  }

  public TracerGroup(FlagName flagName, boolean enabled, boolean lockedDisabled, IClassMatcher classMatcher, ClassModificationFilter filter){
    // Groups built with this constructor are always changeable.
    this(flagName, enabled, lockedDisabled, true ,classMatcher, filter);
  }

  public FlagName getName(){
    return fFlagName;
  }

  public boolean isEnabled(){
    return fEnabled;
  }

  public boolean isLockedDisabled(){
    return fLockedDisabled;
  }

  public boolean isChangeable() {
    return fStaticChangeable;
  }

  public IClassMatcher getClassMatcher() {
    return fClassMatcher;
  }
  public boolean shouldSkipInstrumentationInClass(IModeledClass theClass) {
    return fFilter.shouldSkip(theClass);
  }
  public boolean shouldSkipInstrumentationInClassForMethod(IModeledClass theClass, IModeledMethod theMethod) {
    return fFilter.shouldSkip(theClass, theMethod);
  }
  public boolean shouldSkipFlaggedMethod(IModeledMethod theMethod) {
    return fFilter.shouldSkip(theMethod);
  }
  public ClassModificationFilter getClassFilter(){
    return fFilter;
  }

  public String toString() {
    return fFlagName.toString();
  }

 public boolean equals(Object obj){
    if(this==obj){
      return true;
    }
    else if(obj instanceof TracerGroup){
      TracerGroup tracerGroup = (TracerGroup)obj;
      return (fFlagName.equals(tracerGroup.fFlagName)
                                && fEnabled == tracerGroup.fEnabled
                                && fClassMatcher.equals(tracerGroup.fClassMatcher)
                                && fFilter.equals(tracerGroup.fFilter));
    }
    else{
      return false;
    }
  }

  public int hashCode(){
    return fFlagName.hashCode();
  }

}
