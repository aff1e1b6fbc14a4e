/* Stand-in for the treadmill key panel's driver library: the panel is the text file $KEYBOARD_DEV, the system's input device the file $UINPUT_DEV. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <pthread.h>

#define NATIVE(t, n) JNIEXPORT t JNICALL Java_com_welsara_tapc_jni_KeyEvent_##n(JNIEnv *e, jobject o)

static FILE *panel, *input;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

NATIVE(jint, open) {
	FILE *f = fopen(getenv("KEYBOARD_DEV"), "r");
	if (!f)
		return -1;
	fseek(f, 0, SEEK_END);
	pthread_mutex_lock(&lock);
	panel = f;
	pthread_mutex_unlock(&lock);
	return 0;
}

NATIVE(void, close) {
	pthread_mutex_lock(&lock);
	if (panel)
		fclose(panel);
	panel = NULL;
	pthread_mutex_unlock(&lock);
}

NATIVE(jint, read) {
	char b[32];
	for (;;) {
		pthread_mutex_lock(&lock);
		int r = !panel ? -1 : fgets(b, sizeof b, panel) ? strtol(b, NULL, 0) : -2;
		if (panel)
			clearerr(panel);
		pthread_mutex_unlock(&lock);
		if (r != -2)
			return r;
		usleep(10000);
	}
}

NATIVE(jint, openUinput) {
	return (input = fopen(getenv("UINPUT_DEV"), "a")) ? 0 : -1;
}

NATIVE(void, closeUinput) {
	if (input)
		fclose(input);
	input = NULL;
}

static int put(const char *s) {
	return input && fputs(s, input) >= 0 && !fflush(input) ? 0 : -1;
}

NATIVE(jint, backEvent) {
	return put("BACK\n");
}

NATIVE(jint, homeEvent) {
	return put("HOME\n");
}

NATIVE(jint, initCom) {
	FILE *f = fopen(getenv("KEYBOARD_DEV"), "r");
	return f && !fclose(f) ? 0 : -1;
}
