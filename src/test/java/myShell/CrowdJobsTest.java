/*
 * Drives the whole program against the HTTP server in stubs/, which is started once for the class
 * and stopped after it, with fresh data before each test. The server's console goes to stub.log,
 * which the e-mail test reads and the start-up failure quotes. The whole-sort test also uses MySQL
 * directly: it clears two tables, runs a sort to its end, and checks the output XML and the stored
 * labels against each media's miscData scores.
 */
package myShell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The crowd jobs against the stand-in of stubs/, started on port 8089; surefire points the JVM's
 * proxy at it, so the API's host reaches it as well.
 */
public class CrowdJobsTest {
	private static Process stub;
	private static Path stubOutput = Paths.get("stub.log");

	@BeforeClass
	public static void startStub() throws Exception {
		// Runs the server's single source file with this JVM's own launcher; redirecting to a file
		// truncates stub.log, so it holds only this class's run.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../../stubs/CrowdFlowerStub.java", "8089")
				.redirectErrorStream(true).redirectOutput(stubOutput.toFile()).start();
		// Up to 100 tries, 200 ms apart, which is about 20 seconds; the first connection that
		// succeeds proves the server listens, and try-with-resources closes it at once.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", 8089)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("the stand-in did not start: " + Files.readString(stubOutput));
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void setUp() throws Exception {
		MainClassTest.freshData();
	}

	@Test
	public void checkNewjobCreatesAJob() {
		String printed = MainClassTest.run("--check", "newjob");
		// (?s) lets .* cross line breaks; if the phrase is missing, replaceAll leaves the whole
		// output and parseInt throws.
		Integer id = Integer.parseInt(printed.replaceAll("(?s).*new job identifier : (\\d+).*", "$1"));
		assertTrue(id > 0);
	}

	@Test
	public void checkFinalEmailReachesTheAntechamber() throws Exception {
		MainClassTest.run("--check", "final-email");
		String received = Files.readString(stubOutput);
		assertTrue(received, received.contains("signal: sort_finished") && received.contains("<name>truc99.ogg</name>"));
	}

	@Test
	public void wholeSortOrdersTheMediaByTheirScores() throws Exception {
		// Emptying hit and results first means every row checked below comes from this sort.
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/DBcps", "cps", "secret")) {
			db.createStatement().executeUpdate("DELETE FROM hit");
			db.createStatement().executeUpdate("DELETE FROM results");

			MainClassTest.run("--new", "secret");
			Integer job = Interpreter.getLastJob();
			assertEquals(11, Files.readAllLines(Paths.get("../data/HITdata/" + job + ".csv")).size());
			// At most ten --iteration runs; if results.xml never appears, parsing it below fails.
			for (int round = 0; round < 10 && !new File("../results.xml").exists(); round++)
				MainClassTest.run("--iteration", "secret");

			// scores of each media on each axis, from miscData
			Map<String, Map<String, Double>> scores = new HashMap<String, Map<String, Double>>();
			Map<String, Map<String, Double>> coordinates = new HashMap<String, Map<String, Double>>();
			for (Object child : new SAXBuilder().build(new File("../results.xml")).getRootElement().getChildren()) {
				Element media = (Element) child;
				String id = media.getAttributeValue("id");
				for (String axisScore : media.getChildText("miscData").split(" ")) {
					String axis = axisScore.split("=")[0];
					scores.computeIfAbsent(axis, a -> new HashMap<String, Double>()).put(id, Double.parseDouble(axisScore.split("=")[1]));
					coordinates.computeIfAbsent(axis, a -> new HashMap<String, Double>()).put(id, Double.parseDouble(media.getChildText(axis)));
				}
			}
			assertEquals(2, scores.size());
			for (String axis : scores.keySet()) {
				List<String> byScore = new ArrayList<String>(scores.get(axis).keySet());
				List<String> byCoordinate = new ArrayList<String>(byScore);
				// Both lists start in the same order and List.sort is stable, so media tied on
				// both keys cannot cause a mismatch.
				byScore.sort((a, b) -> scores.get(axis).get(a).compareTo(scores.get(axis).get(b)));
				byCoordinate.sort((a, b) -> coordinates.get(axis).get(a).compareTo(coordinates.get(axis).get(b)));
				assertEquals(axis, byScore, byCoordinate);
			}

			ResultSet labelled = db.createStatement().executeQuery("SELECT axis, idMedia1, idMedia2, greater FROM results");
			int rows = 0;
			for (; labelled.next(); rows++) {
				Map<String, Double> axisScores = scores.get(labelled.getString(1));
				// Equal scores count as not higher, so they expect 2.
				boolean firstHigher = axisScores.get(labelled.getString(2)) > axisScores.get(labelled.getString(3));
				assertEquals(firstHigher ? 1 : 2, labelled.getInt(4));
			}
			assertTrue(rows >= 3 * 5 * 2);

			// a new sort whose comparisons are all known finishes with no job
			Integer lastJob = Interpreter.getLastJob();
			// Removing the output and both per-axis files under previously/, while keeping the
			// results table, makes the second --new start over with every comparison already
			// stored; an unchanged last job means none was created.
			for (String state : new String[] {"../results.xml", "../data/previously/energy.xml", "../data/previously/tempo.xml"})
				Files.delete(Paths.get(state));
			MainClassTest.run("--new", "secret");
			assertTrue(new File("../results.xml").exists());
			assertEquals(lastJob, Interpreter.getLastJob());
		}
	}
}
