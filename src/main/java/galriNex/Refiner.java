package galriNex;

import dalleno.gal.scripts.DawidSkene;
import dalleno.gal.scripts.Labeling;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Turns a downloaded results file into one labelled row per judgment.
 */
public class Refiner {
	/**
	 * names of CSV columns
	 */
	private String[] columnsCSV;
	/**
	 * index of CSV columns with specific information
	 */
	private Integer columnAxis,columnMedia1,columnMedia2,columnWorkerId,columnAnswer;
	/**
	 * scores of pairwise comparisons: positive score means Oi > Oj, negative score that Oi < Oj 
	 */
	private Map<String,Integer> compScores;
	/**
	 * list of pairwise comparison results
	 */
	private List<String[]> data = new ArrayList<String[]>();
	
	/**
	 * Constructor
	 * @param fields Data fields such as workerId
	 */
	public Refiner(List<String> fields){
		getFields(fields);
	}
	
	/**
	 * Return the signature of a pair of data items under a given comparison axis
	 * @param axis
	 * @param idMedia1
	 * @param idMedia2
	 * @return the signature
	 */
	private String signature(String axis,String idMedia1,String idMedia2){
		// Item order matters: ("size","3","7") gives size__3__7, which is a different key from
		// size__7__3.
		return axis+"__"+idMedia1+"__"+idMedia2;
	}
	
	/**
	 * Initializes the order of the columns
	 * @param csvFields
	 */
	private void getFields(List<String> csvFields){
		// Its length sets how many columns csv2List reads, so the list must follow the file's
		// column order.
		columnsCSV = csvFields.toArray(new String[0]);
		Integer rank = 0;
		for(String field : csvFields){
			if(field.equals("idMedia1"))
				columnMedia1 = rank;
			else if(field.equals("idMedia2"))
				columnMedia2 = rank;
			else if(field.equals("_worker_id"))
				columnWorkerId = rank;
			else if(field.equals("axis"))
				columnAxis = rank;
			else if(field.length()>25) //the answer column is the one whose header is a long question
				columnAnswer = rank;
			rank++;
		}
	}
	
	/**
	 * Turns the csv data into a (string)list of data entries
	 * @param csvFile
	 */
	public void csv2List(String csvFile){
		// Each call replaces the previous file's rows rather than adding to them.
		data.clear();
		try
		{
			// Declaring Driver class
			Class.forName("org.relique.jdbc.csv.CsvDriver");

			// Creating a connection
			Connection conCSV = DriverManager.getConnection("jdbc:relique:csv:../data/HITresults/");

			// Creating Statement object
			Statement stmt = conCSV.createStatement();

			// Select all columns of the results file
			String queryCSV = "SELECT * FROM "+csvFile;

			ResultSet rs = stmt.executeQuery(queryCSV);
			while (rs.next())
			{
				List<String> request = new ArrayList<String>();
				// JDBC column indexes start at 1.
				for(int i=1;i<columnsCSV.length+1;i++){
					request.add(rs.getString(i));
				}
				data.add(request.toArray(new String[0]));
			}
			// closing DB Connection
			rs.close();
			stmt.close();
			conCSV.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Labels each comparison: by score sign for up to 10 judgments, with Dawid & Skene's algorithm otherwise
	 */
	public void getanotherlabel(){
		// This must run first, because it rebuilds compScores, which generateCorrectFile and the
		// vote below both read.
		String inputFile=generateInputFile();
		String correctFile=generateCorrectFile();
		// Tab-separated true/assigned/cost rows: a correct label costs 0 and a swapped one costs
		// 1.
		String costFile="1	1	0\n"
			       +  "2	2	0\n"
			       +  "1	2	1\n"
			       +  "2	1	1";
		Integer iterations = 10;
		HashMap<String, String> posterior_voting = new HashMap<String,String>(); 
		List<String[]> newData = new ArrayList<String[]>();
		
		// With 10 rows or fewer the label is the sign of the score. For example, two "Media 1"
		// answers and one other give +1, which is "1"; a tie of 0 gives "2".
		if(data.size()<=10){
			for(int i=0;i<data.size();i++){
				String[] dataLine = data.get(i);
				String sig = signature(dataLine[columnAxis],dataLine[columnMedia1],dataLine[columnMedia2]);
				if(compScores.get(sig)>0){
					posterior_voting.put(sig,"1");
				}
				else{
					posterior_voting.put(sig,"2");
				}
			}
		}
		else{
			try{
		   // use vector as parameter
			String[] lines_input = inputFile.split("\n");
		    Vector<Labeling> labelings = DawidSkene.loadLabels ( lines_input );   
		    
		    String[] lines_correct = correctFile.split("\n");
		    Vector<Labeling> correct = DawidSkene.loadLabels ( lines_correct );
		    
		    String[] lines_cost = costFile.split("\n");
		    Vector<Labeling> costs = DawidSkene.loadLabels ( lines_cost );
		    
		    DawidSkene ds = new DawidSkene(labelings,correct, costs);
	
			ds.estimate( iterations );
			ds.updateAnnotatorCosts();
			// If anything above throws, the map stays empty and every label becomes null.
			posterior_voting = ds.getMajorityVote();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		
		// There is one output row per judgment, so a pair judged by three workers yields three
		// identical rows.
		for(int i=0;i<data.size();i++){
			List<String> newEntry = new ArrayList<String>();
			String sigComparisonStudied = signature(data.get(i)[columnAxis],data.get(i)[columnMedia1],data.get(i)[columnMedia2]);
			newEntry.add(data.get(i)[columnAxis]);
			newEntry.add(data.get(i)[columnMedia1]);
			newEntry.add(data.get(i)[columnMedia2]);
			newEntry.add(posterior_voting.get(sigComparisonStudied));
			newData.add(newEntry.toArray(new String[0]));
		}
		data=newData;
	}
	/**
	 * Return the correct file for Dawid & Skene
	 * @return one line per judgment with the label given by the comparison score
	 */
	private String generateCorrectFile(){
		String correctFile="";
		
		try{
			for(int i=0;i<data.size();i++){
				String[] dataLine = data.get(i);
				String sig = signature(dataLine[columnAxis],dataLine[columnMedia1],dataLine[columnMedia2]);
				// This uses the same sign rule as the small-batch vote, with ties going to "2".
				String line = dataLine[columnWorkerId]+"	"+sig+"	";
				if(compScores.get(sig)>0){
					line+="1";
				}
				else{
					line+="2";
				}
				correctFile+=line+"\n";
			}
			
			return correctFile;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return correctFile;
	}
	
	/**
	 * Return the input file for Dawid & Skene
	 * @return one line per judgment with the worker's answer
	 */
	private String generateInputFile() {
		String inputFile="";
		// A new table on each call, so scores never carry over between files.
		compScores=new Hashtable<String,Integer>();
		
		try{
			for(int i=0;i<data.size();i++){
				String[] dataLine = data.get(i);
				String sig = signature(dataLine[columnAxis],dataLine[columnMedia1],dataLine[columnMedia2]);
				// Any answer other than exactly "Media 1" counts as a vote for Media 2.
				if(dataLine[columnAnswer].equals("Media 1")){
					if(compScores.containsKey(sig)){
						compScores.put(sig,compScores.get(sig)+1);
					}
					else{
						compScores.put(sig,1);
					}
				}
				else{
					if(compScores.containsKey(sig)){
						compScores.put(sig,compScores.get(sig)-1);
					}
					else{
						compScores.put(sig,-1);
					}
				}
				String line = dataLine[columnWorkerId]+"	"+sig+"	";
				if(dataLine[columnAnswer].equals("Media 1")){
					line+="1";
				}
				else{
					line+="2";
				}
				inputFile+=line+"\n";
			}
			
			return inputFile;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return inputFile;
	}

	/**
	 * Gets the processed data
	 * @return the data entries
	 */
	public List<String[]> getData() {
		return data;
	}

}
