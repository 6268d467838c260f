/*
 * Runs OdtReportWriter on a test written into a DataStore and on a site whose file is missing,
 * collecting the messages it posts to a main-looper handler. The success case opens the ODT as a
 * zip and checks its mimetype, the readings and site objects in content.xml, and the report title
 * in styles.xml. The failure case checks only the code of the last message.
 */
package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.soldarix.device.model.SiteObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OdtReportWriterTest {
	private Activity activity;
	private final List<Message> messages = new ArrayList<>();
	private Handler handler;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles each message once handleMessage
				// returns.
				messages.add(Message.obtain(msg));
			}
		};
	}

	/**
	 * Scans the zip for the named entry and returns its bytes as UTF-8 text, or null when no entry
	 * has that name.
	 */
	private static String entry(File zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				if (e.getName().equals(name)) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
					return out.toString("UTF-8");
				}
		}
		return null;
	}

	@Test
	public void theReportOfATestHoldsItsSiteObjectsAndReadings() throws Exception {
		DataStore store = new DataStore(activity, "TM25R", "00007");
		// TestRecordStoreTest.writeTest fills the store and returns the name of the test, which
		// also names the report file.
		String test = TestRecordStoreTest.writeTest(store);
		SiteObject site = new SiteObject();
		OdtReportWriter writer = new OdtReportWriter(activity, handler, store, site, store.loadReport(test, site));

		writer.saveReport();
		// Idling delivers the messages posted during saveReport.
		shadowOf(Looper.getMainLooper()).idle();

		Message last = messages.get(messages.size() - 1);
		// The last message has what 1 and carries the written File, which sits in the store's test
		// directory as the test name plus ".odt".
		assertEquals(1, last.what);
		File odt = (File) last.obj;
		assertEquals(new File(store.getTestDir(), test + ".odt"), odt);
		assertEquals("application/vnd.oasis.opendocument.text", entry(odt, "mimetype"));
		String content = entry(odt, "content.xml");
		assertTrue(content.contains("North yard"));
		assertTrue(content.contains("Ann"));
		assertTrue(content.contains("TOWER A"));
		assertTrue(content.contains("TOWER B"));
		assertTrue(content.contains("12.40"));
		// The reading "> 300" appears escaped in the XML.
		assertTrue(content.contains("&gt; 300"));
		// styles.xml carries the report title in upper case.
		assertTrue(entry(odt, "styles.xml").contains(activity.getString(com.soldarix.bluelogg.R.string.ground_tester_report).toUpperCase()));
	}

	@Test
	public void aFailedReportClosesTheProgress() {
		DataStore store = new DataStore(activity, "TM25R", "00007");
		SiteObject site = new SiteObject();
		// The site points at a file that does not exist and no readings are given, so saving fails
		// and the last message has what 2.
		site.setFile(new File(activity.getCacheDir(), "missing"));
		new OdtReportWriter(activity, handler, store, site, new ArrayList<>()).saveReport();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, messages.get(messages.size() - 1).what);
	}
}
