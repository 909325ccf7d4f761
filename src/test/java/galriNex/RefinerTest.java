/*
 * Feeds hand-written judgment files through Refiner and checks the labelled rows that it returns.
 * The label helper writes the file under ../data/HITresults, then calls csv2List and
 * getanotherlabel in that order before reading getData. Each test starts from the data folder that
 * MainClassTest.freshData rebuilds.
 */
package galriNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import myShell.Interpreter;
import myShell.MainClassTest;

/** Labelling of a downloaded results file, as CrowdManager.readHITresults runs it. */
public class RefinerTest {
	private static final String HEADER = "axis,idMedia1,idMedia2,_worker_id,which_media_ranks_higher_on_this_axis\n";

	@Before
	public void setUp() throws IOException {
		MainClassTest.freshData();
	}

	private List<String[]> label(String name, String rows) throws IOException {
		// The HITresults folder exists because setUp's freshData recreates it, and writeString
		// replaces any file of the same name.
		Files.writeString(Paths.get("../data/HITresults/" + name + ".csv"), HEADER + rows);
		Refiner refiner = new Refiner(Interpreter.getFields("CSVfield"));
		refiner.csv2List(name);
		refiner.getanotherlabel();
		return refiner.getData();
	}

	@Test
	public void fewJudgmentsAreLabelledByTheScoreSign() throws IOException {
		List<String[]> data = label("results1",
				"energy,1,2,w1,Media 1\nenergy,1,2,w2,Media 1\nenergy,1,2,w3,Media 2\n"
				+ "tempo,3,4,w1,Media 1\ntempo,3,4,w2,Media 2\n"
				+ "tempo,5,6,w1,Media 2\n");
		// The test expects one output row per judgment line, and the pair 3,4, which has one vote
		// for each media, to come out as 2.
		assertEquals(6, data.size());
		assertArrayEquals(new String[] {"energy", "1", "2", "1"}, data.get(0));
		assertArrayEquals(new String[] {"tempo", "3", "4", "2"}, data.get(3));
		assertArrayEquals(new String[] {"tempo", "5", "6", "2"}, data.get(5));
	}

	@Test
	public void manyJudgmentsAreLabelledByDawidSkene() throws IOException {
		String[][] pairs = {{"energy", "1", "2", "Media 1"}, {"energy", "3", "2", "Media 2"}, {"tempo", "1", "4", "Media 2"}, {"tempo", "5", "1", "Media 1"}};
		String rows = "";
		for (String[] pair : pairs) {
			String cells = pair[0] + "," + pair[1] + "," + pair[2] + ",";
			rows += cells + "careful1," + pair[3] + "\n" + cells + "careful2," + pair[3] + "\n" + cells + "careless,Media 1\n";
		}
		List<String[]> data = label("results2", rows);
		assertEquals(12, data.size());
		for (int i = 0; i < data.size(); i++) {
			// Rows come in threes per pair, so i / 3 finds the pair; even the careless row must
			// carry the careful workers' answer.
			String[] pair = pairs[i / 3];
			assertArrayEquals(new String[] {pair[0], pair[1], pair[2], pair[3].equals("Media 1") ? "1" : "2"}, data.get(i));
		}
	}
}
