/*
 * Tests GeneratePmCarnetApp, which reads its directory from the CAPTURE_ACQ_FILES_DIR property.
 * Each .capture_app or .gekko_app file, including those in subdirectories, adds a PMEXEC line to
 * "Performance testing.seq" after a GETINFO header. Each such file also gets two part logs. A
 * second run must reproduce the same files.
 */
package fr.m2m.commandtest.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratePmCarnetAppTest {

	@AfterEach
	void clearProperty() {
		// Cleared so the directory does not carry over into other tests.
		System.clearProperty("CAPTURE_ACQ_FILES_DIR");
	}

	private static void run(Path directory) throws Exception {
		System.setProperty("CAPTURE_ACQ_FILES_DIR", directory.toString());
		GeneratePmCarnetApp.main(new String[0]);
	}

	@Test
	void writesTheCarnetAfreshOnEachRun(@TempDir Path directory) throws Exception {
		Files.createFile(directory.resolve("first.capture_app"));
		Files.createDirectory(directory.resolve("sub"));
		Files.createFile(directory.resolve("sub").resolve("second.gekko_app"));
		// Not a capture file, so it must add no line.
		Files.createFile(directory.resolve("notes.txt"));
		Path seq = directory.resolve("Performance testing.seq");
		Path part2 = directory.resolve("second_Part2.log");

		run(directory);
		List<String> lines = Files.readAllLines(seq);
		assertEquals(3, lines.size());
		assertEquals("GETINFO\t\"Get current version & platform\"", lines.get(0));
		assertEquals(List.of("PMEXEC\tfirst_Part1.log\tfirst_Part2.log\t50", "PMEXEC\tsecond_Part1.log\tsecond_Part2.log\t50"),
				lines.subList(1, 3).stream().sorted().toList());
		List<String> part = Files.readAllLines(part2);
		// The first line names the directory and base name with the part number; the second names
		// the acquisition file.
		assertEquals(List.of("Performance testing " + directory.getFileName() + " : second, part 2", "Acquisition file second"), part);
		assertEquals("Acquisition file first", Files.readAllLines(directory.resolve("first_Part1.log")).get(1));

		run(directory);
		// Equal contents after a rerun show the files are rewritten, not appended to.
		assertEquals(lines, Files.readAllLines(seq));
		assertEquals(part, Files.readAllLines(part2));
	}

	@Test
	void writesNothingWithoutCaptureFiles(@TempDir Path directory) throws Exception {
		Files.createFile(directory.resolve("notes.txt"));
		run(directory);
		// Without capture files, no sequence file is created at all.
		assertFalse(Files.exists(directory.resolve("Performance testing.seq")));
	}
}
