package myShell;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dorveLin.MediaBase;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads settings from ../data/config.xml, relative to the working directory, and saves or restores
 * per-axis sort progress under ../data/previously/.
 */
public class Interpreter {

	/** The MediaBase is used to access to the characteristics of a media via its id. */
	private MediaBase mediaBase;

	/** The total number of media in the media base. */
	private Integer numberOfMedia;


	public Interpreter(MediaBase database){
		this.mediaBase = database;
		this.numberOfMedia = 0;
		// getAllMedia returns one block with every id, so this sum is the number of media.
		for(Integer[] array:this.mediaBase.getAllMedia())
			this.numberOfMedia += array.length;
	}

	/** Create a list of the constants defined in the config.xml file.
	 * They are listed in the plain text file in the section 'constants'.
	 * @return a Hashtable indexed by the names of the constants.
	 */
	public static Map<String, String> getConfig() {
		Map<String, String> conf = new Hashtable<String, String>();
		SAXBuilder sxb = new SAXBuilder();
		Document documentConfig = null;
		try {
			documentConfig = sxb.build (new File ("../data/config.xml"));
			Element rootConfig = documentConfig.getRootElement ();

			Element constants = rootConfig.getChild("constants");
			Iterator it = constants.getChildren().iterator();
			while (it.hasNext()){// As constants are fields, we browse each field of the constants element.
				Element current = (Element)it.next();
				// Each child of 'constants' becomes one entry, name to text; a repeated name keeps
				// the last value.
				conf.put(current.getName(), current.getValue());
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		// If the file cannot be read, the map holds whatever was read before the failure, possibly
		// nothing.
		return conf;
	}

	/** Create a list of the axis defined in the config.xml file.
	 * They are listed in the plain text file in the section 'axes'.
	 * @return the list of the axis.
	 */
	public static List<String> getAxes() {
		SAXBuilder sxb = new SAXBuilder();
		Document documentConfig = null;
		List<String> listAxes = new ArrayList<String>();
		try {
			documentConfig = sxb.build (new File ("../data/config.xml"));
			Element rootConfig = documentConfig.getRootElement ();

			Element axes = rootConfig.getChild("axes");
			// A missing section yields null; an unreadable file instead yields an empty list,
			// which checkFile accepts as 0 axes.
			if (axes != null){// the 'axes' section can be not defined
				Iterator it = axes.getChildren().iterator();
				while (it.hasNext()){// each axis
					Element current = (Element)it.next();
					listAxes.add(current.getValue());
				}
			}
			else
				listAxes = null;
		}
		catch(Exception e) { e.printStackTrace(); }
		return listAxes;
	}

	/** Create a list of the hard data defined in the config.xml file as fields.
	 * When we have new spreadsheets, we can be surprised to find different or missing expected fields.
	 * This is why we define fields to map the names of the items of interest.
	 * They are listed in the plain text file in the section 'hardDataFields'.
	 * @param fields : SQLfield to get the fields of the MySQL base
	 * 				   SQLtype to get the types of the fields of the MySQL base
	 *                 CSVfield to get the fields we are looking for in the spreadsheets
	 * @return the list of the items of interest.
	 */
	public static List<String> getFields(String fields) {
		List<String> listFields = new ArrayList<String>();
		// An unknown selector yields null instead of a list.
		if(! (fields.equals("SQLfield") || fields.equals("SQLtype") || fields.equals("CSVfield")) )
			listFields = null;
		else {
			SAXBuilder sxb = new SAXBuilder();
			Document documentConfig = null;
			try {
				documentConfig = sxb.build (new File ("../data/config.xml"));
				Element rootConfig = documentConfig.getRootElement ();
	
				Element HDfields = rootConfig.getChild("hardDataFields");
				Iterator it = HDfields.getChildren().iterator();
				while (it.hasNext()){// fields (i.e., different kind of fields
					Element current = (Element)it.next();
					String entry = current.getChild(fields).getValue();
					// Entries shorter than two characters are skipped, so if only one of SQLfield
					// and SQLtype is blank for a field, the two lists fall out of step; MySQLbase
					// pairs them by index.
					if (entry.length()>1)
						listFields.add(entry);
				}
			}
			catch(Exception e) { e.printStackTrace(); }
			
		}
		return listFields;
	}

	/** Check if everything is correctly set before continuing.
	 * All constants are correctly defined or not.
	 * @param log : print what's going on in a file.
	 * @return true if everything is defined or false otherwise.
	 */
	public static Boolean checkFile(LogWriter log){
		Map<String, String> configContent;
		List<String> axes;
		List<String> fields;
		// Every check runs even after a failure, so the log lists all missing items at once.
		Boolean fine = true;
		log.append("------- Checking config.xml");
		configContent = Interpreter.getConfig();
		String[] necessaryConstants = {"mediaPath", "sqlBase", "sqlUser", "antechamberUrl", "cfKey", "cfJobNumber"};
		for (String constant:necessaryConstants){
			if (configContent.keySet().contains(constant))
				log.append(constant + " constant found");
			else{
				log.append("ERROR : "+constant+" NOT FOUND. Interrupting.");
				fine = false;
			}
		}
		// we check the presence of the axes
		axes = Interpreter.getAxes();
		if (axes == null){
			fine = false;
			log.append("ERROR : no axis found. Interrupting.");
		}else
			log.append(axes.size()+" axes found.");
		// we check the field names
		fields = Interpreter.getFields("SQLfield");
		String[] necessaryFields = {"media1", "media2", "greater", "axis"};
		if (fields != null)
			for (String field : necessaryFields){
				if (fields.contains(field))
					log.append(field+" found in the hardDataFields section");
				else{
					log.append("ERROR : "+field+" NOT FOUND in the hardDataFields section. Interrupting.");
					fine = false;
				}
			}
		else
			log.append("ERROR : no 'hardDataFields' section in the config.xml. Interrupting.");
		log.append("------- END check config.xml\n");
		return fine;
	}

	/**
	 * When a job must be stopped, we need to keep its id to block it or to continue it with an other slice of comparisons.
	 * @return the id of the now job, 0 by default.
	 */
	public static Integer getLastJob(){
		Integer id = 0;
		InputStream ips;
		try {
			ips = new FileInputStream ("../data/previously/lastJob");
			InputStreamReader ipsr = new InputStreamReader(ips);
			BufferedReader br = new BufferedReader(ipsr);
			// Only the first line is read; a missing file or non-numeric text leaves the default
			// 0.
			id = Integer.parseInt(br.readLine());
			br.close();
		}
		catch(Exception e) { e.printStackTrace(); }
		return id;
	}
	
	/**
	 * Every time that a job is created, it us immediately recorded in this plain text file.
	 * When this job ends, its id must be removed to prevent from wrong handling.
	 */
	public static void setLastJob(Integer id){
		
		try {
			// false means the file is overwritten, so it only ever holds the latest id.
			FileWriter fw = new FileWriter("../data/previously/lastJob", false);
			BufferedWriter output = new BufferedWriter(fw);
			output.write(id.toString());
			output.flush();
			output.close();
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	/** In order to see where we stopped the last time, we need to parse the former results or begin at the beginning.
	 * @param axis : the axis compared
	 * @return the array of the media to compare even in case of continuation.
	 */
	private List<Integer[]> parsePrevious(String axis){
		List<Integer[]> result = new ArrayList<Integer[]>();
		Document documentPrevious = null;
		SAXBuilder sxb = new SAXBuilder();
		try {
			// Reads the layout written by generateIntermediaryXMLs: each child of the root is one
			// array and its children are ids, in order. A parse failure returns the arrays read so
			// far.
			documentPrevious = sxb.build (new File ("../data/previously/"+axis+".xml"));
			Element rootPrevious = documentPrevious.getRootElement ();
	
			Iterator it = rootPrevious.getChildren().iterator();
			while (it.hasNext()){//arrays
				Element array = (Element)it.next();
				List<Integer> arrayContent = new ArrayList<Integer>();
				Iterator jt = array.getChildren().iterator();
				while (jt.hasNext()){//ids in the array
					Element entry = (Element)jt.next();
					arrayContent.add(Integer.parseInt(entry.getValue()));
				}
				result.add(arrayContent.toArray(new Integer[0]));
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return result;
	}
	
	
	/**
	 * We analyse the 'previously' directory to know if we began this kind of sort.
	 * If it is the case, the results are parsed, if not all the media of the media base are given.
	 * @return the arrays of media to compare.
	 */
	public List<Integer[]> getCurrentState(LogWriter log, String axis){
		File previouslyInCPS = new File("../data/previously/");
		//Charger l'état de sauvegarde :
			//derniers médias en cours de comparaison et résultats antérieurs si besoin
			//parcourir le XML pour récupérer les comparaisons dans l'ordre
		// s'il n'existe pas, lire la liste des médias à trier
		Integer count = 0;
		// count reaches the listing length only when no file is named axis+".xml". Example:
		// listing {a.xml, b.xml} with axis "c" gives count 2, a fresh start.
		for (String file : previouslyInCPS.list()){
			if (file.equals(axis+".xml"))
				break;
			else
				count++;
		}
		List<Integer[]> lst;
		if (count == previouslyInCPS.list().length){
			lst = this.mediaBase.getAllMedia();
			log.append("[DONE] Reading media to sort.\n   ... Note: no previous results found for "+axis+": starting from the beginning.");
		}
		else{
			// Read previous results to deduce where we stopped our work.
			lst = this.parsePrevious(axis);
			log.append("[DONE] Reading media to sort.\n   ... Note: previous results found for "+axis+": starting where we left.");
		}
		return lst;
	}

	/**
	 * Create an intermediary state of the results as listing which media need to be compared.
	 * @param xmlFile : the path to save the file (created firstly if it had not been loaded from existing results)
	 * @param content : the media to compare
	 */
	public void generateIntermediaryXMLs(String xmlFile, List<Integer[]> content){
		// Layout: a 'results' root, one 'array' element per block, each holding one 'id' element
		// per media, in block order.
		Element rootResults = new Element ("results");
		Document documentResults = new Document (rootResults);
		for(Integer[] array:content){ // list of arrays
			Element arrayElement = new Element("array");
			for (Integer mediaID : array){
				Element identifier;
				identifier = new Element("id"); identifier.setText(String.valueOf(mediaID)); 
				arrayElement.addContent(identifier);
			}
			rootResults.addContent(arrayElement);
		}
		
		try (FileOutputStream file = new FileOutputStream(xmlFile)) {
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			sortie.output(documentResults, file);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/** Map a rank in [0, numberOfMedia-1] onto a coordinate in [-1, 1]. */
	private Double rank2value(Integer rank){
		// Rank 0 gives -1 and numberOfMedia-1 gives 1; with 5 media, rank 2 gives 2.0*2/4-1 = 0
		// and rank 5 gives 1.5. A single media gives NaN (0.0/0).
		return 2.0*rank/(this.numberOfMedia-1)-1.0;
	}
	
	/**
	 * The list index is the media id, so ids must run from 0 to numberOfMedia-1 to be found in
	 * generateFinalXML.
	 */
	private List<Map<String, Integer>> preformating(Map<String, Integer[]> sortResults){
	// creates a list indexed by the media (identifier) whose
	// values are maps (axe, rank) => (sortResults : axe, table of sorted media)
		List<Map<String, Integer>> newMap = new ArrayList<Map<String, Integer>>();
		for (int media=0; media<this.numberOfMedia; media++){ // each media
			Map<String, Integer> mediaRanks = new Hashtable<String, Integer>();
			for(String axis:sortResults.keySet()){ // each axis
				int rank;
				// Linear search; a media missing from the axis ends with a rank equal to the array
				// length. The != compares unboxed ints.
				for(rank=0; rank<sortResults.get(axis).length && sortResults.get(axis)[rank] != media; rank++); // look for the rank
				mediaRanks.put(axis, rank); // rank of the media by axis
			}
			newMap.add(mediaRanks); // each individual contains its rank along the axis
		}
		return newMap;
	}

	/**
	 * When all the comparisons have been done by aplying the sort algorithm, we have a table by axis.
	 * The idea of this method is to merge all these arrays in order to regroup the media by images,
	 * with the coordinates one each axis.
	 * It is created an XML file whose root markup is 'results', and media be identified and associated to 
	 * their characteristics. Then the axes appear.
	 * @param xmlFile : the path to save the file
	 * @param sortResults : the sorted arrays provided by the sort algorithm, whose size is the same as the number of axes.
	 */
	public String generateFinalXML(String xmlFile, Map<String, Integer[]> sortResults){
		Element rootResults = new Element ("results");
		Document documentResults = new Document (rootResults);
		Map<Integer, Map<String, String>> mediaCharac = this.mediaBase.getContent(); // charac by media
		List<Map<String, Integer>> results = this.preformating(sortResults); // ranks by media
		// Returned unchanged if writing or serialising fails.
		String xmlString = "A problem was encoutered!";
		Map<String, String> media;
		Element mediaElement;
		Element charac;
		Element coordinate;
		// Media appear in the map's key order.
		for (Integer mediaID : mediaCharac.keySet()){ // one element for each media
			media = mediaCharac.get(mediaID);
			mediaElement = new Element("media");
			Attribute identifier = new Attribute("id", String.valueOf(mediaID));
			mediaElement.setAttribute(identifier);

			for (String entry : media.keySet()){ // each characteristic
				// Field names become element names, so they must be legal XML names or JDOM throws
				// before anything is written.
				charac = new Element(entry);
				charac.setText(media.get(entry));
				mediaElement.addContent(charac);
			}
			
			// Throws IndexOutOfBoundsException for an id outside 0 to numberOfMedia-1.
			Map<String, Integer> resultsForThisMedia = results.get(mediaID);
			Iterator<String> i = resultsForThisMedia.keySet().iterator();
			while(i.hasNext()){ // each result
				String axis = i.next();
				Integer rank = resultsForThisMedia.get(axis);
				// Axis names are also used as element names and follow the same rule.
				coordinate = new Element(axis);
				coordinate.setText(rank2value(rank).toString());
				mediaElement.addContent(coordinate);
			}			
			rootResults.addContent(mediaElement);
		}
		try (FileOutputStream file = new FileOutputStream(xmlFile)) {
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			sortie.output(documentResults, file);
			// Serialised a second time so the caller gets the same text that was written to the
			// file.
			xmlString = sortie.outputString(documentResults);
		} catch (Exception e) { e.printStackTrace(); }
		return xmlString;
	}
}
