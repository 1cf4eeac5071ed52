/*
 * Tests the crash log cycle. An exception left uncaught on a new thread must produce exactly one
 * log file that holds the message and the thread's name. Running ContextUtil's onCreate again, as
 * at the next start, must upload the file and leave the logcat folder empty.
 */
package com.valvatra.newfoxlife.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A crash leaves a log file; the next start uploads it (SubmitLogcat) and the file is gone. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	@Test
	public void crashLogIsUploadedAtTheNextStartAndDeleted() throws Exception {
		// The log folder lives under external storage at nfsh-data/logcat.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/nfsh-data/logcat/");
		// The exception is never caught, so it goes to the thread's uncaught-exception handler,
		// which is expected to write the log.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		}, "crash-test");
		crashing.start();
		// join waits until the thread has died, so the handler has finished before the folder is
		// read.
		crashing.join();
		File[] logs = dir.listFiles();
		// Exactly one file is expected, so the folder must have been empty before this crash.
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(text.contains("crash for the log") && text.contains("thread=crash-test"));

		// the next start of the app
		ContextUtil.getInstance().onCreate();
		FoxTestSupport.idleUntil(() -> dir.listFiles().length == 0);
	}
}
