/*
 * libsoundplayer: the app's sound engine behind trackObj's native methods.
 *
 * Slots 0 to 9 are track1 to track10, slot 10 is the preview track track11, and slot 11 holds the
 * file that previewWAVE loads for StaticFilter. Samples are kept as 16-bit stereo at 44100 Hz.
 * Timeline positions (event drawx and drawwidth, the loop end) are view units; InitSettings gives
 * the samples per view unit. An event's id is its 1-based place in its track's list, which stays
 * in drawx order as trackObj.trackEvents does.
 *
 * Effect value ranges, shared by the FX screen and saved songs:
 *   delay time 0 to 2000 ms, delay feedback 0 to 1;
 *   filter cutoff 0 to 1 (20 Hz to 20 kHz, exponential), resonance 0 to 1 (Q 0.7 to 10);
 *   distortion threshold 0 to 1 (the clip level), gain 0 to 1 (drive 1x to 20x).
 * Each OnOff flag is true while that effect is bypassed; a new track starts with all three bypassed.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 12
#define TRACKS 11
#define PREVIEW 11
#define RATE 44100
#define MAXDELAY (2 * RATE)

enum { A_VOL, A_CUT, A_RES, A_DTIME, A_DFB, A_COUNT };

typedef struct { int drawx, drawwidth, start, volume; float pitch; } Event;
/* an automation point: timeline position in view units and the value there */
typedef struct { float pos, value; } Point;
typedef struct { Point *p; int n; int trigger; } Lane;

typedef struct {
	short *data;
	int frames, loop, mute, nev;
	float ratio, volume;
	Event *ev;
	int dlyoff, fltoff, dstoff, dlyms, dlypos;
	float dlyfb, cutoff, res, thr, gain;
	float *dly;
	float z[2][4];
	Lane lane[A_COUNT];
} Track;

static Track tr[SLOTS];
static float spvd = 1102.5f;
static int loopactive, loopend, looptriggered, recording;
static long playpos;
static float *work, *mix;
static int workframes;
static char errmsg[512] = "";

#define J(ret, name, ...) JNIEXPORT ret JNICALL Java_loop_relooplite_trackObj_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static Track *T(int id) { return &tr[(id < 0 || id >= SLOTS) ? 0 : id]; }

static Event *E(int id, int eventid)
{
	Track *t = T(id);
	return (eventid >= 1 && eventid <= t->nev) ? &t->ev[eventid - 1] : NULL;
}

__attribute__((constructor)) static void setup(void)
{
	for (int i = 0; i < SLOTS; i++) {
		Track *t = &tr[i];
		t->volume = 0.5f;
		t->ratio = 100;
		t->dlyoff = t->fltoff = t->dstoff = 1;
		t->dlyms = 250; t->dlyfb = 0.4f;
		t->cutoff = 0.5f; t->res = 0.3f;
		t->thr = 0.5f; t->gain = 0.5f;
	}
}

/* ---------- samples ---------- */

static int le16(const unsigned char *b) { return (short)(b[0] | b[1] << 8); }
static unsigned le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24; }

static int rawsample(const unsigned char *raw, int frame, int c, int ch, int bytes)
{
	const unsigned char *b = raw + ((long)frame * ch + (ch == 2 ? c : 0)) * bytes;
	if (bytes == 1) return (b[0] - 128) << 8;
	return le16(b + bytes - 2);
}

/* Reads a PCM WAV (8, 16 or 24-bit, mono or stereo) as stereo at RATE. */
static int readwav(const char *name, short **out, int *frames)
{
	unsigned char h[12], c[8], fmtb[40];
	unsigned char *raw = NULL;
	unsigned len = 0;
	int fmt = 0, ch = 0, rate = 0, bits = 0;
	FILE *f = fopen(name, "rb");
	if (!f) {
		snprintf(errmsg, sizeof errmsg, "No such file: %s", name);
		return 0;
	}
	if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
		fclose(f);
		snprintf(errmsg, sizeof errmsg, "Not a WAV file: %s", name);
		return 0;
	}
	while (fread(c, 1, 8, f) == 8) {
		unsigned size = le32(c + 4);
		if (!memcmp(c, "fmt ", 4)) {
			unsigned r = size < sizeof fmtb ? size : sizeof fmtb;
			memset(fmtb, 0, sizeof fmtb);
			if (fread(fmtb, 1, r, f) != r) break;
			fseek(f, size - r + (size & 1), SEEK_CUR);
			fmt = fmtb[0] | fmtb[1] << 8;
			ch = fmtb[2] | fmtb[3] << 8;
			rate = le32(fmtb + 4);
			bits = fmtb[14] | fmtb[15] << 8;
			if (fmt == 0xFFFE) fmt = fmtb[24] | fmtb[25] << 8;
		} else if (!memcmp(c, "data", 4)) {
			raw = malloc(size ? size : 1);
			len = fread(raw, 1, size, f);
			break;
		} else {
			fseek(f, size + (size & 1), SEEK_CUR);
		}
	}
	fclose(f);
	if (!raw || fmt != 1 || ch < 1 || ch > 2 || (bits != 8 && bits != 16 && bits != 24) || rate <= 0) {
		free(raw);
		snprintf(errmsg, sizeof errmsg, "Unsupported WAV file (8, 16 or 24-bit PCM, mono or stereo): %s", name);
		return 0;
	}
	int bytes = bits / 8;
	int n = len / (bytes * ch);
	int outn = (int)((double)n * RATE / rate);
	short *o = malloc(sizeof(short) * 2 * (outn > 0 ? outn : 1));
	for (int i = 0; i < outn; i++) {
		double src = (double)i * rate / RATE;
		int i0 = (int)src, i1 = i0 + 1 < n ? i0 + 1 : i0;
		double fr = src - i0;
		for (int k = 0; k < 2; k++)
			o[2 * i + k] = (short)(rawsample(raw, i0, k, ch, bytes) * (1 - fr) + rawsample(raw, i1, k, ch, bytes) * fr);
	}
	free(raw);
	*out = o;
	*frames = outn;
	return 1;
}

static jboolean loadslot(JNIEnv *env, int id, jstring file, float ratio, int loop)
{
	short *data;
	int frames;
	if (!file) {
		snprintf(errmsg, sizeof errmsg, "No file name");
		return JNI_FALSE;
	}
	const char *name = (*env)->GetStringUTFChars(env, file, NULL);
	int ok = readwav(name, &data, &frames);
	(*env)->ReleaseStringUTFChars(env, file, name);
	if (!ok) return JNI_FALSE;
	Track *t = T(id);
	free(t->data);
	t->data = data;
	t->frames = frames;
	t->ratio = ratio > 0 ? ratio : 100;
	t->loop = loop;
	return JNI_TRUE;
}

static void dropsound(Track *t)
{
	free(t->data);
	t->data = NULL;
	t->frames = 0;
}

J(jboolean, LoadWAVE, jint id, jstring file, jfloat ratio, jboolean loop) { return loadslot(env, id, file, ratio, loop); }
J(jboolean, previewWAVE, jstring file, jfloat ratio) { return loadslot(env, PREVIEW, file, ratio, 0); }
J(jint, GetSoundLength, jint id) { return T(id)->frames; }
J(void, SetSoundTimestretch, jint id, jfloat ratio) { if (ratio > 0) T(id)->ratio = ratio; }
J(void, SetSoundVolume, jint id, jfloat v) { T(id)->volume = v; }
J(void, setMute, jint id, jboolean m) { T(id)->mute = m; }
J(jboolean, getMute, jint id) { return T(id)->mute; }
J(jstring, GetNativeErrorMessage) { return (*env)->NewStringUTF(env, errmsg); }
J(void, ClearTrackSounds) { for (int i = 0; i < 10; i++) dropsound(&tr[i]); }
J(void, ClearAllSounds) { for (int i = 0; i < SLOTS; i++) dropsound(&tr[i]); }
J(void, InitSettings, jfloat s) { if (s > 0) spvd = s; }

J(void, GetWavDrawArray, jint id, jintArray out, jint columns, jint height)
{
	Track *t = T(id);
	jint len = (*env)->GetArrayLength(env, out);
	jint *a = (*env)->GetIntArrayElements(env, out, NULL);
	for (int c = 0; c < columns && 2 * c + 1 < len; c++) {
		int mn = 0, mx = 0;
		if (t->frames > 0) {
			long f0 = (long)c * t->frames / columns, f1 = (long)(c + 1) * t->frames / columns;
			if (f1 <= f0) f1 = f0 + 1;
			for (long f = f0; f < f1 && f < t->frames; f++) {
				int v = (t->data[2 * f] + t->data[2 * f + 1]) / 2;
				if (v < mn) mn = v;
				if (v > mx) mx = v;
			}
		}
		a[2 * c] = height / 2 - (int)((long)mx * (height / 2) / 32768);
		a[2 * c + 1] = height / 2 - (int)((long)mn * (height / 2) / 32768);
	}
	(*env)->ReleaseIntArrayElements(env, out, a, 0);
}

J(jshortArray, StaticFilter, jfloat ratio)
{
	Track *t = &tr[PREVIEW];
	if (!t->data || ratio <= 0) return NULL;
	double speed = ratio / 100.0;
	int outn = (int)(t->frames / speed);
	jshortArray arr = (*env)->NewShortArray(env, outn * 2);
	if (!arr) return NULL;
	short *o = malloc(sizeof(short) * 2 * (outn > 0 ? outn : 1));
	for (int i = 0; i < outn; i++) {
		double src = i * speed;
		int i0 = (int)src, i1 = i0 + 1 < t->frames ? i0 + 1 : i0;
		double fr = src - i0;
		for (int k = 0; k < 2; k++)
			o[2 * i + k] = (short)(t->data[2 * i0 + k] * (1 - fr) + t->data[2 * i1 + k] * fr);
	}
	(*env)->SetShortArrayRegion(env, arr, 0, outn * 2, o);
	free(o);
	return arr;
}

/* ---------- events ---------- */

/* Cuts each event at the next one's start, as trackObj.Resort does in trackEvents. */
static void trim(Track *t)
{
	for (int i = 0; i + 1 < t->nev; i++)
		if (t->ev[i].drawx + t->ev[i].drawwidth > t->ev[i + 1].drawx)
			t->ev[i].drawwidth = t->ev[i + 1].drawx - t->ev[i].drawx;
}

J(jint, NativeAddEvent, jint id, jint drawx, jint drawwidth, jint start, jfloat pitch, jint volume)
{
	Track *t = T(id);
	int at = 0;
	while (at < t->nev && t->ev[at].drawx <= drawx) at++;
	t->ev = realloc(t->ev, sizeof(Event) * (t->nev + 1));
	memmove(&t->ev[at + 1], &t->ev[at], sizeof(Event) * (t->nev - at));
	t->ev[at] = (Event){ drawx, drawwidth, start, volume, pitch };
	t->nev++;
	trim(t);
	return at + 1;
}

J(void, NativeRemoveEvent, jint id, jint eventid)
{
	Track *t = T(id);
	if (!E(id, eventid)) return;
	memmove(&t->ev[eventid - 1], &t->ev[eventid], sizeof(Event) * (t->nev - eventid));
	t->nev--;
}

J(void, NativeSortEvents, jint id)
{
	Track *t = T(id);
	for (int i = 1; i < t->nev; i++) {
		Event e = t->ev[i];
		int j = i;
		while (j > 0 && t->ev[j - 1].drawx > e.drawx) { t->ev[j] = t->ev[j - 1]; j--; }
		t->ev[j] = e;
	}
	trim(t);
}

J(void, ClearTrackEventList, jint id) { T(id)->nev = 0; }
J(void, ClearEventList) { for (int i = 0; i < SLOTS; i++) tr[i].nev = 0; }
J(void, SetEventStartByID, jint id, jint eventid, jint drawx) { Event *e = E(id, eventid); if (e) e->drawx = drawx; }
J(void, SetEventEndByID, jint id, jint eventid, jint width) { Event *e = E(id, eventid); if (e) e->drawwidth = width; }
J(void, SetEventPitchByID, jint id, jint eventid, jfloat pitch) { Event *e = E(id, eventid); if (e) e->pitch = pitch; }
J(void, SetEventVolumeByID, jint id, jint eventid, jint v) { Event *e = E(id, eventid); if (e) e->volume = v; }
J(jint, GetEventVolumeByID, jint id, jint eventid) { Event *e = E(id, eventid); return e ? e->volume : 0; }

/* ---------- effects ---------- */

J(void, SetSoundDelayOnOff, jint id, jboolean off) { T(id)->dlyoff = off; }
J(jboolean, GetSoundDelayOnOff, jint id) { return T(id)->dlyoff; }
J(void, SetSoundDelay, jint id, jint ms, jfloat fb) { T(id)->dlyms = ms; T(id)->dlyfb = fb; }
J(jint, GetSoundDelayLength, jint id) { return T(id)->dlyms; }
J(jfloat, GetSoundDelayFeedback, jint id) { return T(id)->dlyfb; }
J(void, SetSoundFilterOnOff, jint id, jboolean off) { T(id)->fltoff = off; }
J(jboolean, GetSoundFilterOnOff, jint id) { return T(id)->fltoff; }
J(void, SetSoundFilter, jint id, jfloat cutoff, jfloat res) { T(id)->cutoff = cutoff; T(id)->res = res; }
J(jfloat, GetSoundFilterCutoff, jint id) { return T(id)->cutoff; }
J(jfloat, GetSoundFilterResonance, jint id) { return T(id)->res; }
J(void, SetSoundDistortionOnOff, jint id, jboolean off) { T(id)->dstoff = off; }
J(jboolean, GetSoundDistortionOnOff, jint id) { return T(id)->dstoff; }
J(void, SetSoundDistortion, jint id, jfloat thr, jfloat gain) { T(id)->thr = thr; T(id)->gain = gain; }
J(jfloat, GetSoundDistortionThreshold, jint id) { return T(id)->thr; }
J(jfloat, GetSoundDistortionGain, jint id) { return T(id)->gain; }

/* ---------- automation ---------- */

/* The value at a position: the last point at or before it, or the first point before any. */
static float lanevalue(Lane *l, float at)
{
	int i = 0;
	while (i + 1 < l->n && l->p[i + 1].pos <= at) i++;
	return l->p[i].value;
}

/* The value rendering uses: recorded data while the user isn't holding that control. */
static float param(Track *t, int k, float current, float at)
{
	Lane *l = &t->lane[k];
	return (l->n && !l->trigger) ? lanevalue(l, at) : current;
}

/* Replaces what the lane holds in [from, to) with one point. */
static void record(Lane *l, float from, float to, float value)
{
	int keep = 0, at = -1;
	for (int i = 0; i < l->n; i++) {
		if (l->p[i].pos >= from && l->p[i].pos < to) continue;
		if (at < 0 && l->p[i].pos >= to) at = keep;
		l->p[keep++] = l->p[i];
	}
	if (at < 0) at = keep;
	l->p = realloc(l->p, sizeof(Point) * (keep + 1));
	memmove(&l->p[at + 1], &l->p[at], sizeof(Point) * (keep - at));
	l->p[at] = (Point){ from, value };
	l->n = keep + 1;
}

static jbyteArray lanedata(JNIEnv *env, Lane *l)
{
	jbyteArray arr = (*env)->NewByteArray(env, l->n * sizeof(Point));
	if (arr && l->n) (*env)->SetByteArrayRegion(env, arr, 0, l->n * sizeof(Point), (jbyte *)l->p);
	return arr;
}

static void setlanedata(JNIEnv *env, Lane *l, jbyteArray data)
{
	int n = data ? (*env)->GetArrayLength(env, data) / (int)sizeof(Point) : 0;
	l->p = realloc(l->p, sizeof(Point) * (n ? n : 1));
	if (n) (*env)->GetByteArrayRegion(env, data, 0, n * sizeof(Point), (jbyte *)l->p);
	l->n = n;
}

static float current(Track *t, int k)
{
	switch (k) {
	case A_VOL: return t->volume;
	case A_CUT: return t->cutoff;
	case A_RES: return t->res;
	case A_DTIME: return (float)t->dlyms;
	default: return t->dlyfb;
	}
}

#define LANE(N, K) \
	J(void, Set##N##Trigger, jint id, jboolean on) { T(id)->lane[K].trigger = on; } \
	J(jfloat, GetAutomation##N, jint id) { Track *t = T(id); return param(t, K, current(t, K), playpos / spvd); } \
	J(void, Clear##N##Automation, jint id) { T(id)->lane[K].n = 0; } \
	J(jboolean, GetIs##N##Automated, jint id) { return T(id)->lane[K].n > 0; } \
	J(jbyteArray, Get##N##AutomationData, jint id) { return lanedata(env, &T(id)->lane[K]); } \
	J(void, Set##N##AutomationData, jint id, jbyteArray data) { setlanedata(env, &T(id)->lane[K], data); }

LANE(Volume, A_VOL)
LANE(FilterCutoff, A_CUT)
LANE(FilterResonance, A_RES)
LANE(DelayTime, A_DTIME)
LANE(DelayFeedback, A_DFB)

J(void, setAutomationRecord, jboolean on) { recording = on; }
J(jboolean, getAutomationRecord) { return recording; }

/* ---------- rendering ---------- */

/* Adds the track's events that sound in [pos, pos+n) to buf (stereo floats, -1 to 1). */
static void renderevents(Track *t, long pos, int n, float *buf)
{
	if (!t->data || t->frames <= 0) return;
	for (int i = 0; i < t->nev; i++) {
		Event *e = &t->ev[i];
		int endx = e->drawx + e->drawwidth;
		if (i + 1 < t->nev && t->ev[i + 1].drawx < endx) endx = t->ev[i + 1].drawx;
		double s = e->drawx * (double)spvd;
		long f0 = (long)ceil(s), f1 = (long)ceil(endx * (double)spvd);
		if (f0 < pos) f0 = pos;
		if (f1 > pos + n) f1 = pos + n;
		double speed = t->ratio / 100.0 * e->pitch / 100.0;
		float gain = e->volume / 100.0f / 32768.0f;
		for (long f = f0; f < f1; f++) {
			double sp = e->start + (f - s) * speed;
			if (t->loop) sp = fmod(sp, t->frames);
			else if (sp >= t->frames) break;
			if (sp < 0) continue;
			int i0 = (int)sp, i1 = i0 + 1 < t->frames ? i0 + 1 : (t->loop ? 0 : i0);
			float fr = (float)(sp - i0);
			for (int k = 0; k < 2; k++)
				buf[2 * (f - pos) + k] += (t->data[2 * i0 + k] * (1 - fr) + t->data[2 * i1 + k] * fr) * gain;
		}
	}
}

static void effects(Track *t, float *buf, int n, float at)
{
	if (!t->dstoff) {
		float drive = 1 + 19 * t->gain, lim = t->thr < 0.01f ? 0.01f : t->thr;
		for (int i = 0; i < 2 * n; i++) {
			float v = buf[i] * drive;
			buf[i] = v > lim ? lim : (v < -lim ? -lim : v);
		}
	}
	if (!t->fltoff) {
		double fc = 20 * pow(1000, param(t, A_CUT, t->cutoff, at));
		if (fc > 0.45 * RATE) fc = 0.45 * RATE;
		double q = 0.707 + 9.3 * param(t, A_RES, t->res, at);
		double w = 2 * M_PI * fc / RATE, al = sin(w) / (2 * q), cw = cos(w), a0 = 1 + al;
		double b0 = (1 - cw) / 2 / a0, b1 = (1 - cw) / a0, a1 = -2 * cw / a0, a2 = (1 - al) / a0;
		for (int i = 0; i < n; i++)
			for (int k = 0; k < 2; k++) {
				float *z = t->z[k], x = buf[2 * i + k];
				float y = b0 * x + b1 * z[0] + b0 * z[1] - a1 * z[2] - a2 * z[3];
				z[1] = z[0]; z[0] = x; z[3] = z[2]; z[2] = y;
				buf[2 * i + k] = y;
			}
	}
	if (!t->dlyoff) {
		if (!t->dly) t->dly = calloc(2 * MAXDELAY, sizeof(float));
		int d = (int)(param(t, A_DTIME, (float)t->dlyms, at) * RATE / 1000);
		float fb = param(t, A_DFB, t->dlyfb, at);
		if (d < 1) d = 1;
		if (d >= MAXDELAY) d = MAXDELAY - 1;
		for (int i = 0; i < n; i++) {
			int rp = (t->dlypos - d + MAXDELAY) % MAXDELAY;
			for (int k = 0; k < 2; k++) {
				float x = buf[2 * i + k], dv = t->dly[2 * rp + k];
				t->dly[2 * t->dlypos + k] = x + fb * dv;
				buf[2 * i + k] = x + 0.5f * dv;
			}
			t->dlypos = (t->dlypos + 1) % MAXDELAY;
		}
	}
}

static int sizebuffers(int frames)
{
	if (frames < 256) frames = 256;
	float *w = realloc(work, sizeof(float) * 2 * frames), *m;
	if (!w) return 0;
	work = w;
	m = realloc(mix, sizeof(float) * 2 * frames);
	if (!m) return 0;
	mix = m;
	workframes = frames;
	return 1;
}

J(jboolean, InitSoundBufferSettings, jint bytes, jstring lock) { return sizebuffers(bytes / 4); }

J(jint, SoundGetBuffer, jint pos, jshortArray out)
{
	int n = (*env)->GetArrayLength(env, out) / 2;
	if (!work && !sizebuffers(4096)) return 0;
	if (loopactive) {
		long le = (long)(loopend * (double)spvd);
		if (le >= pos && le < (long)pos + n) {
			n = (int)(le - pos);
			looptriggered = 1;
		}
	}
	jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
	for (int done = 0; done < n;) {
		int c = n - done < workframes ? n - done : workframes;
		long at = (long)pos + done;
		float from = at / spvd, to = (at + c) / spvd;
		memset(mix, 0, sizeof(float) * 2 * c);
		for (int id = 0; id < TRACKS; id++) {
			Track *t = &tr[id];
			if (t->mute) continue;
			if (recording)
				for (int k = 0; k < A_COUNT; k++)
					if (t->lane[k].trigger) record(&t->lane[k], from, to, current(t, k));
			memset(work, 0, sizeof(float) * 2 * c);
			renderevents(t, at, c, work);
			effects(t, work, c, from);
			float vol = param(t, A_VOL, t->volume, from);
			for (int i = 0; i < 2 * c; i++) mix[i] += work[i] * vol;
		}
		for (int i = 0; i < 2 * c; i++) {
			float v = mix[i] * 32767.0f;
			o[2 * done + i] = v > 32767 ? 32767 : (v < -32768 ? -32768 : (short)v);
		}
		done += c;
	}
	(*env)->ReleaseShortArrayElements(env, out, o, 0);
	playpos = (long)pos + n;
	return n * 2;
}

/* Rendering depends only on the position, so a caret jump, an edit or a tempo change only moves
 * the play position and clears the effects' memories. */
static void tocaret(int pos)
{
	playpos = pos;
	looptriggered = 0;
	for (int i = 0; i < SLOTS; i++) {
		memset(tr[i].z, 0, sizeof tr[i].z);
		if (tr[i].dly) memset(tr[i].dly, 0, sizeof(float) * 2 * MAXDELAY);
		tr[i].dlypos = 0;
	}
}

J(void, NativeSetPlayingEventToCaret, jint pos) { tocaret(pos); }
J(void, NativeSetPlayingEventToCaretForBPMChange, jint pos) { tocaret(pos); }
J(void, NativeSetLoopActive, jboolean on) { loopactive = on; }
J(void, NativeSetLoopEndPos, jint pos) { loopend = pos; }
J(jboolean, NativeIsEndLoopTriggered)
{
	int r = looptriggered;
	looptriggered = 0;
	return r;
}
