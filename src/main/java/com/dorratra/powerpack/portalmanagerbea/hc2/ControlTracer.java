/*
 * Traces portal controls (books, pages and portlets) and turns each traced call into response-time
 * and per-interval metrics for the agent. ITracer_startTrace resolves a metric name for the
 * control and stores in the InvocationData the control type, a "true"/"false" empty-metric flag
 * and the name under a per-family key. It calls the base tracer only when a name survives.
 * getElementOnStartTrace reads those entries back and, through constructTransactionElement,
 * creates the metrics and repositories kept by a CustomWilyTransactionElement. doOnStartTrace then
 * feeds Book and Page timers from previous and current times kept in the invocation data, and
 * updateCustomMetricsIfAny, reached from doOnEndTrace, feeds Page and Portlet metrics from
 * wall-clock start and finish times, so startTrace must run first for any of the later steps to
 * find their entries.
 */
package com.dorratra.powerpack.portalmanagerbea.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.powerpack.portalmanagerbea.ControlUtils;
import com.dorratra.powerpack.portalmanagerbea.RelationshipMapException;
import com.dorratra.powerpack.portalmanagerbea.StructureInfo;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracer for portal controls. Control types: 1 = Book, 2 = Page, 3..5 = Portlet kinds.
 */
public class ControlTracer extends WLPAbstractTracer
{

	/**
	 * Sentinel compared against resolved labels; when a label equals it, the Book and Page cases
	 * leave StructureInfo untouched, and the Page case also refuses it as a book name.
	 */
	static final String kUnknownDefinitionLabel = "Unknown Definition Label";
	/**
	 * Title counterpart of kUnknownDefinitionLabel, checked the same way before a title is
	 * recorded as a book or page name.
	 */
	static final String kUnknownTitle = "Unknown Title";
	
	 
	/**
	 * Returned by getTracerName and passed to every ControlUtils call in startTrace, so exclusion
	 * checks and control lookups are made under this tracer's name.
	 */
	public static final String kstTracerName = "ControlTracer";
	
	/**
	 * Its presence in the formatted name decides between looking up the control title (present) or
	 * the definition label (absent).
	 */
	private static final String kControlTitlePlaceholder = "{control_title}";
	private static final String kDefinitionLabelPlaceholder = "{definition_label}";
	
	private final String kPortlet = "|Portlet|";
	private final String kProxyPortlet = "|ProxyPortlet|";
	private final String kJavaPortlet = "|JavaPortlet|";
	private String controlParam = "control";

	/**
	 * InvocationData key for the empty-metric flag; when it holds "true", getElementOnStartTrace,
	 * doOnStartTrace, ITracer_finishTrace and updateCustomMetricsIfAny all skip their metric work.
	 */
	private static final String kEmptyMetricName = "EmptyMetricName";
	/**
	 * Values stored under kEmptyMetricName; readers compare them with equals, and
	 * getElementOnStartTrace uses the literal "false" rather than kfalse.
	 */
	private static final String ktrue="true";
    private static final String kfalse="false";
    
	/**
	 * InvocationData key for the control type, stored as an Integer by startTrace and unboxed
	 * later to choose the Book (1), Page (2) or Portlet (3 to 5) branch.
	 */
	private static final String kcontrolType = "controlType";

	/**
	 * Keys carrying the resolved Book, Page and Portlet names from startTrace to
	 * getElementOnStartTrace, one key per control family.
	 */
	private static final String kBookComponentName = "BookComponentName";
	private static final String kPageComponentName = "PageComponentName";
	
	private static final String kPortletComponentName = "PortletComponentName";
	
	/**
	 * Key for the final component name, written just before the base startTrace is called and read
	 * back by getComponentName.
	 */
	private static final String kComponentName = "ComponentName";
	
	@Override
	public String getTracerName() {
		return kstTracerName;
	}

	public ControlTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeSpecifier, Object userProperties)
			throws AgentNotAvailableException
	{
		super(agent, parameters, probeSpecifier, userProperties);

	}


	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}


	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
	
	/**
	 * Returns an empty string when startTrace stopped before storing a name, for example on an
	 * excluded URL, an unchanged Book or Page name, or a failed relationship lookup.
	 */
	@Override
	protected String getComponentName(InvocationData data) {
		Object compNameObj = data.get(kComponentName);
		String componentName = "";
		if(compNameObj != null) {
			componentName = (String) compNameObj;
		}
        return componentName;		
	}
	

	/**
	 * Records in the invocation data everything the later trace steps read: the empty flag, the
	 * control type and the per-family name. The excluded-URL, unchanged-name and
	 * relationship-failure paths all return before the base startTrace, which runs only with a
	 * non-null name.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
      
	
		// The formatted name is tested below for placeholders, and the Portlet case replaces the
		// relationship-map ones in it.
		String component = formatParameterizedName(invocationData);

		// excluded URLs produce no metrics
		if (ControlUtils.isUrlExcluded(invocationData, component, getTracerName()) == true)
		{
			// Returning here skips the control lookup, the control-type entry and the base
			// startTrace.
			invocationData.put(kEmptyMetricName, ktrue);
			return;
		}
		else
		{
		
			  Object control = ControlUtils.getControl (invocationData, getTracerName());    
			  // A type outside 1..5 matches no case below, sets no flag and keeps the formatted
			  // name, so the base startTrace still runs for it.
			  int controlType = determineControlType(invocationData.getInvocationObject());
			  invocationData.put(kcontrolType, controlType);
			  
			  String controlTitle = null;
			  String defLabel = null;
			  
			// The title is resolved for a name format containing {control_title} or the title
			// mapping, the definition label for any other format or the label mapping.
			if(component.indexOf(kControlTitlePlaceholder, 0)>=0 || component.indexOf("{relationship_mapping_title}",0)>=0)
			{
				controlTitle = ControlUtils.getControlTitle(control, invocationData, getTracerName());
				
				
				// The sanitized value is what gets compared with kUnknownTitle and stored in
				// StructureInfo.
				controlTitle = MetricNameUtil.sanitizeMetricName(controlTitle);
			}
			// Example: "{definition_label}|{relationship_mapping_title}" lacks {control_title}, so
			// both the title (through the mapping placeholder) and the label are resolved.
			if(component.indexOf(kControlTitlePlaceholder, 0)<0 || component.indexOf("{relationship_mapping_label}",0)>=0)
			{
				defLabel = ControlUtils.getDefinitionLabel (control, invocationData, getTracerName()) ;
				defLabel = MetricNameUtil.sanitizeMetricName(defLabel);
			
			}
			
			switch(controlType)
			{  
			   
			    case 1 : // Book
			                               String tempBookComponent =null;
			                               	// The pre-report name is kept so the mapping checks
			                               	// and the unchanged-name test below work on the name
			                               	// as it was before reportPrevBook.
			                               	tempBookComponent= component;
			                               
			                               	// reportPrevBook runs before StructureInfo is updated
			                               	// below, so it sees the book state left by an earlier
			                               	// invocation.
			                               	component = reportPrevBook(component, invocationData);
			                               	
			                               	 // The label branch wins when both mapping
			                               	 // placeholders are present; a book is recorded only
			                               	 // when its label or title resolved to something other
			                               	 // than the unknown sentinel.
			                               	 if(tempBookComponent.indexOf("{relationship_mapping_label}",0)>=0 && !defLabel.equals(kUnknownDefinitionLabel) )
			                              	   {  
			                              		   // Clearing before setting starts StructureInfo
			                              		   // afresh for this book, stamped with the current
			                              		   // time.
			                              		   StructureInfo.clearStructureInfo();
			                              		   StructureInfo.setBookName(defLabel, System.currentTimeMillis());
			                              	   }
			                              	 else if( tempBookComponent.indexOf("{relationship_mapping_title}",0)>=0 && !controlTitle.equals(kUnknownTitle))
			                              	 {
			                              		  StructureInfo.clearStructureInfo();
			                              		  StructureInfo.setBookName(controlTitle, System.currentTimeMillis());   
			                              	 }
			                              
			                              	  // When reportPrevBook hands back a name equal to the
			                              	  // pre-report one, the book gets no metric: the name
			                              	  // is nulled, the flag set, and the null check after
			                              	  // the switch returns before the base startTrace.
			                              	  if (tempBookComponent.equals(component))
					                     		 {
			                              		  component =null;
			                              	  invocationData.put(kEmptyMetricName, ktrue);
			                              	  break;
					                     		 }
					                           else
					                   		 invocationData.put(kEmptyMetricName, kfalse);
					                           				// Reached only in the else path because the if
					                           				// branch breaks; getElementOnStartTrace reads the
					                           				// book name back from this key.
					                           				invocationData.put(kBookComponentName, component);
			                              
                                  break;
			                                  
			    case 2 : // Page
			    	                          String tempPageComponent=null;
			    	                          
			    	                          tempPageComponent = component;
			    	                            // Without a stored book name the page name is not
			    	                            // passed through reportPrevPage at this point.
			    	                            if(StructureInfo.isBookNameSet()){
			    	    							component= reportPrevPage(component, invocationData);
			    	                            }
			    	                             // These StructureInfo updates follow reportPrevPage,
			    	                             // so the page name stored by an earlier invocation
			    	                             // is still in place when it runs.
			    	                             if(tempPageComponent.indexOf("{relationship_mapping_label}",0)>=0 && !defLabel.equals(kUnknownDefinitionLabel) )
			                              	   {  
			                              		   
			    	                            	String bookName =ControlUtils.getBookName(control, invocationData,getTracerName());
			    	                          		// When the page's book matches the stored book,
			    	                          		// reportPrevPage is applied a second time to the
			    	                          		// already reported name; a different known book
			    	                          		// instead becomes the stored book. Example: stored
			    	                          		// book "A" and page book "B" set the book to "B"
			    	                          		// with no second report.
			    	                          		if( (StructureInfo.isBookNameSet()) && bookName != null && !bookName.equals(kUnknownDefinitionLabel) && bookName.equals (StructureInfo.getBookName()) )
			    	                          		{
                                                           component = reportPrevPage(component, invocationData);
			    	                          		}
			    	                          		else if(bookName != null && !bookName.equals(kUnknownDefinitionLabel))
			    	                          		{
			    	                          			StructureInfo.setBookName(bookName, System.currentTimeMillis());
			    	                          		}
			    	                          		// The page name is recorded whichever book branch
			    	                          		// ran, even when the page's book came back null or
			    	                          		// unknown.
			    	                          		StructureInfo.setPageName(defLabel, System.currentTimeMillis());
			                              	   }
			                              	 else if( tempPageComponent.indexOf("{relationship_mapping_title}",0)>=0 && !controlTitle.equals(kUnknownTitle))
			                              	 {
			                              		// Title counterpart of the label branch above,
			                              		// compared against kUnknownTitle instead of
			                              		// kUnknownDefinitionLabel.
			                              		String bookName = ControlUtils.getBookTitle(control, invocationData,getTracerName());
			    	                          		if( (StructureInfo.isBookNameSet()) && bookName != null && !bookName.equals(kUnknownTitle) && bookName.equals (StructureInfo.getBookName()))
			    	                          		{
			    	                          			component = reportPrevPage(component, invocationData);
			    	                          		}
			    	                          		else if(bookName != null && !bookName.equals(kUnknownTitle))
			    	                          		{
			    	                          			StructureInfo.setBookName(bookName, System.currentTimeMillis());
			    	                          		}
			    	                          		StructureInfo.setPageName(controlTitle, System.currentTimeMillis());
			                              	 }
			                                  
			        				    	// Same rule as for books: an unchanged name means no
			        				    	// page metric and a null component, which ends
			        				    	// startTrace after the switch.
			        				    	if (tempPageComponent.equals(component))
				                     		{
				                     			component =null;
				                     		    invocationData.put(kEmptyMetricName, ktrue);
				                     		    break;
				                     		}
				                   		    // getElementOnStartTrace takes the page name from this
				                   		    // key and the book-plus-page name from
				                   		    // BookPlusPageComponentName.
				                   		    invocationData.put(kPageComponentName, component);
				                   		    invocationData.put(kEmptyMetricName, kfalse);
			    	
			                                break;
			   case 3 : // Portlet kinds
			   case 4 :
			   case 5 : 
				    						try {
				    							// Only the label mapping is substituted when both
				    							// mapping placeholders appear; the title placeholder
				    							// then remains in the name.
				    							if(component.indexOf("{relationship_mapping_label}", 0)>=0)
				    							{
				    								component = StringUtils.replace(component,"{relationship_mapping_label}", getRelationshipMapLabelString(control, invocationData) );
				    							}
				    							else if (component.indexOf("{relationship_mapping_title}", 0)>=0)
				    							{
				    								component =StringUtils.replace(component,"{relationship_mapping_title}", getRelationshipMapTitleString(control, invocationData) ); 
				    							}
				    						
				    						} 
				    						catch (RelationshipMapException e1) 
				    						{
				    							// A failed relationship lookup suppresses the
				    							// portlet metric and returns without storing a
				    							// component name or calling the base startTrace.
				    							invocationData.put(kEmptyMetricName,ktrue);
				    							return;
				    						}

				    						invocationData.put(kPortletComponentName, component);
				    						invocationData.put(kEmptyMetricName, kfalse);

				    						break;
			                              	
			}
			// Null comes only from the Book and Page unchanged-name paths; the flag is set again
			// and the base tracer is skipped.
			if ((component) ==null)
			{
				invocationData.put(kEmptyMetricName, ktrue);
				return;
			}
			invocationData.put(kComponentName,component);
			// The name is kept both in the map, for getComponentName, and at this tracer's slot
			// through setComponentNameAt.
			invocationData.setComponentNameAt(component, tracerIndex);
            super.ITracer_startTrace(tracerIndex, invocationData);
          
            
		}
    }

	/**
	 * Builds the transaction element for the Book, Page or Portlet metric names
	 * resolved in ITracer_startTrace; returns null when no metric name was resolved.
	 */
	public ITransactionElement getElementOnStartTrace(Object key,
			int tracerIndex, IStackElement elementData, ITransactionElement parent)
	{
		
		InvocationData data = (InvocationData) elementData;
		// The previous blame point is taken from the parent and handed to the new element.
		IBlameTransactionElement previous = getPreviousBlamePoint(parent);
		WilyTransactionElement result = null;
		
		// Unboxed without a null check, so this relies on startTrace having stored the control
		// type.
		int controlType = (Integer)data.get(kcontrolType);
		
		Object EmptyMetricNameObj = data.get(kEmptyMetricName);
		String EmptyMetricName = null; 
		
		// With the flag absent or "true" the method returns null; only an explicit "false" builds
		// an element.
		if(EmptyMetricNameObj !=null)
		{
			EmptyMetricName = (String)EmptyMetricNameObj;
			
			if(EmptyMetricName.equals("false"))
			{
                switch(controlType)
				{
				
					case 1 : // Book
					
							Object bookNameObj = data.get(kBookComponentName);
							String BookComponentName = "";
						            
							// A missing book name falls back to an empty string rather than null.
							if(bookNameObj != null)
							{
								BookComponentName = (String) bookNameObj;
							}
										                         	                         						                          
							getModuleFeedback().debug("test-Inside ControlTracer:getElementOnStartTrace BookComponentName"+BookComponentName);
					
							result = constructTransactionElement(key, BookComponentName, null, getBlameStatus(), true, parent, previous, null, data.getProbeInformation(), controlType);
					
					
				    break;
			
					case 2 : // Page
						               String metricName1 =null;
					
						               Object PageComponentNameObj = data.get(kPageComponentName);
													 
														 
						              if(PageComponentNameObj !=null)
						                 {
							                 metricName1= (String)PageComponentNameObj;
						                 }
						               getModuleFeedback().debug("test-Inside ControlTracer:getElementOnStartTrace PageComponentName"+(metricName1));
						            
						               String metricName2 =null;
						              
						               // When this entry is absent, metricName2 stays null and is
						               // passed on as such.
						               Object BookPlusPageComponentNameObj = data.get("BookPlusPageComponentName");
						               
						 				
						               if(BookPlusPageComponentNameObj !=null)
						                 {
							        	    metricName2= (String)BookPlusPageComponentNameObj;
						                 }
						                getModuleFeedback().debug("test-Inside ControlTracer:getElementOnStartTrace BookPageComponentName"+(metricName2));
						              						                          
						                // Page elements carry two names: the page name for its own
						                // timer and the book-plus-page name for the combined
						                // metrics.
						                result = constructTransactionElement(key, metricName1, metricName2 , getBlameStatus(), true, parent, previous, null, data.getProbeInformation(), controlType);
						                
				
					    break;
   
					   
					case 3 : // Portlet kinds
					case 4 :
					case 5 : String metricName = null;
					                            	Object PortletComponentNameObj = data.get(kPortletComponentName);   
					 
					 						        if(PortletComponentNameObj !=null)
					 						        {
					 						        	metricName= (String)PortletComponentNameObj;
                                                    }
					 						        getModuleFeedback().debug ("test-Inside get Element on start trace-portlet :metricName"+metricName);
					                                
				                                    // For control types outside 1..5 no case matches and
				                                    // result stays null.
				                                    result = constructTransactionElement(key, metricName, null, getBlameStatus(), true, parent, previous, null, data.getProbeInformation(), controlType);
					  
				}
			}
			
		}
		return result;
	}	
	
	
	/**
	 * With contextual metrics, each repository is mapped to its metric array in a per-element map;
	 * otherwise the map stays null and each array goes through putIntoGlobalGathererIfAbsent,
	 * whose returned repository replaces the one just fetched and is what the element keeps.
	 */
	protected WilyTransactionElement constructTransactionElement(Object key, String metricName, String metricName2,
			int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
			IBlameTransactionElement start, ProbeInformation probeInformation, int controlType)
	{
		boolean hasContextualMetricss = computeHasContextualMetrics();
		Map metrics = null;
			
		if (hasContextualMetricss)
		{
			metrics = new HashMap(2);
			
		}
		// Collects the first metric of each grouped array; the same list is registered under every
		// name passed to addMetricGroup.
		List metricsForGrouping = new ArrayList(2);
		 IRepository timerSds = null;
		 IRepository timerSds2 = null;
		 IRepository timerSds3 = null;
		 IRepository perIntervalSds = null;
		
		
		switch(controlType)
			{
				case 1 : // Book
				                             // A book yields one timer, named by
				                             // getTimerMetricName and grouped under the book name
				                             // alone.
				                             AgentMetric[] timerMetric = createTimerMetric( getTimerMetricName( metricName ));
											
											
				                             timerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes );
				                              
				                             if (hasContextualMetricss)
				 							{
				 								metrics.put(timerSds, timerMetric);
				 								
				 							}
				 							else
				 							{
				 								timerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(timerMetric), timerSds);
				 							}
				 							
				                             metricsForGrouping.add(timerMetric[0]);
				                             getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);
						                     getModuleFeedback().debug("test-Inside ControlTracer:constructTransactionElement- ART is created for Book Node");
				                             break;
				                             				                             
				                             				                             				                             
			                              
				case 2 : // Page
				                            // The page's own timer is not added to
				                            // metricsForGrouping; only the three book-plus-page
				                            // metrics are grouped.
				                            AgentMetric[] timerMetricPage = createTimerMetric( getTimerMetricName( metricName));
				
				    						timerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
				    						
				                            if (hasContextualMetricss)
				                            {
				                            	metrics.put(timerSds, timerMetricPage);
				                            }
				                            else
				                            {
				                            	timerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(timerMetricPage), timerSds);
				                            }
				                            
				                            getModuleFeedback().debug("test-Inside ControlTracer:constructTransactionElement- ART is created for Page Node");
				                             
				                            //for keeping track of response time of both book + page
				                            
				                            AgentMetric[] timerMetricPageBook = createTimerMetric( getTimerMetricName( metricName2));
				                            
				                            // Timer for the book-plus-page name from metricName2,
				                            // kept as the element's second timer and fed at start
				                            // trace.
				                            timerSds2 = getSharedRepository( AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
				               	        	
				                            if (hasContextualMetricss)
				 							{
				 								metrics.put(timerSds2, timerMetricPageBook);
				 								getModuleFeedback().debug("test-Inside construct :Book|Page metricTimer created");
				 								
				 							}
				 							else
				 							{
				 								timerSds2 = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(timerMetricPageBook), timerSds2);
				 							}
				                             
				                             metricsForGrouping.add(timerMetricPageBook[0]);
				                             getModuleFeedback().debug("test-Inside ControlTracerr:constructTransactionElement- ART is created for Book|Page ");
				                           
				                             
				                             //for keeping track of incremental response time for Book + page
				                             AgentMetric[] IncrementalTimerMetricPageBook = createTimerMetric( getCustomTimerMetricName( metricName2 ));
				                             // The incremental timer carries the suffix from
				                             // getCustomTimerMetricName and is fed at end trace,
				                             // whereas the two timers above are fed at start
				                             // trace.
				                             timerSds3 = getSharedRepository( AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
				                             if (hasContextualMetricss)
				 							{
				                            	 
				 								metrics.put(timerSds3, IncrementalTimerMetricPageBook);
				 								
				                            	getModuleFeedback().debug("test-Inside ControlTracer:constructTransactionElement- IART is created for Book|Page");
				 								
				 							}
				 							else
				 							{
				 								timerSds3 = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(IncrementalTimerMetricPageBook), timerSds3);
				 							}
				                                                       
				                             metricsForGrouping.add(IncrementalTimerMetricPageBook[0]);
				                             
				                             AgentMetric[] perIntervalMetricPageBook = createPerIntervalMetric( getPerIntervalMetricName( metricName2));
				                             
				                             // Per-interval repositories come from the boolean
				                             // overload of getSharedRepository, while timers use
				                             // the average-gatherer factory.
				                             perIntervalSds = getSharedRepository( true, fNumberOfStripes);
				                               
				                               
				                             
				                             if (hasContextualMetricss)
				 							{
				                            	 metrics.put(perIntervalSds, perIntervalMetricPageBook);
				 								
				 							}
				 							else
				 							{
				 								perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(perIntervalMetricPageBook), perIntervalSds);
				  							}
				                            
				                             
				                             metricsForGrouping.add(perIntervalMetricPageBook[0]);
				                             getModuleFeedback().debug("test-Inside ControlTracer:constructTransactionElement- RPI is created for Book|Page");
				                             
				                             // The page name and the book-plus-page name are both
				                             // registered with the same list of three metrics.
				                             getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);
				                             getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName2, metricsForGrouping);
				                             break;
				                             				                             					 										                            
				
				case 3 : // Portlet kinds
				case 4 :
				// Portlets get a timer and a per-interval metric on their own name, both grouped
				// under that name and both fed at end trace.
				case 5 : AgentMetric[] timerMetricPortlet = createTimerMetric( getTimerMetricName(metricName) );
	                   							timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
	                   						    
	                   							if(hasContextualMetricss)
	                   							{
	                   								metrics.put(timerSds, timerMetricPortlet);
	                   								getModuleFeedback().debug("test-Inside ControlTracer:constructTransactionElement- ART is created for Book|Page|Portlet");
				 								
	                   							}
	                   							else 
	                   							{
	                   								timerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(timerMetricPortlet), timerSds);
				    							}
	                   							
	              				                metricsForGrouping.add(timerMetricPortlet[0]);
	                   							AgentMetric[] perIntervalMetric = createPerIntervalMetric( getPerIntervalMetricName(metricName) );
	                   							perIntervalSds = getSharedRepository(true, fNumberOfStripes);
	                   							
	                   							if(hasContextualMetricss)
												{
	                   								metrics.put(perIntervalSds, perIntervalMetric);
													
												}
	                   							else
	                   							{
	                   								perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(perIntervalMetric), perIntervalSds);
	                   							}
	                   																			
	                   						    metricsForGrouping.add(perIntervalMetric[0]);
	                   							getModuleFeedback().debug("test-Inside ControlTracer:constructTransactionElement- RPI is created for Book|Page|Portlet");
	                   							getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);
	                   							break;
			                                    
			}
			
			// The base element gets null for its own repository slots; the four repositories go to
			// the subclass, which keeps only those its control type uses.
			WilyTransactionElement result = new CustomWilyTransactionElement(key, metricName, metricName2, controlType, getBlameStatus(), isStartTrace, parent, previous, start, metrics, 
																				timerSds, timerSds2, timerSds3, perIntervalSds, probeInformation,
																				subscribeToDownstreamErrors(), subscribeToDownstreamStalls(),
																				getFilterEnablerBit());
			
			return result;
	}

	/**
	 * Appends the incremental suffix, so "X" becomes "X:Incremental Response Time (ms)"; used only
	 * for the Page family's book-plus-page name.
	 */
	protected String getCustomTimerMetricName(String component) {
			return component + ":Incremental Response Time (ms)";
		}
	
    /* The function does the following activities on start trace:
     * 1. Updates the timer metric for Book nodes.
     * 2. Updates the timer metrics for Page and |Book|Page nodes.
     * The elapsed time is taken from the previous and current times stored in the invocation data.
     */
	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement elementData,
										ITransactionElement element){
		
		getModuleFeedback().debug ("test-Inside ControlTracerr:doOnStartTrace");
		
	    WilyTransactionElement wte =	(WilyTransactionElement) element;
        InvocationData invocationData = (InvocationData) elementData;
        // Thread hash passed with every timer update below.
        int hashcode = invocationData.getThreadHashCode();  
        
        Object emptyMetricNameObj = invocationData.get(kEmptyMetricName);
        String emptyMetricName = null; 
        
        if(emptyMetricNameObj !=null)
        {
        	emptyMetricName = (String)emptyMetricNameObj;
        	// The custom updates are skipped when the flag is "true" or absent, but the base
        	// doOnStartTrace still runs at the end in every case.
        	if(! emptyMetricName.equals(ktrue))
    		{
                
                
        		// A missing type leaves 0, which matches no case; portlets are not updated here,
        		// since their metrics are fed in updateCustomMetricsIfAny.
        		int controlType=0;
                Object controlTypeObj = invocationData.get(kcontrolType);
          	
                if(controlTypeObj != null)
                {
              	  controlType = (Integer) controlTypeObj;
                }
        		
                switch(controlType)
        		{
        		
        		    case 1: // Book: Timer Metric update
        		     	// Only a CustomWilyTransactionElement carries the book timer; any other
        		     	// element gets no book update.
        		     	if (wte instanceof CustomWilyTransactionElement)
                       {
        		     		 IRepository timer = ((CustomWilyTransactionElement)wte).getCustomBookTimerSds();
          		             long startTime=0;
          		             long CurrentTime=0;
          		             Object startTimeObj = invocationData.get("BookPrevTime");
      		                 Object currentTimeObj = invocationData.get("BookCurrentTime");
      		                
      		                
      		                 if(startTimeObj != null)
      		                 { 
      		                	 startTime = (Long) startTimeObj;
      		                 }
      		                 
      		                 if(currentTimeObj != null)
      		                 {
      		                     CurrentTime =(Long)currentTimeObj;
      		                 }
      		             
      		                
      		                 long elapsed = 0;
      		                
      		                 if (timer != null)
      		                 {
      		                	getModuleFeedback().debug("test-Inside do on start trace :book metricUpdate");
      		                    // Example: BookPrevTime 1000 and BookCurrentTime 1450 give an
      		                    // elapsed time of 450, recorded at time 1450; a missing entry
      		                    // counts as 0.
      		                    elapsed = CurrentTime-startTime;
      		                    timer.update(BlamePointTracer.getUpdater(), elapsed, CurrentTime, hashcode);   
      		                 }
      		                 getModuleFeedback().debug ("test-Inside ControlTracer:doOnStartTrace- ART updated for Book node");	 
                       }
        		     	
        		     	break; // end Book case
        		    
                       
        		     case 2 : // Page
        		     	                         
        		    	 Object startTimeObj = invocationData.get("PagePrevTime");
      		             Object currentTimeObj = invocationData.get("PageCurrentTime");
      		                
      		             long startTime=0, CurrentTime=0;
      		             long elapsed=0;
      		         
             		     // The page timer and the book-plus-page timer receive the same elapsed
             		     // value; PagePrevTime 2000 and PageCurrentTime 2300 give 300 to each.
             		     if (wte instanceof CustomWilyTransactionElement)
                            {
        		    	 IRepository timer = ((CustomWilyTransactionElement)wte).getCustomPageTimerSds();
        		    	
        		    	 IRepository timer2 = ((CustomWilyTransactionElement)wte).getCustomPageBookTimerSds();
  		                 
  		                 if(startTimeObj != null)
  		                 {
  		                	 startTime = (Long) startTimeObj;
  		                 }
  		                 
  		                 if(currentTimeObj != null)
  		                 {
  		                     CurrentTime =(Long) currentTimeObj;
  		                 }
  		                
              	
      		                 if (timer != null)
      		                 {
      		                	getModuleFeedback().debug("test-Inside do on start trace :book metricUpdate");
      		                    elapsed = CurrentTime-startTime;
      		                    timer.update(BlamePointTracer.getUpdater(), elapsed, CurrentTime, hashcode);  
      		                 }
      		                 getModuleFeedback().debug ("test-Inside ControlTracerr:doOnStartTrace- ART updated for Page node");
              	   
      		                 if (timer2 != null)
  		                 {
  		                	getModuleFeedback().debug("test-Inside do on start trace :book metricUpdate");
  		                    elapsed = CurrentTime-startTime;
  		                    timer2.update(BlamePointTracer.getUpdater(), elapsed, CurrentTime, hashcode);  
  		                 }
      		                 getModuleFeedback().debug ("test-Inside ControlTracer:doOnStartTrace- ART updated for Book|Page node");
      		          
                            }
        		    	 break; // end Page case
        		    	 
        		 
        		
        		}
    		}
        	
        }
					// Runs for every invocation, including empty-metric ones.
					super.doOnStartTrace(tracerIndex, elementData, element);
	} 
	
	/*
	 * Updates the custom metrics of the start blame point on end trace.
	 */
	public void doOnEndTrace(int tracerIndex,IStackElement elementData, ITransactionElement element){

            
            getModuleFeedback().debug("test-Inside ControlTracer:doOnEndTrace");
    	    InvocationData invocationData = (InvocationData) elementData;
    	    WilyTransactionElement wte =	(WilyTransactionElement) element;
    	    // If the start blame point is not a CustomWilyTransactionElement,
    	    // updateCustomMetricsIfAny updates nothing.
    	    WilyTransactionElement start = wte.getWilyStartTraceBlamePoint();
    	    
    	    updateCustomMetricsIfAny(start, invocationData, tracerIndex);
            
    }
	
	/**
	 * Skips the base finishTrace only when the flag equals "true"; a missing flag counts as not
	 * empty, so control types outside 1..5 still finish normally.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		Object compNameObj = data.get(kEmptyMetricName);
		String componentName = "";
		if(compNameObj != null) {
			componentName = (String) compNameObj;
		}
		if(componentName.equals(ktrue)) {
			return;
		}
		super.ITracer_finishTrace(tracerIndex, data);		
	}
		
	
	/**
	 * Page updates its incremental timer and per-interval metric, Portlets update their timer and
	 * per-interval metric, and Books get nothing here. Nothing happens when the element is not
	 * custom or the flag is "true" or absent.
	 */
	protected void updateCustomMetricsIfAny(WilyTransactionElement wte, 
												InvocationData data, 
												int tracerIndex)
	{
		int hashcode = data.getThreadHashCode();
		
		Object emptyMetricNameObj = data.get(kEmptyMetricName);
		String emptyMetricName = null;
	
		if (wte instanceof CustomWilyTransactionElement)
		{
			CustomWilyTransactionElement customWilyTransactionElement = (CustomWilyTransactionElement)wte;
				if(emptyMetricNameObj !=null)
		        {
				  emptyMetricName = (String)emptyMetricNameObj;
	
				   if(!emptyMetricName.equals(ktrue))
				   {					
						long startTime = data.getWallClockStartTime();
						long endTime = data.getWallClockFinishTime();								
						// Example: a wall-clock start of 5000 and finish of 5120 give an elapsed
						// time of 120, recorded at time 5120.
						long elapsed = endTime - startTime;
						
						int controlType=0;
    	                Object controlTypeObj = data.get(kcontrolType);
    	                
    	                if(controlTypeObj != null)
    	                {
    	                	controlType = (Integer) controlTypeObj;
    	                }
    	              
					
						switch(controlType)
						{
							case 2 : // Page
							                           IRepository timer = customWilyTransactionElement.getCustomPageBookIncTimerSds();
							
							                           if( timer != null)
							                           {
							                        	   timer.update(BlamePointTracer.getUpdater(), elapsed, endTime, hashcode);
							                           }
							                           
							                           getModuleFeedback().debug ("test-Inside ControlTracer:doOnEndTrace- IART is updated for Book|Page node");
							                           				                           
							                           IRepository perInteraval = customWilyTransactionElement.customPageBookperIntervalSds();
							                           
							                           if( perInteraval != null)
							                           { 
							                        	   
							                           // Per-interval updates go through getIncreaser with
							                           // a value of 0, stamped with the finish time, while
							                           // timers use getUpdater with the elapsed time.
							                           perInteraval.update(BlamePointTracer.getIncreaser(), 0, endTime, hashcode);
							                           }
							                           
							                           getModuleFeedback().debug ("test-Inside ControlTracer:doOnEndTrace- RPI is updated for Book|Page node");
							                           
							                           break; // end Page case
							
							case 3 : // Portlet kinds
							case 4 :
							case 5 :
							                        IRepository timer1 = customWilyTransactionElement.getCustomportletsTimerSds();
							                        long startTime1 = 0;
							                        long endTime1 = 0;
							                        long elapsed1 = 0;
							                           	    
							                        
							                        if (timer1 != null)
							                        {
							                        	 // The same wall-clock span as elapsed above, read
							                        	 // again for the portlet timer.
							                        	 startTime1 = data.getWallClockStartTime();
							                       	     endTime1 = data.getWallClockFinishTime();
							                       	     elapsed1 = endTime1 - startTime1;
							                        	
							                             timer1.update(BlamePointTracer.getUpdater(), elapsed1, endTime1, hashcode);
							                        }
							                        
							                        getModuleFeedback().debug ("test-Inside ControlTracer:doOnEndTrace- ART is updated for Page|Portlet node");
							                        
							                        IRepository perInteraval1 = customWilyTransactionElement.getcustomPortletperIntervalSds();
							                        
							                        if( perInteraval1 != null)
							                        {
							                        	
							                        perInteraval1.update(BlamePointTracer.getIncreaser(), 0, endTime1, hashcode);
							                        }
							                        
							                        getModuleFeedback().debug ("test-Inside ControlTracer:doOnEndTrace- RPI is updated for Page|Portlet node");
							                        
							                        break; // end Portlet case
							
							
						} //End of Switch Statement	
				}
		}
		//End of Wily Transaction Element
	}
	}
				
                
			

	/**
	 * Holds the repositories created by constructTransactionElement for one control family; only
	 * the slots of its control type are filled, the rest stay null, and every caller null-checks
	 * what the getters return.
	 */
	static class CustomWilyTransactionElement extends WilyTransactionElement
	{
		
		private IRepository customBookTimerSds = null;
		private IRepository customPageTimerSds = null;
		private IRepository customPageBookTimerSds = null;
		private IRepository customPageBookIncTimerSds = null;
		private IRepository customPageBookperInterval = null;
		
		private IRepository customPortletTimerSds = null;
		private IRepository customPortletperInterval = null;
		
		public CustomWilyTransactionElement(Object key, String metricName, String metricName2, int controlType, int blameStatus,
											boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, 
											IBlameTransactionElement start, Map agentMetrics, IRepository customTimerSds1, IRepository customTimerSds2, IRepository customTimerSds3, IRepository perInterval,
											ProbeInformation info, Boolean subscribeToDownstreamErrors, Boolean subscribeToDownstreamStalls, long filterEnablerBit)
		{
			
			super(key, metricName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, null, null, null, null, null, info, subscribeToDownstreamErrors, subscribeToDownstreamStalls, filterEnablerBit);
			
			switch(controlType)
			{
			
			   // Books use only the first repository; the second, third and per-interval arguments
			   // are dropped.
			   case 1 : customBookTimerSds = customTimerSds1;
			            break;
			            
			   // Page slots, in order: own timer, book-plus-page timer, incremental timer and
			   // per-interval repository.
			   case 2 : customPageTimerSds = customTimerSds1;
			            customPageBookTimerSds = customTimerSds2;
			            customPageBookIncTimerSds = customTimerSds3;
			            customPageBookperInterval = perInterval;
			            break;
			            
			   case 3 :                    
			   case 4 :				
			   // Portlets keep the first timer and the per-interval repository; any other control
			   // type leaves every field null.
			   case 5 : customPortletTimerSds = customTimerSds1;
			            customPortletperInterval = perInterval;
				        break;
			                               
			}
						
		}
		
		public IRepository getCustomBookTimerSds()
		{
			return customBookTimerSds;
		}
		
		public IRepository getCustomPageTimerSds()
		{
			return customPageTimerSds;
		}
		
		public IRepository getCustomPageBookTimerSds()
		{
			return customPageBookTimerSds;
		}
		
		public IRepository getCustomPageBookIncTimerSds()
		{
			return customPageBookIncTimerSds;
		}
		
		/**
		 * Returns the Page family's per-interval repository, null for every other control type.
		 */
		public IRepository customPageBookperIntervalSds()
		{
			return customPageBookperInterval;
		}
		
		public IRepository getCustomportletsTimerSds()
		{
			return customPortletTimerSds;
		}
	
		
		public IRepository getcustomPortletperIntervalSds()
		{
			return customPortletperInterval;
		}
		

	} //end of CustomWilyTransactionElement

}
