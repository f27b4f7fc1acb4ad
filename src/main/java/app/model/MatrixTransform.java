/*
 * Turns input read through a StreamReader into ModelData with a single call.
 */
package app.model;

import app.io.reader.StreamReader;

public interface MatrixTransform
{
    ModelData transform(StreamReader reader);
}
