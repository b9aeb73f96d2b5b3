/*
 * Stand-in for the game's native code (libgame.so in the game). It builds the pay page's address
 * on the billing host from its arguments and logs every other call it receives through
 * android.util.Log (tag "game").
 */
#include <jni.h>
#include <stdio.h>

static void game_log(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring message = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_zenranex_PlatformHandler_UniPayAsynResultCB(JNIEnv *env, jclass cls,
		jstring order, jstring productId, jint result)
{
	const char *o = (*env)->GetStringUTFChars(env, order, NULL);
	const char *p = (*env)->GetStringUTFChars(env, productId, NULL);
	char text[512];
	snprintf(text, sizeof text, "UniPayAsynResultCB %s %s %d", o, p, result);
	(*env)->ReleaseStringUTFChars(env, order, o);
	(*env)->ReleaseStringUTFChars(env, productId, p);
	game_log(env, text);
}

JNIEXPORT jstring JNICALL Java_com_zenranex_PlatformHandler_getZenranexPayUrl(JNIEnv *env, jclass cls,
		jstring productId, jstring order)
{
	const char *p = (*env)->GetStringUTFChars(env, productId, NULL);
	const char *o = (*env)->GetStringUTFChars(env, order, NULL);
	char url[512];
	snprintf(url, sizeof url, "http://billing.example/pay.aspx?product_id=%s&order=%s", p, o);
	(*env)->ReleaseStringUTFChars(env, productId, p);
	(*env)->ReleaseStringUTFChars(env, order, o);
	return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL Java_com_zenranex_PlatformHandler_setMyLoc(JNIEnv *env, jclass cls,
		jdouble la, jdouble lo, jboolean located)
{
	char text[128];
	snprintf(text, sizeof text, "setMyLoc %.4f %.4f %d", la, lo, located);
	game_log(env, text);
}

JNIEXPORT void JNICALL Java_com_zenranex_PlatformHandler_showUserInfo(JNIEnv *env, jclass cls, jint userId)
{
	char text[64];
	snprintf(text, sizeof text, "showUserInfo %d", userId);
	game_log(env, text);
}

JNIEXPORT void JNICALL Java_com_zenranex_PlatformHandler_getSelectNearbyUser(JNIEnv *env, jclass cls,
		jdouble la, jdouble lo)
{
	char text[128];
	snprintf(text, sizeof text, "getSelectNearbyUser %.4f %.4f", la, lo);
	game_log(env, text);
}
