/*
 * Stand-in for the network shield SDK's native library (a device SDK that no registry serves), behind
 * com.norbetro.ydt.YdtNative. Built from this source by the Maven build with the machine's gcc.
 * A rule is a listening loopback TCP socket that this library owns; its port is the rule's call id.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define OK 0
#define ERROR_INVALID_ARGUMENT 1
#define ERROR_INVALID_STATE 2
#define ID_SIZE 129

struct rule {
    char id[ID_SIZE];
    int fd;
    int port;
    struct rule *next;
};

struct shield {
    int started;
    char context[ID_SIZE];
    char error[160];
    struct rule *rules;
};

struct diagnostics {
    long events;
};

struct signal {
    int cancelled;
};

static char global_error[160];

static struct shield *shield_of(jlong handle) {
    return (struct shield *) (intptr_t) handle;
}

static void fail(struct shield *shield, const char *text) {
    snprintf(shield ? shield->error : global_error, sizeof(global_error), "%s", text);
}

static struct rule *find_rule(struct shield *shield, const char *id) {
    for (struct rule *rule = shield->rules; rule; rule = rule->next) {
        if (strcmp(rule->id, id) == 0) return rule;
    }
    return NULL;
}

static int open_rule(struct shield *shield, const char *id) {
    if (!shield->started) { fail(shield, "not started"); return -ERROR_INVALID_STATE; }
    if (id[0] == 0 || strlen(id) >= ID_SIZE) { fail(shield, "bad rule id"); return -ERROR_INVALID_ARGUMENT; }
    struct rule *rule = find_rule(shield, id);
    if (rule) return rule->port;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in address = {0};
    socklen_t length = sizeof(address);
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (fd < 0 || bind(fd, (struct sockaddr *) &address, length) != 0 || listen(fd, 16) != 0
            || getsockname(fd, (struct sockaddr *) &address, &length) != 0) {
        if (fd >= 0) close(fd);
        fail(shield, "cannot open the loopback port");
        return -ERROR_INVALID_STATE;
    }
    rule = calloc(1, sizeof(*rule));
    strcpy(rule->id, id);
    rule->fd = fd;
    rule->port = ntohs(address.sin_port);
    rule->next = shield->rules;
    shield->rules = rule;
    return rule->port;
}

static int close_rule(struct shield *shield, const char *id) {
    for (struct rule **link = &shield->rules; *link; link = &(*link)->next) {
        if (strcmp((*link)->id, id) == 0) {
            struct rule *rule = *link;
            *link = rule->next;
            close(rule->fd);
            free(rule);
            return OK;
        }
    }
    fail(shield, "no such rule");
    return ERROR_INVALID_ARGUMENT;
}

static jint with_rule(JNIEnv *env, jlong handle, jstring ruleId, int open) {
    const char *id = (*env)->GetStringUTFChars(env, ruleId, NULL);
    jint result = open ? open_rule(shield_of(handle), id) : close_rule(shield_of(handle), id);
    (*env)->ReleaseStringUTFChars(env, ruleId, id);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_norbetro_ydt_YdtNative_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_initialize(JNIEnv *env, jobject self, jobject context) {
    if (context == NULL) { fail(NULL, "no context"); return ERROR_INVALID_ARGUMENT; }
    return OK;
}

JNIEXPORT jlong JNICALL Java_com_norbetro_ydt_YdtNative_create(JNIEnv *env, jobject self, jbyteArray config) {
    if (config == NULL || (*env)->GetArrayLength(env, config) == 0) { fail(NULL, "empty config"); return 0; }
    return (jlong) (intptr_t) calloc(1, sizeof(struct shield));
}

JNIEXPORT void JNICALL Java_com_norbetro_ydt_YdtNative_destroy(JNIEnv *env, jobject self, jlong handle) {
    struct shield *shield = shield_of(handle);
    while (shield->rules) close_rule(shield, shield->rules->id);
    free(shield);
}

JNIEXPORT jstring JNICALL Java_com_norbetro_ydt_YdtNative_lastError(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, handle ? shield_of(handle)->error : global_error);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_start(JNIEnv *env, jobject self, jlong handle) {
    shield_of(handle)->started = 1;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_startRule(JNIEnv *env, jobject self, jlong handle, jstring ruleId, jint protocol) {
    return with_rule(env, handle, ruleId, 1);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_startRuleAuto(JNIEnv *env, jobject self, jlong handle, jstring ruleId) {
    return with_rule(env, handle, ruleId, 1);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_startAndOpenRule(JNIEnv *env, jobject self, jlong handle, jstring ruleId) {
    shield_of(handle)->started = 1;
    return with_rule(env, handle, ruleId, 1);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_stopRule(JNIEnv *env, jobject self, jlong handle, jstring ruleId, jint protocol) {
    return with_rule(env, handle, ruleId, 0);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_stopRuleAuto(JNIEnv *env, jobject self, jlong handle, jstring ruleId) {
    return with_rule(env, handle, ruleId, 0);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_setNetworkContext(JNIEnv *env, jobject self, jlong handle, jstring contextId) {
    const char *id = (*env)->GetStringUTFChars(env, contextId, NULL);
    snprintf(shield_of(handle)->context, sizeof(shield_of(handle)->context), "%s", id);
    (*env)->ReleaseStringUTFChars(env, contextId, id);
    return OK;
}

static jint when_started(jlong handle) {
    if (shield_of(handle)->started) return OK;
    fail(shield_of(handle), "not started");
    return ERROR_INVALID_STATE;
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_refreshControlPlane(JNIEnv *env, jobject self, jlong handle) {
    return when_started(handle);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_recoverNetwork(JNIEnv *env, jobject self, jlong handle) {
    return when_started(handle);
}

JNIEXPORT jlong JNICALL Java_com_norbetro_ydt_YdtNative_createNetworkSignal(JNIEnv *env, jobject self, jlong handle) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct signal));
}

JNIEXPORT void JNICALL Java_com_norbetro_ydt_YdtNative_cancelNetworkSignal(JNIEnv *env, jobject self, jlong signal) {
    ((struct signal *) (intptr_t) signal)->cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_norbetro_ydt_YdtNative_destroyNetworkSignal(JNIEnv *env, jobject self, jlong signal) {
    free((void *) (intptr_t) signal);
}

JNIEXPORT jlong JNICALL Java_com_norbetro_ydt_YdtNative_createDiagnostics(JNIEnv *env, jobject self, jlong handle) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct diagnostics));
}

JNIEXPORT void JNICALL Java_com_norbetro_ydt_YdtNative_destroyDiagnostics(JNIEnv *env, jobject self, jlong diagnostics) {
    free((void *) (intptr_t) diagnostics);
}

JNIEXPORT jint JNICALL Java_com_norbetro_ydt_YdtNative_recordDiagnostic(JNIEnv *env, jobject self, jlong diagnostics, jbyteArray event) {
    if (diagnostics == 0 || event == NULL) return ERROR_INVALID_ARGUMENT;
    ((struct diagnostics *) (intptr_t) diagnostics)->events++;
    return OK;
}

JNIEXPORT jstring JNICALL Java_com_norbetro_ydt_YdtNative_diagnosticsReport(JNIEnv *env, jobject self, jlong diagnostics) {
    char report[64];
    snprintf(report, sizeof(report), "{\"events\":%ld}", ((struct diagnostics *) (intptr_t) diagnostics)->events);
    return (*env)->NewStringUTF(env, report);
}

JNIEXPORT jstring JNICALL Java_com_norbetro_ydt_YdtNative_localTcpCallId(JNIEnv *env, jobject self, jlong diagnostics,
        jstring ruleId, jint localPort, jint localPeerPort) {
    char callId[192];
    const char *id = (*env)->GetStringUTFChars(env, ruleId, NULL);
    snprintf(callId, sizeof(callId), "%s-%d-%d", id, localPort, localPeerPort);
    (*env)->ReleaseStringUTFChars(env, ruleId, id);
    return (*env)->NewStringUTF(env, callId);
}
