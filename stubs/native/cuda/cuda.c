/*
 * CUDA の代用品: GPU 支援ライブラリ libnukimas2_cuda.so (CudaThread, CudaMem,
 * SingleSource765KeyFilter.cudaGaussianBlur) の CPU 版。
 * デバイスはなく、デバイスメモリはホストのメモリ、カーネルは nukimas2 と同じ C のガウスブラー。
 */
#include <stdint.h>
#include <stdlib.h>

#include "blur.h"

/* cudaErrorMemoryAllocation */
#define CUDA_ERROR_MEMORY_ALLOCATION 2

static void throwCudaException(JNIEnv *env, jint error, const char *message, const char *file, jint line)
{
	jclass cls = (*env)->FindClass(env, "ch/welrorel/nukimas2/gpgpu/CudaException");
	jmethodID init;
	jobject e;

	if (cls == NULL) {
		return;
	}
	init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;Ljava/lang/String;I)V");
	if (init == NULL) {
		return;
	}
	e = (*env)->NewObject(env, cls, init, error,
			(*env)->NewStringUTF(env, message), (*env)->NewStringUTF(env, file), line);
	if (e != NULL) {
		(*env)->Throw(env, e);
	}
}

/* CPU にはコンテキストがないので、初期化と終了ですることはない。 */
JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_gpgpu_CudaThread_initialize(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_gpgpu_CudaThread_exit(JNIEnv *env, jobject self)
{
}

JNIEXPORT jlong JNICALL Java_ch_welrorel_nukimas2_gpgpu_CudaMem_malloc(JNIEnv *env, jclass cls, jint size)
{
	void *ptr = malloc((size_t) size);

	if (ptr == NULL) {
		throwCudaException(env, CUDA_ERROR_MEMORY_ALLOCATION, "out of memory", __FILE__, __LINE__);
		return 0;
	}
	return (jlong) (intptr_t) ptr;
}

JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_gpgpu_CudaMem_free(JNIEnv *env, jclass cls, jlong ptr)
{
	free((void *) (intptr_t) ptr);
}

/*
 * ptr0 にフレームを、ptr1 を作業バッファにして処理し、フレームを pixels に書き戻す。
 * buffer (Java 側の作業バッファ) は使わない。
 */
JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_filters_SingleSource765KeyFilter_cudaGaussianBlur(
		JNIEnv *env, jclass cls, jint gaussRange, jintArray gaussTable,
		jintArray pixels, jintArray buffer, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend,
		jlong ptr0, jlong ptr1)
{
	jint *devPixels = (jint *) (intptr_t) ptr0;
	jint *devBuffer = (jint *) (intptr_t) ptr1;
	const jsize length = (*env)->GetArrayLength(env, pixels);
	jint *table = (*env)->GetIntArrayElements(env, gaussTable, NULL);

	if (table == NULL) {
		return;
	}
	(*env)->GetIntArrayRegion(env, pixels, 0, length, devPixels);
	nukimas2_gaussian_blur(gaussRange, table, devPixels, devBuffer, width, height,
			top, left, bottom, right, keyColor, blend);
	(*env)->SetIntArrayRegion(env, pixels, 0, length, devPixels);
	(*env)->ReleaseIntArrayElements(env, gaussTable, table, JNI_ABORT);
}
