/*
 * Stand-in for IBM i's TIRANTE service program, which these machines lack (they have no IBM i).
 * It serves the native methods of com.soltatra.kernel.i5os.I5OSSystem plainly, on Linux:
 * a stream file's CCSID is 1208 (UTF-8), a CL command runs through the system shell,
 * a message goes to standard output, and a message queue is a file of lines.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/wait.h>

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
  jclass c = (*env)->FindClass(env, cls);
  if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static void throwI5OS(JNIEnv *env, const char *id, const char *detail) {
  jclass c = (*env)->FindClass(env, "com/soltatra/kernel/i5os/I5OSException");
  if (c == NULL) return;
  jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
  jobject e = (*env)->NewObject(env, c, init, (*env)->NewStringUTF(env, id), (*env)->NewStringUTF(env, detail));
  if (e != NULL) (*env)->Throw(env, (jthrowable) e);
}

JNIEXPORT jint JNICALL Java_com_soltatra_kernel_i5os_I5OSSystem_getCcsid(JNIEnv *env, jclass cls, jstring filename) {
  const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
  struct stat st;
  int rc = stat(name, &st);
  if (rc != 0) {
    char msg[4096];
    snprintf(msg, sizeof msg, "Cannot stat %s", name);
    throwNew(env, "java/io/IOException", msg);
  }
  (*env)->ReleaseStringUTFChars(env, filename, name);
  return rc == 0 ? 1208 : 0;
}

JNIEXPORT void JNICALL Java_com_soltatra_kernel_i5os_I5OSSystem_runCL(JNIEnv *env, jclass cls, jstring command, jboolean parseOnly) {
  const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
  if (strspn(cmd, " \t\r\n") == strlen(cmd)) {
    throwI5OS(env, "CPF0001", "The command is blank");
  } else if (!parseOnly) {
    int status = system(cmd);
    if (status != 0) {
      char detail[64];
      snprintf(detail, sizeof detail, "The command ended with status %d", WIFEXITED(status) ? WEXITSTATUS(status) : status);
      throwI5OS(env, "CPF0002", detail);
    }
  }
  (*env)->ReleaseStringUTFChars(env, command, cmd);
}

JNIEXPORT void JNICALL Java_com_soltatra_kernel_i5os_I5OSSystem_sendMessage(JNIEnv *env, jclass cls, jstring message) {
  const char *msg = (*env)->GetStringUTFChars(env, message, NULL);
  printf("%s\n", msg);
  fflush(stdout);
  (*env)->ReleaseStringUTFChars(env, message, msg);
}

/* Takes the first line of the queue file into line; 1 when there was one. */
static int takeFirstLine(const char *path, char *line, size_t size) {
  FILE *f = fopen(path, "r");
  if (f == NULL || fgets(line, size, f) == NULL) {
    if (f != NULL) fclose(f);
    return 0;
  }
  long start = ftell(f);
  fseek(f, 0, SEEK_END);
  long length = ftell(f) - start;
  char *rest = malloc(length + 1);
  fseek(f, start, SEEK_SET);
  size_t n = fread(rest, 1, length, f);
  fclose(f);
  f = fopen(path, "w");
  if (f != NULL) {
    fwrite(rest, 1, n, f);
    fclose(f);
  }
  free(rest);
  line[strcspn(line, "\r\n")] = '\0';
  return 1;
}

JNIEXPORT jstring JNICALL Java_com_soltatra_kernel_i5os_I5OSSystem_receiveMessage(JNIEnv *env, jclass cls, jstring msgQ, jstring reply, jint timeout) {
  const char *path = (*env)->GetStringUTFChars(env, msgQ, NULL);
  char line[4096];
  int found = 0;
  for (int waited = 0; !(found = takeFirstLine(path, line, sizeof line)) && waited < timeout; waited++) {
    sleep(1);
  }
  (*env)->ReleaseStringUTFChars(env, msgQ, path);
  if (!found) {
    throwI5OS(env, "CPF2415", "No message arrived on the queue in time");
    return NULL;
  }
  const char *answer = (*env)->GetStringUTFChars(env, reply, NULL);
  printf("%s\n", answer);
  fflush(stdout);
  (*env)->ReleaseStringUTFChars(env, reply, answer);
  return (*env)->NewStringUTF(env, line);
}
