/*
 * Stand-in for the game's native library libgame.so (the real engine is not rebuilt here).
 * It implements every native method that the Java side calls, and does nothing but write one
 * line per call with its arguments to stderr (never stdout: it would corrupt Surefire's channel).
 * When the environment variable NATIVE_LOG names a file, each line is appended there too.
 * The per-frame nativeUpdate is not logged.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char text[16384]; size_t len; } Line;

static void put(Line *l, const char *s)
{
	size_t n = strlen(s);
	if (l->len + n >= sizeof(l->text)) n = sizeof(l->text) - l->len - 1;
	memcpy(l->text + l->len, s, n);
	l->len += n;
	l->text[l->len] = 0;
}

static void putJString(JNIEnv *env, Line *l, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	put(l, chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	(*env)->DeleteLocalRef(env, s);
}

static jstring callString(JNIEnv *env, jobject obj, const char *cls, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return (jstring)(*env)->CallObjectMethod(env, obj, m);
}

/* Strings and classes with their own toString print that (bf_core.jni.Response its code and text);
   others print their instance fields. */
static void putObject(JNIEnv *env, Line *l, jobject obj)
{
	if (obj == NULL) { put(l, "null"); return; }
	jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
	jclass cls = (*env)->GetObjectClass(env, obj);
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jclass engineResponse = (*env)->FindClass(env, "com/eltanix/bf_core/jni/Response");
	if (engineResponse == NULL) (*env)->ExceptionClear(env);
	if ((*env)->IsInstanceOf(env, obj, stringClass)) {
		put(l, "\""); putJString(env, l, (jstring)obj); put(l, "\"");
	} else if ((*env)->CallBooleanMethod(env, cls, (*env)->GetMethodID(env, classClass, "isArray", "()Z"))) {
		jclass objectArray = (*env)->FindClass(env, "[Ljava/lang/Object;");
		if ((*env)->IsInstanceOf(env, obj, objectArray)) {
			jsize n = (*env)->GetArrayLength(env, (jarray)obj);
			put(l, "[");
			for (jsize i = 0; i < n; i++) {
				jobject e = (*env)->GetObjectArrayElement(env, (jobjectArray)obj, i);
				if (i) put(l, ", ");
				putObject(env, l, e);
				if (e) (*env)->DeleteLocalRef(env, e);
			}
			put(l, "]");
		} else {
			char buf[64];
			snprintf(buf, sizeof(buf), "array[%d]", (int)(*env)->GetArrayLength(env, (jarray)obj));
			put(l, buf);
		}
		(*env)->DeleteLocalRef(env, objectArray);
	} else if (engineResponse != NULL && (*env)->IsInstanceOf(env, obj, engineResponse)) {
		/* bf_core.jni.Response: the engine reads its code (its text may be empty), so both show */
		char code[32];
		snprintf(code, sizeof(code), "Response(%d): ", (int)(*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, engineResponse, "getResponse", "()I")));
		put(l, code);
		putJString(env, l, callString(env, obj, "com/eltanix/bf_core/jni/Response", "getMessage", "()Ljava/lang/String;"));
	} else {
		jmethodID getMethod = (*env)->GetMethodID(env, classClass, "getMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
		jobject toString = (*env)->CallObjectMethod(env, cls, getMethod, (*env)->NewStringUTF(env, "toString"), NULL);
		jclass methodClass = (*env)->FindClass(env, "java/lang/reflect/Method");
		jobject declaring = (*env)->CallObjectMethod(env, toString, (*env)->GetMethodID(env, methodClass, "getDeclaringClass", "()Ljava/lang/Class;"));
		if (!(*env)->IsSameObject(env, declaring, objectClass)) {
			putJString(env, l, callString(env, obj, "java/lang/Object", "toString", "()Ljava/lang/String;"));
		} else {
			jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
			jobjectArray fields = (jobjectArray)(*env)->CallObjectMethod(env, cls, (*env)->GetMethodID(env, classClass, "getDeclaredFields", "()[Ljava/lang/reflect/Field;"));
			jmethodID getModifiers = (*env)->GetMethodID(env, fieldClass, "getModifiers", "()I");
			jmethodID setAccessible = (*env)->GetMethodID(env, fieldClass, "setAccessible", "(Z)V");
			jmethodID get = (*env)->GetMethodID(env, fieldClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
			putJString(env, l, callString(env, cls, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;"));
			put(l, "{");
			jsize n = (*env)->GetArrayLength(env, fields);
			int first = 1;
			for (jsize i = 0; i < n; i++) {
				jobject f = (*env)->GetObjectArrayElement(env, fields, i);
				if (((*env)->CallIntMethod(env, f, getModifiers) & 0x0008) == 0) { /* not static */
					(*env)->CallVoidMethod(env, f, setAccessible, JNI_TRUE);
					if (!first) put(l, ", ");
					first = 0;
					putJString(env, l, callString(env, f, "java/lang/reflect/Field", "getName", "()Ljava/lang/String;"));
					put(l, "=");
					jobject v = (*env)->CallObjectMethod(env, f, get, obj);
					putObject(env, l, v);
					if (v) (*env)->DeleteLocalRef(env, v);
				}
				(*env)->DeleteLocalRef(env, f);
			}
			put(l, "}");
			(*env)->DeleteLocalRef(env, fields);
			(*env)->DeleteLocalRef(env, fieldClass);
		}
		(*env)->DeleteLocalRef(env, methodClass);
	}
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, objectClass);
	(*env)->DeleteLocalRef(env, classClass);
	(*env)->DeleteLocalRef(env, stringClass);
	if (engineResponse) (*env)->DeleteLocalRef(env, engineResponse);
	(*env)->DeleteLocalRef(env, cls);
}

static void putInt(Line *l, long long v) { char b[32]; snprintf(b, sizeof(b), "%lld", v); put(l, b); }
static void putFloat(Line *l, double v) { char b[64]; snprintf(b, sizeof(b), "%g", v); put(l, b); }
static void putBool(Line *l, jboolean v) { put(l, v ? "true" : "false"); }

static void emit(Line *l)
{
	const char *path = getenv("NATIVE_LOG");
	put(l, "\n");
	fputs("native: ", stderr);
	fputs(l->text, stderr);
	fflush(stderr);
	if (path != NULL && *path) {
		FILE *f = fopen(path, "a");
		if (f) { fputs(l->text, f); fclose(f); }
	}
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1amazon_1iap_IAP_nativeGetProductsFinished(JNIEnv *env, jclass cls, jobject response, jobject products, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativeGetProductsFinished(");
	putObject(env, &l, response);
	put(&l, ", ");
	putObject(env, &l, products);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1amazon_1iap_IAP_nativePurchaseResponse(JNIEnv *env, jclass cls, jobject response, jobject purchase)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativePurchaseResponse(");
	putObject(env, &l, response);
	put(&l, ", ");
	putObject(env, &l, purchase);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1amazon_1iap_IAP_nativePurchaseFinished(JNIEnv *env, jclass cls, jobject response, jobject purchase, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativePurchaseFinished(");
	putObject(env, &l, response);
	put(&l, ", ");
	putObject(env, &l, purchase);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1amazon_1iap_IAP_nativeGetPurchasesFinished(JNIEnv *env, jclass cls, jobject response, jobject purchases, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativeGetPurchasesFinished(");
	putObject(env, &l, response);
	put(&l, ", ");
	putObject(env, &l, purchases);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_Application_onApplicationLaunch(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "Application.onApplicationLaunch(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_Application_onHandleUrl(JNIEnv *env, jclass cls, jobject a_inData)
{
	Line l = { "", 0 };
	put(&l, "Application.onHandleUrl(");
	putObject(env, &l, a_inData);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_Application_onApplicationEnterForeground(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "Application.onApplicationEnterForeground(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_Application_onApplicationExitForeground(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "Application.onApplicationExitForeground(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_Application_onApplicationResignActive(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "Application.onApplicationResignActive(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_Application_onApplicationBecomeActive(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "Application.onApplicationBecomeActive(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeCreate(JNIEnv *env, jclass cls, jint realWidth, jint realHeight)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeCreate(");
	putInt(&l, realWidth);
	put(&l, ", ");
	putInt(&l, realHeight);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeStart(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeStart(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeResume(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeResume(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeUpdate(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeSuspend(JNIEnv *env, jclass cls)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeSuspend(");
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeOnWindowEvent(JNIEnv *env, jclass cls, jboolean hasFocus)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeOnWindowEvent(");
	putBool(&l, hasFocus);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeOnTouchEvent(JNIEnv *env, jclass cls, jint eventType, jint pointerID, jfloat x, jfloat y, jlong timestamp)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeOnTouchEvent(");
	putInt(&l, eventType);
	put(&l, ", ");
	putInt(&l, pointerID);
	put(&l, ", ");
	putFloat(&l, x);
	put(&l, ", ");
	putFloat(&l, y);
	put(&l, ", ");
	putInt(&l, timestamp);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeOnKeyEvent(JNIEnv *env, jclass cls, jint key, jint event, jlong timestamp)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeOnKeyEvent(");
	putInt(&l, key);
	put(&l, ", ");
	putInt(&l, event);
	put(&l, ", ");
	putInt(&l, timestamp);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1core_jni_NativeBridge_nativeSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height)
{
	Line l = { "", 0 };
	put(&l, "NativeBridge.nativeSurfaceChanged(");
	putInt(&l, width);
	put(&l, ", ");
	putInt(&l, height);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeDeleteAllScoresCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeDeleteAllScoresCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeDeleteScoreCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeDeleteScoreCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeExecuteGraphActionCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeExecuteGraphActionCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeLoadFriendPhotoCallback(JNIEnv *env, jclass cls, jint result, jobject data, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeLoadFriendPhotoCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putObject(env, &l, data);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeLoadFriendScoresCallback(JNIEnv *env, jclass cls, jint result, jobject scores, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeLoadFriendScoresCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putObject(env, &l, scores);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeLoadFriendsCallback(JNIEnv *env, jclass cls, jint result, jobject friends, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeLoadFriendsCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putObject(env, &l, friends);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeLoadMeCallback(JNIEnv *env, jclass cls, jint result, jobject me, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeLoadMeCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putObject(env, &l, me);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeLoadScoreCallback(JNIEnv *env, jclass cls, jint result, jlong score, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeLoadScoreCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, score);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeOpenSessionCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeOpenSessionCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativePickFriendsCallback(JNIEnv *env, jclass cls, jint result, jobject friends, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativePickFriendsCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putObject(env, &l, friends);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativePostScoreCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativePostScoreCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativePublishFeedStoryCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativePublishFeedStoryCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeSendAppRequestCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeSendAppRequestCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1facebook_Facebook_nativeShareWithLinkCallback(JNIEnv *env, jclass cls, jint result, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Facebook.nativeShareWithLinkCallback(");
	putInt(&l, result);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1fuse_Fuse_nativeBoolCallback(JNIEnv *env, jclass cls, jlong callbackHandle, jint javaResult, jboolean value)
{
	Line l = { "", 0 };
	put(&l, "Fuse.nativeBoolCallback(");
	putInt(&l, callbackHandle);
	put(&l, ", ");
	putInt(&l, javaResult);
	put(&l, ", ");
	putBool(&l, value);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1fuse_Fuse_nativeFloatCallback(JNIEnv *env, jclass cls, jlong callbackHandle, jint javaResult, jfloat value)
{
	Line l = { "", 0 };
	put(&l, "Fuse.nativeFloatCallback(");
	putInt(&l, callbackHandle);
	put(&l, ", ");
	putInt(&l, javaResult);
	put(&l, ", ");
	putFloat(&l, value);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1google_1ads_InterstitialAd_nativeInterstitialStateChanged(JNIEnv *env, jobject self, jint newState)
{
	Line l = { "", 0 };
	put(&l, "InterstitialAd.nativeInterstitialStateChanged(");
	putInt(&l, newState);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1google_1iap_IAP_nativeBillingServiceAvailable(JNIEnv *env, jclass cls, jobject response)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativeBillingServiceAvailable(");
	putObject(env, &l, response);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1google_1iap_IAP_nativePurchaseFinished(JNIEnv *env, jclass cls, jobject response, jobject purchase, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativePurchaseFinished(");
	putObject(env, &l, response);
	put(&l, ", ");
	putObject(env, &l, purchase);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1google_1iap_IAP_nativeGetProductsFinished(JNIEnv *env, jclass cls, jobject response, jobject productDetails, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativeGetProductsFinished(");
	putObject(env, &l, response);
	put(&l, ", ");
	putObject(env, &l, productDetails);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1google_1iap_IAP_nativeGetPurchasesFinished(JNIEnv *env, jclass cls, jobject response, jobject purchases, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativeGetPurchasesFinished(");
	putObject(env, &l, response);
	put(&l, ", ");
	putObject(env, &l, purchases);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1google_1iap_IAP_nativeConsumeFinished(JNIEnv *env, jclass cls, jobject response, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "IAP.nativeConsumeFinished(");
	putObject(env, &l, response);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1notification_LocalNotificationManager_onLocalNotificationTriggered(JNIEnv *env, jclass cls, jobject category, jobject message, jobject parameters)
{
	Line l = { "", 0 };
	put(&l, "LocalNotificationManager.onLocalNotificationTriggered(");
	putObject(env, &l, category);
	put(&l, ", ");
	putObject(env, &l, message);
	put(&l, ", ");
	putObject(env, &l, parameters);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1swrve_Swrve_nativeResponseCodeCallback(JNIEnv *env, jclass cls, jlong handle, jint responseCode)
{
	Line l = { "", 0 };
	put(&l, "Swrve.nativeResponseCodeCallback(");
	putInt(&l, handle);
	put(&l, ", ");
	putInt(&l, responseCode);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1twitter_Twitter_nativeTweet(JNIEnv *env, jclass cls, jint resultCode, jlong handle)
{
	Line l = { "", 0 };
	put(&l, "Twitter.nativeTweet(");
	putInt(&l, resultCode);
	put(&l, ", ");
	putInt(&l, handle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_EmailCompose_emailComposeDismissed(JNIEnv *env, jclass cls, jboolean canceled, jlong callbackHandle)
{
	Line l = { "", 0 };
	put(&l, "EmailCompose.emailComposeDismissed(");
	putBool(&l, canceled);
	put(&l, ", ");
	putInt(&l, callbackHandle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_PlatformDialog_nativeDialogDismissed(JNIEnv *env, jclass cls, jlong callbackHandle)
{
	Line l = { "", 0 };
	put(&l, "PlatformDialog.nativeDialogDismissed(");
	putInt(&l, callbackHandle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_PlatformDialog_nativeChoiceDialogDismissed(JNIEnv *env, jclass cls, jboolean canceled, jint buttonIndex, jlong callbackHandle)
{
	Line l = { "", 0 };
	put(&l, "PlatformDialog.nativeChoiceDialogDismissed(");
	putBool(&l, canceled);
	put(&l, ", ");
	putInt(&l, buttonIndex);
	put(&l, ", ");
	putInt(&l, callbackHandle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_RatingsDialog_nativeRatingsDialogDismissed(JNIEnv *env, jclass cls, jboolean accepted, jlong callbackHandle)
{
	Line l = { "", 0 };
	put(&l, "RatingsDialog.nativeRatingsDialogDismissed(");
	putBool(&l, accepted);
	put(&l, ", ");
	putInt(&l, callbackHandle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_TextInput_nativeTextInputDismissed(JNIEnv *env, jclass cls, jboolean wasCanceled, jobject enteredText, jlong callbackHandle)
{
	Line l = { "", 0 };
	put(&l, "TextInput.nativeTextInputDismissed(");
	putBool(&l, wasCanceled);
	put(&l, ", ");
	putObject(env, &l, enteredText);
	put(&l, ", ");
	putInt(&l, callbackHandle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_VideoPlayer_videoActivityDismissed(JNIEnv *env, jclass cls, jlong callbackHandle)
{
	Line l = { "", 0 };
	put(&l, "VideoPlayer.videoActivityDismissed(");
	putInt(&l, callbackHandle);
	put(&l, ")");
	emit(&l);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_WebView_webViewDismissed(JNIEnv *env, jclass cls, jlong callbackHandle)
{
	Line l = { "", 0 };
	put(&l, "WebView.webViewDismissed(");
	putInt(&l, callbackHandle);
	put(&l, ")");
	emit(&l);
}
