/*
 * 代用品: Windows の DirectShow 出力グラフ (ソース、ビデオ圧縮フィルタ、AVI Mux、ファイル
 * ライタ) と、システムのビデオ圧縮の一覧・設定ダイアログ。core/DSMovieOutputGraph の
 * ネイティブメソッドを実装する。DirectShow はこの機械にないので、非圧縮 AVI (アルファ付きは
 * 32 bit、なしは 24 bit のボトムアップ DIB, AVI 1.0 と idx1) を自分で書く。この代用品には
 * 非圧縮のほかにビデオ圧縮はないので、圧縮の一覧は空で、名前を問われると失敗の HRESULT を返す。
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define S_OK 0
#define E_FAIL ((jint)0x80004005)
#define E_OUTOFMEMORY ((jint)0x8007000E)
#define E_INVALIDARG ((jint)0x80070057)
#define VFW_E_NOT_FOUND ((jint)0x80040216)

typedef struct {
	FILE *file;
	int width, height, bpp;
	size_t stride;
	uint32_t moviPos; /* 'movi' の位置。idx1 のオフセットの基準 */
	uint32_t *index; /* フレームごとの (オフセット, 長さ) */
	long count, capacity;
	unsigned char *row;
} AviWriter;

static void put32(FILE *f, uint32_t v) {
	unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };
	fwrite(b, 1, 4, f);
}

static void put16(FILE *f, uint16_t v) {
	unsigned char b[2] = { v, v >> 8 };
	fwrite(b, 1, 2, f);
}

static void put32At(FILE *f, long pos, uint32_t v) {
	fseek(f, pos, SEEK_SET);
	put32(f, v);
}

/* ヘッダのうち後で書き直す位置 */
#define POS_RIFF_SIZE 4
#define POS_AVIH_FRAMES 48
#define POS_STRH_LENGTH 140

static uint64_t gcd(uint64_t a, uint64_t b) {
	while (b) {
		uint64_t t = a % b;
		a = b;
		b = t;
	}
	return a;
}

static void writeHeader(AviWriter *w, int64_t frameDuration) {
	FILE *f = w->file;
	uint32_t imageSize = (uint32_t)(w->stride * w->height);
	/* 100ns 単位のフレーム時間を dwScale / dwRate にする */
	uint64_t rate = 10000000, scale = frameDuration > 0 ? (uint64_t)frameDuration : 333667;
	uint64_t g = gcd(scale, rate);
	scale /= g;
	rate /= g;

	fwrite("RIFF", 1, 4, f); put32(f, 0); fwrite("AVI ", 1, 4, f);
	fwrite("LIST", 1, 4, f); put32(f, 4 + 64 + 12 + 64 + 48); fwrite("hdrl", 1, 4, f);
	fwrite("avih", 1, 4, f); put32(f, 56);
	put32(f, (uint32_t)((scale * 1000000 + rate / 2) / rate)); /* dwMicroSecPerFrame */
	put32(f, (uint32_t)((uint64_t)imageSize * rate / scale)); /* dwMaxBytesPerSec */
	put32(f, 0); /* dwPaddingGranularity */
	put32(f, 0x10 | 0x100); /* AVIF_HASINDEX | AVIF_ISINTERLEAVED */
	put32(f, 0); /* dwTotalFrames (後で) */
	put32(f, 0); /* dwInitialFrames */
	put32(f, 1); /* dwStreams */
	put32(f, imageSize); /* dwSuggestedBufferSize */
	put32(f, w->width); put32(f, w->height);
	put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
	fwrite("LIST", 1, 4, f); put32(f, 4 + 64 + 48); fwrite("strl", 1, 4, f);
	fwrite("strh", 1, 4, f); put32(f, 56);
	fwrite("vids", 1, 4, f); fwrite("DIB ", 1, 4, f);
	put32(f, 0); /* dwFlags */
	put16(f, 0); put16(f, 0); /* wPriority, wLanguage */
	put32(f, 0); /* dwInitialFrames */
	put32(f, (uint32_t)scale); put32(f, (uint32_t)rate);
	put32(f, 0); /* dwStart */
	put32(f, 0); /* dwLength (後で) */
	put32(f, imageSize); /* dwSuggestedBufferSize */
	put32(f, 0xffffffff); /* dwQuality */
	put32(f, 0); /* dwSampleSize */
	put16(f, 0); put16(f, 0); put16(f, w->width); put16(f, w->height); /* rcFrame */
	fwrite("strf", 1, 4, f); put32(f, 40);
	put32(f, 40); put32(f, w->width); put32(f, w->height); /* 正の高さ = ボトムアップ */
	put16(f, 1); put16(f, w->bpp * 8);
	put32(f, 0); /* BI_RGB */
	put32(f, imageSize);
	put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
	fwrite("LIST", 1, 4, f); put32(f, 0); fwrite("movi", 1, 4, f);
	w->moviPos = (uint32_t)ftell(f) - 4;
}

static jfieldID handleField(JNIEnv *env, jobject self) {
	jclass cls = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, cls, "_graph", "J");
}

static jboolean knownCompressor(JNIEnv *env, jstring name) {
	/* 非圧縮 (null) のほかに圧縮はない */
	return name == NULL;
}

JNIEXPORT jint JNICALL Java_ch_welrorel_nukimas2_core_DSMovieOutputGraph_nativeInit(
		JNIEnv *env, jobject self, jstring path, jint width, jint height, jlong frameDuration,
		jboolean hasAlpha, jstring compressorName, jbyteArray compressorConfig) {
	if (!knownCompressor(env, compressorName))
		return VFW_E_NOT_FOUND;
	if (width <= 0 || height <= 0)
		return E_INVALIDARG;
	AviWriter *w = calloc(1, sizeof(AviWriter));
	if (!w)
		return E_OUTOFMEMORY;
	w->width = width;
	w->height = height;
	w->bpp = hasAlpha ? 4 : 3;
	w->stride = ((size_t)width * w->bpp + 3) & ~(size_t)3;
	w->row = calloc(1, w->stride);
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	w->file = fopen(cpath, "wb");
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (!w->file || !w->row) {
		if (w->file)
			fclose(w->file);
		free(w->row);
		free(w);
		return E_FAIL;
	}
	writeHeader(w, frameDuration);
	(*env)->SetLongField(env, self, handleField(env, self), (jlong)(intptr_t)w);
	return ferror(w->file) ? E_FAIL : S_OK;
}

/* ARGB の行 (上から) を DIB の行 (下から) にして 00db チャンクで書く */
JNIEXPORT jint JNICALL Java_ch_welrorel_nukimas2_core_DSMovieOutputGraph_nativePutPixels(
		JNIEnv *env, jobject self, jintArray pixels) {
	AviWriter *w = (AviWriter *)(intptr_t)(*env)->GetLongField(env, self, handleField(env, self));
	if (!w || (*env)->GetArrayLength(env, pixels) < (jsize)w->width * w->height)
		return E_INVALIDARG;
	if (w->count == w->capacity) {
		long cap = w->capacity ? w->capacity * 2 : 256;
		uint32_t *index = realloc(w->index, cap * 2 * sizeof(uint32_t));
		if (!index)
			return E_OUTOFMEMORY;
		w->index = index;
		w->capacity = cap;
	}
	uint32_t size = (uint32_t)(w->stride * w->height);
	long pos = ftell(w->file);
	w->index[w->count * 2] = (uint32_t)(pos - w->moviPos);
	w->index[w->count * 2 + 1] = size;
	fwrite("00db", 1, 4, w->file);
	put32(w->file, size);
	jint *src = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (int y = w->height - 1; y >= 0; y--) {
		const jint *line = src + (size_t)y * w->width;
		unsigned char *d = w->row;
		for (int x = 0; x < w->width; x++, d += w->bpp) {
			uint32_t p = (uint32_t)line[x];
			d[0] = p;
			d[1] = p >> 8;
			d[2] = p >> 16;
			if (w->bpp == 4)
				d[3] = p >> 24;
		}
		fwrite(w->row, 1, w->stride, w->file);
	}
	(*env)->ReleaseIntArrayElements(env, pixels, src, JNI_ABORT);
	w->count++;
	return ferror(w->file) ? E_FAIL : S_OK;
}

/* idx1 を書き、長さを埋めてファイルを閉じる */
JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_core_DSMovieOutputGraph_nativeRelease(
		JNIEnv *env, jobject self) {
	jfieldID fid = handleField(env, self);
	AviWriter *w = (AviWriter *)(intptr_t)(*env)->GetLongField(env, self, fid);
	if (!w)
		return;
	FILE *f = w->file;
	long moviEnd = ftell(f);
	fwrite("idx1", 1, 4, f);
	put32(f, (uint32_t)(w->count * 16));
	for (long i = 0; i < w->count; i++) {
		fwrite("00db", 1, 4, f);
		put32(f, 0x10); /* AVIIF_KEYFRAME */
		put32(f, w->index[i * 2]);
		put32(f, w->index[i * 2 + 1]);
	}
	long end = ftell(f);
	put32At(f, POS_RIFF_SIZE, (uint32_t)(end - 8));
	put32At(f, POS_AVIH_FRAMES, (uint32_t)w->count);
	put32At(f, POS_STRH_LENGTH, (uint32_t)w->count);
	put32At(f, w->moviPos - 4, (uint32_t)(moviEnd - w->moviPos));
	fclose(f);
	free(w->index);
	free(w->row);
	free(w);
	(*env)->SetLongField(env, self, fid, 0);
}

JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_core_DSMovieOutputGraph_nativeGetVideoCompressorNames(
		JNIEnv *env, jclass cls, jobject names) {
	/* 非圧縮のほかに圧縮はないので、何も加えない */
}

JNIEXPORT jint JNICALL Java_ch_welrorel_nukimas2_core_DSMovieOutputGraph_nativeHasConfigDialog(
		JNIEnv *env, jclass cls, jstring name) {
	return VFW_E_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_ch_welrorel_nukimas2_core_DSMovieOutputGraph_nativeShowConfigDialog(
		JNIEnv *env, jclass cls, jstring name, jbyteArray oldState, jobject newState, jobject parent) {
	return VFW_E_NOT_FOUND;
}
