/*
 * Lets an object check itself, either fully or under a set of flags, and throw ValidationException
 * naming the failed condition.
 */
package com.dorratra.util.validate;

/**
 * An object that can check that it is complete and consistent.
 */
public interface IValidatable
{
	public void IValidatable_validate() throws ValidationException;

	/**
	 * Validates only what the flags ask for.
	 */
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException;
}
