/*
 * Stand-in for the two servers that the program talks to and that can't be had here: the
 * CrowdFlower API and the antechamber web app. It is not a part of the program.
 *
 *   java stubs/CrowdFlowerStub.java [port]        (default 8089, the port of antechamberUrl)
 *
 * The API's fixed host reaches it through the JVM's proxy setting:
 *   java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8089 -jar cps.jar ...
 *
 * POST /v1/jobs/{id}/copy.json   a new job id, counting up
 * PUT  /v1/jobs/{id}/upload.json a simulated crowd judges every uploaded comparison: two careful
 *                                workers answer by the media's scores read from miscData
 *                                ("axis=score" pairs), a careless one always answers "Media 1"
 * GET  /csv/{id}.txt             the job's results, as the antechamber hands them on
 * POST /main.php                 prints the notification e-mail
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrowdFlowerStub {
	private static int lastJobId = 0;
	/** results file of each job that received comparisons, by job id */
	private static Map<String, String> results = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v1/jobs/", CrowdFlowerStub::jobs);
		server.createContext("/csv/", CrowdFlowerStub::csv);
		server.createContext("/main.php", CrowdFlowerStub::mainPhp);
		server.start();
		System.out.println("stand-in listening on localhost:" + port);
	}

	private static void jobs(HttpExchange exchange) throws java.io.IOException {
		String[] path = exchange.getRequestURI().getPath().split("/"); // "", v1, jobs, id, action
		if (path.length == 5 && path[4].equals("copy.json") && exchange.getRequestMethod().equals("POST")) {
			int id = ++lastJobId;
			System.out.println("job " + path[3] + " copied as job " + id);
			answer(exchange, 200, "{\"id\":" + id + ",\"title\":\"copy of job " + path[3] + "\"}");
		}
		else if (path.length == 5 && path[4].equals("upload.json") && exchange.getRequestMethod().equals("PUT")) {
			String[] rows = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
			StringBuilder csv = new StringBuilder("axis,idMedia1,idMedia2,_worker_id,which_media_ranks_higher_on_this_axis\n");
			for (int i = 1; i < rows.length; i++) { // the first row is the header
				List<String> cells = splitCsv(rows[i]);
				String axis = cells.get(0);
				boolean firstHigher = score(cells.get(5), axis) > score(cells.get(6), axis);
				String pair = axis + "," + cells.get(1) + "," + cells.get(2) + ",";
				csv.append(pair).append("careful1,").append(firstHigher ? "Media 1" : "Media 2").append("\n");
				csv.append(pair).append("careful2,").append(firstHigher ? "Media 1" : "Media 2").append("\n");
				csv.append(pair).append("careless,Media 1\n");
			}
			results.put(path[3], csv.toString());
			System.out.println("E-mail to the user: job " + path[3] + " is finished (" + (rows.length - 1)
					+ " comparisons judged). Run the program again with --iteration.");
			answer(exchange, 200, "{\"id\":" + path[3] + ",\"units\":" + (rows.length - 1) + "}");
		}
		else
			answer(exchange, 404, "{\"error\":\"unknown request\"}");
	}

	private static void csv(HttpExchange exchange) throws java.io.IOException {
		String name = exchange.getRequestURI().getPath().substring("/csv/".length());
		String id = name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
		if (results.containsKey(id))
			answer(exchange, 200, results.get(id));
		else
			answer(exchange, 404, "no results for job " + id);
	}

	private static void mainPhp(HttpExchange exchange) throws java.io.IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("E-mail to the user from the antechamber:");
		for (String parameter : body.split("&")) {
			String[] pair = parameter.split("=", 2);
			System.out.println(URLDecoder.decode(pair[0], StandardCharsets.UTF_8) + ": "
					+ (pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
		}
		answer(exchange, 200, "notification sent");
	}

	/** The score of the axis in a miscData text such as "energy=3 tempo=8". */
	private static double score(String miscData, String axis) {
		for (String entry : miscData.trim().split("\\s+"))
			if (entry.startsWith(axis + "="))
				return Double.parseDouble(entry.substring(axis.length() + 1));
		throw new IllegalArgumentException("no score for " + axis + " in '" + miscData + "'");
	}

	/** Cells of a CSV row; a quoted cell may hold commas. */
	private static List<String> splitCsv(String row) {
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (char c : row.toCharArray()) {
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted) {
				cells.add(cell.toString());
				cell.setLength(0);
			}
			else
				cell.append(c);
		}
		cells.add(cell.toString());
		return cells;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
