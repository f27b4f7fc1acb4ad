/*
 * Parses a BMP image from a BinaryBuffer, reading the file header little-endian from position 0.
 * The info fields are read only when the signature is "BM" (0x4d42). The palette and pixel data
 * are filled only for a 40-byte header with 8 bits per pixel; in any other case palette, padding
 * and pixelData stay null.
 */
package app.roms.battle;

import app.roms.io.BinaryBuffer;

final class BmpHeader{
	public short signature;
	public int fileSize;
	public short reserved1;
	public short reserved2;
	public int dataOffset;
	public int headerSize;
	public int width;
	public int height;
	public short planes;
	public short bitCount;
	public int compression;
	public int imageSize;
	public int xPixelsPerMeter;
	public int yPixelsPerMeter;
	public int colorsUsed;
	public int colorsImportant;
	public byte[] palette;
	public byte[] padding;
	public byte[] pixelData;

	public BmpHeader(BinaryBuffer buffer){

		// read BMP header
		buffer.setPosition(0);
		buffer.bigEndian = false;
		this.signature = buffer.readShort();
		this.fileSize = buffer.readInt();
		this.reserved1 = buffer.readShort();
		this.reserved2 = buffer.readShort();
		this.dataOffset = buffer.readInt();

		// validate signature	
		if(this.signature == 0x4d42){

			this.headerSize = buffer.readInt();
			this.width = buffer.readInt();
			this.height = buffer.readInt();
			this.planes = buffer.readShort();
			this.bitCount = buffer.readShort();
			this.compression = buffer.readInt();
			this.imageSize = buffer.readInt();
			this.xPixelsPerMeter = buffer.readInt();
			this.yPixelsPerMeter = buffer.readInt();
			this.colorsUsed = buffer.readInt();
			this.colorsImportant = buffer.readInt();

			// validate header size
			if(this.headerSize == 40 /* Windows V3 */){

				// A colorsUsed of 0 means the full 2^bitCount palette, which is 256 entries at 8
				// bits.
				int colorCount = this.colorsUsed == 0 ? 1 << this.bitCount : this.colorsUsed;

				if (this.imageSize == 0){
					// Each row is padded to a multiple of 4 bytes: a width of 10 at 8 bits is 10
					// bytes, rounded up to 12, then multiplied by height.
					this.imageSize = ((this.width * this.bitCount >> 3) + 3 >> 2 << 2) * this.height;
				}

				if(this.bitCount == 8){

					this.palette = new byte[colorCount*4];
					this.padding = new byte[0];
					
					for(int i=0; i<colorCount; i++){
						byte b = buffer.readByte();
						byte g = buffer.readByte();
						byte r = buffer.readByte();
						// Each entry on disk is B, G, R plus one reserved byte, which is skipped;
						// the stored fourth byte is set to 0.
						buffer.skip(1);
						
						palette[i*4+0] = b;
						palette[i*4+1] = g;
						palette[i*4+2] = r;
						palette[i*4+3] = 0;
					}

					this.pixelData = new byte[this.imageSize];
					// The pixel bytes are copied exactly as stored, and rows are not reordered.
					buffer.readBytes(pixelData, imageSize);

				}
				
			}
		}
	}

	
}
