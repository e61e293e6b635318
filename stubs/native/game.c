/*
 * STAND-IN for the native game (C++), which is a host and is not rebuilt here. It implements only
 * what the Java layer calls: SBStore.StoreEndPurchase, the delivery of a store result. It prints
 * the delivery to the Android log (android.util.Log, tag "[GAME]", as the game prints to logcat)
 * and answers true when it took the delivery, false for an empty id or an unknown state.
 */
#include <jni.h>
#include <stdio.h>

enum { PURCHASED = 0, CANCELED = 1, REFUNDED = 2 };
static const char *STATE_NAMES[] = { "PURCHASED", "CANCELED", "REFUNDED" };

static void print(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "[GAME]"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT jboolean JNICALL
Java_com_bravilor_activity_SBStore_StoreEndPurchase(JNIEnv *env, jclass cls, jstring purchaseId, jint ps)
{
    char line[512];
    const char *id = purchaseId == NULL ? NULL : (*env)->GetStringUTFChars(env, purchaseId, NULL);
    jboolean taken = id != NULL && id[0] != '\0' && ps >= PURCHASED && ps <= REFUNDED;

    if (!taken)
        snprintf(line, sizeof line, "StoreEndPurchase refused: id \"%s\", state %d", id == NULL ? "(null)" : id, (int) ps);
    else
        snprintf(line, sizeof line, "StoreEndPurchase %s %s", id, STATE_NAMES[ps]);
    if (id != NULL)
        (*env)->ReleaseStringUTFChars(env, purchaseId, id);
    print(env, line);
    return taken;
}
