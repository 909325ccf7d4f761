/*
 * Sorts integers with a quicksort-style split whose comparisons are answered from outside. Blocks
 * in sorted keep their relative order; iteration pairs every element of each oversized block with
 * its first element as pivot, and endIteration takes one boolean per pair, in that order, to split
 * each block into smaller, pivot and larger parts.
 */
package sorter;

import java.util.ArrayList;
import java.util.List;

public class SplitSort {

    private List<Integer> greater;
    private List<Integer> smaller;
    private List<Integer[]> sorted;
    private List<Boolean> comparisons;
    private Integer numberOfElements;
    /**
     * Blocks no longer than this are never split again, so their inner order stays as given.
     */
    private Integer minimalSize;

    public SplitSort(List<Integer[]> init, Integer min){
        sorted = new ArrayList<Integer[]>();
        greater = new ArrayList<Integer>();
        smaller = new ArrayList<Integer>();
        comparisons = new ArrayList<Boolean>();
        minimalSize = min;
        numberOfElements = 0;

        for (Integer[] array: init){
            sorted.add(array.clone());
            numberOfElements += array.length;
        }
    }

    /**
     * Counting stops at the first oversized block, so the count reaches numberOfElements only when
     * no block exceeds minimalSize.
     */
    public Boolean notFinished(){    // condition de sortie : tous les tableaux ont une taille au plus égale au min

        int count = 0;
        for(Integer[] tab : sorted){

            if (tab.length > minimalSize) break;
            count += tab.length;
        }
        if (count != numberOfElements) return true;
        else return false;
    }

    public void iteration(){

        comparisons.clear();
        greater.clear();
        smaller.clear();

        for(Integer[] tab : sorted){

            if (tab.length > minimalSize){
                addComparisons(tab);
            }
        }
    }


    private void addComparisons(Integer[] tab){
        // Starting at i = 0 pairs the pivot with itself and yields exactly tab.length pairs per
        // block, the count insertion reads back.
        for (int i=0; i<tab.length; i++){
            greater.add(tab[i]);
            smaller.add(tab[0]);
        }
    }

    public void endIteration(List<Boolean> comparisons){
        this.comparisons = comparisons;

        int i = 0;
        int decal = 0;
        // i jumps over the one to three blocks that replace a split block, so new blocks wait for
        // the next round.
        while (i < sorted.size()) {
            if (sorted.get(i).length > minimalSize) {
                    decal = insertion(i);
                    i += decal;
                }
            else i++;
        }
    }

    private int insertion(int rank) {
        Integer[] tab = sorted.get(rank);

        int pivot = tab[0];
        List<Integer> small = new ArrayList<Integer>();
        List<Integer> great = new ArrayList<Integer>();
        int g,s;

        // A block's pairs are contiguous with the pivot as smaller, so the first match marks where
        // its answers start.
        int pivotIndex = smaller.indexOf(pivot);
        for (int j=0;j<tab.length;j++){

                g = greater.get(pivotIndex + j);
                s = smaller.get(pivotIndex + j);

                // s is always the pivot, so true sends g after it and false before; e.g. [5,3,8,1]
                // with false,false,true,false becomes [3,1],[5],[8].
                if (comparisons.get(pivotIndex + j)) {

                    if (s != pivot) small.add(s);
                    if (g != pivot) great.add(g);

                } else {
                    if (g != pivot) small.add(g);
                    if (s != pivot) great.add(s);
                }
        }

        Integer[] great_array = great.toArray(new Integer[0]);
        Integer[] array_pivot = {pivot};
        Integer [] small_array = small.toArray(new Integer[0]);

        sorted.remove(rank);
        int ins=1;

        // Inserting great, pivot, small at the same rank leaves them as small, pivot, great; ins
        // counts blocks added.
        if (great_array.length>0) {
            sorted.add(rank, great_array);
            ins++;
        }
        sorted.add(rank, array_pivot);
        if (small_array.length>0){
            sorted.add(rank, small_array);
            ins++;
        }

        return ins;
    }

    public Integer[] getFinalResult(){
        List<Integer> result = new ArrayList<Integer>();

        for(int i=0; i<sorted.size(); i++){
            for(int j=0; j<sorted.get(i).length;j++){
                result.add(sorted.get(i)[j]);
            }
        }
        return result.toArray(new Integer[0]);
    }

    public void display(){
        for (Integer[] tab : sorted){
            System.out.print(" [ ");
            for (Integer i : tab){
                System.out.print(i);
                System.out.print(" ");
            }
            System.out.print("] ");
        }
    }

    public List<Integer> getGreater(){ return greater; }
    public List<Integer> getSmaller(){
        return smaller;
    }

    public List<Integer[]> getSorted(){
        return sorted;
    }
}
