// Stand-in for the output of a transition between two steps of a business process on the Process Engine: the id of the step it leads to.
package standin.wm;

public class Transition
{
	final String targetStepId;

	public Transition(String targetStepId)
	{
		this.targetStepId = targetStepId;
	}
}
