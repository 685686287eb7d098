#include <jni.h>

/* NEON is part of every aarch64 CPU; 32-bit Arm has it when the build targets it. */
JNIEXPORT jboolean JNICALL Java_com_soltavex_javana_nativejni_NativeTester_isNeon(JNIEnv *env, jobject self) {
#if defined(__aarch64__) || defined(__ARM_NEON)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
