/*
 * Stand-in for nexa_core, the maker's native NEXA core, which can't be had here.
 * It implements the JNI members of com.midanix.core.NexaCoreModule over plain files:
 * a container's payload is its file's bytes, and a sidecar is trusted when it is non-empty.
 * The internal members carry Kotlin's module suffix ($nexa_core_module, set in pom.xml).
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_CONTAINERS 256

typedef struct {
    int open;
    int fd;
    char *path;
    char *sidecar_path;
    long long sidecar_bytes; /* -1 when no sidecar was read */
} container;

static container containers[MAX_CONTAINERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static long long read_byte_count(const char *path) {
    int fd = open(path, O_RDONLY);
    if (fd < 0) return -1;
    char buf[8192];
    long long total = 0;
    ssize_t n;
    while ((n = read(fd, buf, sizeof buf)) > 0) total += n;
    close(fd);
    return n < 0 ? -1 : total;
}

static jlong open_container(JNIEnv *env, jstring path, jstring sidecar, jint fd) {
    struct stat st;
    int file = (fd >= 0 && fstat(fd, &st) == 0) ? fd : -1;
    char *file_path = copy_string(env, path);
    if (file < 0 && file_path != NULL) file = open(file_path, O_RDONLY);
    if (file < 0) {
        free(file_path);
        return -1;
    }
    char *sidecar_path = copy_string(env, sidecar);
    long long sidecar_bytes = sidecar_path ? read_byte_count(sidecar_path) : -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CONTAINERS; i++) {
        if (!containers[i].open) {
            containers[i] = (container){1, file, file_path, sidecar_path, sidecar_bytes};
            pthread_mutex_unlock(&lock);
            return i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    close(file);
    free(file_path);
    free(sidecar_path);
    return -1;
}

/* Copies the container behind a handle; throws and returns 0 when the handle is not open. */
static int find(JNIEnv *env, jlong handle, container *out) {
    int found = 0;
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= MAX_CONTAINERS && containers[handle - 1].open) {
        *out = containers[handle - 1];
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    if (!found) {
        char message[64];
        snprintf(message, sizeof message, "Unknown container descriptor %lld", (long long)handle);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
    }
    return found;
}

static long long size_of(const container *c) {
    struct stat st;
    return fstat(c->fd, &st) == 0 ? (long long)st.st_size : -1;
}

/* Appends s to out as a JSON string, or null. */
static void json_string(char *out, size_t cap, const char *s) {
    size_t n = strlen(out);
    if (s == NULL) {
        snprintf(out + n, cap - n, "null");
        return;
    }
    if (n < cap - 1) out[n++] = '"';
    for (; *s && n < cap - 8; s++) {
        unsigned char ch = (unsigned char)*s;
        if (ch == '"' || ch == '\\') {
            out[n++] = '\\';
            out[n++] = ch;
        } else if (ch < 0x20) {
            n += snprintf(out + n, cap - n, "\\u%04x", ch);
        } else {
            out[n++] = ch;
        }
    }
    out[n++] = '"';
    out[n] = '\0';
}

JNIEXPORT jlong JNICALL Java_com_midanix_core_NexaCoreModule_nativeOpenContainer(
        JNIEnv *env, jobject self, jstring path, jint fd) {
    return open_container(env, path, NULL, fd);
}

JNIEXPORT jlong JNICALL Java_com_midanix_core_NexaCoreModule_nativeOpenContainerWithSidecar(
        JNIEnv *env, jobject self, jstring path, jstring sidecar, jint fd) {
    return open_container(env, path, sidecar, fd);
}

JNIEXPORT jint JNICALL Java_com_midanix_core_NexaCoreModule_nativeVerifyContainer(
        JNIEnv *env, jobject self, jlong handle) {
    container c;
    if (!find(env, handle, &c)) return 1;
    return size_of(&c) >= 0 ? 0 : 1;
}

JNIEXPORT jstring JNICALL Java_com_midanix_core_NexaCoreModule_nativeGetManifest(
        JNIEnv *env, jobject self, jlong handle) {
    container c;
    if (!find(env, handle, &c)) return NULL;
    const char *slash = strrchr(c.path, '/');
    char json[8192] = "{\"name\":";
    json_string(json, sizeof json, slash ? slash + 1 : c.path);
    size_t n = strlen(json);
    snprintf(json + n, sizeof json - n, ",\"size\":%lld,\"sidecar\":%s}", size_of(&c),
             c.sidecar_bytes >= 0 ? "true" : "false");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_com_midanix_core_NexaCoreModule_nativeGetTrustStatus(
        JNIEnv *env, jobject self, jlong handle) {
    container c;
    if (!find(env, handle, &c)) return 1;
    return c.sidecar_bytes > 0 ? 0 : 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_midanix_core_NexaCoreModule_nativeReadRange_00024nexa_1core_1module(
        JNIEnv *env, jobject self, jlong handle, jlong offset, jint length) {
    container c;
    if (!find(env, handle, &c) || offset < 0 || length < 0) return NULL;
    char *buf = malloc(length > 0 ? length : 1);
    ssize_t total = 0, n;
    while (total < length && (n = pread(c.fd, buf + total, length - total, offset + total)) > 0) total += n;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)total);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)total, (const jbyte *)buf);
    free(buf);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_midanix_core_NexaCoreModule_nativeReleaseContainerDescriptor_00024nexa_1core_1module(
        JNIEnv *env, jobject self, jlong handle) {
    container c;
    if (!find(env, handle, &c)) return;
    pthread_mutex_lock(&lock);
    containers[handle - 1].open = 0;
    pthread_mutex_unlock(&lock);
    close(c.fd);
    free(c.path);
    free(c.sidecar_path);
}

JNIEXPORT jstring JNICALL Java_com_midanix_core_NexaCoreModule_nativeGetEvidence(
        JNIEnv *env, jobject self, jlong handle) {
    container c;
    if (!find(env, handle, &c)) return NULL;
    char json[16384];
    snprintf(json, sizeof json, "{\"descriptor\":%lld,\"path\":", (long long)handle);
    json_string(json, sizeof json, c.path);
    size_t n = strlen(json);
    snprintf(json + n, sizeof json - n, ",\"size\":%lld,\"sidecar_path\":", size_of(&c));
    json_string(json, sizeof json, c.sidecar_path);
    n = strlen(json);
    snprintf(json + n, sizeof json - n, ",\"sidecar_bytes\":%lld}", c.sidecar_bytes < 0 ? 0 : c.sidecar_bytes);
    return (*env)->NewStringUTF(env, json);
}
