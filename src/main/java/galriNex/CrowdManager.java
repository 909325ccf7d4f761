package galriNex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dorveLin.MediaBase;
import dorveLin.MySQLbase;

/**
 * This class is responsible of the communication between COSS and CrowdFlower, the crowdsourcing platform used to gather pairwise judgments on data items
 * @see Refiner
 */
public class CrowdManager {
	/**
	 * judged data items (Oi) of all collected judgments
	 * @see #comparisonsNumber
	 */
	private List<Integer>  greater, smaller;
	/**
	 * name of axes where one shall compare the data items as value for each pairwise judgement
	 * @see #comparisonsNumber
	 */
	private List<String> axes;
	/**
	 * total number of comparisons uploaded
	 */
	private Integer comparisonsNumber=0;

	/**
	 * API key delivered by CrowdFlower's website. 
	 * @see #originalJobId
	 */
	private String cfKey;
	/**
	 * CrowdFlower job that is copied each time a new job is created.
	 * @see #createNewJob()
	 */
	private Integer originalJobId;
	
	/**
	 * Base URL where the collected judgments are retrieved from.
	 */
	private String resultsUrl;
	
	/**
	 * Refines the data gathered via crowdsourcing service into a ready-to-use list. 
	 * @see Refiner
	 */
	private Refiner refiner;
	
	/**
	 * Link to SQL database
	 */
	private MySQLbase dbSQL;
	/**
	 * Link to 'directory' database containing data items
	 */
	private MediaBase dbMedia;
	
	/**
	 * Starts with empty, parallel lists. Callers fill them through the getters, which return these
	 * same lists, and must keep index i aligned across greater, smaller and axes, because
	 * uploadHIT reads all three at each index.
	 */
	public CrowdManager(Integer firstJobId, String key, String resultsUrl, MySQLbase baseSQL, MediaBase baseDIR, List<String> fieldsHardData){
		this.resultsUrl = resultsUrl;
		greater = new ArrayList<Integer>();
		smaller = new ArrayList<Integer>();
		axes = new ArrayList<String>();
		originalJobId = firstJobId;
		cfKey = key;
		dbSQL = baseSQL;
		dbMedia = baseDIR;
		refiner = new Refiner(fieldsHardData);
	}
	
	/**
	 * Connects to CrowdFlower platform and creates a new cloned job.
	 * @return The new job's id.
	 * @see #originalJobId
	 */
	public Integer createNewJob(){
		Integer id=0;
		String postUrl = "http://api.crowdflower.com/v1/jobs/"+ originalJobId + "/copy.json?key="+cfKey;
		try{
			// Creates the connection with URL
			URL url = new URL(postUrl);
			// open connexion to some url (web page)
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// And I enable output
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.connect();

			//create an input stream to receive data (result of POST request)
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line,idString="";
			while ((line = rd.readLine()) != null) {
				if(line.contains("\"id\"")){
					// The +5 skips the four characters of "id" with its quotes plus the colon, and
					// the value runs up to the next comma, e.g. "id":1234, gives 1234.
					for(int i=line.lastIndexOf("\"id\"")+5;i<line.length()&&line.charAt(i)!=',';i++){
						idString += line.charAt(i);
					}
				}
			}
			// If no "id" key was found, parsing the empty string throws; the exception is caught
			// and 0 is returned, so 0 means no job was created.
			id = Integer.parseInt(idString);
			rd.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Uploads a set of items to judge in csv file format
	 * @param jobId
	 */
	public void uploadHIT(Integer jobId){
		// This is counted before any I/O, so a batch still counts if writing or uploading it
		// throws.
		comparisonsNumber+=greater.size();
		String post = "";
		try {
			// Create file 
			BufferedWriter fichier = new BufferedWriter(new FileWriter("../data/HITdata/"+jobId+".csv"));
			// The names idMedia1, idMedia2 and axis are the column headers that Refiner looks for
			// when it reads results back.
			String line = "axis,idMedia1,idMedia2,urlMedia1,urlMedia2,miscData1,miscData2";
					
			fichier.write(line);
			fichier.newLine();
			// The request body is built alongside the file, so the upload sends exactly the rows
			// written locally.
			post += line;
			for(int i=0;i<greater.size();i++){
				// In each row the greater item is Media 1 and the smaller one is Media 2. miscData
				// is quoted so that commas inside it stay in one CSV field.
				line = axes.get(i)+","+greater.get(i)+","+smaller.get(i)+","+dbMedia.getMedia(greater.get(i))+","+dbMedia.getMedia(smaller.get(i))+
						",\""+dbMedia.getContent().get(greater.get(i)).get("miscData")+"\",\""+dbMedia.getContent().get(smaller.get(i)).get("miscData")+"\"";
				
				fichier.write(line);
				fichier.newLine();
				post += "\n"+line;
			}
			// Close the file
			fichier.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		// This is a separate try block, so the upload is still attempted when writing the local
		// copy failed.
		try{
			// Creates the connection with URL
			URL url = new URL("http://api.crowdflower.com/v1/jobs/"+jobId+"/upload.json?key="+cfKey);
			// open connexion to some url (web page)
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// I need an output to send the csv content
			conn.setDoOutput(true);
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Type","text/csv");
			// create an outputstream (-> request body)
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			osw.write(post);
			osw.flush();
			osw.close();
			// create an input stream to receive data (result of PUT request)
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				System.out.println(line);
			}
			rd.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Return the HIT results Path after successfully retrieving it.
	 * @param jobId The job's unique ID.
	 * @return The results' path to access CrowdFlower HIT results.
	 * @see #resultsUrl
	 */
	public String getHITresults(Integer jobId){
		try {
			// resultsUrl must end with a slash, e.g. base/ plus 42 gives base/csv/42.txt.
			String urlString = resultsUrl+"csv/"+jobId+".txt"; // get csv link
			System.out.println(urlString);
			URL url = new URL(urlString);
			System.out.println("Opening connection to " + urlString + "...");
			InputStream  is = url.openStream();
			System.out.flush();

			// The file goes into the directory that Refiner's CSV driver reads, named
			// results<jobId>.csv.
			FileOutputStream fos = new FileOutputStream("../data/HITresults/results"+jobId+".csv");
			int oneChar, count=0;
			while ((oneChar=is.read()) != -1)
			{
				fos.write(oneChar);
				count++;
			}
			is.close();
			fos.close();
			System.out.println("csv results file downloaded, "+count+" byte(s) copied");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the table name (the file name without .csv) that Refiner queries, even if the
		// download failed.
		return "results"+jobId;
	}
	
	/**
	 * Handles the results file: Stores the new judgments in SQL, processes them to determine the label (most likely judgement) and stores these labels in SQL
	 * @param path
	 */
	public void readHITresults(String path){
		//Reads the file
		refiner.csv2List(path);
		
		//Batch store the hard data
		List<String[]> entries = refiner.getData();
		// Raw rows are stored before labelling, because getanotherlabel replaces them with
		// four-column rows.
		dbSQL.insertHardDataInSQL(entries);
		
		//Computes one label per comparison
		refiner.getanotherlabel();
		
		//Batch store the labelled results
		entries = refiner.getData();
		// At this point each entry is axis, idMedia1, idMedia2, label.
		dbSQL.insertResultsInSQL(entries, dbMedia);
	}
	
	/**
	 * Final step in completed annotation campaign: dispatches completion signal
	 * @param antechamberUrl
	 * @param results
	 */
	public static void thisIsTheEnd(String antechamberUrl,String results){
		try{
			// Creates the connection with URL
			URL url = new URL(antechamberUrl);
			// open connexion to some url (web page)
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// I need an output to fill POST parameter 'signal'
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// create an outputstream (-> POST parameters)
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			// Form-encoded body: signal=sort_finished&payload=<results>.
			String data = URLEncoder.encode("signal","UTF-8") + "=" + URLEncoder.encode("sort_finished","UTF-8");
			data += "&" + URLEncoder.encode("payload","UTF-8") + "=" + URLEncoder.encode(results,"UTF-8");
			
			osw.write(data);
			osw.flush();
			osw.close();
			// create an input stream to receive data (result of POST request)
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				System.out.println(line);
			}
			rd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public List<Integer> getGreater() {
		return greater;
	}


	public List<Integer> getSmaller() {
		return smaller;
	}


	public List<String> getAxes() {
		return axes;
	}


	public Integer getComparisonsNumber() {
		return comparisonsNumber;
	}
}
