/* Stands in for the z/OS CPU library (libcpuinfo64.so / libcpuinfo32.so) that
   com.dorratra.powerpack.zos.agentext.Cpu calls: this machine's thread CPU time as the CP time; there
   are no zAAP or zIIP processors here, so their times are 0.
   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o ext/libcpuinfo64.so stubs/native/cpuinfo.c */
#include <jni.h>
#include <time.h>

JNIEXPORT void JNICALL
Java_com_dorratra_powerpack_zos_agentext_Cpu_getCurrentThread_1CpuZAAPTimeUsed(JNIEnv *env, jclass type, jlongArray times)
{
	struct timespec now;
	jlong values[3];
	if (clock_gettime(CLOCK_THREAD_CPUTIME_ID, &now) != 0)
		return;
	values[0] = (jlong) now.tv_sec * 1000000 + now.tv_nsec / 1000;
	values[1] = 0;
	values[2] = 0;
	(*env)->SetLongArrayRegion(env, times, 0, 3, values);
}
