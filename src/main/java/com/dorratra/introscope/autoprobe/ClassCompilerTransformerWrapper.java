package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.batch.IClassCompiler;

/**
 * Runs a class compiler on a class as the AutoProbe transformer does, reporting its failures.
 */
public interface ClassCompilerTransformerWrapper
{
    /**
     * @return the compiled class, or null when it fails (the original is then kept)
     */
    public byte[] transform(String className, byte[] classBytes, IClassCompiler compiler);
}
