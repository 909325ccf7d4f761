package myShell;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

/**
 * Writes what's going on to ../data/log.txt, relative to the working directory, one entry per
 * append. The file is kept across runs: each run is added at its end.
 */
public class LogWriter {

	private BufferedWriter logFile;

	public LogWriter(){
		try {
			// true means the file is appended to, never overwritten.
			logFile = new BufferedWriter(new FileWriter("../data/log.txt", true));
		}
		catch(Exception e) { e.printStackTrace(); }
		append("=========== "+new Date()+" ===========");
	}

	/** Write one entry, flushed at once so that a crash keeps what was logged before it. */
	public void append(String entry){
		try {
			logFile.write(entry);
			logFile.newLine();
			logFile.flush();
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	/** End the run and close the file. */
	public void finish(){
		append("=========== end of run ===========\n");
		try {
			logFile.close();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
}
