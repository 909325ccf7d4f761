/*
 * Runs a crowd-powered sort of media along several axes, one step per program run, choosing the
 * step from the first command-line argument. The `--new` and `--iteration` paths both go through
 * initialize, which reads the configuration, builds one SplitSort per axis from its stored state
 * and fills the shared static fields. generateJob then has the Comparator work out the comparisons
 * still needed and uploads them as a crowd job through the CrowdManager. useResults downloads that
 * job's answers, finishes the iteration and saves the state. save writes either per-axis
 * intermediate XML files or the final results, and in the final case it also sends the end
 * notification.
 */
package myShell;

import galriNex.CrowdManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dorveLin.MediaBase;
import dorveLin.MySQLbase;

import sorter.Comparator;
import sorter.SplitSort;

public class MainClass {
	/**
	 * Created first in main because every branch and the closing log.finish write to it.
	 */
	public static LogWriter log;
	/**
	 * Key/value settings from config.xml, filled by initialize or by the `--check` branches; later
	 * code assumes the keys it reads are present.
	 */
	public static Map<String, String> config;
	public static MySQLbase hitBdd;
	public static MediaBase mediaBdd;
	/**
	 * Holds only the state of the axis read last in initialize's loop; each SplitSort keeps its
	 * own array.
	 */
	public static List<Integer[]> allMedia;
	public static CrowdManager theBoss;
	public static Interpreter inter;
	/**
	 * Built by initialize in both branches, so comp.display in the `--iteration` path has an
	 * object even when every sort was already over.
	 */
	public static Comparator comp;
	/**
	 * Reset to false by initialize and set to true if any axis's sorter is unfinished;
	 * generateJob, useResults and main read it only after initialize has run, so the unboxing in
	 * main never sees null.
	 */
	public static Boolean keepGoing;

	public static void main(String[] args) {
		log=new LogWriter();

		// test of arguments and call the appropriate functions
		if (args.length==0) {
			  displayHelp();
			}

		else if (args.length>0) {
			
			if(args[0].equals("--help")) {
				displayHelp();
			}
			else if(args[0].equals("--sql-file")) {
				sqlFile();
			}
				
			else if(args[0].equals("--new")) {
				// `--new` needs the database password as the second argument; with it missing,
				// only the help is shown.
				if (args.length<=1) displayHelp();
				else if (Interpreter.checkFile(log)) {
					if (MySQLbase.testConnection(log, args[1])) {
						generateJob(args[1]);
					}
					else {
						System.out.println("\nERROR : a problem was encountered. Check logs for more details.");
					}
				}
			}
			else if(args[0].equals("--iteration")) {
				
				// correct number of arguments
				if (args.length<=1) displayHelp();
				
				// files tested?
				else if (Interpreter.checkFile(log)){
					// connection to the database working?
					if (MySQLbase.testConnection(log, args[1])) {
						// After reading the last job's answers and saving state, generateJob runs
						// initialize again, so the next job is built from sorters rebuilt after
						// that save.
						useResults(args[1]);
						comp.display();
						if (keepGoing==true)generateJob(args[1]);
					}
					else {
						System.out.println("\nERROR : a problem was encountered. Check logs for more details.");
					}
				}
				// file tested?
				else {
					System.out.println("\nERROR : a problem was encountered. Check logs for more details.");
				}
			}
			else if(args[0].equals("--check")){
				if (args.length==1)displayHelp();
				
				else if(args[1].equals("config")) {
					if (Interpreter.checkFile(log))System.out.println("\nThe config.xml file contains all the information necessary.\n\n");
					else System.out.println("\nA problem was encountered (information missing).Check log for more information\n");
				}
				else if(args[1].equals("sql-db")){
					if (args.length<=2)displayHelp();
					else if (MySQLbase.testConnection(log, args[2])) System.out.println("connection with the database successfully created");
					else System.out.println("A problem was encountered while connecting with the database.Check log for more information\n");
				}
				else if(args[1].equals("newjob")){
					config = Interpreter.getConfig();
					// Null database and media base are passed because this check only calls
					// createNewJob.
					CrowdManager test=new CrowdManager(Integer.parseInt(config.get("cfJobNumber")),config.get("cfKey"),config.get("antechamberUrl"),null,null, Interpreter.getFields("CSVfield"));
					System.out.println(" new job identifier : "+test.createNewJob());
				}
				else if(args[1].equals("final-email")){
					config = Interpreter.getConfig();
					// Fixed sample results document, sent so that the notification path and its
					// attachment can be checked without a real sort.
					String results="<?xml version='1.0' encoding='UTF-8'?>\n<results>\n  <media id='99'>\n    <timecode>99</timecode>\n    <name>truc99.ogg</name>\n    <axe1>-0.8181818181818181</axe1>\n  </media>\n</results>";
					CrowdManager.thisIsTheEnd(config.get("antechamberUrl")+"main.php",results);
					System.out.println("Signal sent at "+config.get("antechamberUrl")+"main.php\n");
				}
				else displayHelp();
			}
			else{displayHelp();}
		}
		
		// finishing program
		log.finish();
		System.out.println();
	}
	
	
	// save the current state of the sorting and generate the final output for the sort if finished
	public static void save(Boolean finished){

		// Final branch: prints each axis's result array, collects the arrays by axis, writes them
		// to results.xml and sends the same XML text to the antechamber's main.php.
		if(finished){
			//xml storage of the results
			String results;
			Integer[] res;
			Map<String,Integer[]> xmlParameters= new Hashtable<String,Integer[]>();
			
			// get results for each axe
			System.out.println("This is for '../data/CM-stub/stub.py check' if you where testing CPS:"); 
			System.out.print("{ ");
			Iterator<String> axisIterator = (comp.getSplitSorts()).keySet().iterator();
			while(axisIterator.hasNext()) {
				String axis=axisIterator.next();
				res=comp.getSplitSorts().get(axis).getFinalResult();
				System.out.print(" '"+axis+"' : [");
				// Each element is followed by a comma, so an axis with result {3,1,2} prints as
				// `'axis' : [3, 1, 2, ]`.
				for(int i=0; i<res.length; i++) System.out.print(res[i]+", ");
				System.out.print("] ,  ");
				xmlParameters.put(axis,res);
			}
			System.out.print("}\n\n");
			//write in xml file
			results=inter.generateFinalXML("../results.xml",xmlParameters);
			log.append("[DONE] writing results in results.xml");
			//send notification via antechamber
			CrowdManager.thisIsTheEnd(config.get("antechamberUrl")+"main.php",results);
			log.append("[DONE] sending end notification e-mail.");
			//finishing program
			System.out.println("\n\nThis splitsort is finished! You can now get the results in the data/results.xml file.");
		}
		else {
			//xml storage of the state for future iteration
			for(String axis : comp.getSplitSorts().keySet()) {
			log.append("[DONE] writing temporary state in "+axis+".xml");
			// Intermediate branch: writes one file per axis, named after the axis, holding that
			// axis's entry from the comparator's current state.
			inter.generateIntermediaryXMLs("../data/previously/"+axis+".xml", comp.getCurrentState().get(axis));
			}
		}
	}
	
	
	
	// get configurations and creating basics objects
	public static void initialize(String dbPasswd) {
		//get data from the config.xml file
		config=Interpreter.getConfig();
		log.append("[DONE] reading configuration file");
		mediaBdd=new MediaBase(config.get("mediaPath"));
		log.append("[DONE] reading media to be sorted");
		inter=new Interpreter(mediaBdd);
		log.append("[DONE] initialisation of the Interpreter");
		// Parsed with Integer.parseInt, so a missing or non-numeric "drop" setting throws here; as
		// the log line says, sub-arrays smaller than this are no longer split.
		Integer drop=(Integer.parseInt(config.get("drop")));
		log.append("[DONE] array to be sorted created\n   Note : the sort will stop for arrays having a smaller than "+drop+" size");
		
		// create a SplitSort object for each axe
		Map<String, SplitSort> splitsortMap=new HashMap<String, SplitSort>();
		List<String> axes=Interpreter.getAxes();
		keepGoing=false;
		for(String axis: axes) {
			// read xml corresponding to this axis
			allMedia=inter.getCurrentState(log,axis);
			
			//initialize sort
			SplitSort sorter = new SplitSort(allMedia,drop);
			splitsortMap.put(axis, sorter); 
			// A single unfinished axis is enough to keep the whole run going.
			if(sorter.notFinished()) keepGoing=true;
		}
		
		//if at least one sort is not over yet
		if(keepGoing){
			// The database connection, Comparator and CrowdManager are only created when work
			// remains; the JDBC URL always points at localhost:3306 with the database name taken
			// from the configuration.
			hitBdd=new MySQLbase("jdbc:mysql://localhost:3306/"+(config.get("sqlBase")),config.get("sqlUser"),dbPasswd, Interpreter.getFields("SQLfield"), Interpreter.getFields("SQLtype"));
			log.append("[DONE] connexion to mySQL database");
			
			comp=new Comparator(splitsortMap, hitBdd);
			log.append("[DONE] initialisation of the comparator");
			
			theBoss=new CrowdManager(Integer.parseInt(config.get("cfJobNumber")),config.get("cfKey"),config.get("antechamberUrl"),hitBdd,mediaBdd, Interpreter.getFields("CSVfield"));
			log.append("[DONE] initialisation of the CrowdManager");
		}
		// if all sorts are over
		else {
			// With every sort finished, no database is needed: the Comparator is built from the
			// sorters alone and the final results are saved at once.
			comp=new Comparator(splitsortMap);
			log.append("[DONE] initialisation of the comparator.\n   Note: No connexion to the My SQL database created.");
			
			save(true);
		}
	}
	
	
	// generate Jobs if necessary (based on xml files in ../data/previously)
	public static void generateJob(String dbPasswd) {
		log.append("\n___________ generating Jobs  ___________");
		initialize(dbPasswd);
		// generate HIT and upload it only if all sort are not over yet
		if (keepGoing){
			// sort each arrays for each axe until all comparisons necessary for the splitsort are known ( but not compared on CrowdFlower)
			comp.sortIteration();
			log.append("[DONE] first step of the quicksort");
	
			// Fills the CrowdManager's greater, smaller and axes lists; the size of the greater
			// list is then used as the number of new comparisons.
			comp.demandNewComparisons(theBoss.getGreater(), theBoss.getSmaller(), theBoss.getAxes());
			log.append("[DONE] asking for new comparisons\n   Note : "+(theBoss.getGreater().size())+" new comparisons required");
			// upload it if new comparisons are needed
			if(theBoss.getGreater().size()>=1) {
				// The id is stored through setLastJob so that a later `--iteration` run can fetch
				// this job's results with getLastJob.
				Integer jobId = theBoss.createNewJob(); // create new job
				Interpreter.setLastJob(jobId);
				log.append("[DONE] creating a new job at CrowdFlower (id="+(jobId)+")");	
				theBoss.uploadHIT(jobId); // add all units necessary for this job
				log.append("[DONE] uploading HIT\n   ... Now waiting for HIT results.");
			}
			//start next iteration if results are already known
			else {
				log.append("   Note : all comparisons are already known : no HIT");
				// With nothing to ask the crowd, the iteration is closed and its state saved, and
				// generateJob calls itself, reinitializing from that state. This repeats until a
				// job is uploaded or keepGoing becomes false.
				comp.endIteration();
				save(false);
				generateJob(dbPasswd);
			}
		}
	}
	/**
	 * Consumes the results of the job recorded by the last generateJob; like it, initialize runs
	 * first and does nothing more when all sorts are over.
	 */
	public static void useResults(String dbPasswd) {
		log.append("\n___________ Using Results  ___________");
		initialize(dbPasswd);
		// launch a new iteration  only if all sort are not over yet
		if (keepGoing){
			// As in generateJob, the first sort step runs on the freshly loaded state before the
			// downloaded answers are added, and endIteration then completes the step.
			comp.sortIteration();
			// result download
			String path2results=theBoss.getHITresults(Interpreter.getLastJob());
		
			// read results, then add their content to the database
			theBoss.readHITresults(path2results);
			log.append("[DONE] reading HIT results");
			
			// final iteration
			comp.endIteration();
			log.append("[DONE] last step of the quicksort");
	
			//dump the database
			hitBdd.generateDump();
			log.append("[DONE] dump of the MySQL database");
				
			// save the current state of the sort
			save(false);
		}
	}

	/**
	 * Builds a SQL script that creates DBcps, grants the configured SQL user rights on it and
	 * creates a fixed `results` table. It also creates a `hit` table whose columns pair SQLfield
	 * and SQLtype entries by index. For fields [id, name] and types [INT, TEXT], the loop adds "id
	 * INT, " and the last line appends "name TEXT ) ;". An empty field list makes fields.size()-1
	 * equal -1 and the final get throws. The types list needs at least as many entries as the
	 * fields list.
	 */
	public static void sqlFile() {
		String user = Interpreter.getConfig().get("sqlUser");
		String fileContent = "CREATE DATABASE DBcps ;\n"
				+ "GRANT DELETE,DROP,SELECT,INSERT,LOCK TABLES,UPDATE,CREATE ON DBcps.* TO '"
				+ user + "'@'localhost' ;\n" + "USE DBcps ;\n"
				+ "CREATE TABLE results (axis VARCHAR(40), idMedia1 INT, idMedia2 INT, greater TINYINT,"
				+ " nameMedia1 VARCHAR(300), nameMedia2 VARCHAR(300) ) ;\n" + "CREATE TABLE hit (";
		
		List<String> fields = Interpreter.getFields("SQLfield");
		List<String> types = Interpreter.getFields("SQLtype");
		for (int i = 0; i < fields.size()-1; i++) {
			fileContent += fields.get(i) + " " + types.get(i) + ", ";
		}
		fileContent += fields.get(fields.size()-1) + " " + types.get(fields.size()-1) + " ) ;";
		
		try {
			// The second argument false makes each run overwrite the script; any failure is
			// printed and not rethrown.
			BufferedWriter sqlFile = new BufferedWriter(new FileWriter("../data/mysql/createCPStables.sql", false));
			sqlFile.write(fileContent);
			sqlFile.newLine();
			sqlFile.close();
			System.out.println("File created : data/mysql/createCPStables.sql");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Called for no arguments, unknown options and missing option values; it only prints.
	 */
	public static void displayHelp(){
		System.out.println("\n\n\n =========================== CROWD-POWERED-SORT =========================== ");
		System.out.println();
		System.out.println("Sorts media along specified axis and returns the results in a file (xml format).");
		System.out.println("A CrowdFlower (<http://crowdflower.com>) account is necessary.");
		System.out.println();
		System.out.println(" OPTIONS");
		System.out.println();
		System.out.println("\t--new 'DBpasswd'\tLaunches the splitsort of the media contained in the ");
		System.out.println("\t\t\t\tdata/media.txt file or in the data/media folder (this must be ");
		System.out.println("\t\t\t\tprecised in the config.xml file). 'DBpasswd' is the password of");
		System.out.println("\t\t\t\tthe database. In order for the sort to continue, you must use");
		System.out.println("\t\t\t\tthis program again, but with the '--iteration' option when you");
		System.out.println("\t\t\t\treceive an e-mail.");
		System.out.println();
		System.out.println("\t--iteration 'DBpasswd'\tWorks just like '--sort' but launches a unique ");
		System.out.println("\t\t\t\tsplitsort iteration. Results are stored as xml files");
		System.out.println("\t\t\t\tcorresponding to each axis in the '../data/tmp' folder.");
		System.out.println();
		System.out.println("\t--sql-file\tcreates a .sql file which, uploaded with the mysql root account,");
		System.out.println("\t\t\twill create the database DBcps and the tables necessary for CPS");
		System.out.println("\t\t\tto work, i.e 'hit' and 'results'.");
		System.out.println();
		System.out.println("\t--check=[OPTION]\tthis option can have several value :");
		System.out.println("\t\tconfig\t\tchecks the content of the config.xml file.");
		System.out.println("\t\tsql-db 'DBpasswd' checks the connection with the MySQL database.");
		System.out.println("\t\tnewjob\tattempts to create a new job by copying the one whose id");
		System.out.println("\t\t\t\tis specified in the config.xml file");
		System.out.println("\t\tfinal-email\tAsks the antechamber to send a final notification email");
		System.out.println("\t\t\t\tspotting the end of an imaginary splitsort. Fake results are");
		System.out.println("\t\t\t\tattached in order to check this as well.");
		System.out.println();
		System.out.println("\t--help displays this help and exit");
		System.out.println("\n\n\n");
	}
}
