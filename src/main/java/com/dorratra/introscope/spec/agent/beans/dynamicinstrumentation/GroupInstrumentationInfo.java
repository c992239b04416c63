/*
 * Describes one tracer group's switch state. The line number and the two permanent-instrumentation
 * flags are fixed at construction, while the active, static-active, permanent, temporary and
 * toggle flags can be changed afterwards.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * The state of one tracer group: whether it is on now and in the static directives, whether a
 * permanent dynamic directive or permanent instrumentation decides it, and whether it may be
 * switched.
 */
public class GroupInstrumentationInfo extends AbstractInstrumentationInfo
{
	private static final long serialVersionUID = 1L;

	private final int fLineNumber;
	private boolean fActive;
	/**
	 * Whether the group is on in the static directives, kept apart from fActive, its state now.
	 */
	private boolean fStaticActive;
	private boolean fPermanent;
	/**
	 * Set only through setTemporary; the constructor leaves it false.
	 */
	private boolean fTemporary;
	private boolean fCanBeToggled;
	/**
	 * Final flags, read by hasPermanentGroupInstrumentation and hasPermanentInstrumentation;
	 * unlike fPermanent, they cannot change after construction.
	 */
	private final boolean fPermanentGroupInstrumentation;
	private final boolean fPermanentInstrumentation;

	/**
	 * Infos built through GroupInstrumentationInfoResult always get false for
	 * permanentInstrumentation.
	 */
	public GroupInstrumentationInfo(int lineNumber, String groupName, boolean active, boolean staticActive, boolean permanent, String labelName,
		boolean canBeToggled, boolean permanentGroupInstrumentation, boolean permanentInstrumentation)
	{
		super(groupName, labelName);
		fLineNumber = lineNumber;
		fActive = active;
		fStaticActive = staticActive;
		fPermanent = permanent;
		fCanBeToggled = canBeToggled;
		fPermanentGroupInstrumentation = permanentGroupInstrumentation;
		fPermanentInstrumentation = permanentInstrumentation;
	}

	public int getLineNumber()
	{
		return fLineNumber;
	}

	public boolean isActive()
	{
		return fActive;
	}

	public void setActive(boolean active)
	{
		fActive = active;
	}

	public void setStaticActive(boolean staticActive)
	{
		fStaticActive = staticActive;
	}

	public boolean isPermanent()
	{
		return fPermanent;
	}

	public void setPermanent(boolean permanent)
	{
		fPermanent = permanent;
	}

	public void setTemporary(boolean temporary)
	{
		fTemporary = temporary;
	}

	public void setCanBeToggled(boolean canBeToggled)
	{
		fCanBeToggled = canBeToggled;
	}

	public boolean hasPermanentGroupInstrumentation()
	{
		return fPermanentGroupInstrumentation;
	}

	public boolean hasPermanentInstrumentation()
	{
		return fPermanentInstrumentation;
	}
}
