/*
 * Stand-in for the native biofeedback engine libBFBLib.so, whose source is not part of this
 * project. It is plain, but keeps real state and computes every answer from what it was given:
 * a table of application handles, device tags, error messages, users with their difficulty level
 * and feedback, heart beats and heart rates (or a simulated beat stream, or Berrymed frames),
 * readings derived from them every update, session records in text files, pauses and training
 * statistics kept in a text file under the application's root folder.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_APPS 16
#define MAX_TAGS 8
#define MAX_USERS 16
#define MAX_FEEDBACKS 8
#define MAX_PAUSES 64
#define MAX_DAYS 512
#define RR_WINDOW 16
#define TEXT 256

#define STATUS_ACTUAL 0
#define STATUS_EMPTY 1
#define STATUS_FROZEN 2

/* Data older than this many seconds is stale: its readings are frozen. */
#define STALE_SECONDS 5.0
/* The breath pacer: 4 s in, 6 s out. */
#define PACER_IN_SECONDS 4.0
#define PACER_OUT_SECONDS 6.0

typedef struct {
	char name[TEXT];
	char level[TEXT];
	char feedback[TEXT];
} User;

typedef struct {
	int day; /* yyyymmdd */
	char user[TEXT];
	double seconds, sumHr, sumReward, sumLfp, sumRaw;
} DayRecord;

typedef struct {
	long long id;
	char root[1024];
	char tags[MAX_TAGS][TEXT];
	char shortError[TEXT], longError[2 * TEXT];
	int research;
	User users[MAX_USERS];
	int userCount, currentUser;
	char feedbacks[MAX_FEEDBACKS][TEXT];
	int feedbackCount, primaryFeedback;
	/* inputs */
	double rr[RR_WINDOW];
	int rrCount, rrNext;
	double heartRate, lastDataTime, lastUpdateTime, startTime;
	int spo2, berrymedStatus, berrymedBattery, berrymedCounter;
	int simulating;
	double simNextBeat;
	unsigned int simSeed;
	/* outputs */
	double reward, lfp, raw, hrPercent, pacer;
	/* sessions */
	FILE *session;
	double sessionStart, sessionBeginSum, sessionBeginSeconds, sessionEnd[60];
	int sessionEndCount;
	double lastSessionBegin, lastSessionEnd;
	int sessionSliceLength;
	/* pauses */
	long long pauses[MAX_PAUSES];
	int pauseCount;
	long long nextPause;
	/* statistics */
	DayRecord days[MAX_DAYS];
	int dayCount;
	double secondBucket, bucketReward;
} App;

static App *apps[MAX_APPS];
static long long nextAppId = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int today(void) {
	time_t t = time(NULL);
	struct tm tm;
	localtime_r(&t, &tm);
	return (tm.tm_year + 1900) * 10000 + (tm.tm_mon + 1) * 100 + tm.tm_mday;
}

/* Days since the epoch of a yyyymmdd day, to compare days across months. */
static long dayNumber(int day) {
	struct tm tm = {0};
	tm.tm_year = day / 10000 - 1900;
	tm.tm_mon = day / 100 % 100 - 1;
	tm.tm_mday = day % 100;
	tm.tm_hour = 12;
	return (long) (timegm(&tm) / 86400);
}

static double clamp01(double x) {
	return x < 0 ? 0 : x > 1 ? 1 : x;
}

/* Copies a Java string (null gives "") into a buffer of the given size. */
static void text(JNIEnv *env, jstring s, char *out, size_t size) {
	out[0] = 0;
	if (s == NULL)
		return;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL)
		return;
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Finds a live application and locks the table; NULL (unlocked) for a dead handle. */
static App *find(jlong handle) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_APPS; i++)
		if (apps[i] != NULL && apps[i]->id == handle)
			return apps[i];
	pthread_mutex_unlock(&lock);
	return NULL;
}

static void release(void) {
	pthread_mutex_unlock(&lock);
}

static User *user(App *app, const char *name) {
	for (int i = 0; i < app->userCount; i++)
		if (strcmp(app->users[i].name, name) == 0)
			return &app->users[i];
	if (app->userCount == MAX_USERS)
		return &app->users[MAX_USERS - 1];
	User *u = &app->users[app->userCount++];
	memset(u, 0, sizeof *u);
	snprintf(u->name, sizeof u->name, "%s", name);
	return u;
}

static User *currentUser(App *app) {
	return &app->users[app->currentUser];
}

/* ---- statistics file ---- */

static void statisticsPath(App *app, char *out, size_t size, const char *name) {
	snprintf(out, size, "%s/%s", app->root, name);
}

static void loadStatistics(App *app) {
	char path[1200];
	statisticsPath(app, path, sizeof path, "Statistics.txt");
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return;
	DayRecord r;
	while (app->dayCount < MAX_DAYS &&
	       fscanf(f, "%d %255s %lf %lf %lf %lf %lf", &r.day, r.user, &r.seconds, &r.sumHr, &r.sumReward, &r.sumLfp, &r.sumRaw) == 7)
		app->days[app->dayCount++] = r;
	fclose(f);
}

static int writeStatistics(App *app, const char *name) {
	char path[1200];
	statisticsPath(app, path, sizeof path, name);
	FILE *f = fopen(path, "w");
	if (f == NULL)
		return 1;
	for (int i = 0; i < app->dayCount; i++) {
		DayRecord *r = &app->days[i];
		fprintf(f, "%d %s %.3f %.3f %.3f %.3f %.3f\n", r->day, r->user, r->seconds, r->sumHr, r->sumReward, r->sumLfp, r->sumRaw);
	}
	return fclose(f) == 0 ? 0 : 1;
}

/* A user name as the statistics file keeps it: without blanks. */
static void fileUserName(char *out, const char *userName) {
	snprintf(out, TEXT, "%s", userName);
	for (char *c = out; *c; c++)
		if (*c == ' ')
			*c = '_';
}

/* The record of the given day and user, created when missing. */
static DayRecord *dayRecord(App *app, int day, const char *userName) {
	char name[TEXT];
	fileUserName(name, userName[0] ? userName : "Default");
	for (int i = 0; i < app->dayCount; i++)
		if (app->days[i].day == day && strcmp(app->days[i].user, name) == 0)
			return &app->days[i];
	if (app->dayCount == MAX_DAYS) {
		memmove(&app->days[0], &app->days[1], sizeof(DayRecord) * (MAX_DAYS - 1));
		app->dayCount--;
	}
	DayRecord *r = &app->days[app->dayCount++];
	memset(r, 0, sizeof *r);
	r->day = day;
	snprintf(r->user, sizeof r->user, "%s", name);
	return r;
}

/* Seconds trained by the current user on the days within `days` days of today (all when < 0). */
static double secondsTrained(App *app, int days, int minutesTarget, int *daysCompleted) {
	char name[TEXT];
	fileUserName(name, currentUser(app)->name);
	long t = dayNumber(today());
	double seconds = 0;
	int completed = 0;
	for (int i = 0; i < app->dayCount; i++) {
		DayRecord *r = &app->days[i];
		if (strcmp(r->user, name) != 0 || (days >= 0 && t - dayNumber(r->day) >= days))
			continue;
		seconds += r->seconds;
		if (r->seconds / 60 >= minutesTarget)
			completed++;
	}
	if (daysCompleted != NULL)
		*daysCompleted = completed;
	return seconds;
}

/* ---- sessions ---- */

static void sessionLine(App *app, const char *kind, const char *value) {
	if (app->session == NULL)
		return;
	fprintf(app->session, "%.3f\t%s\t%s\n", now() - app->sessionStart, kind, value);
}

static int startSession(App *app, JNIEnv *env, jstring folder, jstring description, const char *type, int sliceLength) {
	if (app->session != NULL)
		return 1;
	char folderName[TEXT], desc[TEXT], dir[1400], path[1600];
	text(env, folder, folderName, sizeof folderName);
	text(env, description, desc, sizeof desc);
	snprintf(dir, sizeof dir, "%s/%s", app->root, folderName[0] ? folderName : "Sessions");
	mkdir(dir, 0775);
	time_t t = time(NULL);
	struct tm tm;
	localtime_r(&t, &tm);
	char stamp[32];
	strftime(stamp, sizeof stamp, "%Y%m%d_%H%M%S", &tm);
	for (int n = 0;; n++) {
		snprintf(path, sizeof path, n ? "%s/Session_%s_%d.txt" : "%s/Session_%s.txt", dir, stamp, n);
		struct stat st;
		if (stat(path, &st) != 0)
			break;
	}
	app->session = fopen(path, "w");
	if (app->session == NULL)
		return 2;
	app->sessionStart = now();
	app->sessionBeginSum = app->sessionBeginSeconds = 0;
	app->sessionEndCount = 0;
	app->sessionSliceLength = sliceLength;
	fprintf(app->session, "Description\t%s\nType\t%s\nSliceLength\t%d\nUser\t%s\nStarted\t%s\n", desc, type, sliceLength,
		currentUser(app)->name, stamp);
	fflush(app->session);
	return 0;
}

static int stopSession(App *app) {
	if (app->session == NULL)
		return 1;
	sessionLine(app, "Stopped", "");
	fclose(app->session);
	app->session = NULL;
	writeStatistics(app, "Statistics.txt");
	return 0;
}

/* ---- readings ---- */

static void addInterval(App *app, double rr) {
	if (rr < 0.25 || rr > 2.5)
		return;
	app->rr[app->rrNext] = rr;
	app->rrNext = (app->rrNext + 1) % RR_WINDOW;
	if (app->rrCount < RR_WINDOW)
		app->rrCount++;
	app->heartRate = 60.0 / rr;
	app->lastDataTime = now();
}

static double difficultyScale(const char *level) {
	if (strstr(level, "Easy"))
		return 0.7;
	if (strstr(level, "Intermediate"))
		return 1.15;
	if (strstr(level, "Challenging"))
		return 1.3;
	if (strstr(level, "Extreme"))
		return 1.6;
	if (strstr(level, "Max"))
		return 2.0;
	return 1.0;
}

static int paused(App *app) {
	return app->pauseCount > 0;
}

static int fresh(App *app, double t) {
	return app->lastDataTime > 0 && t - app->lastDataTime <= STALE_SECONDS;
}

static void simulate(App *app, double t) {
	while (app->simulating && t >= app->simNextBeat) {
		/* 65 bpm with a breathing rhythm of 10 s and a little noise. */
		double phase = 2 * M_PI * (app->simNextBeat - app->startTime) / (PACER_IN_SECONDS + PACER_OUT_SECONDS);
		double noise = (rand_r(&app->simSeed) / (double) RAND_MAX - 0.5) * 0.04;
		double rr = 60.0 / 65 + 0.08 * sin(phase) + noise;
		addInterval(app, rr);
		app->simNextBeat += rr;
	}
}

static void update(App *app) {
	double t = now();
	double dt = app->lastUpdateTime > 0 ? t - app->lastUpdateTime : 0;
	app->lastUpdateTime = t;
	if (dt > 1)
		dt = 1;
	simulate(app, t);
	if (paused(app))
		return;

	double cycle = PACER_IN_SECONDS + PACER_OUT_SECONDS;
	double p = fmod(t - app->startTime, cycle);
	app->pacer = p < PACER_IN_SECONDS ? p / PACER_IN_SECONDS : 1 - (p - PACER_IN_SECONDS) / PACER_OUT_SECONDS;

	if (!fresh(app, t))
		return;
	app->hrPercent = clamp01((app->heartRate - 40) / 140);
	if (app->rrCount >= 2) {
		double mean = 0, min = 10, max = 0, sq = 0, var = 0;
		int n = app->rrCount;
		for (int i = 0; i < n; i++) {
			double v = app->rr[(app->rrNext - n + i + RR_WINDOW) % RR_WINDOW];
			mean += v / n;
			min = v < min ? v : min;
			max = v > max ? v : max;
			if (i > 0) {
				double d = v - app->rr[(app->rrNext - n + i - 1 + RR_WINDOW) % RR_WINDOW];
				sq += d * d / (n - 1);
			}
		}
		for (int i = 0; i < n; i++) {
			double d = app->rr[i] - mean;
			var += d * d / n;
		}
		const char *level = currentUser(app)->level;
		double scale = difficultyScale(level);
		app->raw = clamp01(sqrt(sq) / 0.1);
		app->reward = strstr(level, "Raw") ? app->raw : clamp01((max - min) / (0.15 * scale));
		app->lfp = clamp01(sqrt(var) / (0.05 * scale));
	}

	/* Training time and its sums accrue while fresh data arrives and no pause is held. */
	DayRecord *r = dayRecord(app, today(), currentUser(app)->name);
	r->seconds += dt;
	r->sumHr += app->heartRate * dt;
	r->sumReward += app->reward * dt;
	r->sumLfp += app->lfp * dt;
	r->sumRaw += app->raw * dt;
	if (app->session != NULL) {
		double elapsed = t - app->sessionStart;
		if (elapsed <= 60) {
			app->sessionBeginSum += app->reward * dt;
			app->sessionBeginSeconds += dt;
			app->lastSessionBegin = app->sessionBeginSum / (app->sessionBeginSeconds > 0 ? app->sessionBeginSeconds : 1);
		}
		app->secondBucket += dt;
		app->bucketReward += app->reward * dt;
		if (app->secondBucket >= 1) {
			double value = app->bucketReward / app->secondBucket;
			app->sessionEnd[app->sessionEndCount++ % 60] = value;
			int n = app->sessionEndCount < 60 ? app->sessionEndCount : 60;
			double sum = 0;
			for (int i = 0; i < n; i++)
				sum += app->sessionEnd[i];
			app->lastSessionEnd = sum / n;
			char line[128];
			snprintf(line, sizeof line, "%.1f\t%.3f\t%.3f\t%.3f", app->heartRate, app->reward, app->lfp, app->raw);
			sessionLine(app, "Data", line);
			app->secondBucket = app->bucketReward = 0;
		}
	}
}

/* ---- JNI: BFBLibSingleton ---- */

JNIEXPORT jlong JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_createNativeApplication(JNIEnv *env, jclass c, jstring root) {
	App *app = calloc(1, sizeof(App));
	if (app == NULL)
		return 0;
	text(env, root, app->root, sizeof app->root);
	struct stat st;
	if (stat(app->root, &st) != 0 || !S_ISDIR(st.st_mode)) {
		free(app);
		return 0;
	}
	snprintf(app->users[0].name, TEXT, "Default");
	app->userCount = 1;
	app->startTime = now();
	app->simSeed = 12345;
	app->nextPause = 1;
	loadStatistics(app);
	pthread_mutex_lock(&lock);
	jlong id = 0;
	for (int i = 0; i < MAX_APPS; i++)
		if (apps[i] == NULL) {
			app->id = id = nextAppId++;
			apps[i] = app;
			break;
		}
	pthread_mutex_unlock(&lock);
	if (id == 0)
		free(app);
	return id;
}

JNIEXPORT void JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_destroyNativeApplication(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return;
	for (int i = 0; i < MAX_APPS; i++)
		if (apps[i] == app)
			apps[i] = NULL;
	release();
	stopSession(app);
	writeStatistics(app, "Statistics.txt");
	free(app);
}

JNIEXPORT jint JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetMinutesTrainedToday(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return 0;
	jint result = (jint) (secondsTrained(app, 1, 0, NULL) / 60);
	release();
	return result;
}

JNIEXPORT jint JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetMinutesTrainedThisWeek(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return 0;
	jint result = (jint) (secondsTrained(app, 7, 0, NULL) / 60);
	release();
	return result;
}

JNIEXPORT jint JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetMinutesTrainedTotal(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return 0;
	jint result = (jint) (secondsTrained(app, -1, 0, NULL) / 60);
	release();
	return result;
}

static jint daysCompleted(jlong h, int days, jint target) {
	App *app = find(h);
	if (app == NULL)
		return 0;
	int completed;
	secondsTrained(app, days, target, &completed);
	release();
	return completed;
}

JNIEXPORT jint JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetDaysCompletedWeek(JNIEnv *env, jclass c, jlong h, jint target) {
	return daysCompleted(h, 7, target);
}

JNIEXPORT jint JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetDaysCompletedTotal(JNIEnv *env, jclass c, jlong h, jint target) {
	return daysCompleted(h, -1, target);
}

JNIEXPORT jint JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationBackupDb(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return 1;
	jint result = writeStatistics(app, "Statistics.txt") | writeStatistics(app, "Statistics.backup.txt");
	release();
	return result;
}

static jstring userField(JNIEnv *env, jlong h, int feedback) {
	App *app = find(h);
	if (app == NULL)
		return NULL;
	jstring result = (*env)->NewStringUTF(env, feedback ? currentUser(app)->feedback : currentUser(app)->level);
	release();
	return result;
}

static void setUserField(JNIEnv *env, jlong h, jstring userName, jstring value, int feedback) {
	char name[TEXT], v[TEXT];
	text(env, userName, name, sizeof name);
	text(env, value, v, sizeof v);
	App *app = find(h);
	if (app == NULL)
		return;
	User *u = user(app, name);
	snprintf(feedback ? u->feedback : u->level, TEXT, "%s", v);
	release();
}

static void setLevel(JNIEnv *env, jlong h, jstring level) {
	char v[TEXT];
	text(env, level, v, sizeof v);
	App *app = find(h);
	if (app == NULL)
		return;
	snprintf(currentUser(app)->level, TEXT, "%s", v);
	release();
}

static void loadFeedback(JNIEnv *env, jlong h, jobjectArray names, jint primary) {
	char loaded[MAX_FEEDBACKS][TEXT];
	int count = names == NULL ? 0 : (*env)->GetArrayLength(env, names);
	if (count > MAX_FEEDBACKS)
		count = MAX_FEEDBACKS;
	for (int i = 0; i < count; i++)
		text(env, (jstring) (*env)->GetObjectArrayElement(env, names, i), loaded[i], TEXT);
	App *app = find(h);
	if (app == NULL)
		return;
	memcpy(app->feedbacks, loaded, sizeof loaded);
	app->feedbackCount = count;
	app->primaryFeedback = primary >= 0 && primary < count ? primary : 0;
	release();
}

static void loadUser(JNIEnv *env, jlong h, jstring userName) {
	char name[TEXT];
	text(env, userName, name, sizeof name);
	App *app = find(h);
	if (app == NULL)
		return;
	app->currentUser = (int) (user(app, name[0] ? name : "Default") - app->users);
	release();
}

JNIEXPORT jstring JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetCurrentUserDifficultyLevel(JNIEnv *env, jclass c, jlong h) {
	return userField(env, h, 0);
}

JNIEXPORT void JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationSetUserDifficultyLevel(JNIEnv *env, jclass c, jlong h, jstring u, jstring v) {
	setUserField(env, h, u, v, 0);
}

JNIEXPORT void JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationSetDifficultyLevel(JNIEnv *env, jclass c, jlong h, jstring v) {
	setLevel(env, h, v);
}

JNIEXPORT void JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationLoadFeedback(JNIEnv *env, jclass c, jlong h, jobjectArray names, jint primary) {
	loadFeedback(env, h, names, primary);
}

JNIEXPORT void JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationSetUserFeedback(JNIEnv *env, jclass c, jlong h, jstring u, jstring v) {
	setUserField(env, h, u, v, 1);
}

JNIEXPORT jstring JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetCurrentUserFeedback(JNIEnv *env, jclass c, jlong h) {
	return userField(env, h, 1);
}

JNIEXPORT jboolean JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationGetTrainingGeneralSummary(JNIEnv *env, jclass c, jlong h, jstring userName, jstring feedbackClass, jdoubleArray out) {
	char given[TEXT], name[TEXT], feedback[TEXT];
	text(env, userName, given, sizeof given);
	fileUserName(name, given);
	text(env, feedbackClass, feedback, sizeof feedback);
	App *app = find(h);
	if (app == NULL)
		return JNI_FALSE;
	int lfp = strcmp(feedback, "HRV") == 0;
	long t = dayNumber(today());
	/* Sums of seconds, heart rate, reward and raw over today, the week and all days. */
	double s[3] = {0}, hr[3] = {0}, rw[3] = {0}, raw[3] = {0};
	int first = -1;
	for (int i = 0; i < app->dayCount; i++) {
		DayRecord *r = &app->days[i];
		if (strcmp(r->user, name) != 0 || r->seconds <= 0)
			continue;
		long age = t - dayNumber(r->day);
		for (int k = 0; k < 3; k++) {
			if ((k == 0 && age >= 1) || (k == 1 && age >= 7))
				continue;
			s[k] += r->seconds;
			hr[k] += r->sumHr;
			rw[k] += lfp ? r->sumLfp : r->sumReward;
			raw[k] += r->sumRaw;
		}
		if (first < 0 || r->day < app->days[first].day)
			first = i;
	}
	jboolean result = JNI_FALSE;
	if (first >= 0) {
		DayRecord *f = &app->days[first];
		jdouble v[10] = {
			s[0] > 0 ? hr[0] / s[0] : 0, s[1] > 0 ? hr[1] / s[1] : 0, hr[2] / s[2],
			s[0] > 0 ? rw[0] / s[0] : 0,
			app->lastSessionBegin, app->lastSessionEnd,
			s[0] > 0 ? raw[0] / s[0] : 0, s[1] > 0 ? raw[1] / s[1] : 0, raw[2] / s[2],
			f->sumRaw / f->seconds};
		if (out != NULL && (*env)->GetArrayLength(env, out) >= 10) {
			(*env)->SetDoubleArrayRegion(env, out, 0, 10, v);
			result = JNI_TRUE;
		}
	}
	release();
	return result;
}

JNIEXPORT void JNICALL Java_com_dornelia_bfb_android_BFBLibSingleton_nativeApplicationLoadUser(JNIEnv *env, jclass c, jlong h, jstring u) {
	loadUser(env, h, u);
}

/* ---- JNI: BFBLibControllerService ---- */

#define SERVICE(name) Java_com_dornelia_bfb_android_BFBLibControllerService_##name

JNIEXPORT jobject JNICALL SERVICE(nativeApplicationGetScalarMeasurementReadingList)(JNIEnv *env, jclass c, jlong h) {
	static const char *ids[] = {"WDSIMPLEHRV", "WDHRVLFP", "WDSIMPLEHRVRAW", "WDHRPA", "BREATHPACER", "SPO2"};
	const int n = 6;
	jdouble values[6];
	jint statuses[6];
	App *app = find(h);
	if (app == NULL)
		return NULL;
	double t = now();
	int dataStatus = app->lastDataTime == 0 ? STATUS_EMPTY : (paused(app) || !fresh(app, t)) ? STATUS_FROZEN : STATUS_ACTUAL;
	values[0] = app->reward;
	values[1] = app->lfp;
	values[2] = app->raw;
	values[3] = app->hrPercent;
	values[4] = app->pacer;
	values[5] = app->spo2;
	for (int i = 0; i < 4; i++)
		statuses[i] = dataStatus;
	statuses[4] = paused(app) ? STATUS_FROZEN : STATUS_ACTUAL;
	statuses[5] = app->spo2 == 0 ? STATUS_EMPTY : dataStatus;
	release();

	jclass listClass = (*env)->FindClass(env, "com/dornelia/util/ScalarMeasurementPrimitiveList");
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	if (listClass == NULL || stringClass == NULL)
		return NULL;
	jmethodID constructor = (*env)->GetMethodID(env, listClass, "<init>", "([Ljava/lang/String;[D[I)V");
	jobjectArray idArray = (*env)->NewObjectArray(env, n, stringClass, NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, idArray, i, (*env)->NewStringUTF(env, ids[i]));
	jdoubleArray valueArray = (*env)->NewDoubleArray(env, n);
	(*env)->SetDoubleArrayRegion(env, valueArray, 0, n, values);
	jintArray statusArray = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, statusArray, 0, n, statuses);
	return (*env)->NewObject(env, listClass, constructor, idArray, valueArray, statusArray);
}

JNIEXPORT void JNICALL SERVICE(updateNativeApplication)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return;
	update(app);
	release();
}

JNIEXPORT jlong JNICALL SERVICE(acquireNativeApplicationPause)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return 0;
	jlong id = 0;
	if (app->pauseCount < MAX_PAUSES) {
		id = app->nextPause++;
		app->pauses[app->pauseCount++] = id;
		sessionLine(app, "Pause", "acquired");
	}
	release();
	return id;
}

JNIEXPORT void JNICALL SERVICE(releaseNativeApplicationPause)(JNIEnv *env, jclass c, jlong h, jlong pause) {
	App *app = find(h);
	if (app == NULL)
		return;
	for (int i = 0; i < app->pauseCount; i++)
		if (app->pauses[i] == pause) {
			app->pauses[i] = app->pauses[--app->pauseCount];
			sessionLine(app, "Pause", "released");
			break;
		}
	/* Time spent paused does not count as training. */
	app->lastUpdateTime = now();
	release();
}

JNIEXPORT jint JNICALL SERVICE(nativeApplicationStartSession)(JNIEnv *env, jclass c, jlong h, jstring folder, jstring description) {
	App *app = find(h);
	if (app == NULL)
		return 1;
	jint result = startSession(app, env, folder, description, "Plain", 0);
	release();
	return result;
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationStartOvernightSession)(JNIEnv *env, jclass c, jlong h, jstring folder, jstring description) {
	App *app = find(h);
	if (app == NULL)
		return;
	startSession(app, env, folder, description, "Overnight", 0);
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationStartSlicedSession)(JNIEnv *env, jclass c, jlong h, jstring folder, jstring description, jint slice) {
	App *app = find(h);
	if (app == NULL)
		return;
	startSession(app, env, folder, description, "Sliced", slice);
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationStartSlicedOvernightSession)(JNIEnv *env, jclass c, jlong h, jstring folder, jstring description, jint slice) {
	App *app = find(h);
	if (app == NULL)
		return;
	startSession(app, env, folder, description, "SlicedOvernight", slice);
	release();
}

JNIEXPORT jint JNICALL SERVICE(nativeApplicationStopSession)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return 1;
	jint result = stopSession(app);
	release();
	return result;
}

static void sessionText(JNIEnv *env, jlong h, const char *kind, jstring value) {
	char v[2 * TEXT];
	text(env, value, v, sizeof v);
	App *app = find(h);
	if (app == NULL)
		return;
	sessionLine(app, kind, v);
	release();
}

JNIEXPORT void JNICALL SERVICE(addNativeApplicationSessionMarker)(JNIEnv *env, jclass c, jlong h, jstring marker) {
	sessionText(env, h, "Marker", marker);
}

JNIEXPORT void JNICALL SERVICE(addNativeApplicationSessionUserComment)(JNIEnv *env, jclass c, jlong h, jstring comment) {
	sessionText(env, h, "Comment", comment);
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationTemporarySaveSession)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return;
	if (app->session != NULL)
		fflush(app->session);
	writeStatistics(app, "Statistics.txt");
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationNotifyHeartBeat)(JNIEnv *env, jclass c, jlong h, jdouble rr) {
	App *app = find(h);
	if (app == NULL)
		return;
	addInterval(app, rr);
	release();
}

JNIEXPORT void JNICALL SERVICE(setNativeApplicationInstantHeartRate)(JNIEnv *env, jclass c, jlong h, jdouble bpm) {
	App *app = find(h);
	if (app == NULL)
		return;
	/* A heart rate alone stands for the interval it implies. */
	if (bpm > 0)
		addInterval(app, 60.0 / bpm);
	release();
}

JNIEXPORT void JNICALL SERVICE(startNativeApplicationHeartRateSimulation)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return;
	app->simulating = 1;
	app->simNextBeat = now();
	release();
}

JNIEXPORT void JNICALL SERVICE(stopNativeApplicationHeartRateSimulation)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return;
	app->simulating = 0;
	release();
}

static jstring errorMessage(JNIEnv *env, jlong h, int isLong) {
	App *app = find(h);
	if (app == NULL)
		return (*env)->NewStringUTF(env, "");
	jstring result = (*env)->NewStringUTF(env, isLong ? app->longError : app->shortError);
	release();
	return result;
}

JNIEXPORT jstring JNICALL SERVICE(nativeApplicationGetShortDeviceErrorMessage)(JNIEnv *env, jclass c, jlong h) {
	return errorMessage(env, h, 0);
}

JNIEXPORT jstring JNICALL SERVICE(nativeApplicationGetLongDeviceErrorMessage)(JNIEnv *env, jclass c, jlong h) {
	return errorMessage(env, h, 1);
}

JNIEXPORT void JNICALL SERVICE(setNativeApplicationDeviceErrorMessage)(JNIEnv *env, jclass c, jlong h, jstring shortMessage, jstring longMessage) {
	char s[TEXT], l[2 * TEXT];
	text(env, shortMessage, s, sizeof s);
	text(env, longMessage, l, sizeof l);
	App *app = find(h);
	if (app == NULL)
		return;
	snprintf(app->shortError, sizeof app->shortError, "%s", s);
	snprintf(app->longError, sizeof app->longError, "%s", l);
	release();
}

JNIEXPORT void JNICALL SERVICE(clearNativeApplicationDeviceErrorMessage)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return;
	app->shortError[0] = app->longError[0] = 0;
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationAddDeviceTag)(JNIEnv *env, jclass c, jlong h, jstring tag) {
	char t[TEXT];
	text(env, tag, t, sizeof t);
	App *app = find(h);
	if (app == NULL)
		return;
	int free = -1;
	for (int i = 0; i < MAX_TAGS; i++) {
		if (strcmp(app->tags[i], t) == 0) {
			free = -2;
			break;
		}
		if (free == -1 && app->tags[i][0] == 0)
			free = i;
	}
	if (free >= 0) {
		snprintf(app->tags[free], TEXT, "%s", t);
		sessionLine(app, "Device", t);
	}
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationRemoveDeviceTag)(JNIEnv *env, jclass c, jlong h, jstring tag) {
	char t[TEXT];
	text(env, tag, t, sizeof t);
	App *app = find(h);
	if (app == NULL)
		return;
	for (int i = 0; i < MAX_TAGS; i++)
		if (strcmp(app->tags[i], t) == 0)
			app->tags[i][0] = 0;
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationParseBerrymedData)(JNIEnv *env, jclass c, jlong h, jbyteArray data) {
	if (data == NULL)
		return;
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte bytes[4096];
	if (length > (jsize) sizeof bytes)
		length = sizeof bytes;
	(*env)->GetByteArrayRegion(env, data, 0, length, bytes);
	App *app = find(h);
	if (app == NULL)
		return;
	for (int i = 0; i + 12 <= length; i++) {
		const unsigned char *f = (const unsigned char *) bytes + i;
		if (f[0] != 0x55 || f[1] != 0xAA)
			continue;
		if (f[6] >= 35 && f[6] <= 100) {
			app->spo2 = f[6];
			app->lastDataTime = now();
		}
		app->berrymedStatus = f[7];
		app->berrymedBattery = f[8];
		app->berrymedCounter = f[11];
		i += 11;
	}
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationResetBerrymedState)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return;
	app->spo2 = app->berrymedStatus = app->berrymedBattery = app->berrymedCounter = 0;
	release();
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationLoadUser)(JNIEnv *env, jclass c, jlong h, jstring u) {
	loadUser(env, h, u);
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationLoadFeedback)(JNIEnv *env, jclass c, jlong h, jobjectArray names, jint primary) {
	loadFeedback(env, h, names, primary);
}

JNIEXPORT jstring JNICALL SERVICE(nativeApplicationGetCurrentUserFeedback)(JNIEnv *env, jclass c, jlong h) {
	return userField(env, h, 1);
}

JNIEXPORT jstring JNICALL SERVICE(nativeApplicationGetCurrentUserDifficultyLevel)(JNIEnv *env, jclass c, jlong h) {
	return userField(env, h, 0);
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationSetUserFeedback)(JNIEnv *env, jclass c, jlong h, jstring u, jstring v) {
	setUserField(env, h, u, v, 1);
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationSetUserDifficultyLevel)(JNIEnv *env, jclass c, jlong h, jstring u, jstring v) {
	setUserField(env, h, u, v, 0);
}

JNIEXPORT jlong JNICALL SERVICE(nativeApplicationGetSecondsTrainedToday)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return 0;
	jlong result = (jlong) secondsTrained(app, 1, 0, NULL);
	release();
	return result;
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationSetDifficultyLevel)(JNIEnv *env, jclass c, jlong h, jstring v) {
	setLevel(env, h, v);
}

JNIEXPORT void JNICALL SERVICE(nativeApplicationSetResearchMode)(JNIEnv *env, jclass c, jlong h, jboolean value) {
	App *app = find(h);
	if (app == NULL)
		return;
	app->research = value ? 1 : 0;
	release();
}

JNIEXPORT jboolean JNICALL SERVICE(nativeApplicationGetResearchMode)(JNIEnv *env, jclass c, jlong h) {
	App *app = find(h);
	if (app == NULL)
		return JNI_FALSE;
	jboolean result = app->research ? JNI_TRUE : JNI_FALSE;
	release();
	return result;
}
