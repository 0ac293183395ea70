/*
 * Integration tests that drive the Status worker. Work.status() clears the static UID and torrent
 * slots before each construction. Each test lays out data/ID folders, marker files and server-side
 * task files, calls RUN() once or twice, then polls Status.torrent slots, marker files or
 * Status.uploadHLS.Process_Status. An empty slot shows kinopoisk_id -1. Status 2 is the value the
 * tests pair with a finished download.
 */
package mylib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The Status worker, driven as Main drives it, against the server stand-in. */
class StatusIT extends Work {
	@Test
	void anEmptySlotTakesANewTaskAndDownloadsIt() throws Exception {
		String task = Work.task(31, 1, "movie/film.mp4", "240");
		Work.write(new File(Work.TASKS, "31.json"), task);
		Work.film(new File(Work.TASKS, "31/movie"));
		server = Work.server();
		Status status = Work.status();
		// RUN is called twice before the wait, and the wait's step is a no-op, so the download
		// continues without further RUN calls.
		status.RUN();
		status.RUN();
		Work.until(() -> Status.torrent[0].status == 2, () -> {});
		assertEquals(task, Work.read(Work.file("data/31/json")));
		assertEquals(31, Status.torrent[0].kinopoisk_id);
		assertTrue(Work.file("data/31/loaded").exists());
		assertArrayEquals(Files.readAllBytes(Work.film().toPath()), Files.readAllBytes(Work.file("data/31/movie/film.mp4").toPath()));
		// Only task 31 exists, and the server records each task file it hands out, so a second
		// request returns none and slot 1 stays empty.
		assertEquals(-1, Status.torrent[1].kinopoisk_id, "a task is handed out once");
	}

	@Test
	void aKeptTorrentDownloadsOnlyTheChosenFile() throws Exception {
		Work.film(new File(Work.TASKS, "32/movie"));
		// The torrent's files are listed in path order, extra.bin before film.mp4. So file_id 2
		// selects film.mp4, and extra.bin at 300000 bytes spans more than one 256 KiB piece.
		Files.write(new File(Work.TASKS, "32/movie/extra.bin").toPath(), new byte[300000]);
		server = Work.server();
		Work.write("data/32/json", Work.task(32, 2, "movie/film.mp4", "240"));
		// The .torrent is saved into data/32 so the worker resumes from a kept torrent instead of
		// asking for a task.
		try (InputStream torrent = new URL("http://" + Work.SERVER + "/32.torrent").openStream()) {
			Files.copy(torrent, Work.file("data/32/32.torrent").toPath());
		}
		Work.status().RUN();
		Work.until(() -> Work.slot(32).status == 2, () -> {});
		assertTrue(Work.file("data/32/loaded").exists());
		assertArrayEquals(Files.readAllBytes(Work.film().toPath()), Files.readAllBytes(Work.file("data/32/movie/film.mp4").toPath()));
		assertFalse(Work.file("data/32/movie/extra.bin").exists());
	}

	@Test
	void aRestartResumesTheKeptTasks() throws Exception {
		Work.film(new File(Work.TASKS, "34/movie"));
		server = Work.server();
		Work.write("data/33/json", Work.task(33, 1, "movie/film.mp4", "240"));
		Work.write("data/33/loaded", "");
		Work.write("data/34/json", Work.task(34, 1, "movie/film.mp4", "240"));
		Work.status().RUN();
		// Task 33 already has its loaded marker, so its slot reaches status 2 within the first RUN
		// without waiting.
		assertEquals(2, Work.slot(33).status);
		Work.until(() -> Work.slot(34).status == 2, () -> {});
		assertTrue(Work.file("data/34/loaded").exists());
	}

	@Test
	void aDownloadedTaskIsEncodedToEverySize() throws Exception {
		// No server is started, since encoding works only from local files.
		Work.write("data/35/json", Work.task(35, 1, "movie/film.mp4", "360,240"));
		Work.write("data/35/loaded", "");
		Work.film(Work.file("data/35/movie"));
		Status status = Work.status();
		Work.until(() -> Work.file("data/35/hls/hls_complete").exists(), status::RUN);
		Work.assertEncoded(35, "360", "240");
	}

	/** Task 37 or 38 encoded to 360 and 240, as FFMPEG leaves it; sizes in uploaded are marked so. */
	private void encoded(int id, String... uploaded) throws Exception {
		Work.write("data/" + id + "/json", Work.task(id, 1, "movie/film.mp4", "360,240"));
		Work.write("data/" + id + "/loaded", "");
		for (String size : new String[] {"360", "240"}) {
			Work.write("data/" + id + "/hls/" + size + "/index.m3u8", "#EXTM3U\nsequence0.ts\n");
			Work.write("data/" + id + "/hls/" + size + "/sequence0.ts", "segment " + size);
			Work.write("data/" + id + "/hls/" + size + "_complete", "");
		}
		Work.write("data/" + id + "/hls/hls_complete", "");
		for (String size : uploaded)
			Work.write("data/" + id + "/hls/" + size + "_uploaded", "");
	}

	@Test
	void aFinishedSizeIsUploaded() throws Exception {
		encoded(37);
		server = Work.server();
		Status status = Work.status();
		status.RUN();
		status.RUN();
		Work.until(() -> Work.file("data/37/hls/360_uploaded").exists(), () -> {});
		Work.assertUploaded(37, "360");
		assertFalse(Work.file("data/37/hls/240_uploaded").exists(), "one size at a time");
	}

	@Test
	void anUploadedTaskIsDeletedAndItsSlotEmptied() throws Exception {
		encoded(38, "360");
		for (String name : new String[] {"index.m3u8", "sequence0.ts"})
			Work.write(new File(Work.TASKS, "uploads/38/360/" + name), "kept before");
		server = Work.server();
		Status status = Work.status();
		status.RUN();
		status.RUN();
		// The wait also requires the uploader to be idle, so the slot check does not race its last
		// step.
		Work.until(() -> !Work.file("data/38").exists() && !Status.uploadHLS.Process_Status, () -> {});
		// slot returns null when no slot holds id 38.
		assertNull(Work.slot(38));
	}

	// the rules the jobs rest on

	@Test
	void aFilePathOutsideItsFolderIsNotEncoded() throws Exception {
		// The path climbs out of the task folder.
		Work.write("data/36/json", Work.task(36, 1, "../../film.mp4", "240"));
		Work.write("data/36/loaded", "");
		// The film is placed in the work folder itself, so a climbing path could find a real file
		// there.
		Work.film(Work.DIR);
		Status status = Work.status();
		status.RUN();
		status.RUN();
		// A fixed pause is used instead of Work.until because the expected result is that nothing
		// appears.
		Thread.sleep(1000);
		assertFalse(Work.file("data/36/hls").exists());
	}

	@Test
	void aTaskWhoseIdIsNotANumberIsNotKept() throws Exception {
		// Quoting the id turns kinopoisk_id into the string "abc".
		Work.write(new File(Work.TASKS, "39.json"), Work.task(39, 1, "movie/film.mp4", "240").replace("39", "\"abc\""));
		server = Work.server();
		Status status = Work.status();
		status.RUN();
		status.RUN();
		assertEquals(0, Work.file("data").list().length);
		for (Torrent torrent : Status.torrent)
			assertEquals(-1, torrent.kinopoisk_id);
	}

	@Test
	void theDataStaysWhenTheServerHasNotGotEveryFile() throws Exception {
		// Unlike the deletion test, the server holds no files for size 360, so its check for that
		// size does not match and the data must stay.
		encoded(38, "360");
		server = Work.server();
		Status status = Work.status();
		status.RUN();
		status.RUN();
		Work.until(() -> Work.file("data/38/hls/240_uploaded").exists() && !Status.uploadHLS.Process_Status, () -> {});
		assertTrue(Work.file("data/38/json").exists());
		assertEquals(2, Work.slot(38).status);
	}
}
