/* Stands in for the HP-UX platform monitor's native library (libIntroscopeHpuxItanium64Stats.so) that
   com.dorratra.introscope.agent.platform.hpux.HPUXPlatformStatisticsBackEnd calls: this machine's process
   and processor figures, read from /proc (Linux). Processor states are {user, nice, system, idle} ticks.
   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o ext/libIntroscopeHpuxItanium64Stats.so stubs/native/hpuxstats.c */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PROTOCOL_VERSION 6
#define MAX_CPUS 1024

static long long gTotalTicksBaseline;

static void throwStatUnavailable(JNIEnv *env)
{
	jclass type = (*env)->FindClass(env, "com/dorratra/introscope/agent/platform/PlatformStatUnavailableException");
	jmethodID init;
	if (type == NULL)
		return;
	init = (*env)->GetMethodID(env, type, "<init>", "()V");
	if (init != NULL)
		(*env)->Throw(env, (jthrowable) (*env)->NewObject(env, type, init));
}

/* The /proc/stat line whose first word is name, as its first eight counters; 0 if there is none. */
static int readCpuLine(const char *name, long long values[8])
{
	char line[1024];
	char word[64];
	int found = 0;
	FILE *file = fopen("/proc/stat", "r");
	if (file == NULL)
		return 0;
	while (!found && fgets(line, sizeof line, file) != NULL)
	{
		memset(values, 0, 8 * sizeof(long long));
		if (sscanf(line, "%63s %lld %lld %lld %lld %lld %lld %lld %lld", word, &values[0], &values[1], &values[2],
			&values[3], &values[4], &values[5], &values[6], &values[7]) >= 5 && strcmp(word, name) == 0)
			found = 1;
	}
	fclose(file);
	return found;
}

static long long totalTicks(void)
{
	long long values[8];
	long long total = 0;
	int i;
	if (!readCpuLine("cpu", values))
		return -1;
	for (i = 0; i < 8; i++)
		total += values[i];
	return total;
}

#define BACKEND(name) Java_com_dorratra_introscope_agent_platform_hpux_HPUXPlatformStatisticsBackEnd_##name

JNIEXPORT jint JNICALL BACKEND(getProtocolVersion)(JNIEnv *env, jobject self)
{
	return PROTOCOL_VERSION;
}

JNIEXPORT void JNICALL BACKEND(init)(JNIEnv *env, jobject self)
{
	gTotalTicksBaseline = totalTicks();
}

JNIEXPORT void JNICALL BACKEND(term)(JNIEnv *env, jobject self)
{
}

/* utime + stime of this process, in ticks */
JNIEXPORT jint JNICALL BACKEND(getProcessCPUUsage)(JNIEnv *env, jobject self)
{
	char buffer[4096];
	char *field;
	unsigned long utime = 0, stime = 0;
	size_t length;
	FILE *file = fopen("/proc/self/stat", "r");
	if (file == NULL)
	{
		throwStatUnavailable(env);
		return 0;
	}
	length = fread(buffer, 1, sizeof buffer - 1, file);
	fclose(file);
	buffer[length] = '\0';
	/* the command name may hold spaces: count the fields from its closing parenthesis (field 2) */
	field = strrchr(buffer, ')');
	if (field == NULL || sscanf(field + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu", &utime, &stime) != 2)
	{
		throwStatUnavailable(env);
		return 0;
	}
	return (jint) (utime + stime);
}

/* all processors' ticks since init */
JNIEXPORT jint JNICALL BACKEND(getTotalClockTicks)(JNIEnv *env, jobject self)
{
	long long total = totalTicks();
	if (total < 0)
	{
		throwStatUnavailable(env);
		return 0;
	}
	return (jint) (total - gTotalTicksBaseline);
}

JNIEXPORT jint JNICALL BACKEND(getProcessID)(JNIEnv *env, jobject self)
{
	return (jint) getpid();
}

JNIEXPORT jint JNICALL BACKEND(getParentProcessID)(JNIEnv *env, jobject self)
{
	return (jint) getppid();
}

JNIEXPORT jlongArray JNICALL BACKEND(getAggregateCPUUsage)(JNIEnv *env, jobject self, jstring cpuName)
{
	long long values[8];
	jlong states[4];
	jlongArray result;
	const char *name = (*env)->GetStringUTFChars(env, cpuName, NULL);
	int found = readCpuLine(name, values);
	(*env)->ReleaseStringUTFChars(env, cpuName, name);
	if (!found)
	{
		throwStatUnavailable(env);
		return NULL;
	}
	states[0] = values[0];
	states[1] = values[1];
	states[2] = values[2] + values[5] + values[6] + values[7];
	states[3] = values[3] + values[4];
	result = (*env)->NewLongArray(env, 4);
	if (result != NULL)
		(*env)->SetLongArrayRegion(env, result, 0, 4, states);
	return result;
}

/* the numbers of the "cpuN" lines, in their order */
JNIEXPORT jintArray JNICALL BACKEND(getCPUIndexMap)(JNIEnv *env, jobject self)
{
	char line[1024];
	jint numbers[MAX_CPUS];
	int count = 0;
	jintArray result;
	FILE *file = fopen("/proc/stat", "r");
	if (file != NULL)
	{
		while (count < MAX_CPUS && fgets(line, sizeof line, file) != NULL)
		{
			int number;
			if (strncmp(line, "cpu", 3) == 0 && isdigit((unsigned char) line[3]) && sscanf(line + 3, "%d", &number) == 1)
				numbers[count++] = number;
		}
		fclose(file);
	}
	result = (*env)->NewIntArray(env, count);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, count, numbers);
	return result;
}

JNIEXPORT jboolean JNICALL BACKEND(isThreadCpuTimeEnabled)(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

/* the calling thread's CPU time, in nanoseconds */
JNIEXPORT jlong JNICALL BACKEND(getThreadCpuTime)(JNIEnv *env, jobject self)
{
	struct timespec now;
	if (clock_gettime(CLOCK_THREAD_CPUTIME_ID, &now) != 0)
		return 0;
	return (jlong) now.tv_sec * 1000000000LL + now.tv_nsec;
}
