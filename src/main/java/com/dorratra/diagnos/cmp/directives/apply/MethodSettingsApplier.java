/*
 * Decides which tracers of a DGCompilerSettings apply to one method and rewrites that method with
 * them. apply first checks the class filter, the method's bytecode and the matching tracer set,
 * and only then uses the mutator. findTracers walks the tracers by index and asks a per-class
 * cache line about each tracer's group and class match. It passes this object so the line can call
 * back shouldSkipClassForTracerGroup.
 */
package com.dorratra.diagnos.cmp.directives.apply;

import com.dorratra.diagnos.cmp.batch.IMethodSpanningCacheLine;
import com.dorratra.diagnos.cmp.batch.MethodSpanningCache;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracerAggregator;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies the tracers of the settings to one method, as ClassSettingsApplier does for a whole
 * class. Which tracers match the class, and which are skipped by their group, is kept per class
 * in the MethodSpanningCache, so the other methods of the class reuse the answers.
 */
public class MethodSettingsApplier {
  private final DGCompilerSettings fSettings;
  private final ICompilerLog fLog;
  private final MethodSpanningCache fCache;
  private final IModeledMethod fTargetMethod;
  private final IModeledClass fTargetClass;
  private final IMethodMutator fMutator;

  public MethodSettingsApplier(DGCompilerSettings settings, ICompilerLog log, MethodSpanningCache cache, IModeledMethod targetMethod,
    IMethodMutator mutator) {
    fSettings = settings;
    fLog = log;
    fCache = cache;
    fTargetMethod = targetMethod;
    // The owning class is read from the method once, and every class-level check and cache lookup
    // uses it.
    fTargetClass = targetMethod.getModeledClass();
    fMutator = mutator;
  }

  /**
   * Throws DGSetAsSkippedException if the settings skip the class; does nothing for a method
   * without bytecode or one that no tracer matches.
   */
  public void apply() throws DGClassModificationException, IOException {
    // The class-level filter is checked first and ends in an exception; the method-level filter is
    // applied per tracer in findTracers.
    if (fSettings.getFilter().shouldSkip(fTargetClass)) {
      throw new DGSetAsSkippedException();
    }
    // A method without bytecode returns before findTracers, so for it the cache is neither read
    // nor committed.
    if (!fTargetMethod.hasBytecode()) {
      return;
    }
    Set tracers = findTracers();
    if (tracers.isEmpty()) {
      return;
    }
    // Order is: check for earlier instrumentation, mark, preflight, then mutate. All four steps
    // happen only when at least one tracer matched.
    fMutator.throwIfAlreadyInstrumented(fTargetMethod);
    fMutator.markInstrumented(fSettings, fTargetMethod);
    fMutator.preflight(fSettings, fTargetMethod);
    // All matching tracers are merged into one aggregate, so the method gets a single mutation
    // however many tracers matched. The HashSet hands them over in no fixed order.
    DGAggregateMethodTracer aggregateTracer = MethodTracerAggregator.aggregate(tracers);
    aggregateTracer.newMutation(fMutator, fTargetMethod).mutate();
    fLog.ICompilerLog_logMethodTraced(fTargetMethod);
    aggregateTracer.logAggregateMethodTracer(fLog, fTargetMethod);
  }

  /**
   * Called back by the cache line when it has no answer yet for the group.
   */
  public boolean shouldSkipClassForTracerGroup(TracerGroup group) {
    // Delegates to ClassSettingsApplier's static check, so per-method and per-class application
    // decide group skips the same way.
    return ClassSettingsApplier.shouldSkipClassForTracerGroup(fLog, fTargetClass, group);
  }

  /**
   * Every tracer is looked at, so that the cache line is complete when it is committed.
   */
  private Set findTracers() {
    List allTracers = new ArrayList();
    for (java.util.Iterator it = fSettings.getTracersIterator(); it.hasNext(); ) {
      allTracers.add(it.next());
    }
    // Copying the tracers into a list first gives both the count the cache line is sized by and
    // stable indexes. Index i must match the order of getTracersIterator on every call.
    IMethodSpanningCacheLine cacheLine = fCache.getCacheLine(fTargetClass, allTracers.size());
    Set result = new HashSet();
    for (int i = 0; i < allTracers.size(); i++) {
      MethodTracer tracer = (MethodTracer) allTracers.get(i);
      TracerGroup group = tracer.getTracerGroup();
      // Because of ||, when the group skips the class, doesTracerMatchClass is not called for that
      // index.
      if (cacheLine.shouldSkipClassForTracerGroup(group, this, i) || !cacheLine.doesTracerMatchClass(tracer, i)) {
        continue;
      }
      // Method-level skips come after the class-level ones: first the group's own rules, then the
      // global filter.
      if (CompilerSettingsUtility.shouldSkipMethodInClassForTracerGroup(fLog, fTargetClass, fTargetMethod, false, group)
        || fSettings.getFilter().shouldSkip(fTargetClass, fTargetMethod, false)) {
        continue;
      }
      // The tracer's own method matcher decides last. For example, of three tracers where one
      // group skips the class and one matcher rejects the method, the result holds one tracer.
      if (tracer.getMethodMatcher().IMethodMatcher_matches(fTargetMethod)) {
        result.add(tracer);
      }
    }
    // The line is committed after the loop even when nothing matched, so later methods of the same
    // class find it filled.
    fCache.commitCacheLine(fTargetClass, cacheLine);
    return result;
  }
}
