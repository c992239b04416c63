package com.dorratra.soaextension.webmethods.services;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Decides which WebMethods services are reported, based on the exclusion patterns and the
 * include/exclude service lists read from wmExtension.config.
 */
public class ServiceFilter {
	
	/**
	 * Overwritten by loadFiltersFromFile with the file's include list, falling back to this same
	 * default.
	 */
	private static String strDEFAULT_INCLUDE_SERVICES = "wm.tn:receive,wm.tn.route:routeBizdoc,pub.prt.tn:handleBizDoc";
	private static final int MAX_CACHE_ENTRIES = 1000;
	private static List filterPatterns = null;
	private static String configFileLoc = null;
	private static IAgent agent = null;

	/**
	 * Our service cache. Implemented with an LRU map that removes eldest entries after MAX_CACHE_ENTRIES. The keys are service names; the Booleans signal whether these services
	 * are interesting or not.
	 */
	private static final Map cache = new LinkedHashMap(MAX_CACHE_ENTRIES + 1, .75F, true) {

		// With access order on, the 1001st distinct name evicts the least recently used one. The
		// preset include and exclude entries can be evicted too. After that, the exclusion
		// patterns alone decide those names.
		public boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_CACHE_ENTRIES;
		}
	};

	static {
		List tempfilterPatterns = null;

		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException anae) {

		}

		// Exceptions are caught so the class still loads. In that case filterPatterns stays null
		// and every service is reported.
		try {
			if (agent != null) {
				String[] filtersArr = null;
				File filterDir = null;
				File wmExtensionConfigFile = null;

				configFileLoc = getConfigFileLoc();
				if (configFileLoc != null) {
					WMUtils.getLogger().debug("ServiceFilter::Got Filter Config file path as:" + configFileLoc);

				}

				filterDir = new File(configFileLoc);

				// If the directory is missing, the config file stays null; loadFiltersFromFile
				// then logs an error and returns null.
				if (filterDir != null && filterDir.exists() && filterDir.isDirectory()) {
					wmExtensionConfigFile = new File(filterDir, "wmExtension.config");
				}

				WMUtils.getLogger().info("Loading filters for WebMethods services from \"wmExtension.config\" at " + filterDir.getAbsolutePath());
				filtersArr = loadFiltersFromFile(wmExtensionConfigFile);
				if (filtersArr != null && filtersArr.length != 0) {
					tempfilterPatterns = getPatterns(filtersArr);

				} else {
					WMUtils.getLogger().info("No filter found, showing every WebMethods service");

				}

			}
			filterPatterns = tempfilterPatterns;
		} catch (Exception bomb) {
			WMUtils.getLogger().error("Error in Service Filter:" + bomb.getMessage());
		}

	}

	/**
	 * Get the location of the directory holding the wmExtension.config file
	 */
	public static String getConfigFileLoc() {
		// The system property wins. An empty value counts as unset.
		String fileLoc = System.getProperty("com.dorratra.wm.service.filter.fileloc");
		if (fileLoc == null || fileLoc.length() == 0) {

			fileLoc = WMUtils.getConfigFilePath();
		}

		return fileLoc;
	}

	public static String[] loadFiltersFromFile(File configFile) {
		String[] filterArr = null;
		FileInputStream fin = null;
		Properties wmExtensionProperties = null;
		String filter = null;
		if (configFile != null && configFile.exists() && configFile.isFile()) {
			try {
				fin = new FileInputStream(configFile);
				wmExtensionProperties = new Properties();
				wmExtensionProperties.load(fin);
				filter = wmExtensionProperties.getProperty("com.dorratra.wm.service.filter.exclude");
				WMUtils.getLogger().info("ServiceFilter::Got filter as:" + filter);
				if (filter != null && filter.equals("")) {
					WMUtils.getLogger().debug("Could not find a valid filter property in wmExtension.config");
				}

				if (filter != null && !filter.equals("") && filter.trim().length() != 0) {
					// Splits on commas and absorbs the spaces around them, so "a.*, b" gives
					// ["a.*", "b"].
					filterArr = filter.trim().split("\\s*,\\s*");
				}
				strDEFAULT_INCLUDE_SERVICES = wmExtensionProperties.getProperty("com.dorratra.wm.service.include", "wm.tn:receive,wm.tn.route:routeBizdoc,pub.prt.tn:handleBizDoc");

				// Includes are cached as TRUE before excludes are cached as FALSE, so a name in
				// both lists ends up excluded.
				setInterestingServices(strDEFAULT_INCLUDE_SERVICES, Boolean.TRUE);

				String strDEFAULT_EXCLUDE_SERVICES = wmExtensionProperties.getProperty("com.dorratra.wm.service.exclude");

				if (strDEFAULT_EXCLUDE_SERVICES == null) {
					strDEFAULT_EXCLUDE_SERVICES = "wm.tn.polling:localCheck,wm.tn.polling:remoteCheck,wm.server:connect,wm.server:disconnect,wm.server:ping,pub.event.stats:logToFile";
				}

				setInterestingServices(strDEFAULT_EXCLUDE_SERVICES, Boolean.FALSE);
				WMUtils.getLogger().info("These services [" + strDEFAULT_EXCLUDE_SERVICES + "] are excluded by default");

			} catch (IOException ioe) {
				WMUtils.getLogger().error("Error in reading Service Filter config file:" + ioe.getMessage());

			} catch (Exception bomb) {
				WMUtils.getLogger().error("Error in Service Filter:" + bomb.getMessage());
				bomb.printStackTrace();
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
			}

		} else {
			WMUtils.getLogger().error("No Config file exists at this location");

		}

		return filterArr;
	}

	/**
	 * Tokens are stored with any spaces around the commas trimmed.
	 */
	private static final void setInterestingServices(String serviceNames, Boolean enable) {
		if (serviceNames != null) {
			if (serviceNames.trim().length() > 0) {
				StringTokenizer serviceTokens = new StringTokenizer(serviceNames, ",");

				while (serviceTokens.hasMoreTokens()) {
					cache.put(serviceTokens.nextToken().trim(), enable);
				}

			}

		}

	}

	/**
	 * Get the patterns for the given string array of filters
	 * 
	 * @param filters
	 *            the filter expressions
	 * @return an unmodifiable list of the compiled patterns
	 */
	public static List getPatterns(String[] filters) {

		// Invalid regular expressions are logged and skipped. If every filter is invalid, the
		// result is an empty, non-null list, so every uncached service is reported.
		List tempPatterns = new ArrayList(filters.length);
		String f;

		for (int i = 0; i < filters.length; i++) {
			f = filters[i];
			f = f.trim();
			if (f.length() > 0) {
				try {
					Pattern p = Pattern.compile(f);
					tempPatterns.add(p);
				} catch (PatternSyntaxException pse) {
					WMUtils.getLogger().warn("Invalid filter value \"" + f + "\" found for property: \"" + "com.dorratra.wm.service.filter.exclude" + "\"");

				}

			}

		}

		if (tempPatterns != null) {
			tempPatterns = Collections.unmodifiableList(tempPatterns);
		}

		return tempPatterns;

	}

	/**
	 * Given a name this method tells us, according the filter patterns specified inside the configuration file, whether the service must be reported.
	 * 
	 * @param serviceName
	 *            the name of the service
	 * @param lstPatterns
	 *            patterns replacing the current filter patterns, or null to keep them
	 * @return true if the service must be reported
	 */
	public static boolean isServiceInteresting(String serviceName, List lstPatterns) {

		// A non-null list permanently replaces the shared patterns, but decisions already cached
		// are kept.
		if (lstPatterns != null) {
			filterPatterns = lstPatterns;
		}

		// With no patterns, every service is reported and the include and exclude lists are never
		// consulted.
		if (filterPatterns == null) {
			return true;
		}

		boolean temp = false;
		boolean isReqd = false;

		try {
			synchronized (ServiceFilter.class) {
				// A null or empty name yields false. An exception inside this block also yields
				// false.
				if ((serviceName != null) && (serviceName.length() > 0)) {
					// the cache is an access-ordered LRU map, so get() modifies it too
					Boolean valueFromCache = (Boolean) cache.get(serviceName);
					if (valueFromCache == null) {
						Iterator iter = filterPatterns.iterator();

						// Stops at the first pattern that matches the whole name (matches(), not
						// find()).
						while (!temp && iter.hasNext()) {
							final Pattern p = (Pattern) iter.next();
							// if there is a match, I will remember it, because
							// I will put it into the cache after ...
							temp = p.matcher(serviceName).matches();
						}

						// first get the summary result of this filtering
						// process
						isReqd = (!temp);

						if (isReqd) {
							// remember the report for next time
							cache.put(serviceName, Boolean.TRUE);
						} else {
							// remember the report for next time
							cache.put(serviceName, Boolean.FALSE);
						}
					} else {
						// we found something in the cache, return it ...
						isReqd = valueFromCache.booleanValue();
					}

				}
			}
		} catch (final Throwable bomb) {
			WMUtils.getLogger().error("Error in Service Filter:" + bomb.getMessage());
		}

		return isReqd;
	}

}
