/*
 * Runs one partition sort per named axis side by side, with each pairwise answer taken from a
 * MySQLbase store. A round calls sortIteration so each unfinished sorter lists its pending pairs,
 * then optionally demandNewComparisons to gather pairs the store has not answered, then
 * endIteration to hand answers back; notFinished says when to stop. Both readers of the pair lists
 * need sortIteration to have filled them first.
 */
package sorter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dorveLin.MySQLbase;

public class Comparator {

    private Map<String,SplitSort> sorters;
    /**
     * Left null by the one-argument constructor, so endIteration and demandNewComparisons need the
     * other constructor once any sorter lists two distinct elements.
     */
    private MySQLbase sqlBase;

    public Comparator(Map<String, SplitSort> splitSorts, MySQLbase bdd) {
        sorters = splitSorts;
        sqlBase = bdd;
    }

    public Comparator(Map<String, SplitSort> splitSorts) {
        sorters = splitSorts;
    }

    /**
     * True as soon as one axis still has a block above its minimal size; false for an empty map.
     */
    public Boolean notFinished(){
        Boolean result=false;
        Iterator<String> iterator=sorters.keySet().iterator();

        while (iterator.hasNext()){
            if (sorters.get(iterator.next()).notFinished()){
                result = true;
                break;
            }
        }
        return result;
    }

    public void sortIteration(){
        Iterator<String> iterator = sorters.keySet().iterator();

        while (iterator.hasNext()){
            String axis = iterator.next();
            if (sorters.get(axis).notFinished()){
                sorters.get(axis).iteration();
            }
        }
    }


    public void endIteration(){

        // Reused across axes: each sorter consumes it inside its own endIteration call before the
        // next clear empties it.
        List<Boolean> comparisons = new ArrayList<>();
        List<Integer> greater;
        List<Integer> smaller;

        for (String axis : sorters.keySet()) {
            comparisons.clear();
            greater=sorters.get(axis).getGreater();
            smaller=sorters.get(axis).getSmaller();

            for (int i=0;i< greater.size();i++) {
                // A pivot paired with itself is answered false without querying the store.
                if (greater.get(i) == smaller.get(i)) {
                    comparisons.add(false);
                } else {
                    comparisons.add(sqlBase.comparisonResult(greater.get(i), smaller.get(i), axis));
                }
            }
            sorters.get(axis).endIteration(comparisons);
        }
    }

    /**
     * The three lists are output parameters, cleared and refilled in parallel, so index k of each
     * describes one pending comparison; for block [5,3], only (3,5) is added, and only if the
     * store has not done it.
     */
    public void demandNewComparisons(List<Integer> greater, List<Integer> smaller, List<String> axes) {
        List<Integer> sortGreater;
        List<Integer> sortSmaller;

        greater.clear();
        smaller.clear();
        axes.clear();

        Iterator<String> iterator = sorters.keySet().iterator();
        while(iterator.hasNext()){
            String emotion = iterator.next();
            sortGreater = sorters.get(emotion).getGreater();
            sortSmaller = sorters.get(emotion).getSmaller();
            for (int i=0;i< sortGreater.size();i++) {
                if ((sortGreater.get(i) != sortSmaller.get(i)) && (!sqlBase.alreadyDone(sortGreater.get(i), sortSmaller.get(i), emotion))) {
                    greater.add(sortGreater.get(i));
                    smaller.add(sortSmaller.get(i));
                    axes.add(emotion);
                }
            }
        }
    }

    public void display(){
        for (String axis : sorters.keySet()){
            System.out.println("\n" + axis);
            sorters.get(axis).display();
        }

    }


    public Map<String,SplitSort> getSplitSorts(){
        return this.sorters;
    }

    /**
     * Each value is the sorter's own block list, not a copy, so later rounds change what the
     * caller holds.
     */
    public Map<String,List<Integer[]>> getCurrentState(){
        Map<String, List<Integer[]>> state = new Hashtable<>();
        for (String axis : sorters.keySet()){
            state.put(axis,sorters.get(axis).getSorted());
        }
        return state;
    }
}
