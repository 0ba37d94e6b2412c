package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads uncompressed TGA images: true-colour (type 2, 24 or 32 bpp) and grey (type 3, 8 bpp).
 * Anything else throws an IOException.
 */
public class TGALoader
{
	/**
	 * A decoded image. imageData holds RGB, RGBA or luminance bytes with the bottom row first, as
	 * glTexImage2D expects, in a direct native-order buffer at position 0.
	 */
	public static class TGA
	{
		public int width;
		public int height;
		public int bpp;
		public ByteBuffer imageData;
	}
	
	
	/**
	 * Reads a whole TGA from the stream. The stream is not closed.
	 */
	public TGA loadTGA(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[18];
		data.readFully(header);
		
		// Header bytes are read unsigned and the 16-bit fields are little-endian, hence the masks
		// and shifts.
		int idLength = header[0] & 0xFF;
		int colorMapType = header[1] & 0xFF;
		int imageType = header[2] & 0xFF;
		int colorMapLength = (header[5] & 0xFF) | ((header[6] & 0xFF) << 8);
		int colorMapEntryBits = header[7] & 0xFF;
		
		TGA tga = new TGA();
		tga.width = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
		tga.height = (header[14] & 0xFF) | ((header[15] & 0xFF) << 8);
		tga.bpp = header[16] & 0xFF;
		// Bit 5 of the descriptor set means the first stored row is the top one.
		boolean topOrigin = (header[17] & 0x20) != 0;
		
		boolean trueColour = imageType == 2 && (tga.bpp == 24 || tga.bpp == 32);
		boolean grey = imageType == 3 && tga.bpp == 8;
		// A zero width or height is refused too, so the pixel array below is never empty.
		if (!(trueColour || grey) || tga.width == 0 || tga.height == 0)
		{
			throw new IOException("Unsupported TGA: type " + imageType + ", " + tga.bpp + " bpp, " + tga.width + " x " + tga.height);
		}
		
		// The image ID and any colour map (unused by these types) come before the pixels.
		int skip = idLength;
		if (colorMapType == 1)
		{
			// Colour map entries round up to whole bytes: 256 entries of 24 bits skip 768 bytes.
			skip += colorMapLength * ((colorMapEntryBits + 7) / 8);
		}
		// readFully throws EOFException when the stream ends early, so a short file fails instead
		// of loading partly.
		data.readFully(new byte[skip]);
		
		int pixelBytes = tga.bpp / 8;
		int rowBytes = tga.width * pixelBytes;
		byte[] src = new byte[rowBytes * tga.height];
		data.readFully(src);
		
		// TGA stores blue, green, red (, alpha); swap blue and red to get RGB(A).
		if (trueColour)
		{
			// Steps one whole pixel at a time; at 32 bpp the alpha at i + 3 is left where it is.
			for (int i = 0; i < src.length; i += pixelBytes)
			{
				byte b = src[i];
				src[i] = src[i + 2];
				src[i + 2] = b;
			}
		}
		
		ByteBuffer out = Utility.newByteBuffer(src.length);
		if (topOrigin)
		{
			// Rows go out last to first: with height 2, row 1 is written before row 0.
			for (int row = tga.height - 1; row >= 0; row--)
			{
				out.put(src, row * rowBytes, rowBytes);
			}
		}
		else
		{
			out.put(src);
		}
		out.position(0);
		tga.imageData = out;
		
		return tga;
	}
}
