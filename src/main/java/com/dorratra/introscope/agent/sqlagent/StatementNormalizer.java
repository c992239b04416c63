/*
 * Turns SQL text into a normalized form used in metric names. A per-thread tokenizer walks the
 * statement, literals and some other tokens become '?', and a parenthesized run of three or more
 * wildcards collapses to a fixed set; the output can be cut to a length. An optional plugin, named
 * by a hot configuration property and loaded through the agent's extension administrator, can
 * replace or post-process that result. normalizeSQL tries the plugin first and falls back to the
 * built-in scheme when it yields nothing, throws, or has failed too often. Static initialization
 * registers hot properties whose changes clear cached normalizations.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.trace.ISqlNormalizer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class finds the bind arguments in SQL statements and replaces
 * them with question marks
 *
 */

final class StatementNormalizer
{
	/**
	 * Only static members are used, so construction is blocked.
	 */
	private StatementNormalizer()
	{
		// Not instantiable
	}
	///////////////////////////////////////////
	// Configuration
	///////////////////////////////////////////


	/**
	 * Character to replace bind arguments with.
	 */
	private static final char kWildCardChar = '?';
	

	/**
	 * Text to mark truncated SQL.
	 */
	private static final String kTruncatedSQLSuffix = "...";
	
	
	/**
	 * Character to replace separator tokens with.
	 */
	private static final char kSeparatorReplacementChar = '_';
	
	
	/**
	 * Canonical replacement for a parenthesized run of kWildCardElidingThreshold
	 * or more wildcards.
	 */
	private static final String kElidedSetOfWildCards = "(?, ?, ...)";

	
	/**
	 * If kWildCardElidingThreshold or more bind args appear in a
	 * parenthesized list, we treat it as an anonymous set so that
	 * metrics for "List X in [...]" are merged.
	 */
	private static final int kWildCardElidingThreshold = 3;
	
	/**
	 * The first string of each pair is a prefix of the normalized result, and the second is the
	 * fixed text that replaces any result starting with that prefix.
	 */
	private static final String kSavepoint = "SAVEPOINT";
	private static final String kNormalizedSavepoint = "SAVEPOINT ?";

	private static final String kRollbackTo = "ROLLBACK TO";
	private static final String kNormalizedRollbackTo = "ROLLBACK TO ?";

	private static final String kReleaseSavepoint = "RELEASE SAVEPOINT";
	private static final String kNormalizedReleaseSavepoint = "RELEASE SAVEPOINT ?";
	
	
	/**
	 * Stays null when no agent is available; the static initializer is the only place that sets
	 * it.
	 */
	private static IAgent fAgent = null;
	
	/**
	 * Name of the configured plugin, compared case-insensitively; null means no extension is
	 * configured.
	 */
	private static volatile String sSqlNormalizerName = null;
	/**
	 * Loaded plugin instance; null when none is configured or loading failed, and then only the
	 * built-in scheme runs.
	 */
	private static ISqlNormalizer fSqlNormalizer = null;
	
	public static final String kSqlNormalizerKey = "sqlnormalizer";
	public static final int kCurrentSqlNormalizerPluginVersion = 1;	
	/**
	 * Counts plugin exceptions; once it reaches kSqlNormalizerErrorThreshold, normalizeSQL stops
	 * calling the plugin until the extension name changes and the count resets.
	 */
	private static int fSqlNormalizerErrorCount = 0;
	/**
	 * Counts null or empty plugin results; it only limits how many of those are logged and never
	 * disables the plugin.
	 */
	private static int fSqlNormalizerNullCount = 0;
	/**
	 * Holds 5 until the static initializer replaces it with the configured error count.
	 */
	private static int kSqlNormalizerErrorThreshold = 5;
	/**
	 * When true, the plugin receives the built-in scheme's output instead of the raw SQL.
	 */
	private static boolean fRunPredefinedScheme = false;
    /**
     * In old agent mode, clearing the cache skips the transaction-structure aging step.
     */
    private static boolean isUsingOldConfig = false;
    
    private static final Module kModule = new Module("StatementNormalizer");
	/**
	 * Flag for the extension-name property; the regex-keys class declares its own flag of the same
	 * name, which shadows this one inside that class.
	 */
	private static volatile boolean clearSqlCache = false;

	/**
	 * Maps each regex group key to the property set registered for it, so a key is registered once
	 * and can be unregistered when it leaves the list.
	 */
	private static final ConcurrentHashMap sRegexGroupKeys = new ConcurrentHashMap();

	/**
	 * Each thread gets its own SQLTokenizer, which is reinitialized for every statement, so
	 * concurrent callers never share tokenizer state.
	 */
	private static ThreadLocal TokenizerThreadLocal = new ThreadLocal()
		{
			protected Object initialValue()
			{
				return new SQLTokenizer();
			}
		};

	static{
		// Order matters here: thresholds and the predefined-scheme flag are read before the
		// extension property is registered, and the regex properties come last.
		try{
			fAgent = AgentShim.getAgent();
			isUsingOldConfig = fAgent.IAgent_getComponentTracer().isAgentOldMode();
			kSqlNormalizerErrorThreshold = SQLAgentConfiguration.getInstance(fAgent).getNormalizerExtensionErrorCount();
			fRunPredefinedScheme = SQLAgentConfiguration.getInstance(fAgent).getNormalizerExtensionRunPredefinedScheme();
			initializeNormalizerExtension(fAgent);
			fAgent.IAgent_getConfigurationManager().add(new RegexGroupKeysConfigurationProperty(fAgent));
			fAgent.IAgent_getConfigurationManager().add(new RegexMatchFallThroughConfigurationProperty(fAgent));
		}
		catch(AgentNotAvailableException e)
		{
			// no agent available, nothing to configure
		}
		catch(Exception e){
			// Runs when configuration or registration fails after the agent was found; any plugin
			// stays unset and normalization falls back to the built-in scheme.
			fAgent.IAgent_getModuleFeedback().error("Statement Normalizer: caught exception " + e.getMessage() + 
						       					" while trying to load normalizer extension, falling back " + 
												"to the preconfigured normalization scheme  ");
			fAgent.IAgent_getModuleFeedback().debug(e);
		}
		catch(UnsupportedClassVersionError err){
			fAgent.IAgent_getModuleFeedback().error("Statement Normalizer: caught java.lang.UnsupportedClassVersionError for class " + err.getMessage() + 
					" while trying to load normalizer extension, falling back " + 
					"to the preconfigured normalization scheme  ");
			fAgent.IAgent_getModuleFeedback().debug(err);
		}
	}

	
	/**
	 * Expects sSqlNormalizerName to be set already; it stores the loaded plugin in fSqlNormalizer,
	 * which is null when nothing matched, and then logs which case happened.
	 */
	private static void safeRegisterSqlNormalizerExtension() {
		
		if (sSqlNormalizerName != null){
			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: Trying to load sql normalizer extension with name " + sSqlNormalizerName);
			fSqlNormalizer = registerSqlNormalizerExtension(fAgent);
			if (fSqlNormalizer != null) {
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: registered the sql normalizer extension " + sSqlNormalizerName);
			}
			else {
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: No sql normalizer extensions were found with the name " + sSqlNormalizerName + " , falling" +
												" back to the preconfigured normalization scheme ");
			}
		}
		else {
			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: No sql normalizer extension was configured " +
					"in the properties, falling back to the preconfigured normalization scheme ");
		
		}
	}
	
	
	/**
	 * Drops cached raw-to-normalized mappings so that statements are normalized again under the
	 * new settings.
	 */
	private static void clearSqlNormalizerCache() {
		
		// try to clear cache of normalized statement <-> logical SQL mappings and caches
		StatementToSQLMappingTracer.clearRawToNormalizeCache();
        if(!isUsingOldConfig){
            WilyTransactionStructure.getInstance().ageFeatureDataImmediately(1);
        }
	}
	
	/**
	 * Hot boolean property for regex match fall-through; any change clears the normalization
	 * cache.
	 */
	private static final class RegexMatchFallThroughConfigurationProperty extends BooleanConfigurationProperty
    {
        private RegexMatchFallThroughConfigurationProperty (IAgent agent)
        {
            super("introscope.agent.sqlagent.normalizer.regex.matchFallThrough" , KIntroscopeConfigConstants.kSQLAgentDefaultRegexMatchFallThrough, agent.IAgent_getModuleFeedback(), StatementNormalizer.kModule,  agent.IAgent_getStringLocalizer());              
        }
        /**
         * Only "true" or "false" are accepted, in any letter case; null or any other text, such as
         * "yes", becomes FALSE.
         */
        public Object convert(String o)
        {            
            if (o != null 
            		&& ((o.compareToIgnoreCase("true") == 0)
            				|| ((o.compareToIgnoreCase("false") == 0)) )) {
                return Boolean.valueOf(o);
            }
            return Boolean.FALSE;
        }

        /**
         * This will get called when the property is changed
         */
        public void set(Object value)
        {
        	// The new value is not stored here; only the cache is cleared.
        	StatementNormalizer.clearSqlNormalizerCache();
        }
    }

	/**
	 * Configuration property listing the regex group keys; registers the
	 * pattern, replaceFormat, replaceAll and caseSensitive properties for each key.
	 */
	private static final class RegexGroupKeysConfigurationProperty extends StringSetConfigurationProperty 
	{
		/**
		 * Set by any change to a key list or a group property, and consumed by a group property
		 * set's set(), which clears the cache once.
		 */
		private static volatile boolean clearSqlCache = false;
		/**
		 * Stays true until the key list is first applied, so group property sets do not clear the
		 * cache during initial registration.
		 */
		private static volatile boolean init = true;

		public RegexGroupKeysConfigurationProperty(IAgent agent)
		{
			super("introscope.agent.sqlagent.normalizer.regex.keys", new HashSet(), "Hot_Property_Configuration_Property", null, true, true, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		}
		
		/**
         * This will get called when the property is changed
         */
		public final void set(Object value)
		{	
			// A null value only raises the flag; no keys are added or removed.
			clearSqlCache  = true;
			if(value != null){
				final Set regexKeys = (Set)value;
				final String[] values = 
					(String [])((Set)value).toArray(new String[0]);
							
				final String prefix = "introscope.agent.sqlagent.normalizer.regex.";
				
				// Only keys not yet in sRegexGroupKeys get a new property set; keys already
				// present keep their existing registration.
				for (int i=0; i<values.length; i++) {
					if(!sRegexGroupKeys.containsKey(values[i])){
						// After its member properties change, this set clears the cache if any of
						// them raised the flag and initial registration is over, then lowers the
						// flag.
						ConfigurationPropertySet regexGroupKeyConfigPropertySet = new ConfigurationPropertySet() {
							public void set() {
								if(clearSqlCache && !init) {
									StatementNormalizer.clearSqlNormalizerCache();
									clearSqlCache = false;
								}
							}
						};
						
						// For key "k1" this builds the prefix
						// "introscope.agent.sqlagent.normalizer.regex.k1." and then, for example,
						// "...regex.k1.pattern".
						final String prefixWithKey = prefix + values[i].trim() + ".";
						
						final String keyWithPattern = prefixWithKey + "pattern";
						regexGroupKeyConfigPropertySet.add(new ConfigurationProperty(keyWithPattern, null, "Hot_Property_Configuration_Property", null, true, true, fAgent.IAgent_getModuleFeedback(), kModule, fAgent.IAgent_getStringLocalizer()){
							// These member properties only raise the flag; the cache is cleared by
							// the enclosing set's set().
							public void set(Object o){
								clearSqlCache = true;
							}
						});
						
						final String keyWithReplaceFormat = prefixWithKey + "replaceFormat";
						regexGroupKeyConfigPropertySet.add(new ConfigurationProperty(keyWithReplaceFormat, null, "Hot_Property_Configuration_Property", null, true, true, fAgent.IAgent_getModuleFeedback(), kModule, fAgent.IAgent_getStringLocalizer()){
							public void set(Object o){	
								clearSqlCache = true;
							}
						});
						
						final String keyWithReplaceAll = prefixWithKey + "replaceAll";
						regexGroupKeyConfigPropertySet.add(new BooleanConfigurationProperty(keyWithReplaceAll, KIntroscopeConfigConstants.kSQLAgentDefaultRegexReplaceAll, fAgent.IAgent_getModuleFeedback(), kModule,  fAgent.IAgent_getStringLocalizer()){
				            
				            // Same parsing as the fall-through property: anything other than
				            // "true" or "false", ignoring case, gives FALSE.
				            public Object convert(String o)
				            {            
				                if (o != null 
				                		&& ((o.compareToIgnoreCase("true") == 0)
				                				|| ((o.compareToIgnoreCase("false") == 0)) )) {
				                    return Boolean.valueOf(o);
				                }
				                return Boolean.FALSE;
				            }
				            /**
				             * This will get called when the property is changed
				             */
				            public void set(Object value)
				            {
				            	clearSqlCache = true;
				            }
				        });				        
						
						final String keyWithCaseSensitive = prefixWithKey + "caseSensitive";
						regexGroupKeyConfigPropertySet.add(new BooleanConfigurationProperty(keyWithCaseSensitive, KIntroscopeConfigConstants.kSQLAgentDefaultRegexCaseSensitive, fAgent.IAgent_getModuleFeedback(), kModule, fAgent.IAgent_getStringLocalizer()){
				            
				            public Object convert(String o)
				            {            
				                if (o != null 
				                		&& ((o.compareToIgnoreCase("true") == 0)
				                				|| ((o.compareToIgnoreCase("false") == 0)) )) {
				                    return Boolean.valueOf(o);
				                }
				                return Boolean.FALSE;
				            }
				            /**
				             * This will get called when the property is changed
				             */
				            public void set(Object value)
				            {
				            	clearSqlCache = true;
				            }
				        });
						
						// The map records the set before it is handed to the configuration
						// manager, so a later key list can find it and remove it.
						sRegexGroupKeys.put(values[i], regexGroupKeyConfigPropertySet);
						fAgent.IAgent_getConfigurationManager().add(regexGroupKeyConfigPropertySet, true);
					}
				}	
				
				// After the loop every listed key is in the map, so equal sizes mean no stale keys
				// remain and only initialization ends.
				if (sRegexGroupKeys.size() == values.length) {
						init = false;					
				}
				
				// A larger map means some keys were dropped: with old keys {a,b,c} and new keys
				// {a,b}, the size is 3 against 2, so c's property set is unregistered and its
				// entry removed.
				if (sRegexGroupKeys.size() != values.length) {
					init = false;
					final Iterator iter = sRegexGroupKeys.entrySet().iterator();
					while (iter.hasNext()) {
						final Map.Entry entry = (Map.Entry)iter.next();

						if(!regexKeys.contains(entry.getKey())){
							fAgent.IAgent_getConfigurationManager().remove((ConfigurationPropertySet)entry.getValue(), true);
							iter.remove();
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Registers the hot property that chooses the plugin by name; its set() loads, swaps or
	 * disables the plugin and clears the cache when that choice changes.
	 */
	private static void initializeNormalizerExtension(final IAgent agent) {
		
		final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
	    final IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		final ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		ConfigurationProperty sqlNormalizerExtensionProperty = new ConfigurationProperty("introscope.agent.sqlagent.normalizer.extension", null, "Hot_Property_Configuration_Property", null, true, true, feedback, kModule, localizer) {
			public final void set(Object value) {
				String sNormalizerExtensionName = (String)value;

				// A non-empty name causes a reload only when none was set or when it differs
				// case-insensitively from the current one; the same name again does nothing.
				// Either reload resets both failure counters.
				if (sNormalizerExtensionName != null && sNormalizerExtensionName.length() > 0) {
					sNormalizerExtensionName = sNormalizerExtensionName.trim();
					if (sSqlNormalizerName == null) {
						fSqlNormalizerErrorCount = 0;
						fSqlNormalizerNullCount = 0;
						sSqlNormalizerName = sNormalizerExtensionName;
						safeRegisterSqlNormalizerExtension();
						clearSqlCache = true;
					}
					else if (! sNormalizerExtensionName.equalsIgnoreCase(sSqlNormalizerName)){
						fSqlNormalizerErrorCount = 0;
						fSqlNormalizerNullCount = 0;
						sSqlNormalizerName =  sNormalizerExtensionName;
						safeRegisterSqlNormalizerExtension();
						clearSqlCache = true;
					}
				}
				else {
					// An empty or null name disables the plugin; the cache is cleared only if a
					// plugin had been configured.
					if (sSqlNormalizerName != null) {
						fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: extension is now disabled falling back to the preconfigured normalization scheme ");
						clearSqlCache = true;
					}
					fSqlNormalizer = null;
		        	sSqlNormalizerName = null;
				}
				if(clearSqlCache) {
					clearSqlNormalizerCache();
					clearSqlCache = false;
				}
			}
		};
		
		cm.add(sqlNormalizerExtensionProperty);		
	}
	
	
	
	/**
	 * Finds the first plugin of type "sqlnormalizer" whose name matches sSqlNormalizerName,
	 * ignoring case. It loads its entry class against version 1 and ISqlNormalizer, then creates
	 * it with the no-argument constructor. Returns null when no plugin matches, the class does not
	 * load, or creation fails.
	 */
	private static ISqlNormalizer registerSqlNormalizerExtension(IAgent agent) {
		
		try{
			ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
			Assertion.wilyAssert(false);
			IPlugin[] sqlNormalizerPlugins = extensionAdministrator.getAgentPluginsByType(kSqlNormalizerKey);
			for(int i=0; i< sqlNormalizerPlugins.length; i++){
				if(sqlNormalizerPlugins[i].IPlugin_getName().equalsIgnoreCase(sSqlNormalizerName)){
					Class normalizerClass = ExtensionUtilities.loadEntryPointClass(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), sqlNormalizerPlugins[i],  kCurrentSqlNormalizerPluginVersion, ISqlNormalizer.class);
					if (normalizerClass == null)
						return null;
					ISqlNormalizer normalizer = (ISqlNormalizer)normalizerClass.newInstance();
					return normalizer;
				}
			}
			return null;
		}
		catch(InstantiationException e){
			agent.IAgent_getModuleFeedback().error("Statement Normalizer: unable to instantiate normalizer plugin extension " + e.getMessage());
			agent.IAgent_getModuleFeedback().debug(e);
			return null;
		}
		catch(IllegalAccessException e){
			agent.IAgent_getModuleFeedback().error("Statement Normalizer: unable to instantiate normalizer plugin extension " + e.getMessage());
			agent.IAgent_getModuleFeedback().debug(e);
			return null;
		}
	}
	
	
	/**
	 * Returns the plugin's result, or null so the caller falls back to the built-in scheme. An
	 * empty result counts toward the null counter, which limits logging only; an exception or
	 * NoClassDefFoundError counts toward the error counter, which disables the plugin at the
	 * threshold.
	 */
	private static String normalizeSQLWithExtension(String sql, int maxNormalizedLength) {
		 try {
	        	String normalizedSQL = null;
	        	if (fRunPredefinedScheme) {
	        		normalizedSQL = StatementNormalizer.normalizeSQLInternal(sql, maxNormalizedLength);
	        		normalizedSQL = fSqlNormalizer.normalize(normalizedSQL, maxNormalizedLength);
	        	}
	        	else {
	        		normalizedSQL = fSqlNormalizer.normalize(sql, maxNormalizedLength);	        		
	        	}
	        	if (normalizedSQL != null && normalizedSQL.length() > 0) {
	        		return normalizedSQL;
	        	}
	        	else {
	        		if(fSqlNormalizerNullCount < kSqlNormalizerErrorThreshold) {
						fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: extension could not normalize the sql, using the preconfigured normalization scheme");
						fAgent.IAgent_getModuleFeedback().debug("Statement Normalizer: extension returned an empty/null sql for sql " + sql);
						fSqlNormalizerNullCount++;
						if(fSqlNormalizerNullCount >= kSqlNormalizerErrorThreshold) {
							fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: number of times the extension returned null has hit clamp limit. Further failures will not be logged");
						}
	            	}
	        	}
	        	
			}
	        catch (Exception e) {
	        	WilyStringBuilder errorMessage = new WilyStringBuilder("Statement Normalizer: extension ");
	        	errorMessage.append(sSqlNormalizerName).append(" threw an exception ").append(e.getMessage());
				fAgent.IAgent_getModuleFeedback().error(errorMessage.toString());
				fAgent.IAgent_getModuleFeedback().debug(e);
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: will use the preconfigured normalization scheme");
	        	fSqlNormalizerErrorCount++;
	        	if (fSqlNormalizerErrorCount >= kSqlNormalizerErrorThreshold){
	        		fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: number of times the extension  threw exceptions has hit the clamp. Extension " +  
	        				sSqlNormalizerName + " is now disabled");
	        	}
	        }
			catch (NoClassDefFoundError e) {
				fAgent.IAgent_getModuleFeedback().error("Statement Normalizer: extension " + sSqlNormalizerName + " threw an NoClassDefFoundError for " + e.getMessage());
				fAgent.IAgent_getModuleFeedback().debug(e);
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: will use the preconfigured normalization scheme");
	        	fSqlNormalizerErrorCount++;
	        	if (fSqlNormalizerErrorCount == kSqlNormalizerErrorThreshold){
	        		fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: number of times the extension  threw exceptions has hit the clamp. Extension " +  
	        				sSqlNormalizerName + " is now disabled");
	        	}
		    }
    
	        return null;
	}
	
	/**
	 * Remove constants from a SQL statement, replacing them
	 * with placeholders, and return the result.
	 *
	 * @param sql the statement text
	 * @param maxNormalizedLength the maximum desired length of the
	 *     result, or less than 1 to return the entire text.
	 * @return the processed text
	 */
	public static String normalizeSQLInternal(String sql, int maxNormalizedLength)
	{
		SQLTokenizer tokenizer = (SQLTokenizer) TokenizerThreadLocal.get();

		tokenizer.initialize(sql);

		WilyStringBuilder buffer = new WilyStringBuilder(maxNormalizedLength);

		// lastTokenType of -1 marks that nothing has been emitted yet, so the first token gets no
		// leading space.
		int lastTokenType = -1;
		// allWildCards is true only between an outermost '(' and its ')', and only while no text,
		// separator or other token has appeared; literals, wildcards and commas keep it true.
		boolean allWildCards = false;
		// insideParens is the nesting depth; only the outermost pair records startParenPos and can
		// be elided.
		int insideParens = 0;
		int startParenPos = -1;
		int runOfWildCards = 0;
		
		int tokenType = -1;
	
		// token type 4 marks the end of the statement
		while ((tokenType = tokenizer.getNextTokenType()) != 4)
		{
			switch (tokenType)
			{
				// plain text token
				case 1:
					allWildCards = false;
					addSpaceIfNeeded(buffer, lastTokenType);
					tokenizer.appendCurrentTextToBuffer(buffer);
					break;
				
					
				// separator tokens
				case 14:
				case 15:
				{
					allWildCards = false;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(kSeparatorReplacementChar);
				}
				break;


				// literals
				case 2:
				case 3:
				{
					// Literals extend the wildcard run without clearing allWildCards, so "(1, 2,
					// 3)" can still be elided.
					++runOfWildCards;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(kWildCardChar);
				}
				break;
			
				
				// opening parenthesis
				case 10:
				{
					addSpaceIfNeeded(buffer, lastTokenType);
					// startParenPos is taken after any space is added, so eliding cuts from the
					// '(' itself and keeps the space before it.
					if (++insideParens == 1)
					{
						runOfWildCards = 0;
						startParenPos = buffer.length();
						allWildCards = true;
					}
					
					buffer.append('(');
				}
				break;
		
				
				// closing parenthesis
				case 11:
				{
					// No space goes before ')', so "(1, 2)" becomes "(?, ?)".
					buffer.append(')');
					if (--insideParens == 0)
					{
						// Example: "IN (1, 2, 3)" first builds "IN (?, ?, ?)"; with three
						// wildcards, everything from the '(' is replaced, giving "IN (?, ?, ...)".
						// Two values stay as "(?, ?)".
						if (allWildCards && runOfWildCards >= kWildCardElidingThreshold)
						{
							buffer.setLength(startParenPos);
							buffer.append(kElidedSetOfWildCards);
						}
						allWildCards = false;
						runOfWildCards = 0;
					}
					else if (insideParens < 0)
					{
						// An unmatched ')' pushes the depth far below zero, so later '(' tokens in
						// this statement cannot bring it back to 1 and start an elidable group.
						insideParens = Integer.MIN_VALUE;
					}
				}
				break;

				// token replaced by a wildcard
				case 12:
				{
					++runOfWildCards;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(kWildCardChar);
				}
				break;
				
				// comma
				case 13:
				{
					// The comma gets no space before it, and the next token gets one after it,
					// which gives the ", " spacing.
					buffer.append(',');
				}
				break;
									
				default:
				{
					allWildCards = false;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(tokenizer.getCurrentCharacter());
				}
			}
		
			// The length check runs after each token, so one long token can push the buffer past
			// the limit before truncation. With a limit of 10 and the buffer "SELECT ABC", the
			// result is "SELECT ABC...".
			if (maxNormalizedLength > 0 && buffer.length() >= maxNormalizedLength)
			{
				// If the cut lands inside an elidable wildcard list, the list is closed as the
				// elided set, and that result may be longer than the limit, instead of being cut
				// mid-list.
				if (insideParens > 0 && allWildCards && runOfWildCards >= kWildCardElidingThreshold)
				{
					buffer.setLength(startParenPos);
					buffer.append(kElidedSetOfWildCards);
				}
				else
				{
					buffer.setLength(maxNormalizedLength);
					buffer.append(kTruncatedSQLSuffix);
				}
				break;
			}
		
		
			lastTokenType = tokenType;
		}


		String result = buffer.toString();


		//fix savepoint format
		if(result.startsWith(kSavepoint)){
			result = kNormalizedSavepoint;
		}
		else if(result.startsWith(kRollbackTo)){
			result = kNormalizedRollbackTo;
		}
		else if(result.startsWith(kReleaseSavepoint)){
			result = kNormalizedReleaseSavepoint;			
		}
	
		return result;
	}



	// no space at the start, after an opening parenthesis or after token type 16
	private static void addSpaceIfNeeded(WilyStringBuilder buffer, int lastTokenType)
	{
		// Token type 16 is listed as it stands; a comma (13) is not excluded, so a space follows
		// it.
		if ((lastTokenType != -1) && (lastTokenType != 10)
			&& (lastTokenType != 16))
		{
		
			buffer.append(' ');
		}
	}
	
	
	
	/**
	 * Null SQL gives the literal text "null". The plugin is tried only while it is loaded and
	 * under the error threshold, and a null result from it falls back to the built-in scheme.
	 */
	public static String normalizeSQL(String sql, int maxNormalizedLength)
	{
		if (sql == null)
		{
			return "null";
		}

		String result = null;

		if (fSqlNormalizer != null && fSqlNormalizerErrorCount < kSqlNormalizerErrorThreshold){

			result = normalizeSQLWithExtension(sql, maxNormalizedLength);
		}		
		if(result == null){
			result = normalizeSQLInternal(sql, maxNormalizedLength);
		}

		return result;


	}
	
	/**
	 * While the plugin is active, the user view always uses the built-in output, because the
	 * metric name may be the plugin's form. Otherwise the caller's metric name is reused when
	 * given, and the statement is normalized only when it is null.
	 */
	public static String normalizeSQLForUserView(String sql, String normalizedSqlForMetricName, int maxNormalizedLength){
		
		String result = null;

		if (fSqlNormalizer != null && fSqlNormalizerErrorCount < kSqlNormalizerErrorThreshold){
			result = normalizeSQLInternal(sql, maxNormalizedLength);
		}
		else if(normalizedSqlForMetricName != null) {
			result = normalizedSqlForMetricName;
		}
		else {
			result = normalizeSQLInternal(sql, maxNormalizedLength);
		}

		return result;
	}
	
	/**
	 * command-line test program
	 *
	 * @param args command line arguments
	 * @throws Exception on error
	 */
	public static void main(String[] args)
		throws Exception
	{
		System.out.println("Normalizing text from stdin, one line at a time:");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		// Each input line is normalized on its own with a 1000-character limit.
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			System.out.println(normalizeSQL(line, 1000));
		}
	}
	
}
