/*
 * Reads key events from a native keyboard library on a background thread and forwards key codes to
 * an Android Handler as empty messages. Each read value carries a pressed (0x100) or released
 * (0x200) flag above a key number in the low byte. Pressing a speed or incline key starts a
 * counter that a Timer advances on every delay tick. From the eighth tick on, the timer resends
 * the key until it is released. stop() sets the flag that ends the thread, and the thread then
 * cancels the timer.
 */
package com.welsara.tapc.jni;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class KeyEvent {

	static {
		System.loadLibrary("keyboard-jni");
	}

	public native int open();

	public native void close();

	public native int read();

	public native int openUinput();

	public native void closeUinput();

	public native int backEvent();

	public native int homeEvent();

	public native int initCom();

	private int isPressed = 0x100;
	private int isReleased = 0x200;
	private int mKeyCode;
	private int mOldKeyCode;
	private checkKeyThread mCheckKey;
	private Handler mkeyHandler;
	private Timer keyTimer;
	private int mDelayTime = 200;
	private boolean isSafekeyClose = true;
	private boolean isStopFlag = false;

	/**
	 * 0 means idle. A press sets it to 1 and the timer raises it to 8, so with a 200 ms delay the
	 * first repeat comes about 1.6 s after the press.
	 */
	private int keepKey = 0;

	public KeyEvent(Handler handler, int msDelayTime) {
		mkeyHandler = handler;
		mDelayTime = msDelayTime;
	}

	public void start() {
		isStopFlag = false;
		open();
		if (keyTimer == null) {
			keyTimer = new Timer();
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					// A held speed/incline key repeats once it has been down for 8 ticks
					if (keepKey >= 8) {
						sendKey();
					} else if (keepKey != 0) {
						keepKey++;
					}
				}
			};
			keyTimer.schedule(timerTask, mDelayTime, mDelayTime);
		}
		if (mCheckKey == null) {
			mCheckKey = new checkKeyThread();
			mCheckKey.start();
		}
	}

	public void stop() {
		isStopFlag = true;
		close();
	}

	/**
	 * Passing true keeps new speed or incline presses from starting the repeat counter.
	 */
	public void setSafeKeyStatus(boolean flag) {
		if (flag) {
			isSafekeyClose = false;
		} else {
			isSafekeyClose = true;
		}
	}

	private class checkKeyThread extends Thread {
		@Override
		public void run() {
			try {
				while (!isStopFlag) {

					mKeyCode = read();
					// -1 means no event, so the loop polls again.
					if (mKeyCode == -1) {
						continue;
					}
					if ((mKeyCode & isPressed) == isPressed) {
						mKeyCode = (mKeyCode & 0x00ff);
						switch (mKeyCode) {
						case SPEED_DEC_KEY:
						case SPEED_ADD_KEY:
						case INCLINE_DEC_KEY:
						case INCLINE_ADD_KEY:
							if (isSafekeyClose) {
								// A press of the key already held does not restart the counter;
								// release resets mOldKeyCode to -1.
								if (mOldKeyCode != mKeyCode) {
									keepKey = 1;
									mOldKeyCode = mKeyCode;
								}
							}
							break;
						}
					} else if ((mKeyCode & isReleased) == isReleased) {
						mOldKeyCode = -1;
						keepKey = 0;
						mKeyCode = (mKeyCode & 0x00ff);
						// A release sends its low-byte key code, which applies to every key.
						sendKey();
					}
				}
			} catch (Exception e) {
				Log.d("keyboard", "keyboard Error");
			}
			// Clearing both references lets a later start() create a new timer and thread.
			if (keyTimer != null) {
				keyTimer.cancel();
				keyTimer = null;
			}
			mCheckKey = null;
		}
	}

	private void sendKey() {
		if (!isStopFlag) {
			if (mkeyHandler != null) {
				mkeyHandler.sendEmptyMessage(mKeyCode);
			}
		}
	}

	public void setKeyHandler(Handler handler) {
		mkeyHandler = handler;
	}

	public static final int START_KEY = 20;
	public static final int STOP_KEY = 28;
	public static final int COOLDOWN_KEY = 12;
	public static final int SPEED_ADD_KEY = 37;
	public static final int SPEED_DEC_KEY = 36;
	public static final int SPEED_6KM_KEY = 13;
	public static final int SPEED_9KM_KEY = 21;
	public static final int SPEED_12KM_KEY = 29;
	public static final int INCLINE_ADD_KEY = 5;
	public static final int INCLINE_DEC_KEY = 4;

}
