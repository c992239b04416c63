/*
 * Declares the native CPU calls, with no Java logic of its own. Callers pass arrays they own,
 * which the native code fills in place. The native library must be loaded before either call, or
 * the JVM throws UnsatisfiedLinkError.
 */
package com.dorratra.powerpack.zos.agentext;

/**
 * The Java side of the native CPU library (libcpuinfo64.so or libcpuinfo32.so) that LibraryLoader
 * loads from the agent extension directory.
 */
public final
class Cpu
{

	private
	Cpu()
	{
	}

	/**
	 * Fills times[0] with the current thread's CP CPU time, times[1] with its zAAP and times[2] with
	 * its zIIP CPU time, in microseconds; the other slots are left as they are.
	 */
	public static native void
	getCurrentThread_CpuZAAPTimeUsed(long[] times);

	/**
	 * Fills names with the job's and the system's names (EBCDIC, fixed width) and info with the
	 * system's and the job's CPU figures, for the request code (S390JobPoller.GET_JOB_INFO).
	 */
	public static native void
	getCurrentTaskInfo(int request, byte[] names, long[] info);

}
