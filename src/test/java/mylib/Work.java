package mylib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** The folder the workers run in (target/work, the tests' user.dir) and what the tests set up there. */
abstract class Work {
	static final File DIR = new File(System.getProperty("user.dir"));
	/**
	 * basedir must be set, since new File(null) throws NullPointerException.
	 */
	static final File BASE = new File(System.getProperty("basedir"));
	static final File TASKS = new File(BASE, "target/tasks");
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static final PrintStream OUT = System.out;
	/** The server stand-in's address, as the workers read it; not port 80, so that a post sent anywhere else fails. */
	static final String SERVER = System.getProperty("server");

	/** The server stand-in, when a test starts it. */
	Process server;

	/** A worker folder with no state of its own: no UID, no data/; the .service stand-ins beside it. */
	@BeforeEach
	void clean() throws IOException {
		// log() in an earlier test may have replaced System.out.
		System.setOut(OUT);
		delete(new File(DIR, "data"));
		delete(new File(DIR, "UID"));
		delete(TASKS);
		TASKS.mkdirs();
		for (String service : new String[] {"ffmpeg.torrent.service", "aria.torrent.service"})
			Files.copy(new File(BASE, "stubs/" + service).toPath(), new File(DIR, service).toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	@AfterEach
	void stop() throws InterruptedException {
		// server is null when the test did not start one.
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	/** A new Status worker, as Main makes it, with the static slots of an earlier one cleared. */
	static Status status() {
		// Status keeps UID and its slots in static fields, so without this a test would see the
		// slots of the one before it.
		Status.UID = null;
		Status.torrent = new Torrent[Status.SLOTS];
		return new Status();
	}

	/**
	 * Gives null when no slot holds the id. Every element is read, so none may be null.
	 */
	static Torrent slot(int kinopoisk_id) {
		for (Torrent torrent : Status.torrent)
			if (torrent.kinopoisk_id == kinopoisk_id)
				return torrent;
		return null;
	}

	/** A task in the Status worker's form. */
	static String task(int id, int file_id, String file_path, String hls) {
		// For example, task(7, 1, "movie/film.mp4", "360,240") gives
		// {"kinopoisk_id":7,"sound_id":1,"file_id":1,"file_path":"movie/film.mp4","hls":[360,240]}.
		return "{\"kinopoisk_id\":" + id + ",\"sound_id\":1,\"file_id\":" + file_id + ",\"file_path\":\"" + file_path
				+ "\",\"hls\":[" + hls + "]}";
	}

	/** The same task with the names the myfunctions worker keeps. */
	static String older(String task) {
		// "file_" matches both file_id and file_path, giving torrent_file_id and
		// torrent_file_path.
		return task.replace("kinopoisk_id", "kp_id").replace("file_", "torrent_file_");
	}

	/** A few seconds of video with sound, made once. */
	static synchronized File film() throws Exception {
		// The film is made only when target/film.mp4 is absent. synchronized keeps two callers
		// from running ffmpeg at once.
		File film = new File(BASE, "target/film.mp4");
		// ffmpeg must be on the PATH. It makes 2 seconds of 320x240 video at 25 fps with a sine
		// tone, and a nonzero exit fails the test.
		if (!film.exists() && new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=25:duration=2", "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264",
				"-c:a", "aac", "-shortest", film.getPath()).inheritIO().start().waitFor() != 0)
			fail("ffmpeg could not make the test film");
		return film;
	}

	/** The film as folder/film.mp4: a torrent's content on the server, or a downloaded task's file. */
	static void film(File folder) throws Exception {
		folder.mkdirs();
		Files.copy(film().toPath(), new File(folder, "film.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The server stand-in at SERVER, serving TASKS; ended by the caller. */
	static Process server() throws Exception {
		// SERVER must have the form host:port.
		String port = SERVER.split(":")[1];
		Process server = new ProcessBuilder(JAVA, new File(BASE, "stubs/Server.java").getPath(), TASKS.getPath(), port)
				.redirectErrorStream(true).redirectOutput(new File(BASE, "target/server.log")).start();
		// The wait ends when the port accepts a connection or the process has ended, and the check
		// below tells the two apart.
		until(() -> {
			try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
				return true;
			} catch (IOException e) {
				return !server.isAlive();
			}
		}, () -> {});
		if (!server.isAlive())
			fail("the server stand-in did not start: see target/server.log");
		return server;
	}

	/** Does step until done, a minute at most. */
	static void until(BooleanSupplier done, Runnable step) throws InterruptedException {
		// Polls every 500 ms for up to 60000 ms, about 120 rounds. Each round runs step before
		// checking done.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			step.run();
			if (done.getAsBoolean())
				return;
		}
		fail("not done in a minute");
	}

	/** Each size of the task in data/id encoded to HLS and marked complete. */
	static void assertEncoded(int id, String... sizes) throws IOException {
		for (String size : sizes) {
			assertTrue(file("data/" + id + "/hls/" + size + "_complete").exists());
			assertTrue(read(file("data/" + id + "/hls/" + size + "/index.m3u8")).contains("sequence0.ts"));
			assertTrue(file("data/" + id + "/hls/" + size + "/sequence0.ts").length() > 0);
		}
	}

	/** The server keeps the files of one size of task id as they are in data/id. */
	static void assertUploaded(int id, String size) throws IOException {
		for (String name : new String[] {"index.m3u8", "sequence0.ts"})
			assertEquals(read(file("data/" + id + "/hls/" + size + "/" + name)),
					read(new File(TASKS, "uploads/" + id + "/" + size + "/" + name)));
	}

	/** What the workers print from now on. */
	static ByteArrayOutputStream log() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer at once.
		System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
		return log;
	}

	static File file(String path) {
		return new File(DIR, path);
	}

	static void write(String path, String text) throws IOException {
		write(file(path), text);
	}

	static void write(File file, String text) throws IOException {
		// Parent folders are made first, and an existing file is replaced.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void delete(File file) throws IOException {
		if (file.exists())
			try (Stream<Path> walk = Files.walk(file.toPath())) {
				// Reverse order deletes children before their folder, so each folder is empty when
				// its turn comes. Failed deletes are ignored.
				walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
	}
}
