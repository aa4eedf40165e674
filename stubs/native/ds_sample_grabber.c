/*
 * 代用品: Windows の DirectShow (ソースフィルタ、サンプルグラバ、ARGB32 変換、ヌルレンダラ) で
 * 動画を開きフレームを取り出す部分。filters/DSSampleGrabber のネイティブメソッドを実装する。
 * DirectShow はこの機械にないので、非圧縮 AVI (24 / 32 bit DIB, ボトムアップ・トップダウン,
 * AVI 1.0 と OpenDML の AVIX 続き) を自分で読む。それ以外の形式は失敗の HRESULT を返す。
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>

#define S_OK 0
#define E_FAIL ((jint)0x80004005)
#define E_OUTOFMEMORY ((jint)0x8007000E)
#define E_INVALIDARG ((jint)0x80070057)
#define VFW_E_INVALID_FILE_FORMAT ((jint)0x8004022F)
#define VFW_E_UNSUPPORTED_VIDEO ((jint)0x80040265)

typedef struct {
	int fd;
	int width, height, bits, topDown, hasAlpha;
	int video; /* ビデオストリームの番号 */
	uint32_t scale, rate; /* フレーム時間 = scale / rate 秒 */
	int64_t *offsets; /* 各フレームのデータ位置 */
	uint32_t *sizes;
	long count, capacity;
} AviReader;

static uint32_t le32(const unsigned char *p) {
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24);
}

static int readAt(int fd, int64_t pos, void *buf, size_t len) {
	size_t done = 0;
	while (done < len) {
		ssize_t n = pread(fd, (char *)buf + done, len - done, pos + done);
		if (n <= 0)
			return -1;
		done += n;
	}
	return 0;
}

static int addFrame(AviReader *r, int64_t offset, uint32_t size) {
	if (r->count == r->capacity) {
		long cap = r->capacity ? r->capacity * 2 : 256;
		int64_t *o = realloc(r->offsets, cap * sizeof(int64_t));
		if (!o)
			return -1;
		r->offsets = o;
		uint32_t *s = realloc(r->sizes, cap * sizeof(uint32_t));
		if (!s)
			return -1;
		r->sizes = s;
		r->capacity = cap;
	}
	/* 長さ 0 のチャンクは落ちたフレーム: 前のフレームを繰り返す */
	if (size == 0 && r->count > 0) {
		offset = r->offsets[r->count - 1];
		size = r->sizes[r->count - 1];
	}
	r->offsets[r->count] = offset;
	r->sizes[r->count] = size;
	r->count++;
	return 0;
}

/* movi (と rec ) リストの中から、ストリーム video の ##db / ##dc チャンクを集める */
static int scanMovi(AviReader *r, int64_t pos, int64_t end, int video) {
	unsigned char h[12];
	char db[5], dc[5];
	snprintf(db, sizeof db, "%02ddb", video);
	snprintf(dc, sizeof dc, "%02ddc", video);
	while (pos + 8 <= end) {
		if (readAt(r->fd, pos, h, 12) != 0 && readAt(r->fd, pos, h, 8) != 0)
			return -1;
		uint32_t size = le32(h + 4);
		if (!memcmp(h, "LIST", 4) && !memcmp(h + 8, "rec ", 4)) {
			if (scanMovi(r, pos + 12, pos + 8 + size, video) != 0)
				return -1;
		} else if (!memcmp(h, db, 4) || !memcmp(h, dc, 4)) {
			if (addFrame(r, pos + 8, size) != 0)
				return -1;
		}
		pos += 8 + ((int64_t)size + 1) / 2 * 2;
	}
	return 0;
}

static jint openAvi(AviReader *r, const char *path) {
	unsigned char h[64];
	int64_t fileEnd, pos = 0;
	int gotFormat = 0;
	uint32_t scale = 0, rate = 0, usecPerFrame = 0;

	r->fd = open(path, O_RDONLY);
	if (r->fd < 0)
		return E_FAIL;
	fileEnd = lseek(r->fd, 0, SEEK_END);

	/* RIFF 'AVI ' に続いて RIFF 'AVIX' (OpenDML) が並ぶ */
	while (pos + 12 <= fileEnd) {
		if (readAt(r->fd, pos, h, 12) != 0 || memcmp(h, "RIFF", 4))
			break;
		int64_t riffEnd = pos + 8 + le32(h + 4);
		if (pos == 0 && memcmp(h + 8, "AVI ", 4))
			return VFW_E_INVALID_FILE_FORMAT;
		if (riffEnd > fileEnd)
			riffEnd = fileEnd;
		int64_t p = pos + 12;
		while (p + 8 <= riffEnd) {
			if (readAt(r->fd, p, h, 12) != 0)
				break;
			uint32_t size = le32(h + 4);
			if (!memcmp(h, "LIST", 4) && !memcmp(h + 8, "hdrl", 4) && pos == 0) {
				/* avih と最初の vids ストリームの strh / strf */
				int64_t q = p + 12, hdrlEnd = p + 8 + size;
				int stream = 0;
				while (q + 8 <= hdrlEnd) {
					if (readAt(r->fd, q, h, 12) != 0)
						return VFW_E_INVALID_FILE_FORMAT;
					uint32_t sz = le32(h + 4);
					if (!memcmp(h, "avih", 4) && readAt(r->fd, q + 8, h, 4) == 0) {
						usecPerFrame = le32(h);
					} else if (!memcmp(h, "LIST", 4) && !memcmp(h + 8, "strl", 4) && !gotFormat) {
						int64_t s = q + 12, strlEnd = q + 8 + sz;
						int isVideo = 0;
						while (s + 8 <= strlEnd) {
							if (readAt(r->fd, s, h, 8) != 0)
								return VFW_E_INVALID_FILE_FORMAT;
							uint32_t ssz = le32(h + 4);
							if (!memcmp(h, "strh", 4)) {
								if (readAt(r->fd, s + 8, h, 32) != 0)
									return VFW_E_INVALID_FILE_FORMAT;
								isVideo = !memcmp(h, "vids", 4);
								scale = le32(h + 20);
								rate = le32(h + 24);
							} else if (!memcmp(h, "strf", 4) && isVideo) {
								if (readAt(r->fd, s + 8, h, 40) != 0)
									return VFW_E_INVALID_FILE_FORMAT;
								int32_t height = (int32_t)le32(h + 8);
								uint32_t compression = le32(h + 16);
								r->width = (int32_t)le32(h + 4);
								r->topDown = height < 0;
								r->height = height < 0 ? -height : height;
								r->bits = h[14] | (h[15] << 8);
								/* BI_RGB か BI_BITFIELDS の 24 / 32 bit だけ */
								if ((compression != 0 && compression != 3) ||
										(r->bits != 24 && r->bits != 32) ||
										r->width <= 0 || r->height <= 0)
									return VFW_E_UNSUPPORTED_VIDEO;
								gotFormat = 1;
								r->hasAlpha = r->hasAlpha && r->bits == 32;
							}
							s += 8 + ((int64_t)ssz + 1) / 2 * 2;
						}
						if (!gotFormat)
							stream++;
					}
					q += 8 + ((int64_t)sz + 1) / 2 * 2;
				}
				if (!gotFormat)
					return VFW_E_INVALID_FILE_FORMAT;
				/* strh になければ avih のマイクロ秒 */
				r->scale = (scale && rate) ? scale : usecPerFrame;
				r->rate = (scale && rate) ? rate : 1000000;
				r->video = stream;
			} else if (!memcmp(h, "LIST", 4) && !memcmp(h + 8, "movi", 4) && gotFormat) {
				if (scanMovi(r, p + 12, p + 8 + size, r->video) != 0)
					return E_OUTOFMEMORY;
			}
			p += 8 + ((int64_t)size + 1) / 2 * 2;
		}
		pos = riffEnd + (riffEnd & 1);
	}
	if (!gotFormat || r->count == 0)
		return VFW_E_INVALID_FILE_FORMAT;
	return S_OK;
}

static void freeReader(AviReader *r) {
	if (r->fd >= 0)
		close(r->fd);
	free(r->offsets);
	free(r->sizes);
	free(r);
}

static jfieldID handleField(JNIEnv *env, jobject self) {
	jclass cls = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, cls, "_graphBuilder", "J");
}

JNIEXPORT jint JNICALL Java_ch_welrorel_nukimas2_filters_DSSampleGrabber_nativeInit(
		JNIEnv *env, jobject self, jstring path, jboolean hasAlpha) {
	AviReader *r = calloc(1, sizeof(AviReader));
	if (!r)
		return E_OUTOFMEMORY;
	r->fd = -1;
	r->hasAlpha = hasAlpha;
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	jint hr = openAvi(r, cpath);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (hr != S_OK) {
		freeReader(r);
		return hr;
	}
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "_width", "I"), r->width);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "_height", "I"), r->height);
	(*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "_frameCount", "J"), r->count);
	/* 100ns 単位 */
	(*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "_duration", "J"), r->rate ?
			(jlong)((double)r->count * r->scale * 10000000.0 / r->rate + 0.5) : 0);
	(*env)->SetLongField(env, self, handleField(env, self), (jlong)(intptr_t)r);
	return S_OK;
}

JNIEXPORT void JNICALL Java_ch_welrorel_nukimas2_filters_DSSampleGrabber_nativeRelease(
		JNIEnv *env, jobject self) {
	jfieldID fid = handleField(env, self);
	AviReader *r = (AviReader *)(intptr_t)(*env)->GetLongField(env, self, fid);
	if (r) {
		freeReader(r);
		(*env)->SetLongField(env, self, fid, 0);
	}
}

/* ARGB の行を上から順に pixels に入れる */
JNIEXPORT jint JNICALL Java_ch_welrorel_nukimas2_filters_DSSampleGrabber_nativeGrabPixels(
		JNIEnv *env, jobject self, jint index, jintArray pixels) {
	AviReader *r = (AviReader *)(intptr_t)(*env)->GetLongField(env, self, handleField(env, self));
	if (!r || index < 0 || index >= r->count ||
			(*env)->GetArrayLength(env, pixels) < (jsize)r->width * r->height)
		return E_INVALIDARG;
	int bpp = r->bits / 8;
	size_t packed = (size_t)r->width * bpp;
	size_t padded = (packed + 3) & ~(size_t)3;
	/* DIB の行は 4 バイト境界だが、詰めて書くものもある */
	size_t stride = r->sizes[index] >= padded * r->height ? padded : packed;
	if (r->sizes[index] < stride * r->height)
		return E_FAIL;
	unsigned char *buf = malloc(stride * r->height);
	if (!buf)
		return E_OUTOFMEMORY;
	if (readAt(r->fd, r->offsets[index], buf, stride * r->height) != 0) {
		free(buf);
		return E_FAIL;
	}
	jint *dst = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (int y = 0; y < r->height; y++) {
		const unsigned char *src = buf + stride * (r->topDown ? y : r->height - 1 - y);
		jint *row = dst + (size_t)y * r->width;
		for (int x = 0; x < r->width; x++, src += bpp) {
			uint32_t a = r->hasAlpha ? src[3] : 0xff;
			row[x] = (jint)((a << 24) | (src[2] << 16) | (src[1] << 8) | src[0]);
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, dst, 0);
	free(buf);
	return S_OK;
}
