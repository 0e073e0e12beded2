/*
 * Stand-in for the game's native engine library (libpdandroid.so), which is not part of this
 * repository. It implements every native method that the Java shell declares, and nothing more:
 * - configuration values come from a plain key=value file whose path the system property
 *   "pdandroid.params" names (else the environment variable PDANDROID_PARAMS); the file is read
 *   at each lookup (a later line overrides an earlier one), and an absent key gives "" or 0, never null;
 * - what Java hands the engine is kept, so that a caller can read it back through
 *   getPARAMString("engine.<native name>") (its last arguments, comma-separated) and
 *   getPARAMString("engine.<native name>.count"); getPARAMString("engine.calls") lists every
 *   native called so far, in the order of first call.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENTRIES 256
#define MAX_VALUE 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *keys[MAX_ENTRIES];
static char *values[MAX_ENTRIES];
static int counts[MAX_ENTRIES];
static int used = 0;
static float persistent[9];
static char calls[MAX_VALUE];

static int find(const char *key) {
    for (int i = 0; i < used; i++)
        if (strcmp(keys[i], key) == 0) return i;
    return -1;
}

/* Keeps what Java handed to native NAME: its arguments, its call count, its place in "engine.calls". */
static void record(const char *name, const char *args) {
    pthread_mutex_lock(&lock);
    int i = find(name);
    if (i < 0 && used < MAX_ENTRIES) {
        i = used++;
        keys[i] = strdup(name);
        values[i] = NULL;
        counts[i] = 0;
        if (strlen(calls) + strlen(name) + 2 < MAX_VALUE) {
            if (calls[0]) strcat(calls, ",");
            strcat(calls, name);
        }
    }
    if (i >= 0) {
        free(values[i]);
        values[i] = strdup(args);
        counts[i]++;
    }
    pthread_mutex_unlock(&lock);
}

/* Copies the kept value for "engine.<name>" or "engine.<name>.count" into out; returns 1 if kept. */
static int recorded(const char *key, char *out, size_t size) {
    if (strncmp(key, "engine.", 7) != 0) return 0;
    const char *name = key + 7;
    int ok = 0;
    pthread_mutex_lock(&lock);
    if (strcmp(name, "calls") == 0) {
        snprintf(out, size, "%s", calls);
        ok = 1;
    } else {
        size_t n = strlen(name);
        int count = n > 6 && strcmp(name + n - 6, ".count") == 0;
        char base[256];
        snprintf(base, sizeof base, "%.*s", (int)(count ? n - 6 : n), name);
        int i = find(base);
        if (count) snprintf(out, size, "%d", i < 0 ? 0 : counts[i]);
        else if (i >= 0) snprintf(out, size, "%s", values[i]);
        ok = count || i >= 0;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

/* The path of the key=value file: system property pdandroid.params, else $PDANDROID_PARAMS. */
static void params_path(JNIEnv *env, char *out, size_t size) {
    out[0] = 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "pdandroid.params");
    jstring path = (jstring)(*env)->CallStaticObjectMethod(env, system, get, name);
    if (path) {
        const char *p = (*env)->GetStringUTFChars(env, path, 0);
        snprintf(out, size, "%s", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    } else if (getenv("PDANDROID_PARAMS")) {
        snprintf(out, size, "%s", getenv("PDANDROID_PARAMS"));
    }
}

/* Looks KEY up in the params file, its last line winning; returns 1 and the value in out if it is there. */
static int param(JNIEnv *env, const char *key, char *out, size_t size) {
    char path[1024], line[MAX_VALUE];
    params_path(env, path, sizeof path);
    FILE *f = path[0] ? fopen(path, "r") : NULL;
    if (!f) return 0;
    size_t klen = strlen(key);
    int found = 0;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] != '#' && strncmp(line, key, klen) == 0 && line[klen] == '=') {
            snprintf(out, size, "%s", line + klen + 1);
            found = 1;
        }
    }
    fclose(f);
    return found;
}

static void lookup(JNIEnv *env, const char *key, char *out, size_t size) {
    out[0] = 0;
    if (!recorded(key, out, size)) param(env, key, out, size);
}

static int lookup_int(JNIEnv *env, const char *key) {
    char v[MAX_VALUE];
    lookup(env, key, v, sizeof v);
    return atoi(v);
}

static jstring lookup_string(JNIEnv *env, const char *key) {
    char v[MAX_VALUE];
    lookup(env, key, v, sizeof v);
    return (*env)->NewStringUTF(env, v);
}

/* String argument as C text (caller frees). */
static char *text(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, 0);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void record_int(const char *name, long v) {
    char buf[64];
    snprintf(buf, sizeof buf, "%ld", v);
    record(name, buf);
}

static void record_string(JNIEnv *env, const char *name, jstring s) {
    char *t = text(env, s);
    record(name, t);
    free(t);
}

#define PD(ret, name) JNIEXPORT ret JNICALL Java_com_solneren_android_core_PDNativeMethods_##name
#define VOID0(name) PD(void, name)(JNIEnv *env, jobject self) { record(#name, ""); }
#define VOID_INT(name) PD(void, name)(JNIEnv *env, jobject self, jint a) { record_int(#name, a); }
#define VOID_STR(name) PD(void, name)(JNIEnv *env, jobject self, jstring a) { record_string(env, #name, a); }
#define INT0(name) PD(jint, name)(JNIEnv *env, jobject self) { record(#name, ""); return lookup_int(env, #name); }
#define STR0(name) PD(jstring, name)(JNIEnv *env, jobject self) { record(#name, ""); return lookup_string(env, #name); }

/* configuration */
JNIEXPORT jstring JNICALL Java_com_solneren_android_core_PDNativeMethods_getPARAMString(JNIEnv *env, jclass c, jstring key) {
    char *k = text(env, key);
    jstring v = lookup_string(env, k);
    free(k);
    return v;
}
PD(jint, getPARAMInt)(JNIEnv *env, jobject self, jstring key) {
    char *k = text(env, key);
    int v = lookup_int(env, k);
    free(k);
    return v;
}
PD(jint, getPARAMDefined)(JNIEnv *env, jobject self, jstring key) {
    char *k = text(env, key), v[MAX_VALUE];
    int defined = param(env, k, v, sizeof v);
    free(k);
    return defined;
}
INT0(getPARAMLONGPAUSE)
STR0(getLogEntriesAppId)
STR0(getIabPublicKey)
INT0(USEOGL2)
INT0(getMinFrameRate)
INT0(GetAndroidPlatform)
INT0(JNIGetBackButtonGameCount)
INT0(getKeyboardExitOnReturn)
INT0(getKeyboardTextColour)
PD(jfloat, getKeyboardTextSize)(JNIEnv *env, jobject self) {
    char v[MAX_VALUE];
    lookup(env, "getKeyboardTextSize", v, sizeof v);
    return (jfloat)atof(v);
}
PD(jstring, GetPushID)(JNIEnv *env, jobject self) {
    char v[MAX_VALUE];
    if (!recorded("engine.SetPushID", v, sizeof v)) lookup(env, "GetPushID", v, sizeof v);
    return (*env)->NewStringUTF(env, v);
}

/* lifecycle and rendering */
VOID0(nativePreInit)
VOID0(nativeOnCreate)
VOID0(nativeOnRestart)
VOID0(nativeOnStart)
VOID0(nativeOnResume)
VOID_STR(nativeOnResumeWithURL)
VOID_INT(nativeOnDestroy)
VOID0(nativeOnPause)
VOID0(nativeOnStop)
VOID0(nativeInit)
VOID0(nativeReInit)
VOID0(nativeWait)
VOID0(nativeRender)
VOID0(nativeDone)
PD(void, nativeResize)(JNIEnv *env, jobject self, jint w, jint h) {
    char buf[64];
    snprintf(buf, sizeof buf, "%d,%d", w, h);
    record("nativeResize", buf);
}
PD(void, JNIConfigurationChanged)(JNIEnv *env, jobject self, jint screenSize, jint orientation, jint rotation) {
    char buf[96];
    snprintf(buf, sizeof buf, "%d,%d,%d", screenSize, orientation, rotation);
    record("JNIConfigurationChanged", buf);
}
VOID_INT(ANDSetChromebook)

/* persistent values carried across a reboot */
PD(void, JNISetPersistent)(JNIEnv *env, jobject self, jint i, jfloat v) {
    char buf[96];
    snprintf(buf, sizeof buf, "%d,%g", i, v);
    record("JNISetPersistent", buf);
    if (i >= 0 && i < 9) persistent[i] = v;
}
PD(jfloat, JNIGetPersistent)(JNIEnv *env, jobject self, jint i) {
    record_int("JNIGetPersistent", i);
    return i >= 0 && i < 9 ? persistent[i] : 0;
}

/* input, keyboard, dialogs */
VOID0(JNIPressBackButton)
PD(void, JNISetPointer)(JNIEnv *env, jobject self, jint type, jint sort, jfloat x, jfloat y, jfloat meta, jint action, jint device, jint source) {
    char buf[256];
    snprintf(buf, sizeof buf, "%d,%d,%g,%g,%g,%d,%d,%d", type, sort, x, y, meta, action, device, source);
    record("JNISetPointer", buf);
}
PD(void, JNIInputEvent)(JNIEnv *env, jobject self, jint device, jfloat x, jfloat y) {
    char buf[128];
    snprintf(buf, sizeof buf, "%d,%g,%g", device, x, y);
    record("JNIInputEvent", buf);
}
PD(void, WebViewZoomTrigger)(JNIEnv *env, jobject self, jint webViewId, jint trigger) {
    char buf[64];
    snprintf(buf, sizeof buf, "%d,%d", webViewId, trigger);
    record("WebViewZoomTrigger", buf);
}
VOID0(ANDSetMTouched)
VOID_INT(JNIkeyboardHeight)
VOID0(keyboardReturn)
VOID_STR(keyboardResult)
VOID_INT(messageBoxResult)
JNIEXPORT void JNICALL Java_com_solneren_android_core_PDSoftKeyboard_keyboardResult(JNIEnv *env, jobject self, jstring s) {
    record_string(env, "PDSoftKeyboard.keyboardResult", s);
}

/* files, downloads, images, camera */
PD(void, JNISaveDirs)(JNIEnv *env, jobject self, jint version, jstring ext, jstring in, jstring pkg) {
    char *a = text(env, ext), *b = text(env, in), *c = text(env, pkg);
    char buf[MAX_VALUE];
    snprintf(buf, sizeof buf, "%d,%s,%s,%s", version, a, b, c);
    record("JNISaveDirs", buf);
    free(a); free(b); free(c);
}
VOID_STR(JNISaveFileName)
PD(void, JNIFileOpenAssetCallback)(JNIEnv *env, jobject self, jobject fd, jint offset, jint size) {
    char buf[64];
    snprintf(buf, sizeof buf, "%d,%d", offset, size);
    record("JNIFileOpenAssetCallback", buf);
}
PD(void, JNIStoreImageData)(JNIEnv *env, jobject self, jbyteArray data, jint id, jint len) {
    char buf[64];
    snprintf(buf, sizeof buf, "%d,%d,%d", id, len, data ? (int)(*env)->GetArrayLength(env, data) : 0);
    record("JNIStoreImageData", buf);
}
VOID_INT(ANDSetDownloaded)
PD(void, ANDCameraRGBA)(JNIEnv *env, jobject self, jintArray rgb, jint w, jint h) {
    char buf[64];
    snprintf(buf, sizeof buf, "%d,%d", w, h);
    record("ANDCameraRGBA", buf);
}
PD(void, ANDCameraRGBA8)(JNIEnv *env, jobject self, jbyteArray rgba, jint w, jint h, jint imageRotation, jint deviceRotation) {
    char buf[96];
    snprintf(buf, sizeof buf, "%d,%d,%d,%d", w, h, imageRotation, deviceRotation);
    record("ANDCameraRGBA8", buf);
}

/* push, store, crash reports */
VOID_STR(SetPushID)
VOID_STR(SavePlayStoreId)
VOID_STR(JNIPDCrashSetUserId)
JNIEXPORT void JNICALL Java_com_solneren_android_core_PDNativeMethods_JNISTKAvailable(JNIEnv *env, jclass c, jint a) { record_int("JNISTKAvailable", a); }
JNIEXPORT void JNICALL Java_com_solneren_android_core_PDNativeMethods_JNISTKSubscribed(JNIEnv *env, jclass c, jint a) { record_int("JNISTKSubscribed", a); }

/* chat */
VOID_STR(ChatJoinedRoom)
VOID_STR(ChatFailedJoinRoom)
VOID0(ChatLoggedIn)
VOID0(ChatNotLoggedIn)
VOID_STR(ChatLeftRoom)
PD(void, ChatReceivedNumAuthorised)(JNIEnv *env, jobject self, jstring a, jint n) {
    char *t = text(env, a), buf[MAX_VALUE];
    snprintf(buf, sizeof buf, "%s,%d", t, n);
    record("ChatReceivedNumAuthorised", buf);
    free(t);
}
PD(void, ChatReceivedMessage)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jint n) {
    char *x = text(env, a), *y = text(env, b), *z = text(env, c), buf[MAX_VALUE];
    snprintf(buf, sizeof buf, "%s,%s,%s,%d", x, y, z, n);
    record("ChatReceivedMessage", buf);
    free(x); free(y); free(z);
}
PD(void, ChatReceivedAllowedUserList)(JNIEnv *env, jobject self, jstring a, jint n, jstring b) {
    char *x = text(env, a), *y = text(env, b), buf[MAX_VALUE];
    snprintf(buf, sizeof buf, "%s,%d,%s", x, n, y);
    record("ChatReceivedAllowedUserList", buf);
    free(x); free(y);
}
