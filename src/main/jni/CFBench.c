/*
 * Native half of the benchmark (libCFBench), called through eu.chainfire.cfbench.BenchNative.
 * Every benchmark repeats its batch until 10000 ms of tick count have passed and scales the
 * result like its Java twin in BenchJava. The benchmarks run on several threads at once, so
 * they share nothing but the report sink.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

#define BENCH_MS 10000
#define MEM_INTS 262144
#define DISK_FILE "/data/data/eu.chainfire.cfbench/files/cfbench.dat"
#define DISK_BYTES (1024 * 1024)

/* Tells the compiler that memory behind p is used here, so no pass over it can be dropped. */
#define KEEP(p) __asm__ volatile("" : : "r"(p) : "memory")

/* The report sink: storing results here keeps the loops that made them in use. */
static volatile uint32_t sink_uint32;
static volatile float sink_float;
static volatile double sink_double;

static jlong tick_count(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Passes per second over the measured time, as BenchJava computes it. */
static float per_second(long counter, jlong start, jlong stop) {
	float seconds = (stop - start) / (float)1000;
	return (float)counter / seconds;
}

JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_getTickCount(JNIEnv *env, jclass cls) {
	return tick_count();
}

JNIEXPORT void JNICALL Java_eu_chainfire_cfbench_BenchNative_report_1uint32(JNIEnv *env, jclass cls, jint val) {
	sink_uint32 = (uint32_t)val;
}

JNIEXPORT void JNICALL Java_eu_chainfire_cfbench_BenchNative_report_1float(JNIEnv *env, jclass cls, jfloat val) {
	sink_float = val;
}

JNIEXPORT void JNICALL Java_eu_chainfire_cfbench_BenchNative_report_1double(JNIEnv *env, jclass cls, jdouble val) {
	sink_double = val;
}

/* add, sub and mul wrap like Java's int; div and mod never overflow. */
JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchMIPS(JNIEnv *env, jclass cls) {
	long counter = 0;
	uint32_t add1 = 591751049, add2 = 305419896;
	uint32_t sub1 = 591751049, sub2 = 305419896;
	uint32_t mul1 = 22136, mul2 = 4660;
	int32_t div1 = 22136, div2 = 4660;
	int32_t mod1 = 22136, mod2 = 4660;
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		for (int i = 0; i < 20000; i++) {
			add1 += add2;
			sub1 -= sub2;
			mul1 *= mul2;
			div1 /= div2;
			mod1 %= mod2;
		}
		counter++;
		stop = tick_count();
	}
	sink_uint32 = add1;
	sink_uint32 = sub1;
	sink_uint32 = mul1;
	sink_uint32 = (uint32_t)div1;
	sink_uint32 = (uint32_t)mod1;
	return (jlong)(per_second(counter, start, stop) / (float)10);
}

JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchMSFLOPS(JNIEnv *env, jclass cls) {
	long counter = 0;
	float add1 = 591751042, add2 = 305419896;
	float sub1 = 591751042, sub2 = 305419896;
	float mul1 = 22136, mul2 = 4660;
	float div1 = 22136, div2 = 4660;
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		for (int i = 0; i < 25000; i++) {
			add1 += add2;
			sub1 -= sub2;
			mul1 *= mul2;
			div1 /= div2;
		}
		counter++;
		stop = tick_count();
	}
	sink_float = add1;
	sink_float = sub1;
	sink_float = mul1;
	sink_float = div1;
	return (jlong)(per_second(counter, start, stop) / (float)10);
}

JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchMDFLOPS(JNIEnv *env, jclass cls) {
	long counter = 0;
	double add1 = 591751049, add2 = 305419896;
	double sub1 = 591751049, sub2 = 305419896;
	double mul1 = 22136, mul2 = 4660;
	double div1 = 22136, div2 = 4660;
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		for (int i = 0; i < 25000; i++) {
			add1 += add2;
			sub1 -= sub2;
			mul1 *= mul2;
			div1 /= div2;
		}
		counter++;
		stop = tick_count();
	}
	sink_double = add1;
	sink_double = sub1;
	sink_double = mul1;
	sink_double = div1;
	return (jlong)(per_second(counter, start, stop) / (float)10);
}

/* Each pass allocates 1024 blocks of 16 bytes to 8 KiB, touches each once and frees them all. */
JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchMalloc(JNIEnv *env, jclass cls) {
	long counter = 0;
	char *blocks[1024];
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		for (int i = 0; i < 1024; i++) {
			blocks[i] = malloc((size_t)16 << (i % 10));
			if (blocks[i] != NULL) blocks[i][0] = (char)i;
		}
		for (int i = 0; i < 1024; i++) {
			if (blocks[i] != NULL) sink_uint32 = (uint32_t)blocks[i][0];
			free(blocks[i]);
		}
		counter++;
		stop = tick_count();
	}
	return (jlong)per_second(counter, start, stop);
}

JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchMemReadAligned(JNIEnv *env, jclass cls) {
	long counter = 0;
	uint32_t *data = calloc(MEM_INTS, sizeof(uint32_t));
	uint32_t val = 0;
	if (data == NULL) return 0;
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		for (int i = 0; i < MEM_INTS; i++) {
			val += data[i];
		}
		KEEP(data);
		counter++;
		stop = tick_count();
	}
	free(data);
	sink_uint32 = val;
	return (jlong)per_second(counter, start, stop);
}

JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchMemWriteAligned(JNIEnv *env, jclass cls) {
	long counter = 0;
	uint32_t *data = calloc(MEM_INTS, sizeof(uint32_t));
	if (data == NULL) return 0;
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		for (int i = 0; i < MEM_INTS; i++) {
			data[i] = (uint32_t)i;
		}
		KEEP(data);
		counter++;
		stop = tick_count();
	}
	free(data);
	return (jlong)per_second(counter, start, stop);
}

/* Writes the whole test file; with do_sync it is synced to disk. Returns 1 when all is written. */
static int write_file(const char *buffer, int do_sync) {
	int fd = open(DISK_FILE, O_WRONLY | O_CREAT | O_TRUNC, 0600);
	if (fd < 0) return 0;
	ssize_t written = write(fd, buffer, DISK_BYTES);
	if (do_sync) fsync(fd);
	close(fd);
	return written == DISK_BYTES;
}

/* Each pass rewrites the whole test file and syncs it to disk. */
JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchDiskWrite(JNIEnv *env, jclass cls) {
	long counter = 0;
	char *buffer = calloc(1, DISK_BYTES);
	if (buffer == NULL) return 0;
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		buffer[0] = (char)counter;
		if (!write_file(buffer, 1)) break;
		counter++;
		stop = tick_count();
	}
	free(buffer);
	return (counter == 0) ? 0 : (jlong)per_second(counter, start, stop);
}

/* Each pass reads the whole test file, which is written first when it is missing. */
JNIEXPORT jlong JNICALL Java_eu_chainfire_cfbench_BenchNative_benchDiskRead(JNIEnv *env, jclass cls) {
	long counter = 0;
	char *buffer = calloc(1, DISK_BYTES);
	if (buffer == NULL) return 0;
	if (access(DISK_FILE, R_OK) != 0) write_file(buffer, 0);
	jlong start = tick_count();
	jlong stop = start;
	while ((stop - start) < BENCH_MS) {
		int fd = open(DISK_FILE, O_RDONLY);
		if (fd < 0) break;
		ssize_t total = 0, got;
		while ((got = read(fd, buffer, DISK_BYTES)) > 0) total += got;
		close(fd);
		if (total != DISK_BYTES) break;
		sink_uint32 = (uint32_t)buffer[0];
		counter++;
		stop = tick_count();
	}
	free(buffer);
	return (counter == 0) ? 0 : (jlong)per_second(counter, start, stop);
}
