/*
 * Requests one class-level mutation that swaps a source static field for a replacement static
 * field, both given as fully qualified names. The only filter is the tracer-group skip check.
 * There is no test for whether the class refers to the source field, and no method-level hook. The
 * class mutator receives this object and reads both field names through its getters.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticFieldTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IModeledClass;

public final class SubstituteStaticFieldTransformation
extends AClassTransformation
{
  /**
   * Null when built with the three-argument constructor; whatever ClassSettingsApplier does with a
   * null group then decides which classes are skipped.
   */
  private final TracerGroup fTracerGroup;
  private final FullyQualifiedFieldName fSourceField;
  private final FullyQualifiedFieldName fReplacementField;

  public SubstituteStaticFieldTransformation(final ICompilerLog aLog, final FullyQualifiedFieldName aSourceField, final FullyQualifiedFieldName aReplacementField)
  {
    this(aLog, null, aSourceField, aReplacementField);
  }

  public SubstituteStaticFieldTransformation(final ICompilerLog aLog, final TracerGroup aTracerGroup, final FullyQualifiedFieldName aSourceField, final FullyQualifiedFieldName aReplacementField)
  {
    super(aLog);
    fTracerGroup = aTracerGroup;
    fSourceField = aSourceField;
    fReplacementField = aReplacementField;
  }

  public TracerGroup getTracerGroup()
  {
    return fTracerGroup;
  }

  public FullyQualifiedFieldName getSourceField()
  {
    return fSourceField;
  }

  public FullyQualifiedFieldName getReplacementField()
  {
    return fReplacementField;
  }

  protected boolean doShouldProcessClass(final DGCompilerSettings settings, final IModeledClass targetClass)
  {
    // Unlike the method-result transformations, this never consults the group's class matcher; the
    // skip check is the whole test.
    return !ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup());
  }

  protected boolean doShouldMutateClass(final DGCompilerSettings settings, final IModeledClass targetClass)
  {
    // Every class that is processed gets the mutation, including classes that never touch the
    // source field.
    return true;
  }

  protected IMutation doGenerateClassMutation(final DGCompilerSettings settings, final IClassMutator mutator, final IModeledClass targetClass)
  {
    return mutator.newSubstituteStaticFieldClassMutation(settings, targetClass, this);
  }

  public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
  {
    // Rebuilds the builder from the tracer group's builder and the same two field names, so a
    // round trip keeps the source and replacement fields.
    return new SubstituteStaticFieldTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()), getSourceField(), getReplacementField());
  }
}
