/* Stand-in for the treadmill key panel's driver library: the panel is the text file $KEYBOARD_DEV, the system's input device the file $UINPUT_DEV. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <pthread.h>

#define F(t, n) JNIEXPORT t JNICALL Java_com_welsara_tapc_jni_KeyEvent_##n(JNIEnv *e, jobject o)

static FILE *k, *u;
static pthread_mutex_t m = PTHREAD_MUTEX_INITIALIZER;

F(jint, open) {
	FILE *f = fopen(getenv("KEYBOARD_DEV"), "r");
	if (!f)
		return -1;
	fseek(f, 0, SEEK_END);
	pthread_mutex_lock(&m);
	k = f;
	pthread_mutex_unlock(&m);
	return 0;
}

F(void, close) {
	pthread_mutex_lock(&m);
	if (k)
		fclose(k);
	k = NULL;
	pthread_mutex_unlock(&m);
}

F(jint, read) {
	char b[32];
	for (;;) {
		pthread_mutex_lock(&m);
		int r = !k ? -1 : fgets(b, sizeof b, k) ? (int) strtol(b, NULL, 0) : -2;
		if (k)
			clearerr(k);
		pthread_mutex_unlock(&m);
		if (r != -2)
			return r;
		usleep(10000);
	}
}

F(jint, openUinput) {
	return (u = fopen(getenv("UINPUT_DEV"), "a")) ? 0 : -1;
}

F(void, closeUinput) {
	if (u)
		fclose(u);
	u = NULL;
}

static int put(const char *s) {
	return u && fputs(s, u) >= 0 && !fflush(u) ? 0 : -1;
}

F(jint, backEvent) {
	return put("BACK\n");
}

F(jint, homeEvent) {
	return put("HOME\n");
}

F(jint, initCom) {
	FILE *f = fopen(getenv("KEYBOARD_DEV"), "r");
	return f && !fclose(f) ? 0 : -1;
}
