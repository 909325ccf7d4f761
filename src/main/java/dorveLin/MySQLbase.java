package dorveLin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import myShell.Interpreter;
import myShell.LogWriter;

/**
 * Writes hard data rows to table "hit" and comparison rows to table "results" over one JDBC
 * connection opened in the constructor.
 */
public class MySQLbase {
	/** Settings to connect to MySQL */
	private String adr;
	private String login;
	private String passwd;
	private Connection conSQL;
	
	/**
	 * Media characteristics are given by the MediaBase object.
	 * Here we have defined extra data to expect from the user via a CSV file.
	 * columnsHardDataSQL are the names of the fields.
	 * isStringHardData tells which fields are strings.
	 */
	private String[] columnsHardDataSQL;
	private Boolean[] isStringHardData;
	private String queryHardDataStub;
	
	/**
	 * The results are imposed by the way we propose to compare media.
	 * columnsResultsSQL are the names of the fields.
	 */
	private String[] columnsResultsSQL = {"axis", "idMedia1", "idMedia2", "greater", "nameMedia1", "nameMedia2"};
	private String queryResultsStub;

	public MySQLbase(String adr, String login, String passwd, List<String> fieldsHardData, List<String> fieldsType){
		this.adr = adr;
		this.login = login;
		this.passwd = passwd;
		
		// fieldsHardData and fieldsType are paired by index, so both lists must have the same
		// order and length.
		this.columnsHardDataSQL = fieldsHardData.toArray(new String[0]);
		// Empty non-string fields are stored as 0, I need to know which fields are strings.
		List<Boolean> isFieldAString = new ArrayList<Boolean>();
		for (String type : fieldsType){
			// Exact, case-sensitive match; any other type name counts as a string.
			if (type.equals("INT") || type.equals("FLOAT(23)")|| type.equals("BIGINT"))
				isFieldAString.add(false);
			else
				isFieldAString.add(true);
			this.isStringHardData = isFieldAString.toArray(new Boolean[0]);	
		}
		this.queryHardDataStub = "INSERT INTO hit (";
		// Needs at least one field. Example: fields a, b give "INSERT INTO hit (a, b) VALUES (".
		for(int i = 0; i < this.columnsHardDataSQL.length-1; i++)
			this.queryHardDataStub += this.columnsHardDataSQL[i]+", ";
		this.queryHardDataStub += this.columnsHardDataSQL[this.columnsHardDataSQL.length-1]+") VALUES (";
		
		this.queryResultsStub = "INSERT INTO results (";
		for(int i = 0; i < this.columnsResultsSQL.length-1; i++)
			this.queryResultsStub += this.columnsResultsSQL[i]+", ";
		this.queryResultsStub += this.columnsResultsSQL[this.columnsResultsSQL.length-1]+") VALUES (";

		// Connection to MySQL.
		try {
			// If loading the driver or connecting fails, conSQL stays null and every later query
			// fails inside its own catch block, leaving that method's default result.
			Class.forName("com.mysql.jdbc.Driver");
			this.conSQL = DriverManager.getConnection(this.adr, this.login, this.passwd);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	
	
	/** Use it to test the connection method.
	 * @param log : where the outcome is reported.
	 * @param testPasswd : mysql password.
	 * @return true is the connection is successful */
	public static Boolean testConnection(LogWriter log, String testPasswd){
		Boolean connection = false;
		Map<String, String> config = Interpreter.getConfig();
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
			// Always localhost:3306; only the database name and user come from config.xml.
			DriverManager.getConnection("jdbc:mysql://localhost:3306/"+config.get("sqlBase"), config.get("sqlUser"), testPasswd).close();
			connection = true;
		}
		catch(Exception e) { 
			e.printStackTrace(); 
			connection = false;
		}
		
		if (connection) // the connection was successful
			log.append("connection with the database works.\n");
		else
			log.append("ERROR : A problem was encountered while connecting with the database.\n Interrupting.");
		return connection;
	}
	
	/**
	 * Check if a media has alread been compared to an other media with the given reference
	 * @param idMedia1 : the id of the media 1 in the database.
	 * @param idMedia2 : the id of the media 2 in the database.
	 * @param axis : the reference of the emotion axis compared.
	 * @return true if this couple of media has already been compared for this reference
	 */
	public boolean alreadyDone(int idMedia1, int idMedia2, String axis){
		String query = "SELECT greater FROM results WHERE axis=? AND idMedia1=? AND idMedia2=? ;";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean result = false;
		try
		{
			stmt = this.conSQL.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, axis);
			stmt.setInt(2, idMedia1);
			stmt.setInt(3, idMedia2);
			rs = stmt.executeQuery();
			if ( rs.next() ){
				result = true;
				}
			else { // if not found, we search for the other order
				// The same statement is reused; only the two id parameters are swapped before it
				// runs again.
				stmt.setInt(2, idMedia2);
				stmt.setInt(3, idMedia1);
				rs = stmt.executeQuery();
				if ( rs.next() ){ // inverted comparison found
					result = true;
				}
				
			}
			rs.close();
			stmt.close();
		}
		catch(Exception e) { e.printStackTrace(); }

		return result;
	}
	
	/**
	 * If the couple of media have already been compared, return the comparison result stored in MySQL.
	 * Given two media x and y, 'true' means that x is greater than y. The other case is of course 'false'.
	 * @param idMedia1 : the id of the media 1 in the database.
	 * @param idMedia2 : the id of the media 2 in the database.
	 * @param axis : the reference of the emotion axis compared.
	 * @return 'true' if the media1 is greater than the media2, 'false' means media1 <= media2.
	 */
	public Boolean comparisonResult(int idMedia1, int idMedia2, String axis){
		String query = "SELECT greater FROM results WHERE axis=? AND idMedia1=? AND idMedia2=? ;";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Also returned when no row matches in either order or the query fails.
		boolean result = true;
		
		try {
			stmt = this.conSQL.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, axis);
			stmt.setInt(2, idMedia1);
			stmt.setInt(3, idMedia2);
			rs = stmt.executeQuery();
			// The stored greater is 1 when the row's first media is greater and 2 when its second
			// is.
			if ( rs.next() )
				result = (rs.getInt("greater") == 1); // the result can be true because if is for (idMedia1, idMedia2)
			else{ // if not found, we search for the other order
				stmt.setInt(2, idMedia2);
				stmt.setInt(3, idMedia1);
				rs = stmt.executeQuery();
				// Here the row's second media is idMedia1, so 2 means idMedia1 is greater.
				if ( rs.next() )
					result = (rs.getInt("greater") == 2); // the result depends of the order of the media, and is true if the result is for (media2, media1)
				}
			rs.close();
			stmt.close();
		}
		catch(Exception e) { e.printStackTrace(); }
		
		return result;
	}

	/**
	 * Take some hard data and store them in the MySQL base so we will be able to merge them with results to do the shuffling test
	 * @param entries : the list of hit information extracted from the CSV.
	 */
	public void insertHardDataInSQL(List<String[]> entries){
		for (int i = 0; i < entries.size(); i++){
			String[] entry = entries.get(i);
			String query = this.queryHardDataStub;
			List<String> values = new ArrayList<String>();
			Integer endLoop;
			// At most one value per column; cells beyond the column count are ignored.
			if (entry.length < this.columnsHardDataSQL.length)
				endLoop = entry.length;
			else
				endLoop = this.columnsHardDataSQL.length;
			
			// An empty numeric cell is inlined as the literal 0 and adds no parameter. Example:
			// columns (n INT, s TEXT) with cells "", "x" give VALUES (0, ?) with "x" bound.
			for (int j = 0; j < endLoop; j++){ 
				// values are bound as statement parameters
				if (this.isStringHardData[j]) {
					query += "?";
					values.add(entry[j]);
				}
				else // SQL takes 0 instead of empty
					if (entry[j].length() == 0)
						query += "0";
					else {
						query += "?";
						values.add(entry[j]);
					}
				if(j == endLoop-1) // last case
					query += ") ;\n";
				else
					query += ", ";
			}
			try (PreparedStatement stmt = this.conSQL.prepareStatement(query)) {
				// Every value is bound as a string, numeric columns included; the database
				// converts them.
				for (int k = 0; k < values.size(); k++)
					stmt.setString(k+1, values.get(k));
				// Each row is sent on its own; a failing row is printed and the loop goes on.
				stmt.executeUpdate();
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * After having engaged the comparisons, the results are sent to MySQL.
	 * In order to store the names of the media, the media database is necessary.
	 */
	public void insertResultsInSQL(List<String[]> entries, MediaBase dbNames){
		for (int i = 0; i < entries.size(); i++){
			String[] entry = entries.get(i);
			String query = this.queryResultsStub;
			List<String> values = new ArrayList<String>();
			// Expects four cells: axis, idMedia1, idMedia2, greater. The loop binds cells 0 to 2,
			// and cell 3 is bound next, giving the six placeholders of queryResultsStub.
			for (int j = 0; j < entry.length - 1; j++){
				query += "?, ";
				values.add(entry[j]);
			}
			query += "?, "; // the comparison result
			values.add(entry[3]);
			query += "?, ?) ;";
			// Cells 1 and 2 must parse as integers and be ids in dbNames; the names go last to
			// match the column order.
			values.add(dbNames.getMedia(Integer.parseInt(entry[1])));
			values.add(dbNames.getMedia(Integer.parseInt(entry[2])));
			
			try (PreparedStatement stmt = this.conSQL.prepareStatement(query)) {
				for (int k = 0; k < values.size(); k++)
					stmt.setString(k+1, values.get(k));
				stmt.executeUpdate();
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * At the end of the sortings this method is called. The MySQL base is dumped for more processing.
	 */
	public void generateDump(){
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1; day and month are not zero-padded, and two
		// dumps on the same day share a name.
		String dumpName = "DBcps_"+cal.get(Calendar.DAY_OF_MONTH)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.YEAR)+".sql";
		try {
			String[] cmd  = {"../data/mysql/dump.sh", this.login, dumpName};
			// The script path is relative to the working directory, and start does not wait for the
			// script to finish. The password goes in the environment, out of the command line.
			ProcessBuilder dump = new ProcessBuilder(cmd);
			dump.environment().put("MYSQL_PWD", this.passwd);
			dump.start();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
