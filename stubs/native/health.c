/*
 * Stand-in for the app's native core, libhealth.so (the engine that holds the app's logic and draws
 * its screen), which is not rebuilt here. It defines every native method the Java layer declares,
 * and nothing else:
 * - each call prints one line through Java's System.out: native <SimpleClass>.<method>(<args>),
 *   strings quoted, null as null, byte[] as hex, Bitmap as WxH, other objects by class name;
 * - answers that steer Java branches are read at each call from the system property
 *   health.<method>; unset, they are false / 0 / null, except isLogging (true) and
 *   GetNativeCallback (1, a non-zero pointer).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t len, cap; } Buf;

static void put(Buf *b, const char *s)
{
    size_t n = strlen(s);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, n + 1);
    b->len += n;
}

static jstring callString(JNIEnv *env, jobject obj, const char *name)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()Ljava/lang/String;");
    return (jstring)(*env)->CallObjectMethod(env, obj, m);
}

static void putJavaString(Buf *b, JNIEnv *env, jstring str)
{
    const char *c = (*env)->GetStringUTFChars(env, str, NULL);
    put(b, c);
    (*env)->ReleaseStringUTFChars(env, str, c);
}

static void putObject(Buf *b, JNIEnv *env, jobject obj)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring name = callString(env, cls, "getName");
    const char *c = (*env)->GetStringUTFChars(env, name, NULL);
    int bitmap = strcmp(c, "android.graphics.Bitmap") == 0;
    (*env)->ReleaseStringUTFChars(env, name, c);
    if (bitmap) {
        char wh[32];
        jint w = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
        jint h = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
        snprintf(wh, sizeof wh, "%dx%d", (int)w, (int)h);
        put(b, wh);
    } else {
        putJavaString(b, env, callString(env, cls, "getSimpleName"));
    }
}

/* spec: J long, I int, Z boolean, S String, B byte[], O any other object */
static void trace(JNIEnv *env, const char *name, const char *spec, ...)
{
    Buf b = { NULL, 0, 0 };
    char num[32];
    va_list ap;
    put(&b, "native ");
    put(&b, name);
    put(&b, "(");
    va_start(ap, spec);
    for (const char *p = spec; *p; p++) {
        if (p != spec)
            put(&b, ", ");
        if (*p == 'J') {
            snprintf(num, sizeof num, "%lld", (long long)va_arg(ap, jlong));
            put(&b, num);
        } else if (*p == 'I') {
            snprintf(num, sizeof num, "%d", (int)va_arg(ap, jint));
            put(&b, num);
        } else if (*p == 'Z') {
            put(&b, va_arg(ap, int) ? "true" : "false");
        } else {
            jobject obj = va_arg(ap, jobject);
            if (obj == NULL) {
                put(&b, "null");
            } else if (*p == 'S') {
                put(&b, "\"");
                putJavaString(&b, env, (jstring)obj);
                put(&b, "\"");
            } else if (*p == 'B') {
                jsize n = (*env)->GetArrayLength(env, (jbyteArray)obj);
                jbyte *bytes = (*env)->GetByteArrayElements(env, (jbyteArray)obj, NULL);
                for (jsize i = 0; i < n; i++) {
                    snprintf(num, sizeof num, "%02X", (unsigned char)bytes[i]);
                    put(&b, num);
                }
                (*env)->ReleaseByteArrayElements(env, (jbyteArray)obj, bytes, JNI_ABORT);
            } else {
                putObject(&b, env, obj);
            }
        }
    }
    va_end(ap);
    put(&b, ")");

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, b.s));
    free(b.s);
}

/* System.getProperty("health.<method>"), or NULL */
static jstring answer(JNIEnv *env, const char *method)
{
    char key[128];
    snprintf(key, sizeof key, "health.%s", method);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring)(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
}

static jboolean answerBool(JNIEnv *env, const char *method, jboolean def)
{
    jstring value = answer(env, method);
    if (value == NULL)
        return def;
    const char *c = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean result = strcmp(c, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, value, c);
    return result;
}

static jlong answerLong(JNIEnv *env, const char *method, jlong def)
{
    jstring value = answer(env, method);
    if (value == NULL)
        return def;
    const char *c = (*env)->GetStringUTFChars(env, value, NULL);
    jlong result = strtoll(c, NULL, 0);
    (*env)->ReleaseStringUTFChars(env, value, c);
    return result;
}

#define FN(ret, pkg, cls, m) JNIEXPORT ret JNICALL Java_##pkg##cls##_##m
#define VOID_0(pkg, cls, m) FN(void, pkg, cls, m)(JNIEnv *env, jobject self) { trace(env, #cls "." #m, ""); }
#define BOOL_0(pkg, cls, m, def) FN(jboolean, pkg, cls, m)(JNIEnv *env, jobject self) \
    { trace(env, #cls "." #m, ""); return answerBool(env, #m, def); }
#define VOID_J(pkg, cls, m) FN(void, pkg, cls, m)(JNIEnv *env, jobject self, jlong ptr) { trace(env, #cls "." #m, "J", ptr); }
#define BOOL_J(pkg, cls, m) FN(jboolean, pkg, cls, m)(JNIEnv *env, jobject self, jlong ptr) \
    { trace(env, #cls "." #m, "J", ptr); return answerBool(env, #m, JNI_FALSE); }
#define VOID_JBI(pkg, cls, m) FN(void, pkg, cls, m)(JNIEnv *env, jobject self, jlong ptr, jbyteArray data, jint size) \
    { trace(env, #cls "." #m, "JBI", ptr, data, size); }
#define VOID_JZ(pkg, cls, m) FN(void, pkg, cls, m)(JNIEnv *env, jobject self, jlong ptr, jboolean ok) \
    { trace(env, #cls "." #m, "JZ", ptr, ok); }
#define VOID_JSSI(pkg, cls, m) FN(void, pkg, cls, m)(JNIEnv *env, jobject self, jlong ptr, jstring a, jstring b, jint n) \
    { trace(env, #cls "." #m, "JSSI", ptr, a, b, n); }
#define VOID_JSS(pkg, cls, m) FN(void, pkg, cls, m)(JNIEnv *env, jobject self, jlong ptr, jstring a, jstring b) \
    { trace(env, #cls "." #m, "JSS", ptr, a, b); }

/* com.belsavex.ichoice.diary */
FN(void, com_belsavex_ichoice_diary_, HealthApp, initApp)(JNIEnv *env, jobject self, jobject app, jint w, jint h,
        jstring resPath, jstring dataPath, jstring apkPath, jstring storagePath)
{
    trace(env, "HealthApp.initApp", "OIISSSS", app, w, h, resPath, dataPath, apkPath, storagePath);
}
FN(jlong, com_belsavex_ichoice_diary_, HealthActivity, GetNativeCallback)(JNIEnv *env, jobject self)
{
    trace(env, "HealthActivity.GetNativeCallback", "");
    return answerLong(env, "GetNativeCallback", 1);
}
BOOL_0(com_belsavex_ichoice_diary_, HealthActivity, IsScreenRotationEnabled, JNI_FALSE)
BOOL_0(com_belsavex_ichoice_diary_, HealthActivity, isDisabledGooglePlayServicesCheck, JNI_FALSE)
BOOL_0(com_belsavex_ichoice_diary_, HealthActivity, isKioskModeActive, JNI_FALSE)
FN(jboolean, com_belsavex_ichoice_diary_, HealthActivity, onBtPermissionResult)(JNIEnv *env, jobject self, jboolean granted)
{
    trace(env, "HealthActivity.onBtPermissionResult", "Z", granted);
    return answerBool(env, "onBtPermissionResult", JNI_FALSE);
}
FN(void, com_belsavex_ichoice_diary_, HealthService, initHealthService)(JNIEnv *env, jobject self, jobject context)
{
    trace(env, "HealthService.initHealthService", "O", context);
}
VOID_0(com_belsavex_ichoice_diary_, HealthService, stopHealthService)
VOID_0(com_belsavex_ichoice_diary_, HealthService, onHealthServiceTick)
BOOL_0(com_belsavex_ichoice_diary_, HealthService, shouldIgnoreBatteryOptimization, JNI_FALSE)
FN(void, com_belsavex_ichoice_diary_, HealthService, onSensorData)(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
    trace(env, "HealthService.onSensorData", "BI", data, size);
}
FN(jboolean, com_belsavex_ichoice_diary_, GcmListenerService, onGCMMessageReceived)(JNIEnv *env, jobject self, jstring tag, jstring url, jstring observer)
{
    trace(env, "GcmListenerService.onGCMMessageReceived", "SSS", tag, url, observer);
    return answerBool(env, "onGCMMessageReceived", JNI_FALSE);
}
FN(void, com_belsavex_ichoice_diary_, GcmRegistrationIntentService, onGCMTokenReceived)(JNIEnv *env, jobject self, jstring token)
{
    trace(env, "GcmRegistrationIntentService.onGCMTokenReceived", "S", token);
}
VOID_0(com_belsavex_ichoice_diary_, AlarmReceiver, OnAlarm)
FN(void, com_belsavex_ichoice_diary_, SystemEventReceiver, OnSystemEvent)(JNIEnv *env, jobject self, jint change)
{
    trace(env, "SystemEventReceiver.OnSystemEvent", "I", change);
}

/* com.norvolin.layoutengine and .soundplayer */
FN(void, com_norvolin_layoutengine_, LayoutEngineActivity, OnActivated)(JNIEnv *env, jobject self, jlong ptr, jobject that)
{
    trace(env, "LayoutEngineActivity.OnActivated", "JO", ptr, that);
}
VOID_J(com_norvolin_layoutengine_, LayoutEngineActivity, OnDeactivated)
BOOL_J(com_norvolin_layoutengine_, LayoutEngineActivity, OnTimer)
BOOL_J(com_norvolin_layoutengine_, LayoutEngineActivity, OnBack)
BOOL_J(com_norvolin_layoutengine_, LayoutEngineActivity, OnMenu)
FN(void, com_norvolin_layoutengine_, LayoutEngineView, SetScreenSurface)(JNIEnv *env, jobject self, jlong ptr, jobject view,
        jobject surface, jint format, jint w, jint h)
{
    trace(env, "LayoutEngineView.SetScreenSurface", "JOOIII", ptr, view, surface, format, w, h);
}
FN(void, com_norvolin_layoutengine_, LayoutEngineView, SetDisplayResolution)(JNIEnv *env, jobject self, jlong ptr, jint x, jint y)
{
    trace(env, "LayoutEngineView.SetDisplayResolution", "JII", ptr, x, y);
}
FN(void, com_norvolin_layoutengine_, LayoutEngineView, Mouse)(JNIEnv *env, jobject self, jlong ptr, jint evt, jint x, jint y)
{
    trace(env, "LayoutEngineView.Mouse", "JIII", ptr, evt, x, y);
}
FN(void, com_norvolin_layoutengine_, LayoutEngineView, SetText)(JNIEnv *env, jobject self, jlong ptr, jstring text, jboolean finished)
{
    trace(env, "LayoutEngineView.SetText", "JSZ", ptr, text, finished);
}
VOID_J(com_norvolin_soundplayer_, SoundPlayer, onSoundCompleted)

/* com.dalnozo.bluetooth and .hdp */
FN(void, com_dalnozo_bluetooth_, BtMan, OnOutsideBluetoothChange)(JNIEnv *env, jobject self, jboolean enabled)
{
    trace(env, "BtMan.OnOutsideBluetoothChange", "Z", enabled);
}
VOID_JSSI(com_dalnozo_bluetooth_, BtDiscovery, onDeviceFound)
VOID_J(com_dalnozo_bluetooth_, BtDiscovery, onDiscoveryFinished)
VOID_0(com_dalnozo_bluetooth_, BtServer, onIncomingConnectionError)
FN(jboolean, com_dalnozo_bluetooth_, BtServer, onIncomingConnection)(JNIEnv *env, jobject self, jobject socket, jstring name, jstring addr)
{
    trace(env, "BtServer.onIncomingConnection", "OSS", socket, name, addr);
    return answerBool(env, "onIncomingConnection", JNI_FALSE);
}
VOID_J(com_dalnozo_bluetooth_, BtRCTransport, onConnected)
VOID_J(com_dalnozo_bluetooth_, BtRCTransport, onDisconnected)
VOID_JBI(com_dalnozo_bluetooth_, BtRCTransport, onRead)
VOID_JZ(com_dalnozo_bluetooth_, BtRCTransport, onPairResult)
FN(jstring, com_dalnozo_bluetooth_, BtPinRequestReceiver, onPinRequest)(JNIEnv *env, jobject self, jstring name, jstring addr)
{
    trace(env, "BtPinRequestReceiver.onPinRequest", "SS", name, addr);
    return answer(env, "onPinRequest");
}
FN(jboolean, com_dalnozo_bluetooth_, BtServerErrorMonitor, IsKnownIncoming)(JNIEnv *env, jobject self, jstring addr)
{
    trace(env, "BtServerErrorMonitor.IsKnownIncoming", "S", addr);
    return answerBool(env, "IsKnownIncoming", JNI_FALSE);
}
VOID_J(com_dalnozo_hdp_, HDPTransport, onConnected)
VOID_J(com_dalnozo_hdp_, HDPTransport, onDisconnected)
VOID_JBI(com_dalnozo_hdp_, HDPTransport, onRead)

/* com.dalnozo.nfc, .ant and .internal */
VOID_JSS(com_dalnozo_nfc_, NFCDiscovery, onDeviceFound)
VOID_J(com_dalnozo_nfc_, NFCDiscovery, onDiscoveryFinished)
VOID_J(com_dalnozo_nfc_, NFCTransport, onConnected)
VOID_J(com_dalnozo_nfc_, NFCTransport, onDisconnected)
VOID_JBI(com_dalnozo_nfc_, NFCTransport, onRead)
VOID_JSS(com_dalnozo_ant_, ANTDiscovery, onDeviceFound)
VOID_J(com_dalnozo_ant_, ANTDiscovery, onDiscoveryFinished)
VOID_J(com_dalnozo_ant_, ANTTransport, onConnected)
VOID_J(com_dalnozo_ant_, ANTTransport, onDisconnected)
VOID_JBI(com_dalnozo_ant_, ANTTransport, onRead)
VOID_JZ(com_dalnozo_ant_, ANTTransport, onPairResult)
VOID_JSSI(com_dalnozo_internal_, InternalDiscovery, onDeviceFound)
VOID_J(com_dalnozo_internal_, InternalDiscovery, onDiscoveryFinished)
VOID_J(com_dalnozo_internal_, InternalTransport, onConnected)
VOID_J(com_dalnozo_internal_, InternalTransport, onDisconnected)
VOID_JBI(com_dalnozo_internal_, InternalTransport, onRead)
VOID_JZ(com_dalnozo_internal_, InternalTransport, onPairResult)

/* com.dalnozo.imagepicker, .gsensor, .barcodescanner, .logger */
FN(void, com_dalnozo_imagepicker_, ImagePicker, onBitmap)(JNIEnv *env, jobject self, jlong ptr, jobject bmp)
{
    trace(env, "ImagePicker.onBitmap", "JO", ptr, bmp);
}
FN(void, com_dalnozo_imagepicker_, ImagePicker, onThumbnail)(JNIEnv *env, jobject self, jlong ptr, jobject bmp)
{
    trace(env, "ImagePicker.onThumbnail", "JO", ptr, bmp);
}
FN(void, com_dalnozo_imagepicker_, ImagePicker, onError)(JNIEnv *env, jobject self, jlong ptr, jint code)
{
    trace(env, "ImagePicker.onError", "JI", ptr, code);
}
FN(void, com_dalnozo_imagepicker_, ImagePicker, onFileName)(JNIEnv *env, jobject self, jlong ptr, jstring name)
{
    trace(env, "ImagePicker.onFileName", "JS", ptr, name);
}
FN(void, com_dalnozo_gsensor_, GSensor, onGSensorData)(JNIEnv *env, jobject self, jint x, jint y, jint z, jlong stamp)
{
    trace(env, "GSensor.onGSensorData", "IIIJ", x, y, z, stamp);
}
FN(void, com_dalnozo_barcodescanner_, BarcodeScanner, onResult)(JNIEnv *env, jobject self, jlong ptr, jstring value, jstring format)
{
    trace(env, "BarcodeScanner.onResult", "JSS", ptr, value, format);
}
FN(void, com_dalnozo_barcodescanner_, BarcodeScanner, onError)(JNIEnv *env, jobject self, jlong ptr, jint code)
{
    trace(env, "BarcodeScanner.onError", "JI", ptr, code);
}
FN(void, com_dalnozo_logger_, Logger, log)(JNIEnv *env, jobject self, jstring message)
{
    trace(env, "Logger.log", "S", message);
}
BOOL_0(com_dalnozo_logger_, Logger, isLogging, JNI_TRUE)
