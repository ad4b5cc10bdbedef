/*
 * Stand-in for the box's system-manager JNI library (libsysmangerservice_jni.so), which only the
 * device has. HiSysManager.upgrade(path) hands it the folder holding update.zip; on the device that
 * starts the ROM install. Here it records the path on standard error and answers 0.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL
Java_com_selnelor_android_hisysmanager_HiSysManager_upgrade(JNIEnv *env, jobject self, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    fprintf(stderr, "sysmangerservice_jni: upgrade %s\n", chars);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return 0;
}
