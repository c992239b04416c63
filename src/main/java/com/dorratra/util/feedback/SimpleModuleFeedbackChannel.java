/*
 * Wraps another channel under a new module name. The no-Module overloads inherited from
 * ApplicationFeedback pass this wrapper's Module, and the overrides below forward filtering,
 * output and levels to the wrapped channel.
 */
package com.dorratra.util.feedback;

/**
 * Sends everything to a wrapped channel, under this channel's own module when a call names none.
 * Levels are those of the wrapped channel.
 */
public class SimpleModuleFeedbackChannel extends ApplicationFeedback
{
	private final IModuleFeedbackChannel fChannel;

	public SimpleModuleFeedbackChannel(IModuleFeedbackChannel channel, String moduleName)
	{
		// The null default level and null stream are never read, because every method that reads
		// them is overridden. The application name is copied once, when the wrapper is built.
		super(channel.getApplicationName(), new Module(moduleName), null, null);
		fChannel = channel;
	}

	public boolean isLogEnabled(SeverityLevel level, Module module)
	{
		return fChannel.isLogEnabled(level, module);
	}

	public void logImmediate(SeverityLevel level, Module module, String message, Throwable thrown)
	{
		fChannel.logImmediate(level, module, message, thrown);
	}

	public void setLevel(SeverityLevel level, Module module)
	{
		fChannel.setLevel(level, module);
	}

	public SeverityLevel getLevel(Module module)
	{
		return fChannel.getLevel(module);
	}

	public SeverityLevel getEffectiveLevel(Module module)
	{
		return fChannel.getEffectiveLevel(module);
	}
}
