/*
 * 765 キーフィルタのガウスブラー (SingleSource765KeyFilter.javaGaussianBlur と同じ計算)。
 * nukimas2 と GPU の代用品 (stubs/native/cuda, stubs/native/atistream) が共に使う。
 */
#ifndef NUKIMAS2_BLUR_H
#define NUKIMAS2_BLUR_H

#include <jni.h>

/* pixels と buffer は width*height 要素。結果は pixels に入る。 */
void nukimas2_gaussian_blur(jint gaussRange, const jint *gaussTable,
		jint *pixels, jint *buffer, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend);

/* Java の配列のまま nukimas2_gaussian_blur を行う。 */
void nukimas2_gaussian_blur_arrays(JNIEnv *env, jint gaussRange, jintArray gaussTable,
		jintArray pixels, jintArray buffer, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend);

#endif
