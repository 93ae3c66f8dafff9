/*
 * Stand-in for the native game (engine and game code are not part of this project).
 * It holds the natives that the Java layer declares, logs each call through android.util.Log
 * (tag "NativeGame") and answers as the Java side expects of the game:
 *  - jniUserActionWillBegin answers 1;
 *  - jniGetPreferencesJson returns the parameters last given to LuaCameraBindings.jniSetPhotoParameters, or {};
 *  - jniProcessCameraBitmap returns its bitmap, jniValidateCameraResolution its value;
 *  - jniCallValidateReceipt returns a new request id and jniResultValidateReceipt always answers "Error":
 *    no receipt is ever accepted here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *fmt, ...)
{
    char buffer[2048];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buffer, sizeof(buffer), fmt, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "NativeGame");
    jstring message = (*env)->NewStringUTF(env, buffer);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs a call that takes up to two strings; a null string is shown as null. */
static void logStrings(JNIEnv *env, const char *name, jstring first, jstring second)
{
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    if (second)
        logCall(env, "%s(%s, %s)", name, a ? a : "null", b ? b : "null");
    else
        logCall(env, "%s(%s)", name, a ? a : "null");
    if (a) (*env)->ReleaseStringUTFChars(env, first, a);
    if (b) (*env)->ReleaseStringUTFChars(env, second, b);
}

/* com.wellevex.lib.WelbeLioActivity */
JNIEXPORT void JNICALL Java_com_wellevex_lib_WelbeLioActivity_jniOnMemoryWarning(JNIEnv *env, jobject self, jint level)
{
    logCall(env, "jniOnMemoryWarning(%d)", level);
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_WelbeLioActivity_jniWillTerminate(JNIEnv *env, jobject self)
{
    logCall(env, "jniWillTerminate()");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_WelbeLioActivity_jniDidStartFromNotification(JNIEnv *env, jobject self, jstring data, jstring payload)
{
    logStrings(env, "jniDidStartFromNotification", data, payload);
}

JNIEXPORT jint JNICALL Java_com_wellevex_lib_WelbeLioActivity_jniUserActionWillBegin(JNIEnv *env, jobject self, jint videoFullyViewed)
{
    logCall(env, "jniUserActionWillBegin(%d)", videoFullyViewed);
    return 1;
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_WelbeLioActivity_jniUserActionDidFinish(JNIEnv *env, jobject self, jint videoFullyViewed)
{
    logCall(env, "jniUserActionDidFinish(%d)", videoFullyViewed);
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_WelbeLioActivity_jniRewardBasedVideoAd(JNIEnv *env, jobject self, jstring name, jint value)
{
    const char *text = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    logCall(env, "jniRewardBasedVideoAd(%s, %d)", text ? text : "null", value);
    if (text) (*env)->ReleaseStringUTFChars(env, name, text);
}

/* com.wellevex.lib.LuaAnalyticsBindings */
JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaAnalyticsBindings_jniSetPushImpact(JNIEnv *env, jclass cls, jint impact)
{
    logCall(env, "jniSetPushImpact(%d)", impact);
}

/* com.wellevex.lib.LuaNotificationsBindings */
JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaNotificationsBindings_jniDidFinishLaunching(JNIEnv *env, jobject self, jstring appKey, jstring appUID)
{
    logStrings(env, "jniDidFinishLaunching", appKey, appUID);
}

/* com.wellevex.lib.LuaCP2: the cross-promotion part of the game */
JNIEXPORT jstring JNICALL Java_com_wellevex_lib_LuaCP2_unimplementedStringFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "unimplementedStringFromJNI()");
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_stringFromJNI(JNIEnv *env, jobject self, jobject activity, jstring gameId, jstring promotionCode)
{
    logStrings(env, "stringFromJNI", gameId, promotionCode);
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_downloadDataFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "downloadDataFromJNI()");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_updateGameParamFromJNI(JNIEnv *env, jobject self, jstring impressionType)
{
    logStrings(env, "updateGameParamFromJNI", impressionType, NULL);
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_showInterstitialFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "showInterstitialFromJNI()");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_showBannerFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "showBannerFromJNI()");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_HideBannerFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "HideBannerFromJNI()");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_TriggerOnPauseFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "TriggerOnPauseFromJNI()");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_TriggerOnResumeFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "TriggerOnResumeFromJNI()");
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_updatePromotionCodeFromJNI(JNIEnv *env, jobject self, jstring promotionCode)
{
    logStrings(env, "updatePromotionCodeFromJNI", promotionCode, NULL);
}

JNIEXPORT void JNICALL Java_com_wellevex_lib_LuaCP2_showMoreGamesFromJNI(JNIEnv *env, jobject self)
{
    logCall(env, "showMoreGamesFromJNI()");
}

/* com.wellevex.lib.iab.InAppPurchase: receipt validation */
static jint s_lastValidationRequest = 0;

JNIEXPORT jint JNICALL Java_com_wellevex_lib_iab_InAppPurchase_jniCallValidateReceipt(JNIEnv *env, jclass cls, jstring receipt, jstring productIdentifier, jstring formattedPrice)
{
    logStrings(env, "jniCallValidateReceipt", productIdentifier, formattedPrice);
    return ++s_lastValidationRequest;
}

JNIEXPORT jstring JNICALL Java_com_wellevex_lib_iab_InAppPurchase_jniResultValidateReceipt(JNIEnv *env, jclass cls, jint requestId)
{
    logCall(env, "jniResultValidateReceipt(%d) = Error", requestId);
    return (*env)->NewStringUTF(env, "Error");
}

/* com.wellevex.lib.camera.CaptureActivity */
JNIEXPORT jstring JNICALL Java_com_wellevex_lib_camera_CaptureActivity_jniGetPreferencesJson(JNIEnv *env, jobject self)
{
    jstring result = NULL;
    jclass bindings = (*env)->FindClass(env, "com/wellevex/lib/LuaCameraBindings");
    if (bindings != NULL) {
        jfieldID field = (*env)->GetStaticFieldID(env, bindings, "s_PhotoParameters", "Lorg/json/JSONObject;");
        jobject parameters = field ? (*env)->GetStaticObjectField(env, bindings, field) : NULL;
        if (parameters != NULL) {
            jclass json = (*env)->GetObjectClass(env, parameters);
            jmethodID toString = (*env)->GetMethodID(env, json, "toString", "()Ljava/lang/String;");
            result = (jstring)(*env)->CallObjectMethod(env, parameters, toString);
        }
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    if (result == NULL)
        result = (*env)->NewStringUTF(env, "{}");
    logCall(env, "jniGetPreferencesJson()");
    return result;
}

JNIEXPORT jobject JNICALL Java_com_wellevex_lib_camera_CaptureActivity_jniProcessCameraBitmap(JNIEnv *env, jobject self, jobject bitmap, jint maxCapacity, jint rotation)
{
    logCall(env, "jniProcessCameraBitmap(%d, %d)", maxCapacity, rotation);
    return bitmap;
}

JNIEXPORT jint JNICALL Java_com_wellevex_lib_camera_CaptureActivity_jniValidateCameraResolution(JNIEnv *env, jobject self, jint resolution)
{
    logCall(env, "jniValidateCameraResolution(%d)", resolution);
    return resolution;
}
