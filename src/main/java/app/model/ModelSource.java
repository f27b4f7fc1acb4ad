/*
 * Loads a Track from a StreamReader; each implementation decides what format it reads.
 */
package app.model;

import app.io.reader.StreamReader;

public interface ModelSource {

    Track load( StreamReader in );
    
}
