/*
 * Pass-through IMethodCompiler: compileOneMethod hands back the array it received and ignores the
 * class, method and cache, so output matches input byte for byte. Settings and log are kept only
 * so the getters can return them, and nothing in the class reads them.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
* Method compiler that returns each method's bytes unchanged.
*
*/
public class EmptyMethodCompiler implements IMethodCompiler
{
    final DGCompilerSettings fSettings;
    final ICompilerLog fLog;

    public EmptyMethodCompiler( DGCompilerSettings settings,
                                         ICompilerLog log )
        {
        super();
        fSettings = settings;
        fLog = log;
    }

    public DGCompilerSettings getSettings()
    {
        return fSettings;
    }

    public ICompilerLog getLog()
    {
        return fLog;
    }

    public byte[] compileOneMethod( IModeledClass modeledClass,
                                    IModeledMethod modeledMethod,
                                    MethodCompilerSettingsCache cache,
                                    byte[] methodBytes )
    {
        // Returns the same array reference, not a copy, so later writes to the result also change
        // the caller's bytes.
        return methodBytes;
    }
}
