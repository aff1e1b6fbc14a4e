/*
 * Robolectric tests drive KeyEvent by appending text lines to a file under target, then check
 * which message codes it posts to a main-looper Handler. Every test starts with that file emptied,
 * and panel controls the timing between lines.
 */
package com.welsara.tapc.jni;

import static com.welsara.tapc.jni.KeyEvent.*;
import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyEventTest {
	Path dev = Paths.get("target/keyboard");
	List<Integer> keys = new ArrayList<>();
	/**
	 * Each posted message's what code is recorded, but only when the test idles the main looper.
	 */
	KeyEvent key = new KeyEvent(new Handler(Looper.getMainLooper(), m -> keys.add(m.what)), 20);

	@Before
	public void clear() throws Exception {
		// Emptying the file keeps a previous test's lines from being read again.
		Files.write(dev, new byte[0]);
	}

	/**
	 * hold is the sleep after each line, in milliseconds. The final 200 ms sleep gives the reader
	 * time before idling delivers queued messages.
	 */
	void panel(int hold, String... events) throws Exception {
		for (String e : events) {
			Files.write(dev, (e + "\n").getBytes(), APPEND);
			Thread.sleep(hold);
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void releasedKeysReachHandler() throws Exception {
		key.start();
		panel(50, "0x114", "0x214", "284", "540");
		assertEquals(List.of(START_KEY, STOP_KEY), keys);
		key.stop();
		Thread.sleep(200);
		key.start();
		panel(50, "0x11c", "0x21c");
		key.stop();
		assertEquals(List.of(START_KEY, STOP_KEY, STOP_KEY), keys);
	}

	@Test
	public void heldKeyRepeatsUnlessSafetyKeyOut() throws Exception {
		key.start();
		panel(600, "0x125", "0x225");
		// Holding 600 ms must yield more than two SPEED_ADD_KEY messages, showing repetition.
		assertTrue(Collections.frequency(keys, SPEED_ADD_KEY) > 2);
		keys.clear();
		key.setSafeKeyStatus(true);
		panel(600, "0x125", "0x225");
		key.stop();
		assertEquals(List.of(SPEED_ADD_KEY), keys);
	}

	@Test
	public void systemKeysReachInputDevice() throws Exception {
		Path in = Paths.get("target/uinput");
		// Deleting first ensures the lines read below come only from this test.
		Files.deleteIfExists(in);
		assertEquals(0, key.initCom());
		key.openUinput();
		key.backEvent();
		key.homeEvent();
		key.closeUinput();
		assertEquals(List.of("BACK", "HOME"), Files.readAllLines(in));
	}
}
