/*
 * Integration tests that run the myfunctions worker in the shared work folder prepared by Work.
 * Each test sets up the state the worker reads: task JSON in the kp_id / torrent_file_ naming that
 * Work.older produces, marker files such as loaded, SIZE_complete and hls_complete, and sometimes
 * a UID file or task files under Work.TASKS. It then calls status() and polls with Work.until for
 * a file or a captured log line. The uid helper reads the worker's private UID field, and Work.log
 * must be called before the worker is built so that the worker's output is captured.
 */
package mylib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The myfunctions worker, driven as Main drives it, against the server stand-in. */
class MyfunctionsIT extends Work {
	/**
	 * Reads the private UID field by reflection. If the field is renamed, getDeclaredField throws
	 * NoSuchFieldException and every test that uses this helper fails.
	 */
	private static String uid(myfunctions worker) throws Exception {
		Field uid = myfunctions.class.getDeclaredField("UID");
		uid.setAccessible(true);
		return (String) uid.get(worker);
	}

	/** Task id as the myfunctions worker keeps it in data/id, downloaded. */
	private static void loaded(int id, String hls) throws Exception {
		// The JSON plus an empty loaded marker is the state the tests treat as a finished
		// download, so no server is needed for it.
		Work.write("data/" + id + "/json", Work.older(Work.task(id, 1, "movie/film.mp4", hls)));
		Work.write("data/" + id + "/loaded", "");
	}

	@Test
	void aFirstLaunchTakesTasksAndDownloadsThem() throws Exception {
		// Tasks 51 and 52 are both offered by the server, each with its film under TASKS/ID/movie
		// to be downloaded.
		for (int id : new int[] {51, 52}) {
			Work.write(new File(Work.TASKS, id + ".json"), Work.task(id, 1, "movie/film.mp4", "240"));
			Work.film(new File(Work.TASKS, id + "/movie"));
		}
		server = Work.server();
		myfunctions worker = new myfunctions();
		worker.status();
		// The step is a no-op because one status() call is enough to start both downloads. The
		// condition is then polled every 500 ms for up to a minute.
		Work.until(() -> Work.file("data/51/loaded").exists() && Work.file("data/52/loaded").exists(), () -> {});
		// The worker keeps the task exactly as json.php hands it out, which the server rewrites to
		// the older names.
		assertEquals(Work.older(Work.task(51, 1, "movie/film.mp4", "240")), Work.read(Work.file("data/51/json")));
		assertEquals(Work.read(Work.file("UID")), uid(worker));
	}

	@Test
	void aColdStartReadsTheUidAndResumesTheTasks() throws Exception {
		Work.film(new File(Work.TASKS, "54/movie"));
		server = Work.server();
		// A UID is already present, so the worker must read it rather than make a new one.
		Work.write("UID", "0123abcd");
		loaded(53, "240");
		// Task 54 has JSON but no loaded marker, so it has to be downloaded again from
		// TASKS/54/movie.
		Work.write("data/54/json", Work.older(Work.task(54, 1, "movie/film.mp4", "240")));
		ByteArrayOutputStream log = Work.log();
		myfunctions worker = new myfunctions();
		worker.status();
		assertEquals("0123abcd", uid(worker));
		assertTrue(log.toString(StandardCharsets.UTF_8).contains("DATA:53 loaded"));
		Work.until(() -> Work.file("data/54/loaded").exists(), () -> {});
	}

	@Test
	void aDownloadedTaskIsEncodedToEverySize() throws Exception {
		loaded(55, "360,240");
		Work.film(Work.file("data/55/movie"));
		myfunctions worker = new myfunctions();
		// status() is the polling step, called every 500 ms until both sizes are done.
		Work.until(() -> Work.file("data/55/hls/hls_complete").exists(), worker::status);
		Work.assertEncoded(55, "360", "240");
	}

	@Test
	void anEncodedSizeIsUploadedOnce() throws Exception {
		loaded(56, "240");
		Work.write("data/56/hls/240/index.m3u8", "#EXTM3U\nsequence0.ts\n");
		// The 300 segments give the upload many files, and the status() call marked "while it
		// uploads" relies on the upload still running.
		for (int i = 0; i < 300; i++)
			Work.write("data/56/hls/240/sequence" + i + ".ts", "segment");
		Work.write("data/56/hls/240_complete", "");
		Work.write("data/56/hls/hls_complete", "");
		server = Work.server();
		ByteArrayOutputStream log = Work.log();
		myfunctions worker = new myfunctions();
		// The folder appears once the first file of size 240 reaches the server.
		Work.until(() -> new File(Work.TASKS, "uploads/56/240").exists(), worker::status);
		worker.status(); // while it uploads
		Work.until(() -> Work.file("data/56/hls/240_uploaded").exists(), () -> {});
		Work.assertUploaded(56, "240");
		// Splitting on the marker yields one more part than there are occurrences. For example, "a
		// CheckAndUpload b" splits into 2 parts, and 2 - 1 = 1.
		assertEquals(1, log.toString(StandardCharsets.UTF_8).split("CheckAndUpload").length - 1, "one upload at a time");
	}

	// the rule the jobs rest on

	@Test
	void aSizeThatFailsThreeTimesIsGivenUp() throws Exception {
		loaded(57, "240");
		// Text in place of the film makes every encoding attempt fail.
		Work.write("data/57/movie/film.mp4", "not a film");
		ByteArrayOutputStream log = Work.log();
		myfunctions worker = new myfunctions();
		Work.until(() -> log.toString(StandardCharsets.UTF_8).contains("ТРОЙНАЯ ОШИБКА"), worker::status);
		assertFalse(Work.file("data/57/hls/hls_complete").exists());
	}
}
