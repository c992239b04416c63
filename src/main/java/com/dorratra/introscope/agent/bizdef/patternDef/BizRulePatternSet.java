/*
 * Holds the ordered rule patterns of one transaction component and matches a parameter set only
 * when every pattern that is checked matches. Each add builds a new array and rebuilds the cached
 * text, its length and its hash, so toString, hashCode and getLength stay cheap; the length is
 * what BizRulePatternArraySet compares to prefer the longest matching set. The component's id,
 * business transaction name and identifying flag are read once when it is built.
 */
package com.dorratra.introscope.agent.bizdef.patternDef;

import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponent;
import com.dorratra.introscope.agent.bizdef.IBizParameterSet;
import com.dorratra.introscope.agent.bizdef.IBizRulePattern;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.introscope.agent.bizdef.parameters.BizParameterSet;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.UnsupportedEncodingException;

/**
 * This class represents a Pattern Rule Set in our business transaction definition data structures
 */
public final class BizRulePatternSet
{
	private long fBizId;
	private IBizRulePattern [] patternArray;
	private String fString;
	private transient int fHashcode;
	/**
	 * Set once any added pattern has type POST; nothing here clears it.
	 */
	private boolean fContainsPostParams;
	/**
	 * Length of fString, not the number of patterns; numOfParams gives the count.
	 */
	private int length;
	private String fBTName;
	private boolean fIdentifying;
	
	public BizRulePatternSet( TransactionComponent trxComponent)
	{
		initialize( trxComponent );
	}
	
	private void initialize( TransactionComponent trxComponent )
	{
		fBizId = trxComponent.getId();
		patternArray = new IBizRulePattern[0];
		fContainsPostParams = false;
		// With no patterns yet, the text is just the bracketed id, e.g. "[7]" for id 7, giving a
		// length of 3.
		fString = privateToString();
		length = fString.length();
		fHashcode = fString.hashCode();
		fBTName = trxComponent.getBusinessTransactionName();
		fIdentifying = trxComponent.getIsIdentifying();
	}
	
	public String getBusinessTxnName()
	{
	    return fBTName;
	}
	
	public boolean isIdentifying()
	{
	    return fIdentifying;
	}
	
	public void addPatternAtStart(IBizRulePattern bizPattern)
	{
	    int patternSize = patternArray.length;
	    IBizRulePattern[] patternList = new IBizRulePattern[patternSize + 1];
	    // Copies the old patterns one slot to the right into a new array so the new pattern can
	    // take index 0.
	    System.arraycopy( patternArray, 0, patternList, 1, patternSize );
	    patternList[0] = bizPattern;
		patternArray = patternList;
		// A POST pattern marks the set so matches can exclude it when postFlag is 1.
		if( bizPattern.getType().equals( "POST" ) )
		{
			fContainsPostParams = true;
		}
		// The text, length and hash are rebuilt after each add so equals and hashCode reflect the
		// new pattern.
		fString = privateToString();
		length = fString.length();
		fHashcode = fString.hashCode();
	}
	
	public void addPatternAtEnd(IBizRulePattern bizPattern)
	{
	    int patternSize = patternArray.length;
	    IBizRulePattern[] patternList = new IBizRulePattern[patternSize + 1];
		System.arraycopy( patternArray, 0, patternList, 0, patternArray.length );
		patternList[patternList.length - 1] = bizPattern;
		patternArray = patternList;
		
		if( bizPattern.getType().equals( "POST" ) )
		{
			fContainsPostParams = true;
		}
		fString = privateToString();
		length = fString.length();
		fHashcode = fString.hashCode();
	}
	
	public int indexOf(Object o)
	{
		if (o == null)
		{
			for (int i = 0; i < patternArray.length; i++)
			{
				if (patternArray[i] == null)
				{
					return i;
				}
			}
		}
		else
		{
			for (int i = 0; i < patternArray.length; i++)
			{
				if (o.equals(patternArray[i]))
				{
					return i;
				}
			}
		}
		return -1;
	}

	public boolean contains(BizParameterSet parameterSet)
	{
		return indexOf(parameterSet) >= 0;
	}
	
	public boolean matches(IBizParameterSet parameterSet, IModuleFeedbackChannel feedback, int postFlag, boolean isVerboseEnabled) throws UnsupportedEncodingException
	{
		// postFlag 1: sets with post parameters are excluded; 2: post parameters are skipped here
		if( fContainsPostParams && postFlag == 1 )
		{
			if (isVerboseEnabled)
			{
			    feedback.verbose( KBizConstants.kBizDefModule, "Business Pattern Rule Set Contains Post Parameter that needs to be excluded from matching." );
			}
			return false;
		}
		int i = 0;
		boolean retVal = true;
		while( i < patternArray.length )
		{
			IBizRulePattern pattern = patternArray[i++];
			// Compares the type by reference with the POST constant; such patterns are skipped
			// when postFlag is 2 but still counted in i.
			if (pattern.getType() == BizDefType.kBizHttpPostParamType && postFlag == 2)
			{
				if (isVerboseEnabled)
				{
				    feedback.verbose( KBizConstants.kBizDefModule, "Business Pattern Rule Set Contains Post Parameter that needs to be matched later." );
				}
				continue;
			}
			if (isVerboseEnabled)
			{
			    feedback.verbose( KBizConstants.kBizDefModule, "Business Pattern Rule Set Contains the Following Parameters: " + pattern.toString() );
			}
			// Every pattern must be a BizHttpRulePattern for this cast; the first pattern that
			// fails stops the loop and the set does not match.
			if(!( (BizHttpRulePattern)pattern ).matches(parameterSet))
			{
				if (isVerboseEnabled)
				{
				    feedback.verbose( KBizConstants.kBizDefModule, "Business Parameter Set did not find a match" );
				}
				retVal = false;
				break;
			}
		}
		// i is zero only when the array is empty, so a set with no patterns never matches, while a
		// set whose patterns are all skipped for postFlag 2 does match, since they still count
		// toward i.
		if (i == 0)
		{
			return false;
		}
		return retVal;
	}
	
	public boolean containsPostParameters()
	{
		return fContainsPostParams;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int numOfParams()
	{
		return patternArray.length;
	}
	
	@Override
	public int hashCode()
	{
		return fHashcode;
	}
	
	@Override
	public String toString()
	{
		return fString;
	}
	
	private String privateToString()
	{
	    int patternSize = patternArray.length;
		// Each pattern adds its text plus one space after the bracketed id; the 256 per pattern is
		// only the buffer's starting capacity.
		StringBuffer buffer = new StringBuffer(patternSize * 256);
		buffer.append( "[" ).append( fBizId ).append( "]" );
		for( int i = 0; i < patternSize; i++ )
		{
			IBizRulePattern pattern = patternArray[i];
			buffer.append( pattern.toString() );
			buffer.append(" ");
		}
		return buffer.toString();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj != null)
		{
			return this.fString.equals(obj.toString());
		}
		return false;
	}
}
