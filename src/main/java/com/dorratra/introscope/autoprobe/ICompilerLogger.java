/*
 * A single accessor hands out the ICompilerLog that instrumenting code writes to.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.log.ICompilerLog;

/**
 * Gives the AutoProbe log to the parts that instrument on its behalf.
 */
public interface ICompilerLogger
{
    public ICompilerLog getCompilerLog();
}
