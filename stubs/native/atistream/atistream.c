/*
 * ATI Stream の代用品: GPU 支援ライブラリ libnukimas2_atistream.so (ATIStreamThread,
 * SingleSource765KeyFilter.atiGaussianBlur) の CPU 版。
 * デバイスはなく、nukimas2 と同じ C のガウスブラーを Java の配列の上で行う。
 */
#include "blur.h"

/* CPU にはコンテキストがないので、初期化と終了ですることはない。 */
JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_gpgpu_ATIStreamThread_initialize(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_gpgpu_ATIStreamThread_exit(JNIEnv *env, jobject self)
{
}

/* ptr0, ptr1 は呼び出し側が 0 を渡す。 */
JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_filters_SingleSource765KeyFilter_atiGaussianBlur(
		JNIEnv *env, jclass cls, jint gaussRange, jintArray gaussTable,
		jintArray pixels, jintArray buffer, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend,
		jlong ptr0, jlong ptr1)
{
	nukimas2_gaussian_blur_arrays(env, gaussRange, gaussTable, pixels, buffer, width, height,
			top, left, bottom, right, keyColor, blend);
}
