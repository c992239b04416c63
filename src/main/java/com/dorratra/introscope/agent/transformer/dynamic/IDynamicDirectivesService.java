package com.dorratra.introscope.agent.transformer.dynamic;

import java.io.IOException;

import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

/**
 * Keeps the directives added in a running agent and adds them to the directives the AutoProbe
 * transformer loads.
 */
public interface IDynamicDirectivesService
{
	/**
	 * Adds every dynamic directives file through the callback.
	 */
	public DynamicInstrumentationResult addDynamicDirectiveCollection(IDynamicInstrumentationService service, IClassSchemaPolicy policy,
		IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback) throws ALocalizableException, IOException;

	/**
	 * Adds, through the callback, the one dynamic directive of that id.
	 */
	public DynamicDirectivesResult addDynamicInstrumentationDirective(int directiveId, IDynamicInstrumentationService service,
		IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback);

	/**
	 * Delivers the dynamic directives of that label to the listener.
	 */
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly,
		IDynamicInstrumentationService service, IClassSchemaPolicy policy, IModuleFeedbackChannel feedback);
}
