/*
 * 代用品: Windows のクリップボード (OpenClipboard / SetClipboardData(CF_DIBV5))。
 * WindowsUtils.addBmpV5ToClipboard のネイティブメソッドを実装する。クリップボードはこの機械に
 * ないので、作った BMP V5 (BITMAPV5HEADER と 32 bit BI_BITFIELDS のボトムアップの画素) を、
 * 環境変数 NUKIMAS2_CLIPBOARD_FILE が名指すファイルに BMP ファイルとして書く。変数がなければ
 * 何もしない (クリップボードのないホスト)。
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned char *put32(unsigned char *p, uint32_t v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
	return p + 4;
}

static unsigned char *put16(unsigned char *p, uint16_t v) {
	p[0] = v; p[1] = v >> 8;
	return p + 2;
}

JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_WindowsUtils_addBmpV5ToClipboard(
		JNIEnv *env, jclass cls, jint w, jint h, jintArray dots) {
	const char *path = getenv("NUKIMAS2_CLIPBOARD_FILE");
	if (!path || !*path || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, dots) < (jsize)w * h)
		return;
	size_t imageSize = (size_t)w * h * 4;
	size_t dibSize = 124 + imageSize;
	unsigned char *bmp = calloc(1, 14 + dibSize);
	if (!bmp)
		return;
	/* BITMAPFILEHEADER: クリップボードの CF_DIBV5 にはなく、ファイルとして見るためのもの */
	unsigned char *p = bmp;
	*p++ = 'B'; *p++ = 'M';
	p = put32(p, (uint32_t)(14 + dibSize));
	p = put32(p, 0);
	p = put32(p, 14 + 124);
	/* BITMAPV5HEADER */
	p = put32(p, 124);
	p = put32(p, w);
	p = put32(p, h); /* ボトムアップ */
	p = put16(p, 1);
	p = put16(p, 32);
	p = put32(p, 3); /* BI_BITFIELDS */
	p = put32(p, (uint32_t)imageSize);
	p = put32(p, 2835); p = put32(p, 2835); /* 72 dpi */
	p = put32(p, 0); p = put32(p, 0);
	p = put32(p, 0x00ff0000); p = put32(p, 0x0000ff00); p = put32(p, 0x000000ff); p = put32(p, 0xff000000);
	p = put32(p, 0x73524742); /* LCS_sRGB */
	p += 36 + 12; /* エンドポイントとガンマ (sRGB では使わない) */
	p = put32(p, 4); /* LCS_GM_IMAGES */
	p = put32(p, 0); p = put32(p, 0); p = put32(p, 0);
	jint *src = (*env)->GetIntArrayElements(env, dots, NULL);
	for (int y = h - 1; y >= 0; y--)
		for (int x = 0; x < w; x++)
			p = put32(p, (uint32_t)src[(size_t)y * w + x]);
	(*env)->ReleaseIntArrayElements(env, dots, src, JNI_ABORT);
	FILE *f = fopen(path, "wb");
	if (f) {
		fwrite(bmp, 1, 14 + dibSize, f);
		fclose(f);
	}
	free(bmp);
}
