/*
 * Names the hooks by index. The two arrays run in parallel, so kThrowExceptionPoint or
 * kCatchExceptionPoint selects both a hook's name and its descriptor. A new point needs an entry
 * at the same index in both arrays.
 */
package com.dorratra.diagnos.cmp.directives;

/**
 * The static hooks on the InstrumentTraceClass: class that instrumentation points call, indexed by
 * point: 0 where an exception is thrown (athrow), 1 where one is caught. Each takes the exception,
 * the internal name of the class and the name of the method.
 */
public abstract class DGInstrumentConstants
{
    public static final int kThrowExceptionPoint = 0;
    public static final int kCatchExceptionPoint = 1;

    /**
     * Index 0 is the hook for thrown exceptions and index 1 the hook for caught ones, following
     * the constants above.
     */
    public static final String[] ins_methodNames =
    {
        "ProbeBuilderEntryPoint_noticeThrownException",
        "ProbeBuilderEntryPoint_noticeCaughtException"
    };

    /**
     * Both entries are the same JVM descriptor: a Throwable and two Strings in, void out.
     */
    public static final String[] ins_methodSignatures =
    {
        "(Ljava/lang/Throwable;Ljava/lang/String;Ljava/lang/String;)V",
        "(Ljava/lang/Throwable;Ljava/lang/String;Ljava/lang/String;)V"
    };
}
