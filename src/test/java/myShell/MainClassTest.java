/*
 * Checks the command-line options by calling the program as a user would, through freshData and
 * run, which RefinerTest and CrowdJobsTest also use. freshData rebuilds ../data from the shipped
 * data/ before each test. run calls MainClass.main with the given arguments and returns what it
 * printed. The tests then inspect that text and the files the program writes under ../data.
 */
package myShell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the program as a user does, from target/work, on a copy of data/ in target/data; the
 * database is the one that .ci/run sets up (user cps, password secret).
 */
public class MainClassTest {

	/** A new copy of the shipped data/ in ../data, with no state from an earlier run. */
	public static void freshData() throws IOException {
		Path data = Paths.get("../data");
		if (Files.exists(data))
			try (Stream<Path> old = Files.walk(data)) {
				// Reverse order of the walk puts each file before its folder, so folders are empty
				// when deleted; log.txt and earlier job files go too, so nothing appended earlier
				// leaks into the next test.
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		for (String folder : new String[] {"mysql", "previously", "HITdata", "HITresults"})
			Files.createDirectories(data.resolve(folder));
		for (String file : new String[] {"config.xml", "media.xml", "mysql/dump.sh"})
			Files.copy(Paths.get("../../data", file), data.resolve(file), StandardCopyOption.COPY_ATTRIBUTES);
		// results.xml sits beside ../data rather than in it, so it is removed on its own.
		Files.deleteIfExists(Paths.get("../results.xml"));
	}

	/** What MainClass.main prints for these arguments. */
	public static String run(String... args) {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stream flushes automatically, and the finally block restores the console even when
		// main throws, so later output is not swallowed.
		System.setOut(new PrintStream(printed, true));
		try {
			MainClass.main(args);
		} finally {
			System.setOut(console);
		}
		return printed.toString();
	}

	@Before
	public void setUp() throws IOException {
		freshData();
	}

	@Test
	public void noOptionPrintsTheUsage() {
		assertTrue(run().contains("CROWD-POWERED-SORT"));
	}

	@Test
	public void sqlFileCreatesTheHitTableWithTheConfiguredFields() throws IOException {
		run("--sql-file");
		String sql = Files.readString(Paths.get("../data/mysql/createCPStables.sql"));
		assertTrue(sql, sql.contains("CREATE TABLE hit (axis VARCHAR(40), media1 INT, media2 INT, worker VARCHAR(40), greater VARCHAR(10) ) ;"));
	}

	@Test
	public void checkConfigFailsAndLogsAMissingConstant() throws IOException {
		assertTrue(run("--check", "config").contains("contains all the information necessary"));

		Path config = Paths.get("../data/config.xml");
		// Removing the cfKey element makes the config check fail; the error is then read from the
		// log file that the program appends to.
		Files.writeString(config, Files.readString(config).replaceAll("<cfKey>.*</cfKey>", ""));
		assertTrue(run("--check", "config").contains("A problem was encountered"));
		assertTrue(Files.readString(Paths.get("../data/log.txt")).contains("ERROR : cfKey NOT FOUND. Interrupting."));
	}

	@Test
	public void checkSqlDbReportsTheConnection() {
		assertTrue(run("--check", "sql-db", "secret").contains("connection with the database successfully created"));
		String wrong = run("--check", "sql-db", "wrong");
		assertFalse(wrong.contains("successfully"));
		assertTrue(wrong.contains("A problem was encountered while connecting with the database"));
	}
}
