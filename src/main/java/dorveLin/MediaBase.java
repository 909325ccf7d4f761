package dorveLin;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Each child of the XML root is one media; its child elements are its fields, with "id" used as
 * the key.
 */
public class MediaBase {
	
	/** A media is encoded in a Hashtable which indexes are the characteriscs and the values are the fields.
	 * Ex: media.get("price") gives the price. */
	private Map<Integer, Map<String, String>> content; 

	/**
	 * Create a 'media database' from an XML file.
	 * @param dbPath : the path of the file containing the database.
	 */
	public MediaBase(String dbPath){

		content = new Hashtable<Integer, Map<String, String>>();
		SAXBuilder sxb = new SAXBuilder ();
		Document mediaDocument = null;
		try {
			mediaDocument = sxb.build (new File (dbPath));
		}
		catch (Exception e) { e.printStackTrace(); }
		Element rootMedia = mediaDocument.getRootElement ();

		Iterator it = rootMedia.getChildren().iterator();
		// Declared outside the loop, so a media without an "id" field takes the previous media's
		// id, or 0 for the first.
		Integer id = 0;
		while (it.hasNext()){// mediafile
			Map<String, String> media = new Hashtable<String, String>(); // media described by the fields.
			Element current = (Element)it.next();
			Iterator jt = current.getChildren().iterator();
			while(jt.hasNext()){ // fields
				 Element attribute = (Element)jt.next();
				 String field = attribute.getName();
				 if ("id".equals(field))
					 id = Integer.parseInt(attribute.getValue());
				 else
					 media.put(field, attribute.getValue());
			}
			// A repeated id replaces the earlier media.
			this.content.put(id, media);
		}
	}
	
	/**
	 * Give back a list of list of id of media.
	 * Each table gives the media to compare in order to generate one graph.
	 * This list of table is given in the correct order to compare the n media.
	 */
	public List<Integer[]> getAllMedia(){
		List<Integer[]> mediaID = new ArrayList<Integer[]>();
		List<Integer> array = new ArrayList<Integer>();
		for(Integer i:this.content.keySet())
			array.add(i);
		// A single array holding every id, in the map's key order rather than file order.
		mediaID.add(array.toArray(new Integer[0])); // everything in one block.
		return mediaID;
	}
	
	/**
	 * Return the characteristics of every media, indexed by media id.
	 */
	public Map<Integer, Map<String, String>> getContent(){
		return this.content;
	}
	
	/**
	 * Return the name of the media with the given id.
	 * @param id : the id of the media in the media base.
	 * @return the value of the 'name' field of the media.
	 */
	public String getMedia(Integer id){
		// The id must be a key of the base, and its media must have a "name" field.
		return this.content.get(id).get("name");
	}
}
