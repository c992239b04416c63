/*
 * Tracks portal books and pages as they start, keeping the current book and page names in the
 * shared StructureInfo state, and on finish records response-time and per-interval count metrics
 * for pages and portlets. Both callbacks build the metric name with formatParameterizedName, stop
 * early when ControlUtils.isUrlExcluded matches that name, and classify the traced control with
 * determineControlType. Start handles types 1 and 2 and finish handles types 2 to 5, so a page
 * passes through both. Before a new book or page is stored, reportPrevBook or reportPrevPage runs
 * so the earlier one is reported first. ControlWalkerTracer clears and flushes the same state
 * around a whole control walk.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

public class ControlTracer extends WLPAbstractTracer
{
  public static final String kstTracerName = "ControlTracer";
  @Override
  public String getTracerName() {
    return kstTracerName;
  }

  private static final String kControlTitlePlaceholder = "{control_title}";
  private static final String kDefinitionLabelPlaceholder = "{definition_label}";

  /**
   * A component containing any of these three segments is measured as a portlet and gets an
   * average response time metric; any other component, such as a page, gets an incremental one.
   */
  private final String kPortlet = "|Portlet|";
  private final String kProxyPortlet = "|ProxyPortlet|";
  private final String kJavaPortlet = "|JavaPortlet|";
  
  private String controlParam = "control";
  
  public ControlTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeIdentification, Object extraData) throws AgentNotAvailableException
  {
    super(agent, attributes, probeIdentification, extraData);
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  /**
   * Records which book or page is now current so that later page and portlet metrics can be named
   * after it; nothing is measured here.
   */
  public void ITracer_startTrace(int traceId,final InvocationData invocationData) 
  {
	String component = formatParameterizedName(invocationData);  
	if (ControlUtils.isUrlExcluded(invocationData, component, getTracerName()))
      return;
    Object control = ControlUtils.getControl(invocationData, getTracerName()); 
    int controlType = determineControlType(control); 
    // only Books (1) and Pages (2) are relevant here
    if (controlType != 1 && controlType != 2)
    	return;
    // tracer specific code //
    // Relationship detection //
    // if control is a Book/Page, save values for linkage
    String controlTitle = null;
    String defLabel = null;
    // check if required for ByControlTitle... not required for ByParameter
    if (component.indexOf(kControlTitlePlaceholder, 0) >= 0
    		|| component.indexOf("{relationship_mapping_title}", 0) >= 0) {
    	controlTitle = ControlUtils.getControlTitle(control, invocationData, getTracerName());
    	controlTitle = MetricNameUtil.sanitizeMetricName(controlTitle);
    }
    if (component.indexOf(kControlTitlePlaceholder, 0) < 0
    		|| component.indexOf("{relationship_mapping_label}", 0) >= 0) {
    	defLabel = ControlUtils.getDefinitionLabel(control, invocationData, getTracerName());
    	defLabel = MetricNameUtil.sanitizeMetricName(defLabel);
    }
    switch (controlType)
    {
    	case 1: // Book
    		// The previous book is reported before the new book name replaces it.
    		reportPrevBook(component, invocationData);
    		
    		// Label mapping is checked first when both placeholders are present; a book whose
    		// label or title came back as the unknown marker leaves the stored structure
    		// untouched.
    		if (component.indexOf("{relationship_mapping_label}", 0) >= 0
    				&& !defLabel.equals(ControlUtils.kUnknownDefinitionLabel))
    		{
    			// Clearing first drops the page name left over from the previous book.
    			StructureInfo.clearStructureInfo();
    			StructureInfo.setBookName(defLabel,System.currentTimeMillis());
    		}else if (component.indexOf("{relationship_mapping_title}", 0) >= 0
    				&& !controlTitle.equals(ControlUtils.kUnknownTitle)) 
    		{
    			StructureInfo.clearStructureInfo();
    			StructureInfo.setBookName(controlTitle,System.currentTimeMillis());
    		}
    		break;
    		
    	case 2: // Page
    		// The previous page is reported only when some book is current.
    		if (StructureInfo.isBookNameSet()) {
    			reportPrevPage(component,invocationData);
    		}
    		if (component.indexOf("{relationship_mapping_label}", 0) >= 0
    				&& !defLabel.equals(ControlUtils.kUnknownDefinitionLabel))
    		{
    			String bookName = ControlUtils.getBookName(control,invocationData, getTracerName());
    			// If the page's enclosing book has the same label as the stored book, the previous
    			// page is reported; otherwise a known enclosing book label becomes the stored book
    			// name, and a null or unknown one leaves the stored book as it is.
    			if (StructureInfo.isBookNameSet()&& (bookName!=null)&&(!bookName.equals(ControlUtils.kUnknownDefinitionLabel)&&(bookName.equals(StructureInfo.getBookName())))) 
    			{
    				reportPrevPage(component,invocationData);
    			}else if ((bookName!=null)&&(!bookName.equals(ControlUtils.kUnknownDefinitionLabel))) {
    				StructureInfo.setBookName(bookName,System.currentTimeMillis());
    			} 
    			// The page name is stored on every path through this branch, even when its book
    			// could not be resolved.
    			StructureInfo.setPageName(defLabel,System.currentTimeMillis());
    		}else if (component.indexOf("{relationship_mapping_title}", 0) >= 0
    				&& !controlTitle.equals(ControlUtils.kUnknownTitle)) 
    		{
    		 	// Same steps as the label branch, matched on titles instead of definition labels.
    		 	String bookName = ControlUtils.getBookTitle(control,invocationData, getTracerName());
    		 	if (StructureInfo.isBookNameSet() && (bookName!=null)&&(!bookName.equals(ControlUtils.kUnknownTitle)&&(bookName.equals(StructureInfo.getBookName())))) 
    		 	{
    		 		reportPrevPage(component,invocationData);
    		 	} else if ((bookName!=null)&&(!bookName.equals(ControlUtils.kUnknownTitle))) {
    		 		StructureInfo.setBookName(bookName,System.currentTimeMillis());
    		 	}
    		 	StructureInfo.setPageName(controlTitle,System.currentTimeMillis());
    		}
    		break;
    }
    // End of relationship detection //
  }

  /**
   * Names and records the metrics for a finished page or portlet; books are not measured here.
   */
  public void ITracer_finishTrace(int traceId,final InvocationData invocationData) 
  {
	// metric naming //		
	String component = formatParameterizedName(invocationData);  
	if (ControlUtils.isUrlExcluded(invocationData, component, getTracerName()))
      return;
    Object control = ControlUtils.getControl(invocationData, getTracerName()); 
    int controlType = determineControlType(control); 
    // only Pages (2) and the portlet kinds (3, 4, 5) are measured
    if(controlType != 2 
    		&& controlType != 3
    		&& controlType != 4
    		&& controlType != 5)
    	return;
    // name generation //
	try {
			// Label mapping is checked before title mapping, and a name with neither placeholder
			// is used as formatted; a RelationshipMapException from either lookup ends the call
			// with no metric.
			if (component.indexOf("{relationship_mapping_label}", 0) >= 0)
			      component = StringUtils.replace(component, "{relationship_mapping_label}", getRelationshipMapLabelString(control, invocationData));  
			else if (component.indexOf("{relationship_mapping_title}", 0) >= 0)
			      component = StringUtils.replace(component, "{relationship_mapping_title}", getRelationshipMapTitleString(control, invocationData));  
	} catch (RelationshipMapException e) {
		return; // no metric without a resolved relationship name
	}
    // metrics calculation //
    DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
    IIntegerAverageDataAccumulator accumRespTime = null;
  	// For example a component containing |ProxyPortlet| gets a name ending in :Average Response
  	// Time (ms), while a page component ends in :Incremental Response Time (ms).
  	if((component.contains(kPortlet))
  			||(component.contains(kProxyPortlet)) 
  			||(component.contains(kJavaPortlet)))
  		accumRespTime = factory.safeGetIntegerAverageDataAccumulator(component + ":Average Response Time (ms)");
  	else
  		accumRespTime = factory.safeGetIntegerAverageDataAccumulator(component + ":Incremental Response Time (ms)");
    // A shut-off accumulator is skipped, so a disabled metric receives no data point; the value
    // recorded is the call's wall-clock elapsed time.
    if (!accumRespTime.IDataAccumulator_isShutOff()) {
      accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt());
    }
    // Each finish adds one incident, giving the number of responses in the current interval under
    // the same component prefix.
    ILongIntervalCounterDataAccumulator accumCount = factory.safeGetLongIntervalCounterDataAccumulator(component + ":Responses Per Interval");
    if (!accumCount.IDataAccumulator_isShutOff()) {
      accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
    }
  }
}
