package dalleno.gal.scripts;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Dawid and Skene's expectation-maximisation: from the labels that several annotators gave to the
 * same objects, it estimates the class priors, one confusion matrix per annotator and the
 * probability of each class for each object.
 * Maps are keyed by the id strings, never by Labeling objects, whose equals ignores the label.
 */
public class DawidSkene {
	private Vector<Labeling> labelings;
	/** known label of an object, by object id */
	private Map<String, String> correct = new HashMap<String, String>();
	/** cost of assigning a label (second key) to an object of true label (first key) */
	private Map<String, Map<String, Double>> costs = new HashMap<String, Map<String, Double>>();
	private TreeSet<String> categories = new TreeSet<String>();
	private Map<String, Double> priors = new HashMap<String, Double>();
	/** by annotator id: probability that the annotator answers j (second key) when the true label is i (first key) */
	private Map<String, Map<String, Map<String, Double>>> confusion = new HashMap<String, Map<String, Map<String, Double>>>();
	/** by object id: probability of each category */
	private Map<String, Map<String, Double>> objectProbabilities = new HashMap<String, Map<String, Double>>();
	/** by annotator id: expected cost of the annotator's answers */
	private Map<String, Double> annotatorCosts = new HashMap<String, Double>();

	/**
	 * One labeling per line of three tab-separated cells.
	 * @param lines : annotator, object, label (or true label, assigned label, cost for a cost matrix)
	 */
	public static Vector<Labeling> loadLabels(String[] lines){
		Vector<Labeling> labels = new Vector<Labeling>();
		for (String line : lines){
			String[] cells = line.split("\t");
			labels.add(new Labeling(cells[0], cells[1], cells[2]));
		}
		return labels;
	}

	public DawidSkene(Vector<Labeling> labelings, Vector<Labeling> correct, Vector<Labeling> costs){
		this.labelings = labelings;
		for (Labeling l : correct)
			this.correct.put(l.objectid, l.label);
		for (Labeling l : costs){ // annotatorid holds the true label, objectid the assigned one
			categories.add(l.annotatorid);
			categories.add(l.objectid);
			if (!this.costs.containsKey(l.annotatorid))
				this.costs.put(l.annotatorid, new HashMap<String, Double>());
			this.costs.get(l.annotatorid).put(l.objectid, Double.parseDouble(l.label));
		}
		for (Labeling l : labelings)
			categories.add(l.label);

		// first guess: the share of the votes that each category got for the object
		Map<String, Integer> votes = new HashMap<String, Integer>();
		for (Labeling l : labelings){
			objectProbabilities.putIfAbsent(l.objectid, emptyDistribution());
			Map<String, Double> probabilities = objectProbabilities.get(l.objectid);
			probabilities.put(l.label, probabilities.get(l.label) + 1.0);
			votes.merge(l.objectid, 1, Integer::sum);
		}
		for (String object : objectProbabilities.keySet())
			for (String category : categories)
				objectProbabilities.get(object).put(category, objectProbabilities.get(object).get(category) / votes.get(object));
		keepCorrectLabels();
	}

	private Map<String, Double> emptyDistribution(){
		Map<String, Double> distribution = new HashMap<String, Double>();
		for (String category : categories)
			distribution.put(category, 0.0);
		return distribution;
	}

	/** An object whose label is known keeps it whatever the annotators said. */
	private void keepCorrectLabels(){
		for (String object : objectProbabilities.keySet())
			if (correct.containsKey(object)){
				Map<String, Double> known = emptyDistribution();
				known.put(correct.get(object), 1.0);
				objectProbabilities.put(object, known);
			}
	}

	/**
	 * Runs the given number of rounds, each estimating the priors and the confusion matrices from
	 * the objects' probabilities, then the objects' probabilities from them.
	 */
	public void estimate(int iterations){
		for (int i = 0; i < iterations; i++){
			updatePriors();
			updateConfusionMatrices();
			updateObjectProbabilities();
		}
	}

	private void updatePriors(){
		for (String category : categories){
			double sum = 0.0;
			for (Map<String, Double> probabilities : objectProbabilities.values())
				sum += probabilities.get(category);
			priors.put(category, sum / objectProbabilities.size());
		}
	}

	private void updateConfusionMatrices(){
		confusion.clear();
		for (Labeling l : labelings){
			confusion.putIfAbsent(l.annotatorid, new HashMap<String, Map<String, Double>>());
			Map<String, Map<String, Double>> matrix = confusion.get(l.annotatorid);
			for (String trueLabel : categories){
				matrix.putIfAbsent(trueLabel, emptyDistribution());
				Map<String, Double> row = matrix.get(trueLabel);
				row.put(l.label, row.get(l.label) + objectProbabilities.get(l.objectid).get(trueLabel));
			}
		}
		// each row becomes a distribution; a true label that the annotator never met gets a uniform row
		for (Map<String, Map<String, Double>> matrix : confusion.values())
			for (Map<String, Double> row : matrix.values()){
				double total = 0.0;
				for (Double weight : row.values())
					total += weight;
				for (String answer : categories)
					row.put(answer, total > 0 ? row.get(answer) / total : 1.0 / categories.size());
			}
	}

	private void updateObjectProbabilities(){
		for (String object : objectProbabilities.keySet()){
			Map<String, Double> probabilities = new HashMap<String, Double>(priors);
			for (Labeling l : labelings)
				if (l.objectid.equals(object))
					for (String trueLabel : categories)
						probabilities.put(trueLabel, probabilities.get(trueLabel) * confusion.get(l.annotatorid).get(trueLabel).get(l.label));
			double total = 0.0;
			for (Double p : probabilities.values())
				total += p;
			// answers that no category explains leave the priors
			for (String category : categories)
				probabilities.put(category, total > 0 ? probabilities.get(category) / total : priors.get(category));
			objectProbabilities.put(object, probabilities);
		}
		keepCorrectLabels();
	}

	/** Expected cost of each annotator's answers: sum over i, j of prior(i) * confusion(i, j) * cost(i, j). */
	public void updateAnnotatorCosts(){
		for (String annotator : confusion.keySet()){
			double cost = 0.0;
			for (String trueLabel : categories)
				for (String answer : categories)
					cost += priors.get(trueLabel) * confusion.get(annotator).get(trueLabel).get(answer)
							* costs.getOrDefault(trueLabel, new HashMap<String, Double>()).getOrDefault(answer, 0.0);
			annotatorCosts.put(annotator, cost);
		}
	}

	/**
	 * @return for each object, the category of highest estimated probability (the first in order on a tie)
	 */
	public HashMap<String, String> getMajorityVote(){
		HashMap<String, String> vote = new HashMap<String, String>();
		for (String object : objectProbabilities.keySet()){
			String best = null;
			for (String category : categories)
				if (best == null || objectProbabilities.get(object).get(category) > objectProbabilities.get(object).get(best))
					best = category;
			vote.put(object, best);
		}
		return vote;
	}
}
