/*
 * Rewrites SQL text by running it through an ordered set of regex profiles read from agent
 * properties. Each profile has a pattern, a replacement, a replace-all flag and a case-sensitivity
 * flag. The static initializer loads the profiles once into five index-aligned static lists and
 * registers a configuration listener that rebuilds or patches those lists when properties change.
 * normalize snapshots the lists under a shared lock, applies matching profiles in key order, and
 * returns the rewritten text cut to a maximum length, or null when no profile matched. The lock
 * guards the list references and the fall-through flag shared by the listener and normalize.
 */
package com.dorratra.introscope.agent.extensions.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ISqlNormalizer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * All profile state is static, so every instance applies the same profiles.
 */
public class RegexSqlNormalizer implements ISqlNormalizer
{
  /**
   * Looked up once in the static initializer and used for reading properties, logging feedback and
   * registering the listener.
   */
  private static IAgent fAgent;
  
  private String fPatternRegex;
  
  private String fReplacementRegex;
  
  /**
   * Prefix of the per-profile property names: a profile key k yields names such as
   * introscope.agent.sqlagent.normalizer.regex.k.pattern, built by joining prefix, key and suffix
   * with fPropSeparator.
   */
  private static final String fRegexGroupPrefix = "introscope.agent.sqlagent.normalizer.regex";
  
  /**
   * Comma-separated list of profile keys; its order sets the order in which normalize tries the
   * profiles.
   */
  private static final String fRegexGroupKeys = "introscope.agent.sqlagent.normalizer.regex.keys";
  
  /**
   * When true, normalize keeps applying later profiles after one matches; when false it stops at
   * the first match. Defaults to false.
   */
  private static final String fRegexMatchFallThrough = "introscope.agent.sqlagent.normalizer.regex.matchFallThrough";
  
  /**
   * This and the next three suffixes follow the key to form the four property names of one
   * profile.
   */
  private static final String fRegexCaseSensitiveSuffix = "caseSensitive";
  
  private static final String fPatternMatchSuffix = "pattern";
  
  private static final String fReplaceAllSuffix = "replaceAll";
  
  private static final String fReplaceFormatSuffix = "replaceFormat";
  
  private static final String fPropSeparator = ".";
  
  /**
   * Profile i sits at index i of each of these five lists, so missing or invalid values are stored
   * as null rather than skipped. This list holds the trimmed pattern text, or null when it is
   * unset or empty.
   */
  private static List fPatternMatchList = new ArrayList();
  
  /**
   * Boolean per profile: true replaces every match, false only the first.
   */
  private static List fReplaceAllModeList = new ArrayList();
  
  /**
   * Replacement text per profile, null when unset or empty; it follows Matcher replacement syntax,
   * so $1 refers to the first captured group.
   */
  private static List fReplaceFormatList = new ArrayList();
  
  /**
   * Boolean per profile; false, the default, compiles the pattern with CASE_INSENSITIVE.
   */
  private static List fIsMatchCaseSensitiveList = new ArrayList();
  
  /**
   * Compiled Pattern per profile, null when the pattern is missing or failed to compile, so that
   * normalize skips it.
   */
  private static List fCompiledPatternList = new ArrayList();
  
  private static boolean fShouldMatchFallThrough = false;
  
  /**
   * Last seen keys value, trimmed, with an empty value stored as null; the listener compares
   * against it to choose between clearing, rebuilding or patching the lists.
   */
  private static String fGroupKeys;
  
  /**
   * Held while normalize copies the lists and while the listener replaces or refills them.
   */
  private static Object fLock = new Object();
  
  private static IConfigurationListener fListener;
  
  static
  {
    try
    {
      // If no agent is available, the AgentNotAvailableException is swallowed below, leaving the
      // lists empty and no listener registered.
      fAgent = AgentShim.getAgent();
      // Must run before initializeRegexGroups, which reads the fGroupKeys set here.
      initializeProperties();
      initializeRegexGroups();
  
      // Reconciles state in four cases depending on old and new keys: keys removed, keys added,
      // keys text changed, or keys unchanged with profile values possibly changed.
      fListener = new IConfigurationListener()
      {
        public void onChange(IndexedProperties props)
        {
          // The flag is only written and logged when it differs, so an unchanged value produces no
          // message.
          boolean changedMatchFallThrough = props.getBooleanProperty("introscope.agent.sqlagent.normalizer.regex.matchFallThrough",false);
          
          if (changedMatchFallThrough != fShouldMatchFallThrough)
          {            
            synchronized(fLock)
            {
              fShouldMatchFallThrough = changedMatchFallThrough;
            }
            
            fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + 
                "introscope.agent.sqlagent.normalizer.regex.matchFallThrough" + 
                " has changed ");
          }
          
          // Normalized the same way as in initializeProperties, so a blank value compares as null
          // against fGroupKeys.
          String changedGroupKeys = props.getTrimmedProperty("introscope.agent.sqlagent.normalizer.regex.keys");
          
          if (changedGroupKeys != null && changedGroupKeys.length() == 0)
          {
            changedGroupKeys = null;
          }
          
          //Check if a keyword (KEY) that represents a group of profiles has been deleted 
          //i.e changed from a non-null value to null and handle it.
          if (changedGroupKeys == null && fGroupKeys != null)
          {
            // Keys removed: the lists become empty, so normalize has no profile to apply.
            synchronized(fLock)
            {
              fGroupKeys = changedGroupKeys;
              reInitializeLists();
            }
            
            fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + 
                "introscope.agent.sqlagent.normalizer.regex.keys" + 
                " has changed ");
            
            fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value of property " +
                "introscope.agent.sqlagent.normalizer.regex.keys" +
                " was not set ");
          }
          
          //Check if a keyword (KEY) that represents a group of profiles has been added
          //i.e changed from a null value to some non-null value/keyword set and handle it.
          else if (changedGroupKeys != null && fGroupKeys == null)
          {
           synchronized(fLock)
            {
              fGroupKeys = changedGroupKeys;
              reInitializeLists();
              // initializeRegexGroups reads the fGroupKeys just set, but it takes the profile
              // values from the agent's own property set rather than from props; it needs the
              // empty lists made just before, since it inserts at index i starting from 0.
              initializeRegexGroups();
            }
           
           fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + 
                 "introscope.agent.sqlagent.normalizer.regex.keys" + 
                 " has changed ");
          }          
          
          //Check if the value of KEY that represents a group of profiles has changed and handle it.
          else if (changedGroupKeys != null && fGroupKeys != null)
          {
            // Any difference in the keys string, including reordering or a space after a comma,
            // rebuilds every profile from scratch.
            if (!changedGroupKeys.equals(fGroupKeys))
            {
              synchronized(fLock)
              {
                fGroupKeys = changedGroupKeys;
                reInitializeLists();
                initializeRegexGroups();
              }
              
              fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + 
                  "introscope.agent.sqlagent.normalizer.regex.keys" + 
                  " has changed ");
            }
            else
            {
              //Check if one or more of the regex profile property values has been changed, and handle it.
              synchronized(fLock)
              {
                // Equal keys mean the same number of profiles in the same order, which
                // reEvaluateRegexLists relies on because it compares new values with the current
                // lists by index.
                reEvaluateRegexLists(changedGroupKeys, props);
              }
              
            }  
          }
        }
      };
      
      // Registered only after the lists are built.
      fAgent.addConfigurationListener(fListener);
    } catch (AgentNotAvailableException e1)
    {
    } catch (Exception e)
    {
      // Any other failure during initialization is logged and swallowed, keeping whatever list
      // entries were added before it.
      fAgent.IAgent_getModuleFeedback().info(
          new StringBuffer()
              .append("Statement Normalizer Extension: an exception was thrown while initializing ")
              .append(e.getMessage()).toString());
      
      fAgent.IAgent_getModuleFeedback().debug(e);
    }
 }
  
  /**
   * Returns the rewritten SQL cut to at most maxLength characters, or null when no profile
   * matched. Example: with profiles a then b that both match, fall-through false applies only a;
   * fall-through true also runs b on a's output.
   */
  public String normalize(String rawSql, int maxLength)
  {
    ArrayList patternMatchList;
    ArrayList replaceAllModeList;
    ArrayList replaceFormatList;
    ArrayList compiledPatternList;
    boolean shouldMatchFallThrough;
    boolean replacedAtleastOnce;
    String patternString;
    String replaceString;
    
    // Copies are taken under the lock so the loop works on one consistent set of profiles while
    // the listener may swap or refill the static lists; the matching itself runs outside the lock.
    synchronized(fLock)
    {
      patternMatchList = (ArrayList)((ArrayList)fPatternMatchList).clone();      
      replaceAllModeList = (ArrayList)((ArrayList)fReplaceAllModeList).clone();
      replaceFormatList = (ArrayList)((ArrayList)fReplaceFormatList).clone();
      ArrayList isMatchCaseSensitiveList = (ArrayList)((ArrayList)fIsMatchCaseSensitiveList).clone();
      compiledPatternList = (ArrayList)((ArrayList)fCompiledPatternList).clone();
      shouldMatchFallThrough = fShouldMatchFallThrough;
      replacedAtleastOnce = false;
      patternString = null;
      replaceString = null;
    }

    // Profiles run in key order, and each sees the text left by the previous replacement.
    for (int i = 0; i < patternMatchList.size(); i++)
    {
      try
      {
        Pattern myPattern;
        myPattern = (Pattern) compiledPatternList.get(i);
        
        patternString = (String) patternMatchList.get(i);        
        replaceString = (String) replaceFormatList.get(i);
        
        
        // A profile without a compiled pattern or a replacement is skipped quietly; its warning
        // was logged when the configuration was read.
        if (null == myPattern || null == replaceString)
        {
          continue;
        }
        
        Matcher myMatcher = myPattern.matcher(rawSql);
        
        if (myMatcher.find())
        {
          // replaceAll and replaceFirst reset the matcher, so the find above only decides whether
          // this profile replaces anything.
          if ((Boolean) replaceAllModeList.get(i))
          {
              rawSql = myMatcher.replaceAll(replaceString);
          }
          else
          {
              rawSql = myMatcher.replaceFirst(replaceString);                          
          }
          
          replacedAtleastOnce = true;
          
          //if match fall-through is FALSE, terminate at the first matched profile.
          //else continue.
          if (!shouldMatchFallThrough)
          {
            break;
          }
        }
          
      } catch (Exception e)
      {
        // An exception in one profile, such as a replacement naming a group the pattern lacks, is
        // logged and only that profile is skipped; later profiles still run on the current text.
        fAgent.IAgent_getModuleFeedback().error(
            new StringBuffer().append("RegexSqlNormalizer: exception was thrown for the pattern ")
            .append(patternString).append(" and replace format ")
            .append(replaceString).append(", check the syntax. Pattern will be ignored")
            .toString());
        
        fAgent.IAgent_getModuleFeedback().debug(e);
      }
    }//end of for
    
    // Null tells the caller that nothing matched, which differs from returning the input
    // unchanged.
    if (!replacedAtleastOnce)
    {
      fAgent.IAgent_getModuleFeedback().debug(
          new StringBuffer().append(
              "RegexSqlNormalizer: none of the configured regex patterns matched for input sql ").append(
              rawSql).toString());
      return null;
    }
    
    // Only rewritten text is truncated; for example, a 120-character result with maxLength 100
    // keeps its first 100 characters.
    if (rawSql.length() > maxLength)
    {
        rawSql = rawSql.substring(0, maxLength);
    }
    
    return rawSql;
  }

  /**
   * Reads fall-through and keys from the agent's current properties; a blank or unset keys value
   * is stored as null and logged as a warning.
   */
  private static void initializeProperties()
  {
    fShouldMatchFallThrough = fAgent.IAgent_getIndexedProperties().getBooleanProperty(fRegexMatchFallThrough, false);    
    fGroupKeys = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(fRegexGroupKeys);
        
    if (fGroupKeys != null && fGroupKeys.length() == 0)
      fGroupKeys = null;
    
    if (fGroupKeys == null)
    {
      fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value of property " +
                                              fRegexGroupKeys +
                                              " was not set ");
    }
  }
  
  /**
   * Swaps in new empty lists so that initializeRegexGroups can insert from index 0; the listener
   * calls this while holding fLock.
   */
  private static void reInitializeLists()
  {
      // re-initialize all lists to zero-length list.
     fPatternMatchList = new ArrayList();      
     fReplaceAllModeList = new ArrayList();
     fReplaceFormatList = new ArrayList();
     fIsMatchCaseSensitiveList = new ArrayList();
     fCompiledPatternList = new ArrayList();
  }
   
  /**
   * Rebuilds every profile from props into local lists, compares each value with the current lists
   * at the same index, and swaps in only the lists in which some value changed. This needs the
   * current lists to hold one entry per key in the same order, which holds while the keys string
   * is unchanged.
   */
  private static void reEvaluateRegexLists(String groupKeys, IndexedProperties props)
  {
    ArrayList patternMatchList = new ArrayList();      
    ArrayList replaceAllModeList = new ArrayList();
    ArrayList replaceFormatList = new ArrayList();
    ArrayList isMatchCaseSensitiveList = new ArrayList();
    ArrayList compiledPatternList = new ArrayList();
    
    List[] regexLists = new List[] { patternMatchList, replaceAllModeList, replaceFormatList, 
                                      isMatchCaseSensitiveList, compiledPatternList};
    
    // The flags accumulate over all profiles: a change in any one profile replaces the whole
    // matching list.
    boolean changedPattern = false;
    boolean changedReplaceAllMode = false;
    boolean changedReplaceFormat = false;
    boolean changedCaseSensitivity = false;
        
    if (groupKeys != null && groupKeys.length() > 0)
    {
      // Tokenized and trimmed as in initializeRegexGroups, so index i names the same profile in
      // both.
      String[] strtok = groupKeys.split(",");
     
      for (int i = 0; i < strtok.length; i++)
      {
        String prefixWithKey = new StringBuffer().append(fRegexGroupPrefix).append(fPropSeparator).append(strtok[i].trim()).toString();
        String patternMatchProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fPatternMatchSuffix).toString();
        String replaceAllProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fReplaceAllSuffix).toString();
        String replaceFormatProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fReplaceFormatSuffix).toString();
        String caseSensitiveProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fRegexCaseSensitiveSuffix).toString();
        
        
        String patternString = props.getTrimmedProperty(patternMatchProp);
        
        if (patternString != null && patternString.length() == 0)
          patternString = null;
          
        if (patternString == null)
        {
            // A pattern going from set to unset counts as a change; one that stays unset does not.
            if (fPatternMatchList.get(i) != null)
            {
                fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + patternMatchProp + " has changed");
                fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + patternMatchProp +
                        " was not set. This is a non-optional property when the regex key is set");
                
                changedPattern = true;
            }
        }
        else if (!patternString.equals((String)fPatternMatchList.get(i)))
        {
            fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + patternMatchProp + " has changed");
            changedPattern = true;
        }
        
        String replaceString = props.getTrimmedProperty(replaceFormatProp);
        
        if (replaceString != null && replaceString.length() == 0)
          replaceString = null;
        
        if (replaceString == null)
        {
            if (fReplaceFormatList.get(i) != null)
            {
                fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + replaceFormatProp + " has changed");
                fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + replaceFormatProp +
                        " was not set. This is a non-optional property when the regex key is set");
                
                changedReplaceFormat = true;
            }
        }
        else if (!replaceString.equals((String)fReplaceFormatList.get(i)))
        {
            fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + replaceFormatProp + " has changed");
            changedReplaceFormat = true;
        }
        
        // Missing booleans default to false, as on the first load.
        boolean replaceAllMode = props.getBooleanProperty(replaceAllProp, false);
        boolean caseSensitivityMode = props.getBooleanProperty(caseSensitiveProp, false);
      
        if (replaceAllMode != ((Boolean)fReplaceAllModeList.get(i)))
        {
            fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + replaceAllProp + " has changed");
            changedReplaceAllMode = true;
        }
        
        if (caseSensitivityMode != ((Boolean)fIsMatchCaseSensitiveList.get(i)))
        {
            fAgent.IAgent_getModuleFeedback().info("Statement Normalizer Extension: value of property " + caseSensitiveProp + " has changed");
            changedCaseSensitivity = true;
        }
              
        // The local lists are filled for every profile, changed or not, so any list that is
        // swapped in is complete.
        patternMatchList.add(i, patternString);
        replaceAllModeList.add(i, new Boolean(props.getBooleanProperty(replaceAllProp, false)));
        replaceFormatList.add(i, replaceString);  
        isMatchCaseSensitiveList.add(i, new Boolean(props.getBooleanProperty(caseSensitiveProp, false)));
                
        boolean caseSensitiveness;
        
        // Once any case flag has changed the new flag is read; until then old and new flags are
        // equal, so the pattern always compiles with the current setting.
        if (changedCaseSensitivity)      
            caseSensitiveness = (Boolean)(Boolean)isMatchCaseSensitiveList.get(i);
        else
            caseSensitiveness = (Boolean)(Boolean)fIsMatchCaseSensitiveList.get(i);
        
          // Each profile adds one compiled-list entry, null for a missing or invalid pattern,
          // keeping that list aligned with the others.
          if (patternString != null)
          {
            try
            {
                Pattern compiledPattern;
                
                if (caseSensitiveness)
                  compiledPattern = Pattern.compile(patternString);
                else
                  compiledPattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);                    
                
                compiledPatternList.add(i, compiledPattern);
            }catch(PatternSyntaxException e)
            {
              fAgent.IAgent_getModuleFeedback().error(
                  new StringBuffer().append("RegexSqlNormalizer: PatternSyntaxException was thrown for ")
                  .append(patternString).append(", check your syntax. Pattern will be ignored")
                  .toString());
               
              fAgent.IAgent_getModuleFeedback().debug(e);
              
              compiledPatternList.add(i, null);
            }            
          }
          else
          {
            compiledPatternList.add(i, null);
          }
      }
           
      //replace only the lists whose values have changed
      if (changedPattern)
      {
          // Compiled patterns follow the pattern text, so both lists are replaced together.
          fPatternMatchList = patternMatchList;
          fCompiledPatternList = compiledPatternList;
      }
      if (changedReplaceFormat)
      {
          fReplaceFormatList = replaceFormatList;
      }
      if (changedReplaceAllMode)
      {
          fReplaceAllModeList = replaceAllModeList;
      }
      // A case change needs recompiled patterns, so the compiled list is swapped here too, even
      // when no pattern text changed.
      if (changedCaseSensitivity)
      {
          fIsMatchCaseSensitiveList = isMatchCaseSensitiveList;
          fCompiledPatternList = compiledPatternList;
      }      
    }
  }
  
  /**
   * Appends one entry per comma-separated key to each of the five static lists, reading values
   * from the agent's properties; it expects the lists to be empty on entry because it inserts at
   * index i. Example: keys "a, b" fills index 0 from the ...regex.a.* properties and index 1 from
   * ...regex.b.*.
   */
  private static void initializeRegexGroups()
  {
    String groupKeys = fGroupKeys;
    
    if (groupKeys != null && groupKeys.length() > 0)
    {
      String[] strtok = groupKeys.split(",");
      
      for (int i = 0; i < strtok.length; i++)
      {
        String prefixWithKey = new StringBuffer().append(fRegexGroupPrefix).append(fPropSeparator).append(strtok[i].trim()).toString();
        String patternMatchProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fPatternMatchSuffix).toString();
        String replaceAllProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fReplaceAllSuffix).toString();
        String replaceFormatProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fReplaceFormatSuffix).toString();
        String caseSensitiveProp = new StringBuffer().append(prefixWithKey).append(fPropSeparator).append(fRegexCaseSensitiveSuffix).toString();
        
          
        String patternString = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(patternMatchProp);
        String replaceString = fAgent.IAgent_getIndexedProperties().getTrimmedProperty(replaceFormatProp);
        
        //Always add the extension configurations to be used later to
        //these lists id the normalizer extension profile.
        //Only informally warn the user if the configs were missed for
        //a given profile, but don't throw an exception/error immediately.
        
        if (patternString != null && patternString.length() == 0)
          patternString = null;
        
        if (replaceString != null && replaceString.length() == 0)
          replaceString = null;
        
        // Entries are added even when values are missing, so all five lists keep the same length
        // as the key count.
        fPatternMatchList.add(i, patternString);          
        fReplaceAllModeList.add(i, new Boolean(fAgent.IAgent_getIndexedProperties().getBooleanProperty(replaceAllProp, false)));
        fReplaceFormatList.add(i, replaceString);  
        fIsMatchCaseSensitiveList.add(i, new Boolean(fAgent.IAgent_getIndexedProperties().getBooleanProperty(caseSensitiveProp, false)));
        
        if (patternString == null)
        {
          fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + 
              patternMatchProp +
              " was not set. This is a non-optional property when the regex key is set");
          //Add a null entry to the fCompiledPatternList list so as to keep the lists aligned
          fCompiledPatternList.add(i, null);
        }
        else
        {
          // Uses the flag just stored for this profile; false compiles with CASE_INSENSITIVE.
          boolean caseSensitiveness = (Boolean)(Boolean) fIsMatchCaseSensitiveList.get(i);
          
          try
          {
            Pattern compiledPattern;
            
            if (caseSensitiveness)
              compiledPattern = Pattern.compile(patternString);
            else
              compiledPattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);                    
            
            fCompiledPatternList.add(i, compiledPattern);
          }catch(PatternSyntaxException e)
          {
            fAgent.IAgent_getModuleFeedback().error(
                new StringBuffer().append("RegexSqlNormalizer: PatternSyntaxException was thrown for ")
                .append(patternString).append(", check your syntax. Pattern will be ignored")
                .toString());
             
            fAgent.IAgent_getModuleFeedback().debug(e);
            
            // An invalid pattern is logged and stored as null, so normalize skips the profile
            // instead of failing.
            fCompiledPatternList.add(i, null);
          }
        }
        
        // A missing replacement only produces a warning; the profile stays in the lists and
        // normalize skips it because its replacement is null.
        if (replaceString == null)
        {
          fAgent.IAgent_getModuleFeedback().warn("Statement Normalizer Extension: value for the property " + 
              replaceFormatProp +
              " was not set. This is a non-optional property when the regex key is set");
        }
      } 
    }
  }
}
