/*
 * Stand-in for the native replay library "jniplay" that JMSReplayJNIService loads; the library
 * itself cannot be had. The build compiles this file with gcc against the JDK's JNI headers into
 * target/libjniplay.so (pom.xml, exec-maven-plugin), and the tests find it on java.library.path.
 *
 * One replay context per process. initContext reads the config file it is given: each non-empty
 * line is one item. buildQueryIndex passes each item to the callback and indexes what the callback
 * returns (an item it answers with null is left out; filter is not looked at). Every replay call
 * replays all indexed items playbackCnt times, whatever it selects by (domain, time, step, ratio,
 * batch), and answers a ReplayResult with the count and size of what it replayed; it fails while
 * nothing is indexed. destroyContext frees the context.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char **lines;       /* the items of the config file */
    size_t lineCount;
    jbyteArray *index;  /* what the callback returned for each item (global references) */
    size_t indexCount;
} Context;

static Context *context;
static jint lastHandle;

static void freeIndex(JNIEnv *env) {
    for (size_t i = 0; i < context->indexCount; i++) {
        (*env)->DeleteGlobalRef(env, context->index[i]);
    }
    free(context->index);
    context->index = NULL;
    context->indexCount = 0;
}

static void freeContext(JNIEnv *env) {
    if (context == NULL) {
        return;
    }
    freeIndex(env);
    for (size_t i = 0; i < context->lineCount; i++) {
        free(context->lines[i]);
    }
    free(context->lines);
    free(context);
    context = NULL;
}

JNIEXPORT jint JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_initContext(JNIEnv *env, jobject self, jstring configFile) {
    if (configFile == NULL) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, configFile, NULL);
    FILE *file = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, configFile, path);
    if (file == NULL) {
        return -1;
    }
    freeContext(env);
    context = calloc(1, sizeof(Context));
    char *line = NULL;
    size_t size = 0;
    ssize_t length;
    while ((length = getline(&line, &size, file)) != -1) {
        while (length > 0 && (line[length - 1] == '\n' || line[length - 1] == '\r')) {
            line[--length] = '\0';
        }
        if (length > 0) {
            context->lines = realloc(context->lines, (context->lineCount + 1) * sizeof(char *));
            context->lines[context->lineCount++] = strdup(line);
        }
    }
    free(line);
    fclose(file);
    return ++lastHandle;
}

JNIEXPORT jint JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_buildQueryIndex(JNIEnv *env, jobject self, jint filter, jobject callback) {
    if (context == NULL || callback == NULL) {
        return -1;
    }
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "callback", "([B)[B");
    freeIndex(env);
    context->index = calloc(context->lineCount, sizeof(jbyteArray));
    for (size_t i = 0; i < context->lineCount; i++) {
        jsize length = (jsize) strlen(context->lines[i]);
        jbyteArray item = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, item, 0, length, (const jbyte *) context->lines[i]);
        jbyteArray kept = (jbyteArray) (*env)->CallObjectMethod(env, callback, method, item);
        (*env)->DeleteLocalRef(env, item);
        if ((*env)->ExceptionCheck(env)) {
            return -1;
        }
        if (kept != NULL) {
            context->index[context->indexCount++] = (*env)->NewGlobalRef(env, kept);
            (*env)->DeleteLocalRef(env, kept);
        }
    }
    return (jint) context->indexCount;
}

/* Every indexed item, playbackCnt times; failed while nothing is indexed. */
static jobject replay(JNIEnv *env, jint playbackCnt) {
    jclass resultClass = (*env)->FindClass(env, "com/daldario/client/replay/ReplayResult");
    jclass statusClass = (*env)->FindClass(env, "com/daldario/client/replay/ReplayStatus");
    jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    int ok = context != NULL && context->indexCount > 0;
    jlong count = 0, size = 0;
    if (ok) {
        for (size_t i = 0; i < context->indexCount; i++) {
            size += (*env)->GetArrayLength(env, context->index[i]);
        }
        count = (jlong) context->indexCount * playbackCnt;
        size *= playbackCnt;
    }
    jfieldID statusField = (*env)->GetStaticFieldID(env, statusClass, ok ? "REPLAY_STATUS_SUCCESS" : "REPLAY_STATUS_FAILED",
            "Lcom/daldario/client/replay/ReplayStatus;");
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultClass, "replayStatus", "Lcom/daldario/client/replay/ReplayStatus;"),
            (*env)->GetStaticObjectField(env, statusClass, statusField));
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, resultClass, "replayCount", "J"), count);
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, resultClass, "replaySize", "J"), size);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_replayByDomain(JNIEnv *env, jobject self, jstring replayDomainName, jint playbackCnt) {
    return replay(env, playbackCnt);
}

JNIEXPORT jobject JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_replayByTime(JNIEnv *env, jobject self, jlong timestamp, jint playbackCnt) {
    return replay(env, playbackCnt);
}

JNIEXPORT jobject JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_replayByTimeRange(JNIEnv *env, jobject self, jlong startTime, jlong endTime, jint playbackCnt) {
    return replay(env, playbackCnt);
}

JNIEXPORT jobject JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_replayByStepLength(JNIEnv *env, jobject self, jint stepLength, jint playbackCnt) {
    return replay(env, playbackCnt);
}

JNIEXPORT jobject JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_replayBySpeedUpRatio(JNIEnv *env, jobject self, jint speedUpRatio, jint playbackCnt) {
    return replay(env, playbackCnt);
}

JNIEXPORT jobject JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_replayByBatchNo(JNIEnv *env, jobject self, jint playbackBatchNo, jint playbackCnt) {
    return replay(env, playbackCnt);
}

JNIEXPORT jint JNICALL Java_com_daldario_client_replay_JMSReplayJNIService_destroyContext(JNIEnv *env, jobject self) {
    if (context == NULL) {
        return -1;
    }
    freeContext(env);
    return 0;
}
