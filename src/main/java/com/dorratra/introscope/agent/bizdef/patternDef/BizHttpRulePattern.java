/*
 * Holds one rule that tests a set of request parameters: it picks the parameter of its type, uses
 * a name-type operation to find the entries whose names qualify, then an action operation to test
 * their values. The operation objects are derived from the type names whenever the action or name
 * type is set, and the text form is cached after every change, since hashCode and equals use it.
 * Single-valued parameters skip the name step and are only tested for the PATH, HOST and PORT
 * types.
 */
package com.dorratra.introscope.agent.bizdef.patternDef;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.IBizParameter;
import com.dorratra.introscope.agent.bizdef.IBizParameterSet;
import com.dorratra.introscope.agent.bizdef.IBizParameterType;
import com.dorratra.introscope.agent.bizdef.IBizRulePattern;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.operations.BizNameExistsOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizNameNotExistsOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizNotEqualOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizRegexNameMatchOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizRegexValueMatchOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizSimpleMatchValueOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizUndefinedOperation;
import com.dorratra.introscope.agent.bizdef.operations.IBizAction;
import com.dorratra.introscope.agent.bizdef.operations.IBizNameType;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**
 * Represents an HTTP Parameter value pattern rule.
 */
public final class BizHttpRulePattern implements IBizRulePattern 
{
	// computed from the rule's text once the constructor has assigned every field
	private long fId;
	/**
	 * Name and value patterns are wrapped in new BizDefEncapsulatedPattern objects, so these two
	 * fields are non-null after construction and after each setter, even when the given strings
	 * are null.
	 */
	private BizDefEncapsulatedPattern fName;
	private IBizParameterType fType;
	private BizDefEncapsulatedPattern fPattern;
	private IBizOperationType fAction;
	/**
	 * Operation objects built from fAction and fNameType; they must be rebuilt whenever those
	 * types change, which is why both setters call the factory methods.
	 */
	private IBizAction fActionOperation;
	/**
	 * True only when the action is NAME_NOT_EXISTS_OPERATION; matches uses it to decide the
	 * outcome when no parameter or no qualifying name is found.
	 */
	private boolean fIsNotExistNameOperation;
	private IBizOperationType fNameType;
	private IBizNameType fNameTypeOperation;
	private boolean fIsBizRegexNameMatchOperation;
	private boolean fCaseSensitiveValue;
	private boolean fCaseSensitiveName;
	/**
	 * Text from toString, kept in step by each setter and used by hashCode and equals.
	 */
	private String cachedStringValue;
	
	/**
	 * Passes null for every rule definition value.
	 */
	public BizHttpRulePattern()
	{
		this(null, null, null, null, null, true, true);
	}
	
	/**
	 * Constructs an HTTPRulePattern based on the specified parameters
	 */
	public BizHttpRulePattern( String name, IBizParameterType type, String pattern, IBizOperationType action, IBizOperationType nameType )
	{
	    this( name, type, pattern, action, nameType, true, true );
	}
	
	/**
	 * Construct an HTTPRulePattern via the rule definition parameters
	 * @param name the parameter name to match
	 * @param type the type of parameter this rule applies to
	 * @param pattern the pattern to check parameter values against. this value can be a regular expression (depending on operation)
	 * @param action the operation to perform against the value pattern to decide if the pattern matches
	 * @param nameType the operation to perform against the parameter name to decide if the parameter matches
	 * @param caseSensitiveName true if parameter name comparison should be case sensitive
	 * @param caseSensitiveValue true if parameter value comparison should be case sensitive
	 */
	public BizHttpRulePattern( String name, IBizParameterType type, String pattern, IBizOperationType action, IBizOperationType nameType, boolean caseSensitiveName, boolean caseSensitiveValue )
	{
		fName = new BizDefEncapsulatedPattern(name);
		fType = type;
		fPattern = new BizDefEncapsulatedPattern(pattern);
		fAction = action;
		// Derive the action operation from its type name first; the not-exists flag on the next
		// line is read from it, so the two must stay in this order.
		fActionOperation = getActionOperation(fAction);
		fIsNotExistNameOperation = (fActionOperation instanceof BizNameNotExistsOperation);
		fNameType = nameType;
		fNameTypeOperation = getNameTypeOperation(fNameType);
		fIsBizRegexNameMatchOperation = (fNameTypeOperation instanceof BizRegexNameMatchOperation);
		fCaseSensitiveName = caseSensitiveName;
		fCaseSensitiveValue = caseSensitiveValue;
		// The text is built last so it reflects every field set above, including both case flags.
		cachedStringValue = this.toString();
		fId = cachedStringValue.hashCode();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getId()
	 */
	public long getId()
	{
		return fId;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getName()
	 */
	public String getName()
	{
		return fName.getPattern();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#setName(String)
	 */
	public void setName(String name)
	{
		fName = new BizDefEncapsulatedPattern(name);
		// Every setter refreshes the cached text so equals and hashCode follow the new value.
		cachedStringValue = this.toString();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getType()
	 */
	public IBizParameterType getType()
	{
		return fType;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#setType(IBizParameterType)
	 */
	public void setType(IBizParameterType type)
	{
		fType = type;
		cachedStringValue = this.toString();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getPattern()
	 */
	public String getPattern()
	{
		return fPattern.getPattern();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#setPattern(String)
	 */
	public void setPattern(String pattern)
	{
		fPattern = new BizDefEncapsulatedPattern(pattern);
		cachedStringValue = this.toString();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getAction()
	 */
	public IBizOperationType getAction()
	{
		return fAction;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#setAction(IBizOperationType)
	 */
	public void setAction(IBizOperationType action)
	{
		fAction = action;
		// The operation and its not-exists flag are recomputed together with the new action, in
		// that order.
		fActionOperation = getActionOperation(fAction);
		fIsNotExistNameOperation = (fActionOperation instanceof BizNameNotExistsOperation);
		cachedStringValue = this.toString();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getNameType()
	 */
	public IBizOperationType getNameType()
	{
		return fNameType;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#setNameType(IBizOperationType)
	 */
	public void setNameType(IBizOperationType nameType)
	{
		fNameType = nameType;
		fNameTypeOperation = getNameTypeOperation(fNameType);
		fIsBizRegexNameMatchOperation = (fNameTypeOperation instanceof BizRegexNameMatchOperation);
		cachedStringValue = this.toString();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getCaseSensitiveName()
	 */
	public boolean getCaseSensitiveName()
	{
		return fCaseSensitiveName;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getCaseSensitiveValue()
	 */
	public boolean getCaseSensitiveValue()
	{
		return fCaseSensitiveValue;
	}
	
	public IBizAction getActionOperation(IBizOperationType actionString)
	{
	    IBizAction actionOp;
		// Maps the action type to a fresh operation object by comparing it with fixed names
		// through the type's equals; a name not listed here falls back to a simple value match,
		// the same as SIMPLE_MATCH_VALUE_OPERATION.
		if (actionString.equals("SIMPLE_MATCH_VALUE_OPERATION"))
		{
			actionOp = new BizSimpleMatchValueOperation(actionString);
		}
		else if (actionString.equals("NAME_NOT_EXISTS_OPERATION"))
		{
			actionOp = new BizNameNotExistsOperation(actionString);
		}
		else if(actionString.equals("NOT_EQUALS_OPERATION"))
		{
			actionOp = new BizNotEqualOperation(actionString);
		}
		else if(actionString.equals("REGEX_VALUE_OPERATION"))
		{
			actionOp = new BizRegexValueMatchOperation(actionString);
		}
		else if(actionString.equals("UNDEFINED_OPERATION"))
		{
			actionOp = new BizUndefinedOperation(actionString);
		}
		else // For now just return this default operation
		{
			actionOp = new BizSimpleMatchValueOperation(actionString);
		}
		return actionOp;
	}
	
	public IBizNameType getNameTypeOperation(IBizOperationType nameTypeString)
	{
	    IBizNameType nameTypeOp;
		// Maps the name type the same way: regex and undefined get their own operations, while
		// LITERAL_NAME_OPERATION and any unlisted name both use the name-exists operation.
		if (nameTypeString.equals("LITERAL_NAME_OPERATION"))
		{
			nameTypeOp = new BizNameExistsOperation(nameTypeString);
		}
		else if (nameTypeString.equals("REGEX_NAME_OPERATION"))
		{
			nameTypeOp = new BizRegexNameMatchOperation(nameTypeString);
		}
		else if(nameTypeString.equals("UNDEFINED_OPERATION"))
		{
			nameTypeOp = new BizUndefinedOperation(nameTypeString);
		}
		else // For now just return this default operation
		{
			nameTypeOp = new BizNameExistsOperation(nameTypeString);
		}
		return nameTypeOp;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#matches(IBizParameterSet)
	 */
	public final boolean matches(IBizParameterSet bizParameterSet) throws UnsupportedEncodingException
	{
		// get our parameter type from the business parameter set
		IBizParameter bizParameter = bizParameterSet.get( fType );

		// When the parameter set has no entry of this rule's type, only a not-exists action counts
		// as a match; every other action fails.
		if (bizParameter == null)
		{
			return fIsNotExistNameOperation;
		}
		
		else if(bizParameter.getValue() != null)
		{
			// A parameter with a single value is checked directly, without any name operation.
			return workWithSingleParameter(bizParameter);
		}
		else
		{
			CaseSensitiveMap list = bizParameter.getValues();
			// The name operation returns the map entries whose names qualify, or null; the
			// undefined name type returns a one-element placeholder list whenever the map is
			// non-null, so the action is still tried once.
			List parameters = getParameterMatchingNameOperation(list);
			
			if(fIsNotExistNameOperation)
			{
			    // a not-exists operation matches only when no parameter name matched
				return parameters == null;
			}
				
			// No qualifying names means no match for every action other than not-exists, which has
			// already returned above.
			if (parameters == null)
			{
				return false;
			}
			
			Iterator iterator = parameters.iterator();
			
			while (iterator.hasNext())
			{
				Object parameter = iterator.next();
				// One qualifying entry that passes the action is enough. For example, with both
				// name type and action UNDEFINED_OPERATION, any non-null map gives the placeholder
				// list and the undefined action returns true, so the rule matches.
				if (fActionOperation.matches(parameter, fName, fPattern, list, fCaseSensitiveName, fCaseSensitiveValue))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	private List getParameterMatchingNameOperation(CaseSensitiveMap header)
	{
		// Passes the rule's name pattern and both case flags to the configured name-type
		// operation.
		return fNameTypeOperation.matches(fName, header, fCaseSensitiveName, fCaseSensitiveValue);
	}
	
	private boolean workWithSingleParameter(IBizParameter bizParameter)
	{
		// A single-valued parameter without a name never matches.
		if (bizParameter.getName() == null)
		{
			return false;
		}
		else if (fType.equals("PATH") || fType.equals("HOST") || fType.equals("PORT"))
		{
			return fActionOperation.matches(fPattern, bizParameter.getValue(), fCaseSensitiveValue);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#getLength()
	 */
	public int getLength()
	{
		// Sums the text lengths of name, type, value pattern and action, leaving out the name type
		// and case flags; for instance texts of 2, 4, 3 and 20 characters give 29.
		int length  = 0;
		
		if (fName != null)
		{
		    length += fName.toString().length();
		}
		if (fType != null)
		{
		    length += fType.toString().length();
		}
		if (fPattern != null)
		{
		    length += fPattern.toString().length();
		}
		if (fAction != null)
		{
		    length += fAction.toString().length();
		}
		return length;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#toString()
	 */
	@Override
	public String toString()
	{
		// Fields appear in a fixed order (name, value pattern, type, name type, action) and each
		// is skipped when null; the case flags are always appended, so the result is never empty.
		StringBuffer buffer = new StringBuffer("");
		if (fName != null)
		{
			buffer.append("Pattern Name = ");
			buffer.append(fName.toString());
			buffer.append(",");
		}
		
		if (fPattern != null)
		{
			buffer.append("Pattern Value = ");
			buffer.append(fPattern.toString());
			buffer.append(",");
		}
		
		if (fType != null)
		{
			buffer.append("Pattern Type =");
			buffer.append(fType.toString());
			buffer.append(",");
		}
		
		if (fNameType != null)
		{
			buffer.append("Pattern NameType Operation = ");
			buffer.append(fNameType.toString());
			buffer.append(",");
		}
		
		if (fAction != null)
		{
			buffer.append("Pattern Action Operation = ");
			buffer.append(fAction.toString());
			buffer.append(",");
		}
		
		buffer.append("Pattern Case Sensitive Name = ");
		buffer.append(fCaseSensitiveName);
		buffer.append(",Pattern Case Sensitive Value = ");
		buffer.append(fCaseSensitiveValue);
		
		return buffer.toString();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return cachedStringValue.hashCode();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizRulePattern#equals(Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Compares the cached text with the other object's toString, so any object printing the
		// same text is equal.
		return obj != null && cachedStringValue.equals(obj.toString());
	}
}
