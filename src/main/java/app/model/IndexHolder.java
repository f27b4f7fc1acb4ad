/*
 * Pairs a ShortBuffer of indices with an int count, both empty by default.
 */
package app.model;

import java.nio.ShortBuffer;

final class IndexHolder {

    int count = 0;
    ShortBuffer buffer = null;
    
    IndexHolder() { return; }
    
}
