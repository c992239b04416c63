package com.dorratra.introscope.agent.transformer.dynamic;

import java.io.File;
import java.io.IOException;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

/**
 * Keeps the dynamic directives as files in the dynamic directives locations (the folder "dynamic"
 * beside the agent profile); those that exist are loaded with the static directives.
 */
public class ADynamicDirectivesService implements IDynamicDirectivesService
{
	private final IAgent fAgent;
	private final String[] fLocations;

	public ADynamicDirectivesService(IAgent agent, String[] locations)
	{
		fAgent = agent;
		fLocations = locations;
	}

	public DynamicInstrumentationResult addDynamicDirectiveCollection(IDynamicInstrumentationService service, IClassSchemaPolicy policy,
		IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback) throws ALocalizableException, IOException
	{
		for (int i = 0; i < fLocations.length; i++)
		{
			if (new File(fLocations[i]).exists())
				callback.addToCollection(fLocations[i]);
		}
		return new DynamicInstrumentationResult();
	}

	public DynamicDirectivesResult addDynamicInstrumentationDirective(int directiveId, IDynamicInstrumentationService service,
		IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback)
	{
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.setException(new Exception("No dynamic directive " + directiveId)); // $NON-NLS-1$
		return result;
	}

	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly,
		IDynamicInstrumentationService service, IClassSchemaPolicy policy, IModuleFeedbackChannel feedback)
	{
		listener.deliverResult(new DynamicDirectivesResult());
	}
}
