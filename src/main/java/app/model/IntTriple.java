/*
 * Mutable holder for three int values, each starting at 0.
 */
package app.model;

final class IntTriple {
    
    int i = 0, j = 0, k = 0;
    
    IntTriple() { return; }
    
}
