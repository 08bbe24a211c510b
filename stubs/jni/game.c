/*
 * Stand-in for the native game, libgame.so, which is not part of this project. It implements the
 * natives the Java code declares: a development build (nativeIsPub is false), the kill path back
 * into PlatformUtil.jniKillUrgentOS, and the billing entries, which print their calls on standard
 * error. It verifies no purchase: the game's answer comes through TrHeroMain.jniConsumeItem.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL Java_com_melrilio_wbs_TrHeroMain_nativeIsPub(JNIEnv *env, jclass cls) {
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_melrilio_wbs_TrHeroMain_nativeAppKillProcess(JNIEnv *env, jclass cls) {
	jclass util = (*env)->FindClass(env, "com/melrilio/util/PlatformUtil");
	if (util == NULL) return;
	jmethodID kill = (*env)->GetStaticMethodID(env, util, "jniKillUrgentOS", "()V");
	if (kill == NULL) return;
	(*env)->CallStaticVoidMethod(env, util, kill);
}

JNIEXPORT void JNICALL Java_com_melrilio_wbs_BillingHandler_nativeSetWait(JNIEnv *env, jclass cls, jboolean wait) {
	fprintf(stderr, "[game] nativeSetWait(%s)\n", wait ? "true" : "false");
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_melrilio_wbs_BillingHandler_nativeVerifyPurchase(JNIEnv *env, jclass cls,
		jstring itemType, jstring orderId, jstring packageName, jstring sku, jlong purchaseTime,
		jint purchaseState, jstring developerPayload, jstring token, jstring originalJson,
		jstring signature, jstring detailSku, jstring detailType, jstring detailPrice,
		jstring detailPriceAmountMicros, jstring detailPriceCurrencyCode, jstring detailTitle,
		jstring detailDescription) {
	const char *skuChars = (*env)->GetStringUTFChars(env, sku, NULL);
	const char *tokenChars = (*env)->GetStringUTFChars(env, token, NULL);
	fprintf(stderr, "[game] nativeVerifyPurchase(sku=%s, token=%s)\n", skuChars, tokenChars);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, sku, skuChars);
	(*env)->ReleaseStringUTFChars(env, token, tokenChars);
}
