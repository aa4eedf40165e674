/*
 * nukimas2 のガウスブラー (SingleSource765KeyFilter.nativeGaussianBlur)。
 * Java 版 javaGaussianBlur / gaussianPass と同じピクセルを返す。
 */
#include <stdint.h>
#include <string.h>

#include "blur.h"

/* 1次元のガウス畳み込み(結果は転置して書き込む) */
static void gaussian_pass(jint gaussRange, const jint *gaussTable, int secondPass,
		const jint *src, jint *dst, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend)
{
	const jint keyR = (keyColor >> 16) & 0xff;
	const jint keyG = (keyColor >> 8) & 0xff;
	const jint keyB = keyColor & 0xff;
	jint x, y, i;

	for (y = top; y < bottom; y++) {
		const jint *row = src + (size_t) y * width;
		for (x = left; x < right; x++) {
			const uint32_t alpha = (uint32_t) row[x] & 0xff000000u;
			if (!secondPass || alpha != 0xff000000u) {
				jint n = 0, r = 0, g = 0, b = 0;
				const jint from = (x - gaussRange > 0 ? x - gaussRange : 0) - x;
				const jint to = (x + gaussRange < width - 1 ? x + gaussRange : width - 1) - x;
				for (i = from; i <= to; i++) {
					const jint pixel = row[x + i];
					const jint gauss = gaussTable[gaussRange + i];
					r += ((pixel >> 16) & 0xff) * gauss;
					g += ((pixel >> 8) & 0xff) * gauss;
					b += (pixel & 0xff) * gauss;
					n += gauss;
				}
				if (secondPass) {
					dst[(size_t) x * height + y] = (jint) (0xff000000u
							| (uint32_t) ((keyR * (1000 - blend) + (r / n) * blend) / 1000) << 16
							| (uint32_t) ((keyG * (1000 - blend) + (g / n) * blend) / 1000) << 8
							| (uint32_t) ((keyB * (1000 - blend) + (b / n) * blend) / 1000));
				} else {
					dst[(size_t) x * height + y] = (jint) (alpha
							| (uint32_t) (r / n) << 16 | (uint32_t) (g / n) << 8 | (uint32_t) (b / n));
				}
			}
		}
	}
}

void nukimas2_gaussian_blur(jint gaussRange, const jint *gaussTable,
		jint *pixels, jint *buffer, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend)
{
	/* ガウスブラーを施す領域はクリップ領域より gaussRange だけ広い。 */
	const jint top2 = top - gaussRange > 0 ? top - gaussRange : 0;
	const jint left2 = left - gaussRange > 0 ? left - gaussRange : 0;
	const jint bottom2 = bottom + gaussRange < height ? bottom + gaussRange : height;
	const jint right2 = right + gaussRange < width ? right + gaussRange : width;
	jint x, y;

	/* ガウス領域の外はキーカラーで埋める(不透明度0で)。 */
	for (y = top; y < bottom; y++) {
		for (x = left2; x < right2; x++) {
			jint *p = pixels + (size_t) y * width + x;
			if (((uint32_t) *p & 0xff000000u) == 0) {
				*p = keyColor;
			}
		}
	}
	for (y = top2; y < top; y++) {
		for (x = left; x < right; x++) {
			buffer[(size_t) x * height + y] = keyColor;
		}
	}
	for (y = bottom; y < bottom2; y++) {
		for (x = left; x < right; x++) {
			buffer[(size_t) x * height + y] = keyColor;
		}
	}

	/* 横方向 */
	gaussian_pass(gaussRange, gaussTable, 0, pixels, buffer, width, height,
			top, left, bottom, right, keyColor, blend);
	memset(pixels, 0, (size_t) width * height * sizeof(jint));
	/* 縦方向 */
	gaussian_pass(gaussRange, gaussTable, 1, buffer, pixels, height, width,
			left, top, right, bottom, keyColor, blend);
}

void nukimas2_gaussian_blur_arrays(JNIEnv *env, jint gaussRange, jintArray gaussTable,
		jintArray pixels, jintArray buffer, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend)
{
	jint *table = (*env)->GetPrimitiveArrayCritical(env, gaussTable, NULL);
	jint *pix = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	jint *buf = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);

	if (table != NULL && pix != NULL && buf != NULL) {
		nukimas2_gaussian_blur(gaussRange, table, pix, buf, width, height,
				top, left, bottom, right, keyColor, blend);
	}
	if (buf != NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, buffer, buf, 0);
	}
	if (pix != NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, pixels, pix, 0);
	}
	if (table != NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, gaussTable, table, JNI_ABORT);
	}
}

JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_filters_SingleSource765KeyFilter_nativeGaussianBlur(
		JNIEnv *env, jclass cls, jint gaussRange, jintArray gaussTable,
		jintArray pixels, jintArray buffer, jint width, jint height,
		jint top, jint left, jint bottom, jint right, jint keyColor, jint blend)
{
	nukimas2_gaussian_blur_arrays(env, gaussRange, gaussTable, pixels, buffer, width, height,
			top, left, bottom, right, keyColor, blend);
}
