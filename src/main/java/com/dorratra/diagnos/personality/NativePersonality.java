/*
 * Gives callers the personality for the running platform, which is always the one
 * JavaPersonality.getJavaPersonality returns.
 */
package com.dorratra.diagnos.personality;

import com.dorratra.diagnos.personality.java.JavaPersonality;

/**
 * The personality of the platform this runs on: Java.
 */
public final class NativePersonality
{
    private NativePersonality()
    {
    }

    public static ICompilerPersonality getNativePersonality()
    {
        return JavaPersonality.getJavaPersonality();
    }
}
