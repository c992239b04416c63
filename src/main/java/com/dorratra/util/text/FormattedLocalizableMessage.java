/*
 * Holds a key and its arguments and turns them into text only when a localizer is given. Each
 * argument is handled by its kind: a nested message is localized recursively, a non-null argument
 * whose flag is set is looked up as a key by its toString, and anything else becomes
 * String.valueOf. The public constructors fix one to three arguments, with flags in a parallel
 * array of equal length.
 */
package com.dorratra.util.text;

/**
 * A message that is the text of a key formatted with arguments. An argument that is itself an
 * ILocalizableMessage is localized first; a String argument is taken as a key to localize unless
 * its flag says false.
 */
public class FormattedLocalizableMessage implements ILocalizableMessage
{
	private final String fKey;
	private final Object[] fArguments;
	private final boolean[] fLocalizeArguments;

	public FormattedLocalizableMessage(String key, Object argument)
	{
		// A single argument defaults to being looked up as a key; pass false to keep it as
		// written.
		this(key, argument, true);
	}

	public FormattedLocalizableMessage(String key, Object argument, boolean localizeArgument)
	{
		this(key, new Object[] { argument }, new boolean[] { localizeArgument });
	}

	public FormattedLocalizableMessage(String key, Object argument1, Object argument2)
	{
		this(key, new Object[] { argument1, argument2 }, new boolean[] { true, true });
	}

	public FormattedLocalizableMessage(String key, Object argument1, Object argument2, Object argument3)
	{
		this(key, new Object[] { argument1, argument2, argument3 }, new boolean[] { true, true, true });
	}

	public FormattedLocalizableMessage(String key, Object argument1, boolean localizeArgument1, Object argument2, boolean localizeArgument2)
	{
		this(key, new Object[] { argument1, argument2 }, new boolean[] { localizeArgument1, localizeArgument2 });
	}

	private FormattedLocalizableMessage(String key, Object[] arguments, boolean[] localizeArguments)
	{
		fKey = key;
		fArguments = arguments;
		fLocalizeArguments = localizeArguments;
	}

	public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer)
	{
		String[] arguments = new String[fArguments.length];
		for (int i = 0; i < fArguments.length; i++)
		{
			Object argument = fArguments[i];
			// Nested messages are checked first, so their flag is ignored. A null argument becomes
			// "null" whatever its flag.
			if (argument instanceof ILocalizableMessage)
				arguments[i] = ((ILocalizableMessage) argument).ILocalizableMessage_getLocalizedMessage(localizer);
			else if (fLocalizeArguments[i] && argument != null)
				arguments[i] = localizer.IStringLocalizer_getLocalizedString(argument.toString());
			else
				arguments[i] = String.valueOf(argument);
		}
		// Arguments are already strings here, so MessageFormat inserts them as text and does not
		// format them as numbers or dates.
		return localizer.IStringLocalizer_getFormattedLocalizedString(fKey, arguments);
	}

	public String toString()
	{
		// For example, key "Resource_Not_Found_Error" with argument "/tmp/a" gives
		// "Resource_Not_Found_Error: /tmp/a"; each further argument follows after ", ".
		StringBuilder text = new StringBuilder(fKey);
		for (int i = 0; i < fArguments.length; i++)
			text.append(i == 0 ? ": " : ", ").append(fArguments[i]); // $NON-NLS-1$ $NON-NLS-2$
		return text.toString();
	}
}
