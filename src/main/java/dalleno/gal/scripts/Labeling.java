package dalleno.gal.scripts;

import java.util.Objects;

public class Labeling {
	String label;
	String annotatorid;
	String objectid;
	
	public Labeling(String annotatorId, String objectId, String label){
		this.annotatorid = annotatorId;
		this.objectid = objectId;
		this.label = label;
	}
	
	@Override
	/**
	 * The equality is based on the objectId and the Annotator Object.
	 */
	public boolean equals(Object o){
		if (o instanceof Labeling){
			Labeling other = (Labeling)o;
			// Only the two ids are compared, never the label, so one annotator's labelings of one
			// object are equal whatever their labels.
			if (Objects.equals(other.annotatorid, annotatorid) && Objects.equals(other.objectid, objectid)){
				return true;
			}
			else return false;
		}
		else return false;
	}
	

	/** The hashcode is a composition of Annotator Object and Object id, like the equality.*/
	@Override
	public int hashCode(){
		return Objects.hash(annotatorid, objectid);
	}
}
