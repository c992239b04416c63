/*
 * Compiles one method per call, given its class and method models, its bytes and a settings cache
 * that is kept across methods.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Compiles one method of a class in memory.
 */
public interface IMethodCompiler
{
  public byte[] compileOneMethod(IModeledClass modeledClass, IModeledMethod modeledMethod, MethodCompilerSettingsCache cache, byte[] methodBytes);
}
