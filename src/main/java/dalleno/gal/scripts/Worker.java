/*
 * Declares an empty public Worker class that holds no state and no behaviour.
 */
package dalleno.gal.scripts;

public class Worker {
}
