/* Stands in for the z/OS CPU library (libcpuinfo64.so / libcpuinfo32.so) that
   com.dorratra.powerpack.zos.agentext.Cpu calls: this machine's thread CPU time as the CP time; there
   are no zAAP or zIIP processors here, so their times are 0. The task information (System Overview)
   is this machine's and this process's, from uname, sysconf, getrusage and /proc; z/OS figures
   without a counterpart here (MSU and MIPs capacity, memory below the 16 MB line, sysplex, LPAR)
   are 0 or blank.
   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o ext/libcpuinfo64.so stubs/native/cpuinfo.c */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/resource.h>
#include <sys/utsname.h>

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

/* Code page 500 (EBCDIC) of the printable ASCII characters 0x20 to 0x7E, the names' encoding. */
static const unsigned char kEbcdic[95] = {
	0x40, 0x4F, 0x7F, 0x7B, 0x5B, 0x6C, 0x50, 0x7D, 0x4D, 0x5D, 0x5C, 0x4E, 0x6B, 0x60, 0x4B, 0x61,
	0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x5E, 0x4C, 0x7E, 0x6E, 0x6F,
	0x7C, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6,
	0xD7, 0xD8, 0xD9, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x4A, 0xE0, 0x5A, 0x5F, 0x6D,
	0x79, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x91, 0x92, 0x93, 0x94, 0x95, 0x96,
	0x97, 0x98, 0x99, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xC0, 0xBB, 0xD0, 0xA1 };

/* Writes text, upper-cased, into the field of width bytes at offset, padded with EBCDIC blanks. */
static void putName(jbyte *names, int offset, int width, const char *text)
{
	int i;
	for (i = 0; i < width; i++)
	{
		unsigned char c = (text != NULL && *text != '\0') ? (unsigned char) *text++ : ' ';
		if (c >= 'a' && c <= 'z')
			c -= 'a' - 'A';
		names[offset + i] = (jbyte) ((c >= 0x20 && c <= 0x7E) ? kEbcdic[c - 0x20] : 0x40);
	}
}

/* The value after key in a /proc file of "key value" lines, or 0. */
static long long procValue(const char *file, const char *key)
{
	char line[256];
	long long value = 0;
	size_t length = strlen(key);
	FILE *in = fopen(file, "r");
	if (in == NULL)
		return 0;
	while (fgets(line, sizeof line, in) != NULL)
	{
		if (strncmp(line, key, length) == 0)
		{
			sscanf(line + length, " %lld", &value);
			break;
		}
	}
	fclose(in);
	return value;
}

static long long sLastBusy, sLastTotal, sLastSwaps;
static struct timespec sLastSample;

/* info: [2]/[3] online zAAPs/zIIPs, [36] online CPUs, [40] CPU utilization (%) since the last call
   (since boot on the first), [41] swap paging rate (pages/s), [43] available frames, [49]/[50]
   MIPs/MSU capacity, [68] address space id (the process id), [69]/[70] TCB/SRB time (this process's
   user/system CPU time, us), [74]-[77] user and OS private memory below/above 16 MB (kB), [101]
   zAAP and [105]/[107] zIIP time. names: job (the process's command), system (host), sys id,
   sysplex, LPAR, operating system, its level. */
JNIEXPORT void JNICALL
Java_com_dorratra_powerpack_zos_agentext_Cpu_getCurrentTaskInfo(JNIEnv *env, jclass type, jint request, jbyteArray names, jlongArray info)
{
	jlong values[132];
	jbyte text[65];
	char command[64] = "";
	long long user = 0, nice = 0, system = 0, idle = 0, iowait = 0, irq = 0, softirq = 0, steal = 0;
	long long busy, total, swaps;
	struct utsname host;
	struct rusage usage;
	struct timespec now;
	double seconds;
	FILE *in;

	memset(values, 0, sizeof values);
	in = fopen("/proc/stat", "r");
	if (in != NULL)
	{
		if (fscanf(in, "cpu %lld %lld %lld %lld %lld %lld %lld %lld", &user, &nice, &system, &idle, &iowait, &irq, &softirq, &steal) < 4)
			user = nice = system = idle = iowait = irq = softirq = steal = 0;
		fclose(in);
	}
	busy = user + nice + system + irq + softirq + steal;
	total = busy + idle + iowait;
	if (total > sLastTotal)
		values[40] = (jlong) (100 * (busy - sLastBusy) / (total - sLastTotal));
	sLastBusy = busy;
	sLastTotal = total;

	clock_gettime(CLOCK_MONOTONIC, &now);
	swaps = procValue("/proc/vmstat", "pswpin") + procValue("/proc/vmstat", "pswpout");
	seconds = (now.tv_sec - sLastSample.tv_sec) + (now.tv_nsec - sLastSample.tv_nsec) / 1e9;
	if (sLastSample.tv_sec != 0 && seconds > 0)
		values[41] = (jlong) ((swaps - sLastSwaps) / seconds);
	sLastSwaps = swaps;
	sLastSample = now;

	values[36] = sysconf(_SC_NPROCESSORS_ONLN);
	values[43] = procValue("/proc/meminfo", "MemAvailable:") * 1024 / sysconf(_SC_PAGESIZE);
	values[68] = getpid();
	if (getrusage(RUSAGE_SELF, &usage) == 0)
	{
		values[69] = (jlong) usage.ru_utime.tv_sec * 1000000 + usage.ru_utime.tv_usec;
		values[70] = (jlong) usage.ru_stime.tv_sec * 1000000 + usage.ru_stime.tv_usec;
	}
	values[76] = procValue("/proc/self/status", "VmData:");
	values[77] = procValue("/proc/self/status", "VmPTE:");

	in = fopen("/proc/self/comm", "r");
	if (in != NULL)
	{
		if (fgets(command, sizeof command, in) != NULL)
			command[strcspn(command, "\n")] = '\0';
		fclose(in);
	}
	memset(&host, 0, sizeof host);
	uname(&host);
	memset(text, 0, sizeof text);
	putName(text, 0, 8, command);
	putName(text, 8, 8, host.nodename);
	putName(text, 16, 4, host.nodename);
	putName(text, 20, 8, NULL);
	putName(text, 28, 8, NULL);
	putName(text, 36, 16, host.sysname);
	putName(text, 52, 6, host.release);

	(*env)->SetByteArrayRegion(env, names, 0, 65, text);
	(*env)->SetLongArrayRegion(env, info, 0, 132, values);
}
