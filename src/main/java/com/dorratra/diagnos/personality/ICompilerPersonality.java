/*
 * Bundles what is specific to one kind of class file: its class schema policy and factories for
 * the batch, class and method compilers. The batch compiler gets the full environment, settings,
 * UI, log, feedback channel and localizer, and making it may fail with I/O or compilation errors.
 * The class compiler needs only the settings and the log.
 */
package com.dorratra.diagnos.personality;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.batch.IBatchCompiler;
import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.batch.IMethodCompiler;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;

/**
 * The compiler for one kind of class file: its naming rules and its compilers.
 */
public interface ICompilerPersonality
{
    public IClassSchemaPolicy getClassSchemaPolicy();

    public IBatchCompiler newBatchCompiler(CompilerEnvironment env, DGCompilerSettings settings, DGFileSettings fileSettings, ICompilerUI ui,
        ICompilerLog log, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
            throws IOException, DGCompilationFailedException;

    public IClassCompiler newClassCompiler(DGCompilerSettings settings, ICompilerLog log);

    /**
     * The method compiler also receives a caller-supplied context object, passed as Object.
     */
    public IMethodCompiler newMethodCompiler(DGCompilerSettings settings, ICompilerLog log, IModuleFeedbackChannel feedback, IStringLocalizer localizer, Object callbackContext);
}
