/*
 * Compiles the whole input in one call. Any failure surfaces as a DGCompilationFailedException.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;

/**
 * Compiles a whole input (a folder, an archive or a class file) into its destination.
 */
public interface IBatchCompiler
{
  public void compileAll() throws DGCompilationFailedException;
}
