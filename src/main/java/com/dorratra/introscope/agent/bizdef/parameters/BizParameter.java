/*
 * Holds one typed HTTP parameter, either as a single string value or as a map of values keyed by
 * name; each constructor sets the other form to null, and the String-typed constructors resolve
 * the type through BizDefType.getInstance first. Equality and hashing are built on the toString
 * text, so they compare name, type and contents as printed.
 */
package com.dorratra.introscope.agent.bizdef.parameters;

import com.dorratra.introscope.agent.bizdef.IBizParameter;
import com.dorratra.introscope.agent.bizdef.IBizParameterType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;

public class BizParameter implements IBizParameter 
{

	private String fParameterName;
	private IBizParameterType fParameterType;
	private String fParameterResult;
	private CaseSensitiveMap fParameters;
	
	public BizParameter(String parameterName, String parameterValue, String type)
	{
	    this( parameterName, parameterValue, BizDefType.getInstance( type ) );
	}
	
	public BizParameter(String parameterName, CaseSensitiveMap parameterValues, String type)
	{
	    this( parameterName, parameterValues, BizDefType.getInstance( type ) );
	}
	
	public BizParameter(String parameterName, String parameterValue, IBizParameterType type)
	{
		fParameterName = parameterName;
		fParameterResult = parameterValue;
		fParameterType = type;
		fParameters = null;
	}
	
	public BizParameter(String parameterName, CaseSensitiveMap parameters, IBizParameterType type)
	{
		fParameterName = parameterName;
		fParameterType = type;
		fParameters = parameters;
		fParameterResult = null;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizParameter#getName()
	 */
	public String getName()
	{
		return fParameterName;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizParameter#getType()
	 */
	public final IBizParameterType getType()
	{
		return fParameterType;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizParameter#getValue()
	 */
	public final String getValue()
	{
		return fParameterResult;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizParameter#getValue(String)
	 */
	public String getValue(String key)
	{
	    // Map lookups return a plain String as is and the first element of a String[]; a missing
	    // key, any other value class, or a parameter built with a single value all give null.
	    if ( fParameters != null )
	    {
	        Object temp = fParameters.get( key );
	        if ( temp instanceof String )
	        {
	            return (String)temp;
	        }
	        else if ( temp instanceof String[] )
	        {
	            return ((String[])temp)[0];
	        }
	    }
	    return null;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.bizdef.IBizParameter#getValues()
	 */
	public final CaseSensitiveMap getValues()
	{
		return fParameters;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		if (fParameterName != null)
		{
			buffer.append("HttpParameterName=" + fParameterName + " ");
		}
		if (fParameterType != null)
		{
			buffer.append("HttpParameterType=" + fParameterType + " ");
		}
		if (fParameterResult != null)
		{
			buffer.append("HttpParameterValue=" + fParameterResult + " ");
		}
		if (fParameters != null)
		{
		    buffer.append(fParameters.toString());
		}
		// When name, type, value and map are all null the buffer stays empty and null is returned
		// instead of an empty string, which equals and hashCode below must handle.
		if (buffer.length() > 0)
		{
			return buffer.toString();
		}
		return null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Compares against whatever the other object prints, so it need not be a BizParameter; a
		// parameter with no printable fields equals nothing, itself included.
		if (this.toString() == null || obj == null)
		{
			return false;
		}
		return this.toString().equals(obj.toString());
	}
	
	@Override
	public int hashCode()
	{
		// A parameter whose text is null hashes to 0.
		String string = this.toString();
		if (string != null)
		{
			return this.toString().hashCode();
		}
		return 0;
	}
	
}
