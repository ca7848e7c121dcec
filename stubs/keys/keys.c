/*
 * Stand-in for the app's native "keys" library (not in the project): the JNI methods of
 * com.obsanex.services.NativeUtility return values from the stand-ins' settings, never the hidden ones.
 * A value is the Java system property "keys.<name>" if set, else the line "<name>=..." of the settings
 * file named by the system property "keys.file" (default stubs/keys.properties), else "".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

static jstring value(JNIEnv *env, const char *name) {
    char key[64], line[1024];
    snprintf(key, sizeof key, "keys.%s", name);
    jstring set = property(env, key);
    if (set != NULL) return set;

    char path[512] = "stubs/keys.properties";
    jstring file = property(env, "keys.file");
    if (file != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, file, NULL);
        snprintf(path, sizeof path, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, file, chars);
    }
    FILE *f = fopen(path, "r");
    size_t n = strlen(name);
    while (f != NULL && fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, name, n) == 0 && line[n] == '=') {
            fclose(f);
            line[strcspn(line, "\r\n")] = '\0';
            return (*env)->NewStringUTF(env, line + n + 1);
        }
    }
    if (f != NULL) fclose(f);
    return (*env)->NewStringUTF(env, "");
}

#define KEY(method, name) \
    JNIEXPORT jstring JNICALL Java_com_obsanex_services_NativeUtility_##method(JNIEnv *env, jclass c) { \
        return value(env, name); \
    }

KEY(getAccessKey, "access_key")
KEY(getSALTKey, "salt_key")
KEY(getAlgorithm, "algorithm")
KEY(getAlgorithmMode, "algorithm_mode")
KEY(getLegalEntityKey, "legal_entity_key")
KEY(getNativeDynamicKey, "native_dynamic_key")
KEY(getHost, "host")
KEY(getFileUploadHost, "file_upload_host")
KEY(getClientHost, "client_host")
