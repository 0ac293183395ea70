package mylib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** One instance, and the worker's identity. */
class StartIT extends Work {
	@Test
	void aNewWorkerEndsTheOlderOne() throws Exception {
		// Both constructors are tried in turn, and each must end an older MASTER_JAR.jar started
		// just before it.
		for (Supplier<Object> worker : new Supplier[] {Status::new, myfunctions::new}) {
			Process older = older();
			worker.get();
			assertTrue(older.waitFor(10, TimeUnit.SECONDS), "the older MASTER_JAR.jar still runs");
		}
	}

	/** MASTER_JAR.jar started as the README starts it, in a folder of its own, once jps shows it. */
	private Process older() throws Exception {
		// A folder of its own keeps what the older jar writes out of the tests' folder.
		File dir = new File(Work.BASE, "target/older");
		dir.mkdirs();
		Files.copy(new File(Work.BASE, "target/MASTER_JAR.jar").toPath(), new File(dir, "MASTER_JAR.jar").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Process older = new ProcessBuilder(Work.JAVA, "-Dserver=localhost:9", "-jar", "MASTER_JAR.jar").directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		Work.until(() -> {
			try {
				Process jps = new ProcessBuilder("jps", "-l").start();
				// jps -l prints "pid jar" lines, so the wait ends once this process shows under
				// the jar's name.
				return new String(jps.getInputStream().readAllBytes()).contains(older.pid() + " MASTER_JAR.jar");
			} catch (Exception e) {
				// If jps fails or has not yet answered, the process counts as not shown and the
				// wait goes on.
				return false;
			}
		}, () -> {});
		return older;
	}

	@Test
	void theFirstRunMakesTheUidAndALaterRunReadsIt() throws Exception {
		Work.status().RUN();
		assertTrue(Work.file("data").isDirectory());
		String uid = Status.UID;
		assertEquals(Work.read(Work.file("UID")), uid);
		Thread.sleep(1100); // a new UID would differ: it is made from the time in seconds
		Work.status().RUN();
		assertEquals(uid, Status.UID);
	}
}
