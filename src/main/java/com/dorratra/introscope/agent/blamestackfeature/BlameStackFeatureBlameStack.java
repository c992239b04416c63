package com.dorratra.introscope.agent.blamestackfeature;

/**
 * The blame stack of a thread as its features' factories see it.
 */
public final class BlameStackFeatureBlameStack
{
}
