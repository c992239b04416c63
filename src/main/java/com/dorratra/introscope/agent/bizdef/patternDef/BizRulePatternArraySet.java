package com.dorratra.introscope.agent.bizdef.patternDef;

import com.dorratra.introscope.agent.CEMFilterHelper;
import com.dorratra.introscope.agent.bizdef.IBizParameterSet;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a set of BizRulePatternSets, the parameter value pattern rules set
 * for each of a BusinessTransactionEntryPoint's TransactionComponents
 */
public final class BizRulePatternArraySet
{
	
	private List patternSetList;
	/**
	 * matches reads this array without locking. Every mutator rebuilds it while holding the lock
	 * and never changes it in place afterwards.
	 */
	private BizRulePatternSet[] patternSetAsArray = new BizRulePatternSet[0];
	
	/**
	 * Constructor.
	 */
	public BizRulePatternArraySet()
	{
		initialize();
	}
	
	/**
	 * Prepare this set for use
	 */
	public synchronized void initialize()
	{
		patternSetList = new ArrayList();
		patternSetAsArray = new BizRulePatternSet[0];
	}

	/**
	 * Add a RulePatternSet to the beginning of the current one
	 * @param bizRulePatternSet
	 */
	public synchronized void addPatternAtStart(BizRulePatternSet bizRulePatternSet)
	{
		patternSetList.add(0, bizRulePatternSet);
		// toArray reuses the passed array only when it has room. After an add it is one slot
		// short, so a new array is always allocated.
		patternSetAsArray = (BizRulePatternSet[]) patternSetList.toArray(patternSetAsArray);
	}
	
	/**
	 * Add a RulePatternSet to the end of the current one
	 * @param bizRulePatternSet
	 */
	public synchronized void addPatternAtEnd(BizRulePatternSet bizRulePatternSet)
	{
		patternSetList.add(bizRulePatternSet);
		patternSetAsArray = (BizRulePatternSet[]) patternSetList.toArray(patternSetAsArray);
	}
	
	/**
	 * Remove a RulePatternSet from the current one
	 * @param bizRulePatternSet
	 */
	public synchronized void removePattern(BizRulePatternSet bizRulePatternSet)
	{
		patternSetList.remove(bizRulePatternSet);
		// A fresh empty array is passed because reusing the larger old one would write into it and
		// leave a trailing null after the last element.
		patternSetAsArray = (BizRulePatternSet[]) patternSetList.toArray(new BizRulePatternSet[0]);
	}
	
	/**
	 * get the list of patternSets in this set
	 * @return the list of patternSets in this set
	 */
	public synchronized List getPatternList()
	{
		// Returns the live list, not a copy. Changes made through it do not rebuild the array that
		// matches reads.
		return patternSetList;
	}
	
	/**
	 * determine if the given patternSet is in this patternSetList
	 * @param patternSet the patternSet to look for
	 * @return true if its in this list, otherwise false
	 */
	public synchronized boolean contains(BizRulePatternSet patternSet)
	{
		return patternSetList.contains(patternSet);
	}
	
	/**
	 * Checks each patternSet in this set to see if one of the patternSets contains post parameters
	 * @return true if one of the patterns has post parameters
	 */
	public synchronized boolean containsPostPattern()
	{
	    boolean retVal = false;
		Iterator iterator = patternSetList.iterator();
		while (iterator.hasNext())
		{
			BizRulePatternSet patternSet = (BizRulePatternSet)iterator.next();
			retVal = retVal || patternSet.containsPostParameters();
			if ( retVal )
			{
			    break;
			}
		}
		return retVal;
	}

	/**
	 * Determine if a given BizParameterSet matches one of the BizRulePatternSets in this set
	 * @param parameterSet the BizParameterSet
	 * @return if there is a match, return the matching BizRulePatternSet. Otherwise, return null.
	 */
	public BizRulePatternSet matches(IBizParameterSet parameterSet, IModuleFeedbackChannel feedback, int postFlag, boolean isVerbose, boolean forceTurnOffNonIdentifyingTxn) throws UnsupportedEncodingException
	{
	    if ( isVerbose )
	    {
	        feedback.verbose( KBizConstants.kBizDefModule, "Attempting to match Business Parameter Set to a Business Pattern Rule Set, postFlag = " + postFlag );
	    }
	    // Starts below every possible length, so the first matching set is always taken.
	    int prevPatternRuleLength = Integer.MIN_VALUE;
	    BizRulePatternSet retVal = null;
		int i = 0;
		while(i < patternSetAsArray.length)
		{
			BizRulePatternSet patternSet = patternSetAsArray[i++];
			// A non-identifying set is skipped unless forcing is off and tracing was requested for
			// its transaction name.
			if ( !patternSet.isIdentifying() &&
			        (forceTurnOffNonIdentifyingTxn ||
			        !CEMFilterHelper.getInstance().isTraceRequestedFor( patternSet.getBusinessTxnName() ) ) )
			{
			    continue;
			}
			if (patternSet.matches(parameterSet, feedback, postFlag, isVerbose))
			{
			    if ( isVerbose )
			    {
			        feedback.verbose( KBizConstants.kBizDefModule, "Business Parameter Set found a match to a Business Pattern Rule Set" );
			    }
				int newPatternRuleLength = patternSet.getLength();
				// The comparison is strict, so among matches of equal length the earliest in array
				// order wins. Sets added at the start therefore take precedence.
				if ( newPatternRuleLength > prevPatternRuleLength )
	            {
	                prevPatternRuleLength = newPatternRuleLength;
	                retVal = patternSet;
	            }
			}
		}
		if (isVerbose && retVal == null)
		{
		    feedback.verbose( KBizConstants.kBizDefModule, "Business Parameter Set did not find a match to any Business Pattern Rule Sets" );
		}
		return retVal;
	}
	
	
	/**
	 * Return a text representation of this set
	 * @return a text representation of this set
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer("");
        
        // Pattern sets are joined with no separator. equals and hashCode compare this joined text.
        Iterator iterator = patternSetList.iterator();
		while( iterator.hasNext() != false )
		{
			BizRulePatternSet pattern = (BizRulePatternSet)iterator.next();
			buffer.append(pattern.toString());
		}
		return buffer.toString();
	}
	
	@Override
	public boolean equals( Object obj )
	{
		if( obj != null )
		{
			return this.toString().equals( obj.toString() );
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return this.toString().hashCode();
	}


	public int size()
	{
		return this.patternSetList.size();
	}
}
