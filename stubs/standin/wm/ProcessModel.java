// Stand-in for the identifier of a business process model on the Process Engine: the model's id and version.
package standin.wm;

public class ProcessModel
{
	private final String fModelId;
	private final String fModelVersion;

	public ProcessModel(String modelId, String modelVersion)
	{
		fModelId = modelId;
		fModelVersion = modelVersion;
	}

	public String getModelId()
	{
		return fModelId;
	}

	public String getModelVersion()
	{
		return fModelVersion;
	}
}
