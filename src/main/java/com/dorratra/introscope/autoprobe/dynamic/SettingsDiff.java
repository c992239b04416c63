package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Marks tracer group changes between two compiler settings that might cause bytecode re-instrumentation of a class.
 *
 * Changes are divided into two types:
 * 1. Flags that have a class-level change: the flag was added, removed, toggled, or its configuration changed.
 * 2. Flags whose only change is in their method-level tracers.
 */

@SuppressWarnings({"rawtypes","unchecked"})
public class SettingsDiff {
    private Map previousFlagMatcherMap ;
    private Map currentFlagMatcherMap ;
    private Set fChangedClassLevelFlags = new HashSet() ;
    private Set fToggledFlags = new HashSet() ;
    // map of flag to a set of method tracers that have changed.
    private Map fChangedMethodLevelSettings = new HashMap() ;
    private IModuleFeedbackChannel fFeedback ;

    public SettingsDiff (DGCompilerSettings previousSettings, DGCompilerSettings currentSettings, IModuleFeedbackChannel feedback) {
        fFeedback = feedback ;
        previousFlagMatcherMap =  Util.getFlagMatcherMap(previousSettings);
        currentFlagMatcherMap =  Util.getFlagMatcherMap(currentSettings) ;
        markChangedClassLevelSettings();
        markChangedMethodLevelSettings() ;
    }

    private void markChangedClassLevelSettings() {
        // for added and removed tracers
        Set oldFlags = Util.getClonedKeySet(previousFlagMatcherMap);
        Set newFlags = Util.getClonedKeySet(currentFlagMatcherMap);
        // Set differences over the key sets. Example: previous {A,B} and current {B,C} give added
        // {C}, removed {A} and common {B}.
        newFlags.removeAll(previousFlagMatcherMap.keySet());
        oldFlags.removeAll(currentFlagMatcherMap.keySet());
        // mark all added tracers.
        fChangedClassLevelFlags.addAll(newFlags) ;
        // mark all removed tracers
        fChangedClassLevelFlags.addAll(oldFlags) ;

        // for existing tracers, lets find out changed ones.
        Set commonFlags =  Util.getClonedKeySet(previousFlagMatcherMap);
        commonFlags.retainAll(currentFlagMatcherMap.keySet());
        Iterator commonFlagsItr = commonFlags.iterator() ;
        while (commonFlagsItr.hasNext()) {
            String flag= (String) commonFlagsItr.next();
            FlagMatcher prevMatcher = (FlagMatcher) previousFlagMatcherMap.get(flag) ;
            FlagMatcher currentMatcher = (FlagMatcher) currentFlagMatcherMap.get(flag) ;
            // A common flag counts as changed whenever its matchers differ. It is also recorded as
            // toggled if its enabled state flipped.
            if (!prevMatcher.equals(currentMatcher)) {
                if (prevMatcher.isEnabled() != currentMatcher.isEnabled()) {
                    fToggledFlags.add(flag) ;
                }
                fChangedClassLevelFlags.add(flag) ;
            }
        }
        fFeedback.debug("Changed Class level flags " + fChangedClassLevelFlags);
    }

    private void markChangedMethodLevelSettings() {
        // the common flags are the only doubtful areas that need to be checked
        Iterator flagMatcherItr = previousFlagMatcherMap.keySet().iterator() ;
        while (flagMatcherItr.hasNext()) {
            String flag = (String) flagMatcherItr.next();
            FlagMatcher prevMatcher = (FlagMatcher) previousFlagMatcherMap.get(flag) ;
            FlagMatcher currentMatcher = (FlagMatcher) currentFlagMatcherMap.get(flag) ;
            if (currentMatcher == null) {
                // this flag has been removed, already accounted for earlier
                continue ;
            }
            // "NULLTracerGroup" is the only flag passed to Util with true.
            Set changedMethodMatcherSet = Util.generateChangedMethodMatcherSet(prevMatcher, currentMatcher, flag.equals("NULLTracerGroup"));
            // Only non-empty sets are stored, so containsKey implies at least one changed method
            // matcher.
            if (!changedMethodMatcherSet.isEmpty()) {
                // we have detected changed method tracers
                fChangedMethodLevelSettings.put(flag, changedMethodMatcherSet) ;
            }
        }
        fFeedback.debug("Changed Method level flags " + fChangedMethodLevelSettings);
    }


    public boolean haveMethodLevelSettingsChangedForFlag(String flag) {
        return fChangedMethodLevelSettings.containsKey(flag) ;
    }

    private Set getChangedMethodTracers(String flag) {
        return (Set) fChangedMethodLevelSettings.get(flag) ;
    }

    public boolean doesClassNeedRedefine(Class cls) {
        try {
           // Any exception or error raised while checking is logged and treated as no redefine
           // needed.
           if (!haveInstrumentableSettingsChanged(cls)) {
              return false ;
           }
        } catch (Exception e) {
            fFeedback.debug("Invalid Class Name/Method Name for class[" +cls.getName() + "],cannot process",e) ;
            return false ;
        } catch (Throwable t) {
            fFeedback.debug("Invalid Class Name/Method Name for class[" +cls.getName() + "],cannot process",t) ;
            return false ;
        }
        return true;
    }

    /**
     * Checks whether any of the changed flags affects the given class.
     * Note: either changedClassLevelFlags or changedMethodLevelFlags can be empty .
     * @param  cls the class to check
     * @return true if settings have changed.
     */
    private boolean haveInstrumentableSettingsChanged(Class cls) {
        IModeledClass modeledClass = null  ;
        try {
            // Detailed info is requested so the modeled class carries its class name for matching.
            modeledClass = new RuntimeModeledClass(cls, true, fFeedback);
        } catch (InvalidClassNameException e) {
            fFeedback.debug("Invalid Class Name found, cannot process[" + cls.getName() +"]",e);
            return false ;
        }

        Iterator changedFlagsItr = fChangedClassLevelFlags.iterator() ;
        while (changedFlagsItr.hasNext()) {
            String changedFlag = (String) changedFlagsItr.next();
            FlagMatcher prevFlagMatcher = (FlagMatcher) previousFlagMatcherMap.get(changedFlag) ;
            FlagMatcher currentFlagMatcher = (FlagMatcher) currentFlagMatcherMap.get(changedFlag) ;
            // For an added flag the previous matcher is null, and for a removed flag the current
            // matcher is null.
            int matchState =  Util.getMatchForFlag(changedFlag, prevFlagMatcher, currentFlagMatcher,modeledClass) ;
            if (fFeedback.isDebugEnabled()) {
              fFeedback.debug("match state for class ->" + cls.getName() +"-" +matchState);
            }
            // States 1 and 2 force a redefine regardless of toggling. State 3 forces one only for
            // a toggled flag, and any other state moves on to the next flag.
            if (matchState == 2 || matchState == 1) {
              fFeedback.debug("Class[" + cls.getName() + "] will be re-defined because it was added/removed to flag [" + changedFlag+ "].");
              return true ;
            } else if (matchState== 3) {
                if (fToggledFlags.contains(changedFlag)) {
                    fFeedback.debug("Class[" + cls.getName() + "] will be re-defined because the flag [" + changedFlag + "]"
                            + "  was toggled." );
                    return true;
                }
            }
        }

        // flags whose only changes are in method-level tracers are checked against the methods of the class.
        Iterator changedMethodTracersItr = fChangedMethodLevelSettings.keySet().iterator();
        while (changedMethodTracersItr.hasNext()) {
            String changedMethodFlag = (String) changedMethodTracersItr.next();
            // this set of flags would have been covered above, we can skip them.
            if (fChangedClassLevelFlags.contains(changedMethodFlag)) {
                continue ;
            }
            FlagMatcher prevFlagMatcher = (FlagMatcher) previousFlagMatcherMap.get(changedMethodFlag) ;
            FlagMatcher currentFlagMatcher = (FlagMatcher) currentFlagMatcherMap.get(changedMethodFlag) ;
            int matchState =  Util.getMatchForFlag(changedMethodFlag, prevFlagMatcher, currentFlagMatcher,modeledClass) ;
            // The method-level check is made only for state 3.
            if (matchState == 3) {
                if (haveMethodLevelSettingsChangedForClass(cls,modeledClass,changedMethodFlag)) {
                    return true ;
                }
            }
        }
        return false ;
    }

    private boolean haveMethodLevelSettingsChangedForClass(Class cls,IModeledClass modeledClass,  String flag) {
        // Never null here, because the flag comes from the key set of fChangedMethodLevelSettings.
        Set changedMethodMatchers = getChangedMethodTracers(flag) ;
        Iterator matcherItr = changedMethodMatchers.iterator() ;
        while (matcherItr.hasNext()) {
            IMethodMatcher methodMatcher = (IMethodMatcher) matcherItr.next();
            // Only methods declared by this class are checked; inherited methods and constructors
            // are not.
            Method [] methods = cls.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                RuntimeMethod modeledMethod = null ;
                try {
                    modeledMethod =  new RuntimeMethod(methods[i], modeledClass, true,fFeedback);
                } catch (Exception e) {
                    fFeedback.debug("Invalid Method name found [" + methods[i].getName()+"], "
                            + " cannot process for class -"+cls.getName(),e);
                    // One method that cannot be modeled ends the whole check for this flag with
                    // false. Remaining methods and matchers are left unchecked.
                    return false ;
                }
                if (methodMatcher.IMethodMatcher_matches(modeledMethod)) {
                    fFeedback.debug("Class[" + cls +"] will be re-defined because method level tracer changes for method["
                            + methods[i].getName() +"] for flag[" +flag +"] were noticed.");
                    return true;
                }
            }
        }
        return false;
    }
}
