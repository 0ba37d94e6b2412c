package valrarix._engine30;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads ETC1 textures from PKM files and uploads them, for systems whose SDK has no
 * android.opengl.ETC1Util.
 */
public class ETC1Util
{
	private static final int GL_ETC1_RGB8_OES = 0x8D64;
	
	/**
	 * An ETC1 image: the real size and the encoded blocks in a direct native-order buffer.
	 */
	public static class ETC1Texture
	{
		private final int width;
		private final int height;
		private final ByteBuffer data;
		
		private ETC1Texture(int width, int height, ByteBuffer data)
		{
			this.width = width;
			this.height = height;
			this.data = data;
		}
		
		public int getWidth()
		{
			return width;
		}
		
		public int getHeight()
		{
			return height;
		}
		
		public ByteBuffer getData()
		{
			return data;
		}
	}
	
	
	/**
	 * Reads a PKM file: "PKM 10", format 0 (ETC1 RGB, no mipmaps), then the size rounded up to
	 * whole 4 x 4 blocks and the real size, all big-endian shorts. The stream is not closed.
	 */
	public static ETC1Texture createTexture(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		// The header is 16 bytes: 6 of magic and five 2-byte fields, read big-endian by
		// DataInputStream.
		byte[] magic = new byte[6];
		data.readFully(magic);
		int format = data.readUnsignedShort();
		int encodedWidth = data.readUnsignedShort();
		int encodedHeight = data.readUnsignedShort();
		int width = data.readUnsignedShort();
		int height = data.readUnsignedShort();
		
		if (!new String(magic, "US-ASCII").equals("PKM 10") || format != 0
				|| encodedWidth != ((width + 3) & ~3) || encodedHeight != ((height + 3) & ~3))
		{
			throw new IOException("Bad PKM header");
		}
		
		// Each 4 x 4 block is 8 bytes.
		byte[] blocks = new byte[(encodedWidth / 4) * (encodedHeight / 4) * 8];
		data.readFully(blocks);
		ByteBuffer buffer = Utility.newByteBuffer(blocks.length);
		buffer.put(blocks);
		// The rewind matters because loadTexture passes remaining() as the image size.
		buffer.position(0);
		
		return new ETC1Texture(width, height, buffer);
	}
	
	
	/**
	 * Uploads the texture as GL_ETC1_RGB8_OES. fallbackFormat and fallbackType are taken for the
	 * same call shape as android.opengl.ETC1Util but are not used: there is no decoding fallback.
	 */
	public static void loadTexture(int target, int level, int border, int fallbackFormat, int fallbackType, ETC1Texture texture)
	{
		ByteBuffer data = texture.getData();
		// This calls GLES20 directly, not GL20, and needs a current context. A buffer that has
		// been read from uploads only its remaining bytes.
		GLES20.glCompressedTexImage2D(target, level, GL_ETC1_RGB8_OES, texture.getWidth(), texture.getHeight(), border,
				data.remaining(), data);
	}
}
