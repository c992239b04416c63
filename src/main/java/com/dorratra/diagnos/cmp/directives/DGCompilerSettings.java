package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.transform.ITracerGroupTransformation;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.isengard.messageprimitives.MethodNotFoundError;
import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is an immutable class which contains the finalized settings for a DG compiler.  These
 * settings should not be modified once they are created, and are available to parts of the compiler
 * as a means of vending settings.
 *
 */
public final class DGCompilerSettings
{

	/**
	 * Shared empty list whose iterator is returned for unknown flag names, so callers of
	 * getTracersIterator(String) never get null.
	 */
	private final List kEmptyTracerList = new ArrayList();
	
	/**
	 * Our mastering compiler personality.
	 */
	private final ICompilerPersonality fPersonality;
	
	/**
	 * Compiler filter
	 */
	private final ClassModificationFilter fFilter;
	
	/**
	 * Instrumentation info
	 */
	private final String fInstrumentationInfo;
	
	/**
	 * Minimum offset for jump widening
	 */
	private final int fMinOffsetForJumpWidening;
	
	/**
	 * Transformation list
	 */
	private final ITransformation[] fTransformations;

	/**
	 * Provided method tracer array.
	 */
	private final MethodTracer[] fTracers;
	
	/**
	 * Provides a map of flag name -> List of MethodTracers for all tracers with matching flag names.
	 */
	private final Map fTracersMap;
	
	/**
	 * Tracer class
	 */
	private final IClassName fTraceClassName;
	
	/**
	 * Map each declared Group Name For Flag to its corresponding Tracer Groups.
	 */
	private final Map fGroupMap;
	
	/**
	 * Provide a constructor that creates a DG compiler settings based on the given
	 * argument list.
	 * 
	 * @param personality the compiler personality
	 * @param filter the compiler filter
	 * @param instrumentationInfo the instrumentation info
	 * @param minOffsetForJumpWidening the minimum offset for jump widening
	 * @param transformations the current transformations
	 * @param tracers the method tracers
	 * @param tracersMap the tracers keyed by flag name
	 * @param traceClassName the trace class
	 * @param groupMap the tracer groups keyed by flag name
	 */
	public DGCompilerSettings(final ICompilerPersonality personality, final ClassModificationFilter filter, final String instrumentationInfo, 
			final int minOffsetForJumpWidening,
			final ITransformation[] transformations, final MethodTracer[] tracers, Map tracersMap, IClassName traceClassName, Map groupMap)
	{
		// Arrays and maps are kept as given, with no copy, so later changes by the caller to them
		// are seen through these settings.
		fPersonality = personality;
		fFilter = filter;
		fInstrumentationInfo = instrumentationInfo;
		fMinOffsetForJumpWidening = minOffsetForJumpWidening;
		fTransformations = transformations;

		fTracers = tracers;
		
		fTracersMap = tracersMap;
	
		fTraceClassName = traceClassName;
	
		fGroupMap = groupMap;
	}
	
	/**
	 * Accessor for the current personality
	 */
	public ICompilerPersonality getPersonality()
	{
		return fPersonality;
	}

	/**
	 * Retrieves the class modification filter as set by these settings.
	 * 
	 * @return the filter
	 */
	public ClassModificationFilter getFilter()
	{
		return fFilter;
	}

	/**
	 * @return Returns the instrumentation info string.
	 */
	public String getInstrumentationInfo()
	{
		return fInstrumentationInfo;
	}

	/**
	 * @return Returns the minimum offset at which jump instructions should
	 *         be widened.
	 */
	public int getMinOffsetForJumpWidening()
	{
		return fMinOffsetForJumpWidening;
	}
	
	/**
	 * Provides the trace class information for these settings.
	 * 
	 * @return The trace class to use.
	 */
	public IClassName getInstrumentationTraceClass()
	{
		return fTraceClassName;
	}
	
	/**
	 * A convenient way to retreive the Method Tracers that were
	 * configured in the settings' build process.
	 * 
	 * @return Iterator of MethodTracers.
	 * @see <code>java.util.List#iterator()</code>
	 */
	public Iterator getTracersIterator()
	{
		// Fixed-size view of the array: the iterator's remove throws
		// UnsupportedOperationException, so callers cannot change fTracers through it.
		return Arrays.asList(fTracers).iterator();
	}
	
	/**
	 * A convenient way to retreive the Method Tracers that were
	 * configured in the settings' build process and which are associated
	 * with the specified flag.
	 * 
	 * @param flagName the flag name
	 * @return Iterator of MethodTracers.
	 * @see <code>java.util.List#iterator()</code>
	 */
	public Iterator getTracersIterator(String flagName)
	{
		// A flag name with no entry yields an empty iterator, not null.
		final List tracersByFlagName =  (List) fTracersMap.get(flagName);
		if (tracersByFlagName == null)
		{
			return kEmptyTracerList.iterator();
		}
		else
		{
			return tracersByFlagName.iterator();
		}
	}

	/**
	 * Returns the number of tracers that make up these compiler settings.
	 * 
	 * @return Number of tracers within these compiler settings.
	 */
	public int getTracersCount()
	{
		return fTracers.length; 
	}
	
	/**
	 * Provides an iterator over all the transformations associated with these settings.  The
	 * iterator returns ITransformation objects and does not have a remove operation, so
	 * the user cannot directly manipulate the transformations.
	 * 
	 * @return The iterator for the transformations.
	 */
	public Iterator getTransformationsIterator()
	{
		// Fixed-size view: remove on this iterator throws UnsupportedOperationException.
		return Arrays.asList(fTransformations).iterator();
	}
	
	/**
	 * Iterates over the transformations list and picks out the class structure altering
	 * transformations.  Returns these transformations in a new List object.  Objects in
	 * the returned list are the transformations themselves.
	 * 
	 * @return The transforms that are class structure altering.
	 */
	private List getClassStructureAlteringTransformations()
	{
		List classStructureAlteringTransforms;
		ITransformation t;
		
		classStructureAlteringTransforms = new ArrayList();
		// Keeps the order of fTransformations, so the lists compared on reload follow the
		// configured order.
		for(int i = 0; i < fTransformations.length; i++)
		{
			t = fTransformations[i];
			if(t.isClassStructureAltering()) classStructureAlteringTransforms.add(t);
		}
		
		return classStructureAlteringTransforms;
	}
	
	/**
	 * Called when we decide to re-initialize our settings and we need to check to make sure
	 * we're OK with attempting to do so.  If the class structure altering transformations
	 * or the global class modification filter have changed, the user is informed and the
	 * reload is refused.
	 * 
	 * @param feedback the channel to log messages to
	 * @param string the string localizer
	 * @param activeSettings the settings currently in use
	 * @return these settings, if the reload is supported
	 * @throws UnsupportedDGCompilerSettingModificationException if the change from 'active' to 'reloaded' 
	 * is not supported
	 */
	public DGCompilerSettings validateReloadedSettings(IModuleFeedbackChannel feedback, IStringLocalizer string,
			DGCompilerSettings activeSettings)
			throws UnsupportedDGCompilerSettingModificationException
	{
		List reloadedClassReplacements, activeClassReplacements;
		boolean resetSettings, resetFilter;
		ClassModificationFilter reloadedGlobalFilter, activeGlobalFilter;
		
		// Compare the class structure altering transformations of the active and the
		// reloaded settings.
		activeClassReplacements = activeSettings.getClassStructureAlteringTransformations();
		reloadedClassReplacements = this.getClassStructureAlteringTransformations();
		// Any difference between the active and reloaded class structure altering transformations
		// refuses the reload. Equivalence is as defined by CollectionEquivalenceCheckers.
		resetSettings = !CollectionEquivalenceCheckers.listsAreEquivalent(activeClassReplacements, reloadedClassReplacements);

		// If they changed, inform the user and refuse the reload
		if (resetSettings)
		{
            String subClassReplacementChangeInfo = string.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_SubstituteClass_Instrumentation_Change_Info");
            feedback.info(subClassReplacementChangeInfo);
			// Thrown before the filter checks, so a transformation change reports only this one
			// message.
			throw new UnsupportedDGCompilerSettingModificationException();
		}
		
		// Now check the global class modification filters
		
		reloadedGlobalFilter = this.fFilter;
		activeGlobalFilter = activeSettings.fFilter;
		// Every filter part below is checked and reported before throwing, so one reload logs all
		// changed parts, not just the first.
		resetFilter = false;
		
		if(!activeGlobalFilter.getSkipClasses().equals(reloadedGlobalFilter.getSkipClasses()))
		{
			feedback.info(string.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Class_Skip_Instrumentation_Change_Info"));
			resetFilter = true;
		}
		
		if(!activeGlobalFilter.getSkipPackages().equals(reloadedGlobalFilter.getSkipPackages()))
		{
			feedback.info(string.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Package_Skip_Instrumentation_Change_Info"));
			resetFilter = true;
		}
		
		if(!activeGlobalFilter.getSkipPackagePrefixes().equals(reloadedGlobalFilter.getSkipPackagePrefixes()))
		{
			feedback.info(string.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Package_Prefix_Skip_Instrumentation_Change_Info"));
			resetFilter = true;
		}
		
		if(!activeGlobalFilter.getSkipMethods().equals(reloadedGlobalFilter.getSkipMethods()))
		{
			feedback.info(string.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Method_Skip_Instrumentation_Change_Info"));
			resetFilter = true;
		}
		
		if(!activeGlobalFilter.getSkipMethodsForClasses().equals(reloadedGlobalFilter.getSkipMethodsForClasses()))
		{
			feedback.info(string.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Method_Skip_Instrumentation_Change_Info"));
			resetFilter = true;
		}

		if(resetFilter)
		{
			throw new UnsupportedDGCompilerSettingModificationException();
		}

		// Reached only when neither check failed; the reloaded settings then replace the active
		// ones.
		return this;
	}

  // can return true even if no tracers are set.
  public boolean isLikelyToChange( ICompilerLog fLog, Class c)  throws InvalidClassNameException
  {
    // With more than one transformation every class counts as likely to change, without looking at
    // it. With none or one, the answer comes from the tracers alone.
    if (fTransformations != null
        && 
        fTransformations.length > 1)
    {
      try
      {
        // Logging is best-effort. Without an agent the message is dropped and the result is still
        // true.
        IModuleFeedbackChannel feedback = AgentShim.getAgent().IAgent_getModuleFeedback();
        if (feedback.isDebugEnabled())
          AgentShim.getAgent().IAgent_getModuleFeedback().debug("There are transformation, the classes are all likely to change");
      }
      catch (AgentNotAvailableException e)
      {
      
      }
      return true;
    }
    else
    {
      return hasTracers(fLog, c);
    }

  }

  public boolean hasTracers( ICompilerLog fLog,
                             Class c)
      throws InvalidClassNameException
  {
    Iterator iterator = getTracersIterator();
    IModeledClass fTargetClass=null;
    
    // The class is modeled only when at least one tracer exists. With none, null is passed on and
    // the loop there returns false without using it.
    if (iterator.hasNext())
    {
      fTargetClass = createCodelessClass(c);

      if (fTargetClass == null)
      {
        // the class could not be modeled, so we can't tell for sure; assume it has tracers
        return true;
      }
    } 
    return hasTracers (fLog,
                       fTargetClass,
                       null);
  }
  
	/**
	 * @return true if there are any tracers that will be applied using the
	 * given info about a class.
	 */
	public boolean hasTracers( ICompilerLog fLog,
	                           IModeledClass fTargetClass,
                             IModeledMethod m)
			throws InvalidClassNameException
	{
		Iterator iterator = getTracersIterator();
		while (iterator.hasNext())
		{
			MethodTracer tracer = (MethodTracer) iterator.next();
	
			if (tracer.getClassMatcher().IClassMatcher_matches(fTargetClass))
			{
        IMethodMatcher methodMatcher = tracer.getMethodMatcher();

        // With a method given, only that method is tested. With null, every declared method of the
        // class is tried, and the first match wins.
        if (m != null)
        {
          if (hasTracerMethod (fLog,
                               fTargetClass,
                               tracer,
                               methodMatcher,
                               m))
          {
            return true;
          }
        }
        else
        {
          
          for (Iterator methods = fTargetClass.getAllDeclaredMethods(); methods.hasNext(); )
          {
            IModeledMethod method = (IModeledMethod) methods.next();

            if (hasTracerMethod (fLog,
                                 fTargetClass,
                                 tracer,
                                 methodMatcher,
                                 method))
            {
              return true;
            }
          }
        }
			}
		}
			
		return false;
	}
	
  private boolean hasTracerMethod (ICompilerLog fLog,
                                   IModeledClass fTargetClass,
                                   MethodTracer tracer,
                                   IMethodMatcher methodMatcher,
                                   IModeledMethod method)
  {
    // The answer rests only on the method matcher.
    if (methodMatcher.IMethodMatcher_matches(method))
    {
      return true;
    }
    return false;
  }
  
  	/**
  	 * Builds a DGCodelessClass by name through its single Class-argument constructor. Every caught
  	 * failure leaves null, which hasTracers(ICompilerLog, Class) treats as "may have tracers".
  	 */
  	private IModeledClass createCodelessClass(Class c)
	{
		IModeledClass result = null;

		try
		{
			Class codelessClass = Class.forName("com.dorratra.diagnos.personality.java.classfile.DGCodelessClass");
			if (codelessClass != null)
			{
				Constructor constr = codelessClass.getConstructor(new Class[] {java.lang.Class.class});
				
				if (constr != null)
				{
					result = (IModeledClass)constr.newInstance(new Object[] {c});
				}
			}
		}
		catch (MethodNotFoundError mnfe)
		{
			// we punt
		}
		catch (ClassNotFoundException cnfe)
		{
			// we punt
		}
		catch (SecurityException se)
		{
			// we punt
		}
		catch (NoSuchMethodException nsme)
		{
			// we punt
		}
		catch (IllegalArgumentException iae)
		{
			// we punt
		}
		catch (InstantiationException ie)
		{
			// we punt
		}
		catch (IllegalAccessException iae)
		{
			// we punt
		}
		catch (InvocationTargetException ite)
		{
			// we punt
		}
		return result;
	}
	
	/**
	 * Returns a tracer group according to the flag name set on that group.
	 * 
	 * @param groupName the flag name of the group
	 * @return the tracer group, or null if the name is invalid or unknown
	 */
	public TracerGroup getTracerGroup(String groupName)
	{
		FlagName name = null;
		try 
		{
			// An invalid name is not reported. It ends up like an unknown one: null is returned.
			name = FlagName.getFlagName(groupName);
		} 
		catch (DGInvalidFlagNameException e) 
		{
			// OK, then, just ignore.
                }
		
		if (name == null)
			return null;
		
		// Groups are keyed by the parsed FlagName, not the raw string, so lookup goes through
		// getFlagName.
		TracerGroup group = (TracerGroup) fGroupMap.get(name);
		return group;
	}
	
	/**
	 * Maps each TracerGroup to whether it is instrumentable.  Every group is instrumentable
	 * unless a class structure altering transformation refers to it.
	 */
	public Map getGroupInstrumentableMap()
	{
        // Every declared group starts out instrumentable
        Map result = new HashMap();
        // Every declared group starts as TRUE. The keys are the TracerGroup values, not the flag
        // names.
        for (Iterator groups = fGroupMap.values().iterator(); groups.hasNext(); )
                result.put(groups.next(), Boolean.TRUE);
		
		// A group named by a class structure altering transformation is set to FALSE. If that
		// group is not in fGroupMap, it is added as a new FALSE entry.
		List classStructureAlteringTransformation = getClassStructureAlteringTransformations();
		
        for (Iterator transformations = classStructureAlteringTransformation.iterator(); transformations.hasNext(); )
		{
			ITransformation t = (ITransformation)transformations.next();
			if ((t != null) && (t instanceof ITracerGroupTransformation))
			{
				TracerGroup tg = ((ITracerGroupTransformation)t).getTracerGroup();
				if (tg != null)
					result.put(tg, Boolean.FALSE);
			}
		}

		return result;
	}
}
