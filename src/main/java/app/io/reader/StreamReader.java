package app.io.reader;

/**
 * Sequential binary reader; each read advances the position by the number of bytes it consumes.
 */
public interface StreamReader
{
	byte 	readInt8(); 	//	signed 1 byte
	short 	readInt16(); 	//	signed 2 bytes
	int 	readInt32(); 	//	signed 4 bytes
	short 	readUint8(); 	//	unsigned 1 byte

	byte[] 	readBytes(int count);

	// Navigation
	void 	seek(int offset, int origin);

	// Other properties
	void 	setByteOrder(int byteOrder);
}
