/*
 * Applies compiler settings to one modeled class through its mutator. apply runs three stages in
 * order: a preflight that can reject the class, tracer mutations, then mutations produced by
 * transformations. The tracer stage builds a map from each method to the set of tracers that pass
 * the group, class and method filters and the matchers. It aggregates each method's tracers into
 * one mutation and logs tracers that were found more than once. When the class narrows matching to
 * keys, tracers are gathered per key plus the "AllKeys" list instead of from the whole tracer set.
 */
package com.dorratra.diagnos.cmp.directives.apply;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracerAggregator;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.adt.IdentityHashSet;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.INarrowedMatchingClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClassSettingsApplier{
  private final DGCompilerSettings fSettings;
  private final ICompilerLog fLog;
  private final IClassMutator fTargetClassMutator;
  private final IModeledClass fTargetClass;
  /**
   * Null when the target class is not an INarrowedMatchingClass; extractTracers then reads the
   * unkeyed tracer iterator.
   */
  private final String[] fPossibleKeys;
  /**
   * Counts tracers examined, and only while assertions are enabled.
   */
  private int debug_consideredTracers = 0;

  public ClassSettingsApplier(DGCompilerSettings settings, ICompilerLog log, IModeledClass targetClass, IClassMutator targetClassMutator){
    Assertion.wilyAssert(log!=null);
    fSettings = settings;
    fLog = log;
    fTargetClass = targetClass;
    fTargetClassMutator = targetClassMutator;
    if(fTargetClass instanceof INarrowedMatchingClass){
      INarrowedMatchingClass targetClassAsNarrowedClass = (INarrowedMatchingClass)targetClass;
      fPossibleKeys = targetClassAsNarrowedClass.getPossibleKeys();
    }
    else{
      fPossibleKeys = null;
    }
  }

  public void apply() throws DGClassModificationException, IOException {
    preflight();
    applyTracerMutations();
    applyTransformationDrivenMutations();
  }

  private void preflight() throws DGClassModificationException, IOException{
    // The skip check comes first, so a filtered-out class throws DGSetAsSkippedException before it
    // is checked or marked as instrumented.
    checkIfShouldSkipClass(fTargetClass);
    fTargetClassMutator.throwIfAlreadyInstrumented(fTargetClass);
    fTargetClassMutator.markInstrumented(fSettings, fTargetClass);
    fTargetClassMutator.preflight(fSettings, fTargetClass);
  }

  protected void checkIfShouldSkipClass(IModeledClass theClass)
    throws DGSetAsSkippedException {
    if (fSettings.getFilter().shouldSkip(theClass)) {
      throw new DGSetAsSkippedException();
    }
  }

  protected DGCompilerSettings getSettings(){
    return fSettings;
  }

  /**
   * Runs the mutations in array order; the first exception stops the rest.
   */
  public static void executeBatchMutations(IMutation[] mutations)
    throws DGClassModificationException, IOException{
    for(int x=0; x<mutations.length; x++){
      mutations[x].mutate();
    }
  }

  /**
   * Every transformation produces its mutations before any of them runs, so no transformation's
   * changes are applied while another is still generating.
   */
  public void applyTransformationDrivenMutations() throws DGClassModificationException, IOException{
    List allMutationsList = new ArrayList();
    Iterator transformations = fSettings.getTransformationsIterator();
    while(transformations.hasNext()){
      ITransformation transform = (ITransformation)transformations.next();
      IMutation[] newMutations = transform.generateMutations(fSettings, fTargetClass, fTargetClassMutator);
      appendToList(allMutationsList, newMutations);
    }
    Iterator mutations = allMutationsList.iterator();
    while(mutations.hasNext()){
      IMutation mutation = (IMutation)mutations.next();
      mutation.mutate();
    }
  }

  private static void appendToList(List target, Object[] newElements){
    for(int x=0; x<newElements.length; x++){
      target.add(newElements[x]);
    }
  }

  /**
   * Each method maps to a HashSet of tracers. A tracer equal to one already in that set goes to
   * the method's list in the duplicate map instead. Example: adding A and then an equal A2 to
   * method m gives repository {m:{A}} and duplicate {m:[A2]}.
   */
  private void addTracer(IModeledMethod method, MethodTracer tracer, Map repository, Map duplicate){
    Collection tracerList = (Collection)repository.get(method);
    if(tracerList==null){
      tracerList = new HashSet();
      repository.put(method, tracerList);
    }
    if(!tracerList.contains(tracer)){
      tracerList.add(tracer);
    }
    else{
      Collection duplicateList = (Collection)duplicate.get(method);
      if(duplicateList==null){
        duplicateList = new ArrayList();
        duplicate.put(method, duplicateList);
      }
      duplicateList.add(tracer);
    }
  }

  /**
   * Only methods that have bytecode and at least one collected tracer get a mutation. An
   * IOException is logged and then rethrown; a DGClassModificationException passes up without
   * logging.
   */
  private void applyTracerMutations() throws DGClassModificationException, IOException {
    Map duplicate = new HashMap();
    Map repository = extractTracers(duplicate);
    Iterator allMethods = fTargetClass.getAllDeclaredMethods();
while(allMethods.hasNext()){
  IModeledMethod m = (IModeledMethod)allMethods.next();
  if(m.hasBytecode()){
    Collection tracers = (Collection)repository.get(m);
    if(tracers!=null){
      DGAggregateMethodTracer aggregateTracer = MethodTracerAggregator.aggregate(tracers);
      IMutation tracerMutation = aggregateTracer.newMutation(fTargetClassMutator, m);
      try{
        tracerMutation.mutate();
        fLog.ICompilerLog_logMethodTraced(m);
        logDuplicatedTracersForMethod(repository, duplicate, m);
        aggregateTracer.logAggregateMethodTracer(fLog, m);
      }
      catch(IOException e){
        fLog.ICompilerLog_logMessage(e.getMessage());
        throw e;
      }
    }
  }
}
  }

  /**
   * With keys, tracers from every key and then from "AllKeys" all go into one map. A tracer
   * reached twice therefore lands in the duplicate map.
   */
  private Map extractTracers(Map duplicate){
    Map repository = new HashMap();
    if(fPossibleKeys==null){
      Iterator iterator = fSettings.getTracersIterator();
      extractTracersFromIteratorInMap(repository, duplicate, iterator);
    }
    else{
      for(int i=0; i<fPossibleKeys.length; i++){
        Iterator iterator = fSettings.getTracersIterator(fPossibleKeys[i]);
        extractTracersFromIteratorInMap(repository, duplicate, iterator);
      }
      Iterator iterator = fSettings.getTracersIterator("AllKeys");
      extractTracersFromIteratorInMap(repository, duplicate, iterator);
    }
    return repository;
  }

  private void extractTracersFromIteratorInMap(Map repository, Map duplicate, Iterator iterator){
    while(iterator.hasNext()){
      if(Assertion.isEnabled())
        debug_consideredTracers++;
      // Each loop pass consumes exactly one element, because iterateThroughTracers calls next
      // once.
      iterateThroughTracers(repository, duplicate, iterator);
    }
  }

  /**
   * Filters apply in this order: the tracer group for the class, the tracer's class matcher, then
   * for each method the group filter, the settings filter and the method matcher.
   */
  private void iterateThroughTracers(Map repository, Map duplicate, Iterator iterator){
    MethodTracer tracer = (MethodTracer)iterator.next();
    if(!shouldSkipClassForTracerGroup(fLog, fTargetClass, tracer.getTracerGroup())){
      if(tracer.getClassMatcher().IClassMatcher_matches(fTargetClass)){
        IMethodMatcher methodMatcher = tracer.getMethodMatcher();
        Iterator methods = fTargetClass.getAllDeclaredMethods();
        while(methods.hasNext()){
          IModeledMethod method = (IModeledMethod)methods.next();
          if(!shouldSkipMethodInClassForTracerGroup(fLog, fTargetClass, method, tracer.getTracerGroup())){
            if(!shouldSkipMethodForClass(fLog, fTargetClass, method)){
              if(methodMatcher.IMethodMatcher_matches(method)){
                addTracer(method, tracer, repository, duplicate);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Rebuilds the map on every call and throws away the duplicate information.
   */
  public Map getTracersMap(){
    return extractTracers(new HashMap());
  }

  private void logDuplicatedTracersForMethod(Map repository,
                                             Map duplicatedTracersMap,
                                             IModeledMethod method){
    List duplicatedTracers = (List)duplicatedTracersMap.get(method);
    if(duplicatedTracers!=null){
      // Collapses duplicates by identity, so an object listed twice is reported once.
      IdentityHashSet set = new IdentityHashSet();
      for(int i=0; i<duplicatedTracers.size(); i++){
        Object t = duplicatedTracers.get(i);
        set.add(t);
      }
      for(Iterator i=set.iterator(); i.hasNext();){
        MethodTracer t = (MethodTracer)i.next();
        // if we reached here, then more than one tracer is applied to this method.
        Collection appliedTracers = (Collection)repository.get(method);
        for(Iterator k=appliedTracers.iterator(); k.hasNext();){
          MethodTracer original = (MethodTracer)k.next();
          if(original.equals(t)){
            String originalFilename = original.getFileName();
            String duplicateFilename = t.getFileName();
            // A stored tracer without a file name gets a diagnostic line with its class and line
            // instead of the comparison below.
            if(originalFilename==null){
              fLog.ICompilerLog_logMessage("ClassSettingsApplier.logDuplicatedTracersForMethod"+
                              " duplicateFilename="+duplicateFilename+
                              " className="+original.getTracerClass().getContainerAndPackageAndNameString()+
                              " line="+original.getLine());
              break;
            }
            boolean areEquals = originalFilename.equals(duplicateFilename);
            if(!areEquals || (areEquals && original.getLine()!=t.getLine())){
              fLog.ICompilerLog_logMessage("Duplicate tracer found @ "+duplicateFilename+"; line "+t.getLine()+
                              " of tracer @ "+originalFilename+"; line "+original.getLine());
            }
            break;
          }
        }
      }
    }
  }

  private boolean shouldSkipMethodForClass(ICompilerLog log,
                                           IModeledClass targetClass,
                                           IModeledMethod method){
    // The settings-wide filter is applied with false as its third argument.
    return(fSettings.getFilter().shouldSkip(targetClass, method, false));
  }

  /**
   * A null group never skips. A disabled group always skips, without logging. An enabled group
   * skips, with a log naming the flag, only when its own filter rejects the class.
   */
  public static boolean shouldSkipClassForTracerGroup(com.dorratra.diagnos.cmp.log.ICompilerLog log,
                                                      IModeledClass theClass,
                                                      TracerGroup tracerGroup){
    boolean shouldSkip = false;
    if(tracerGroup!=null){
      if(tracerGroup.isEnabled()){
        if(tracerGroup.shouldSkipInstrumentationInClass(theClass)){
          log.ICompilerLog_logSkippedClassForFlag(tracerGroup.getName().getName());
          shouldSkip = true;
        }
      }
      else{
        shouldSkip = true;
      }
    }
    return shouldSkip;
  }
  private boolean shouldSkipMethodInClassForTracerGroup(com.dorratra.diagnos.cmp.log.ICompilerLog log,
                                                        IModeledClass theClass,
                                                        IModeledMethod theMethod,
                                                        TracerGroup tracerGroup){
    return CompilerSettingsUtility.shouldSkipMethodInClassForTracerGroup(log, theClass, theMethod, false, tracerGroup);
  }
}
