/* Stand-in for the vendor library libmti (JNI): only the calls MapTripService makes. Each call becomes a JSON
 * command built with MTIJsonData and sent through MTIHelper.sendMTIMessage; receiveMTIMessage hands answers
 * ({"command":"<Listener>.<method>","requestId":n,"returnCode":c,"params":{...}}) to the registered listeners. */
#include <jni.h>
#include <string.h>

static jint request_id;
static jclass api_class, navigation_class, gps_class;

static jobject json_data(JNIEnv *env, jstring json) {
    jclass cls = (*env)->FindClass(env, "de/velravik/android/mti/extension/MTIJsonData");
    if (json == NULL)
        return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), json);
}

static jint send_command(JNIEnv *env, const char *command, const char *int_name, jint int_value) {
    jobject data = json_data(env, NULL);
    jclass cls = (*env)->GetObjectClass(env, data);
    (*env)->CallVoidMethod(env, data, (*env)->GetMethodID(env, cls, "setCommandId", "(Ljava/lang/String;)V"),
                           (*env)->NewStringUTF(env, command));
    (*env)->CallVoidMethod(env, data, (*env)->GetMethodID(env, cls, "setRequestId", "(I)V"), ++request_id);
    if (int_name != NULL)
        (*env)->CallVoidMethod(env, data, (*env)->GetMethodID(env, cls, "addParam", "(Ljava/lang/String;I)V"),
                               (*env)->NewStringUTF(env, int_name), int_value);
    jobject json = (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, cls, "getJSON", "()Ljava/lang/String;"));
    jclass helper = (*env)->FindClass(env, "de/velravik/android/mti/extension/MTIHelper");
    (*env)->CallStaticVoidMethod(env, helper,
                                 (*env)->GetStaticMethodID(env, helper, "sendMTIMessage", "(Ljava/lang/String;)V"), json);
    return 0;
}

/* Integer/Double getters of MTIJsonData; a whole number may arrive as an int, so doubles fall back to ints. */
static jobject boxed(JNIEnv *env, jobject data, const char *getter, const char *sig, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, data);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, sig);
    return name == NULL ? (*env)->CallObjectMethod(env, data, m)
                        : (*env)->CallObjectMethod(env, data, m, (*env)->NewStringUTF(env, name));
}

static jint int_of(JNIEnv *env, jobject data, const char *getter, const char *name, jint def) {
    jobject v = boxed(env, data, getter, name ? "(Ljava/lang/String;)Ljava/lang/Integer;" : "()Ljava/lang/Integer;", name);
    if (v == NULL)
        return def;
    return (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Integer"), "intValue", "()I"));
}

static jdouble double_of(JNIEnv *env, jobject data, const char *name) {
    jobject v = boxed(env, data, "getDoubleParam", "(Ljava/lang/String;)Ljava/lang/Double;", name);
    if (v == NULL)
        return int_of(env, data, "getIntParam", name, 0);
    return (*env)->CallDoubleMethod(env, v, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Double"), "doubleValue", "()D"));
}

static jobject enum_of(JNIEnv *env, const char *cls_name, jint value) {
    char sig[128];
    jclass cls = (*env)->FindClass(env, cls_name);
    strcpy(sig, "(I)L");
    strcat(sig, cls_name);
    strcat(sig, ";");
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getByInt", sig), value);
}

#define API_ERROR "de/velravik/android/mti/enums/ApiError"

JNIEXPORT void JNICALL Java_de_velravik_android_mti_extension_MTIHelper_receiveMTIMessage(JNIEnv *env, jclass clazz, jstring json) {
    jobject data = json_data(env, json);
    jstring command = boxed(env, data, "getCommandId", "()Ljava/lang/String;", NULL);
    if (command == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, command, NULL);
    char listener_name[64], method[64];
    const char *dot = strchr(chars, '.');
    if (dot == NULL || dot - chars >= 64 || strlen(dot + 1) >= 64) {
        (*env)->ReleaseStringUTFChars(env, command, chars);
        return;
    }
    memcpy(listener_name, chars, dot - chars);
    listener_name[dot - chars] = 0;
    strcpy(method, dot + 1);
    (*env)->ReleaseStringUTFChars(env, command, chars);

    jclass holder;
    const char *field, *type;
    if (strcmp(listener_name, "ApiListener") == 0) {
        holder = api_class; field = "apiListener"; type = "Lde/velravik/android/mti/ApiListener;";
    } else if (strcmp(listener_name, "NavigationListener") == 0) {
        holder = navigation_class; field = "navigationListener"; type = "Lde/velravik/android/mti/NavigationListener;";
    } else if (strcmp(listener_name, "GPSListener") == 0) {
        holder = gps_class; field = "gpsListener"; type = "Lde/velravik/android/mti/GPSListener;";
    } else {
        return;
    }
    if (holder == NULL)
        return;
    jobject listener = (*env)->GetStaticObjectField(env, holder, (*env)->GetStaticFieldID(env, holder, field, type));
    if (listener == NULL)
        return;

    jvalue args[15];
    const char *sig;
    jobject error = NULL;
    jint code = int_of(env, data, "getReturnCode", NULL, 0x7fffffff);
    if (code != 0x7fffffff)
        error = enum_of(env, API_ERROR, code);
    args[0].i = int_of(env, data, "getRequestId", NULL, 0);
    args[1].l = error;
    if (strcmp(method, "infoMsg") == 0) {
        sig = "(Lde/velravik/android/mti/enums/Info;I)V";
        args[0].l = enum_of(env, "de/velravik/android/mti/enums/Info", int_of(env, data, "getIntParam", "type", 0));
        args[1].i = int_of(env, data, "getIntParam", "code", 0);
    } else if (strcmp(method, "getCurrentDestinationResult") == 0) {
        sig = "(IL" API_ERROR ";I)V";
        args[2].i = int_of(env, data, "getIntParam", "index", 0);
    } else if (strcmp(method, "getDestinationCoordinateResult") == 0) {
        sig = "(IL" API_ERROR ";DD)V";
        args[2].d = double_of(env, data, "lat");
        args[3].d = double_of(env, data, "lon");
    } else if (strcmp(method, "onGps") == 0) {
        static const char *doubles[] = {"latitude", "longitude", "altitude", "speed", "heading", "accuracy", "simulated"};
        static const char *ints[] = {"satellites", "status", "year", "month", "day", "hour", "minute"};
        sig = "(DDDDDDDLde/velravik/android/mti/enums/GpsMsgType;IIIIIII)V";
        for (int i = 0; i < 7; i++)
            args[i].d = double_of(env, data, doubles[i]);
        args[7].l = enum_of(env, "de/velravik/android/mti/enums/GpsMsgType", int_of(env, data, "getIntParam", "id", 0));
        for (int i = 0; i < 7; i++)
            args[8 + i].i = int_of(env, data, "getIntParam", ints[i], 0);
    } else {
        sig = "(IL" API_ERROR ";)V";
    }
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), method, sig);
    if (m == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->CallVoidMethodA(env, listener, m, args);
}

static void keep(JNIEnv *env, jclass *slot, jclass clazz) {
    if (*slot != NULL)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = (*env)->NewGlobalRef(env, clazz);
}

JNIEXPORT void JNICALL Java_de_velravik_android_mti_Api_initApiCallbacks(JNIEnv *env, jclass clazz) { keep(env, &api_class, clazz); }
JNIEXPORT void JNICALL Java_de_velravik_android_mti_Navigation_initNavigationCallbacks(JNIEnv *env, jclass clazz) { keep(env, &navigation_class, clazz); }
JNIEXPORT void JNICALL Java_de_velravik_android_mti_GPS_initGPSCallbacks(JNIEnv *env, jclass clazz) { keep(env, &gps_class, clazz); }

JNIEXPORT jint JNICALL Java_de_velravik_android_mti_Api_init(JNIEnv *env, jclass clazz) { return send_command(env, "Api.init", NULL, 0); }
JNIEXPORT jint JNICALL Java_de_velravik_android_mti_Api_uninit(JNIEnv *env, jclass clazz) { return send_command(env, "Api.uninit", NULL, 0); }
JNIEXPORT jint JNICALL Java_de_velravik_android_mti_Api_stopServer(JNIEnv *env, jclass clazz) { return send_command(env, "Api.stopServer", NULL, 0); }
JNIEXPORT jint JNICALL Java_de_velravik_android_mti_Navigation_syncWithActiveNavigation(JNIEnv *env, jclass clazz) {
    return send_command(env, "Navigation.syncWithActiveNavigation", NULL, 0);
}
JNIEXPORT jint JNICALL Java_de_velravik_android_mti_Navigation_getCurrentDestination(JNIEnv *env, jclass clazz) {
    return send_command(env, "Navigation.getCurrentDestination", NULL, 0);
}
JNIEXPORT jint JNICALL Java_de_velravik_android_mti_Navigation_getDestinationCoordinate(JNIEnv *env, jclass clazz, jint index) {
    return send_command(env, "Navigation.getDestinationCoordinate", "index", index);
}
