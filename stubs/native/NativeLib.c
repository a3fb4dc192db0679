/* Stand-in for the Unity engine's native library libNativeLib.so: defines the engine's JNI
   callbacks and logs what they receive. */
#include <jni.h>
#include <stdio.h>

/* GDeviceInterface.nativeOnResult: the device SDK reports that its init finished ("1"). */
JNIEXPORT void JNICALL Java_com_ralbelio_gdevice_GDeviceInterface_nativeOnResult(JNIEnv *env, jclass cls, jstring str) {
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    printf("NativeLib: GDeviceInterface.nativeOnResult(%s)\n", s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, str, s);
}
