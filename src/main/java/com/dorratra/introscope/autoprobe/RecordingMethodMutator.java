/*
 * Implements the method mutator interface without changing any bytecode. Every factory method
 * returns one shared no-op mutation. The four tracer factories also record a TracerEncoding built
 * from the tracer's parameter, which a caller can read back through getTracerEncoding. The field
 * keeps only the encoding from the most recent tracer call. The check and marking hooks are empty,
 * so they never throw.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

class RecordingMethodMutator implements IMethodMutator
{
   /**
    * Returns null until one of the tracer factory methods has run. After that it returns the
    * encoding from the latest such call, because each call replaces the previous value.
    */
   public TracerEncoding
   getTracerEncoding()
   {
      return(fTracerEncoding);
   }

   
   /**
    * One shared instance whose mutate does nothing. It is returned by every factory, so running
    * any mutation from this class leaves the method unchanged.
    */
   static final private IMutation kEmptyMutation = new IMutation()
   {
      public void mutate() throws DGClassModificationException,IOException{}
   };

   public IMutation
    newAggregateMethodTracerMutation(
    IModeledMethod           targetMethod, 
    DGAggregateMethodTracer  tracer,
    IClassName               tracerLoadingClass)
   {
      // Plain aggregate tracers use the one-argument encoding. The all-parameter variants below
      // pass true as a second argument instead.
      fTracerEncoding = new TracerEncoding(tracer.getTracerParameter());
      return(kEmptyMutation);
   }
   
   public IMutation
    newAggregateAllParameterMethodTracerMutation(
    IModeledMethod                 targetMethod, 
    DGAggregateAllParameterMethodTracer  tracer,
    IClassName                     tracerLoadingClass)
   {
      // Same as the plain tracer case, except the encoding is built with the extra true flag. The
      // target method and loading class are ignored.
      fTracerEncoding = new TracerEncoding(tracer.getTracerParameter(), true);
      return(kEmptyMutation);
   }
   
   /**
    * Does nothing, so no instrumented marker is ever written.
    */
   public void
    markInstrumented(
    DGCompilerSettings       settings,
    IModeledMethod           targetMethod)
   throws DGClassModificationException, java.io.IOException
   {
   }

   /**
    * The factories for non-tracer transformations leave fTracerEncoding alone and only hand back
    * the no-op mutation.
    */
   public IMutation
    newAgentInitializationMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    AgentInitializationTransformation  transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newAggregateAllParameterConstructorMethodTracerMutation(
    IModeledMethod                           targetMethod,
    DGAggregateAllParameterMethodTracer  tracer,
    IClassName                               tracerLoadingClass)
   {
      // The constructor variants record their encoding exactly as the method variants do, so
      // methods and constructors cannot be told apart afterwards.
      fTracerEncoding = new TracerEncoding(tracer.getTracerParameter(), true);
      return(kEmptyMutation);
   }
   
   public IMutation
    newAggregateConstructorMethodTracerMutation(
    IModeledMethod                           targetMethod, 
    DGAggregateMethodTracer  tracer,
    IClassName               tracerLoadingClass)
   {
      // Overwrites any encoding recorded earlier, just like the other tracer factories.
      fTracerEncoding = new TracerEncoding(tracer.getTracerParameter());
      return(kEmptyMutation);
   }
   
   public IMutation
    newCatchExceptionMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    CatchExceptionTransformation       transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newNoticeConstructorCompletionMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    NoticeConstructorCompletionTransformation transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newNoticeFieldAssignmentMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    NoticeFieldAssignmentTransformation transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newNoticeObjectCreationMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    NoticeObjectCreationTransformation transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newSubstituteClassMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    SubstituteClassTransformation      transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newSubstituteObjRefResultMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    SubstituteObjRefResultTransformation transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newSubstituteResultByNamedProxyMethodMutation(
    DGCompilerSettings                            settings,
    IModeledMethod                                targetMethod, 
    SubstituteResultByNamedProxyTransformation    transform)
   {
      return(kEmptyMutation);
   }

   public IMutation
    newThrowExceptionMethodMutation(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod, 
    ThrowExceptionTransformation       transform)
   {
      return(kEmptyMutation);
   }

   /**
    * Empty, so no method is ever rejected during preflight.
    */
   public void
    preflight(
    DGCompilerSettings                 settings,
    IModeledMethod                     targetMethod)
   throws DGClassModificationException, java.io.IOException
   {
   }
   
   /**
    * Never throws, so a method that is already instrumented is handled the same as a fresh one.
    */
   public void
    throwIfAlreadyInstrumented(
    IModeledMethod  targetMethod)
   throws DGAlreadyInstrumentedException
   {
   }

   
   /**
    * Written by the four tracer factory methods and read by getTracerEncoding. It stays null if no
    * tracer factory is called.
    */
   private TracerEncoding fTracerEncoding;
}
