package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.classfile.DGClassException;

import java.io.IOException;

/**
 * Compiles one class in memory.
 */
public interface IClassCompiler
{
  /**
   * Returns the bytes of the instrumented class.
   */
  public byte[] compileOneClass(String className, byte[] classBytes) throws DGClassException, IOException;
}
