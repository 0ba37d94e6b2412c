package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the top mip level of a block-compressed DDS file (FourCC DXT1, DXT3, DXT5, "ATC ",
 * ATCA or ATCI). Anything else gives null.
 */
public class DDSLoader
{
	private static final int DDPF_FOURCC = 0x4;
	
	/**
	 * One compressed image: pixels holds the top level only, ready for glCompressedTexImage2D.
	 */
	public static class DDS
	{
		public int width;
		public int height;
		public byte[] pixels;
		private int glFormat;
		
		/**
		 * The compressed GL internal format matching the file's FourCC.
		 */
		public int getGLESFormat()
		{
			return glFormat;
		}
	}
	
	
	/**
	 * Reads a DDS from the stream, or returns null when it is not one this loader can read. The
	 * stream is not closed.
	 */
	public static DDS load(InputStream in)
	{
		try
		{
			// 4-byte magic, then the 124-byte little-endian header.
			DataInputStream data = new DataInputStream(in);
			// A stream shorter than 128 bytes throws EOFException, which is caught below and gives
			// null.
			byte[] bytes = new byte[128];
			data.readFully(bytes);
			ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			
			String magic = new String(bytes, 0, 4, "US-ASCII");
			// Offset 4 holds the header size, which must be 124. Offset 80 holds the pixel format
			// flags.
			if (!magic.equals("DDS ") || header.getInt(4) != 124 || (header.getInt(80) & DDPF_FOURCC) == 0)
			{
				SysLog.writeV("DDSLoader: not a FourCC DDS");
				return null;
			}
			
			DDS dds = new DDS();
			// The header stores height before width.
			dds.height = header.getInt(12);
			dds.width = header.getInt(16);
			
			// The pixel format starts at file offset 76; its FourCC is at 84.
			String fourCC = new String(bytes, 84, 4, "US-ASCII");
			// The default of 16 bytes covers DXT3, DXT5, ATCA and ATCI.
			int blockBytes = 16;
			switch (fourCC)
			{
				case "DXT1": dds.glFormat = 0x83F0; blockBytes = 8; break;
				case "DXT3": dds.glFormat = 0x83F2; break;
				case "DXT5": dds.glFormat = 0x83F3; break;
				case "ATC ": dds.glFormat = 0x8C92; blockBytes = 8; break;
				case "ATCA": dds.glFormat = 0x8C93; break;
				case "ATCI": dds.glFormat = 0x87EE; break;
				default:
					SysLog.writeV("DDSLoader: unsupported FourCC " + fourCC);
					return null;
			}
			// The sizes are signed ints, so this rejects non-positive values before they reach the
			// array size.
			if (dds.width <= 0 || dds.height <= 0)
			{
				return null;
			}
			
			// Each 4 x 4 block (partial blocks at the edges count whole) takes blockBytes.
			int size = ((dds.width + 3) / 4) * ((dds.height + 3) / 4) * blockBytes;
			dds.pixels = new byte[size];
			// A truncated top level throws EOFException, which gives null.
			data.readFully(dds.pixels);
			
			return dds;
		}
		catch (IOException e)
		{
			SysLog.writeV("DDSLoader: read failed, " + e);
			return null;
		}
	}
}
