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
		else throw new ClassCastException();
	}
	

	/** The hashcode is a composition of Annotator Object, Object id and label.*/
	@Override
	public int hashCode(){
		return annotatorid.hashCode()+objectid.hashCode()+label.hashCode();
	}
}
