/*
 * Template base for transformations that turn a modeled class into an array of mutations. A
 * class-wide gate decides whether anything is produced at all. If it passes, an optional class
 * mutation is collected first, then one mutation for each declared method that passes the method
 * test. Subclasses supply the five do* hooks, and the private wrappers only forward to them. The
 * final generateMutations methods fix the call order so that each generator hook runs only after
 * its matching predicate has returned true. The compiler log given to the constructor is kept for
 * subclasses through getLog.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AClassAndEveryMethodTransformation
	implements ITransformation
{
    /**
     * Hooks filled in by subclasses. The first is the gate for both generateMutations overloads,
     * and the method-level overload asks it about the method's owning class.
     */
    protected abstract boolean doShouldProcessClass( DGCompilerSettings settings, IModeledClass targetClass );
    protected abstract boolean doShouldMutateClass( DGCompilerSettings settings, IModeledClass targetClass );
    protected abstract boolean doShouldMutateMethod( DGCompilerSettings settings, IModeledMethod targetMethod );
    protected abstract IMutation doGenerateClassMutation( DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass );
    protected abstract IMutation doGenerateMethodMutation( DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod );

    /**
     * Set once in the constructor and handed to subclasses by getLog, which pass it on to their
     * class-skipping checks.
     */
    private final ICompilerLog fLog;

    protected AClassAndEveryMethodTransformation( ICompilerLog log )
    {
        fLog = log;
    }

    protected final ICompilerLog getLog()
    {
        return fLog;
    }

    /**
     * A false result makes either generateMutations overload return the shared empty array without
     * consulting any other hook.
     */
    private boolean shouldProcessClass( DGCompilerSettings settings, IModeledClass targetClass )
    {
        return doShouldProcessClass( settings, targetClass );
    }

    /**
     * Must return true to generate class mutations.
     */
    private boolean shouldMutateClass( DGCompilerSettings settings, IModeledClass targetClass )
    {
        return doShouldMutateClass( settings, targetClass );
    }

    /**
     * Generates a class mutation. This will not be called unless shouldMutateClass() has
     * returned true.
     */
    private IMutation generateClassMutation( DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass )
    {
        return doGenerateClassMutation( settings, mutator, targetClass );
    }

    /**
     * Must return true to generate method mutation.
     */
    private boolean shouldMutateMethod( DGCompilerSettings settings, IModeledMethod targetMethod )
    {
        return doShouldMutateMethod( settings, targetMethod );
    }

    /**
     * Generates a method mutation. This will not be called unless the corresponding shouldXXX
     * method has returned true.
     */
    private IMutation generateMethodMutation( DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod )
    {
        return doGenerateMethodMutation( settings, mutator, targetMethod );
    }

    /**
     * @see com.dorratra.diagnos.cmp.transform.ITransformation#generateMutations(com.dorratra.diagnos.cmp.directives.DGCompilerSettings, com.dorratra.util.classfile.IModeledClass, com.dorratra.diagnos.cmp.mutate.IClassMutator)
     */
    @SuppressWarnings({"ObjectAllocationInLoop"})
    public final IMutation[] generateMutations( DGCompilerSettings settings, IModeledClass targetClass, IClassMutator mutator )
    {
        // Results come in a fixed order: the class mutation, if any, then method mutations in the
        // order getAllDeclaredMethods yields them. For example, a class that passes
        // shouldMutateClass and has three declared methods, two of which pass shouldMutateMethod,
        // gives an array of length three.
        final IMutation[] mutations;
        if (shouldProcessClass( settings, targetClass ))
	        {
            final List mutationList = new ArrayList();

            // The class mutation is independent of the method loop below, so methods are still
            // visited when this returns false.
            if (shouldMutateClass( settings, targetClass ))
                {
                final IMutation mutation = generateClassMutation( settings, mutator, targetClass );
                mutationList.add( mutation );
                }

            // Each declared method is offered to shouldMutateMethod in turn, and each element is
            // cast to IModeledMethod, so the iterator must yield only modeled methods.
            Iterator fieldsIterator = targetClass.getAllDeclaredMethods();
            while (fieldsIterator.hasNext())
                {
                final IModeledMethod method = (IModeledMethod)fieldsIterator.next();
                if (shouldMutateMethod( settings, method ))
                    {
                    final IMutation mutation = generateMethodMutation( settings, mutator, method );
                    mutationList.add( mutation );
                    }
                }

            // When the list is empty, toArray returns the shared zero-length array itself,
            // matching the skipped-class branch. Otherwise it returns a new IMutation array sized
            // to the list.
            mutations = (IMutation[])mutationList.toArray( IMutation.kZeroLengthArray );
	        }
        else
            mutations = IMutation.kZeroLengthArray;
        return mutations;
    }

    /**
     * @see com.dorratra.diagnos.cmp.transform.ITransformation#generateMutations(com.dorratra.diagnos.cmp.directives.DGCompilerSettings, com.dorratra.util.classfile.IModeledMethod, com.dorratra.diagnos.cmp.mutate.IMethodMutator)
     */
    @SuppressWarnings({"ObjectAllocationInLoop"})
    public final IMutation[] generateMutations( DGCompilerSettings settings, IModeledMethod targetMethod, IMethodMutator mutator )
    {
        // In this method-level variant the gate is checked against the method's owning class, the
        // class hooks are never called, and at most one mutation is produced.
        final IMutation[] mutations;
        if (shouldProcessClass( settings, targetMethod.getModeledClass() ))
            {
            final List mutationList = new ArrayList();

            Assertion.wilyAssert( false );

            if (shouldMutateMethod( settings, targetMethod ))
                {
                final IMutation mutation = generateMethodMutation( settings, mutator, targetMethod );
                mutationList.add( mutation );
                }

            // Zero or one element, converted the same way as in the class-level overload.
            mutations = (IMutation[])mutationList.toArray( IMutation.kZeroLengthArray );
            }
        else
            mutations = IMutation.kZeroLengthArray;
        return mutations;
    }
}
