/*
 * Loads images into OpenGL ES 2.0 textures and keeps one TextureInfo per name in a map, so a name
 * is read and uploaded once until it is unloaded. loadTextureFromPath, loadTextureFromBitmap and
 * loadCubeFromPath each generate a texture ID, bind it and set its parameters, then call a format
 * loader. That loader uploads into the bound texture and fills a two-int dimensions array; when
 * every source fails, an 8 x 8 default pattern is uploaded and recorded instead. getTextureInfo
 * and bindTextureID look textures up by name and load on a miss, while the unload methods delete
 * textures and clear the one-entry lookup cache. The static cache helpers downsample an image
 * file, scale it to power-of-two sides and save it with a size file that getImageRatio reads back.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

public class TextureManager {
	
	/**
	 * Immutable record of a GL texture name, its bind target (GL_TEXTURE_2D or GL_TEXTURE_CUBE_MAP
	 * as the loaders here store it) and the size of the uploaded level 0 image, or of the last
	 * cube face written.
	 */
	public static final class TextureInfo {
		public final int glID;
		public final int glType;
		
		private final int width;
		private final int height;
		
		public TextureInfo(int glID, int glType, int width, int height){
			this.glID = glID;
			this.glType = glType;
			this.width = width;
			this.height = height;
		}
		
		public int getWidth(){
			return width;
		}
		
		public int getHeight(){
			return height;
		}
		
		/**
		 * Float division, so 512 x 256 gives 2.0; a zero height gives Infinity or NaN rather than
		 * an exception.
		 */
		public float getRatio(){
			return (float)width/height;
		}
	}
	
	private Context context;
	/**
	 * Package name passed to Resources.getIdentifier, so resource names are resolved in this app's
	 * own drawable and raw folders.
	 */
	private String TMPACKAGENAME;
	
	/**
	 * Maps the name given to a load method (path, resource name or bitmap id) to its texture; an
	 * entry here is what isLoaded, and so every loader, uses to skip a second upload.
	 */
	private HashMap<String,TextureInfo> texIDs = new HashMap<String,TextureInfo>();
	
	public TextureManager(Context context) {
		this.context = context;
		TMPACKAGENAME = context.getPackageName();
	}
	
	public boolean isLoaded(String name) {
		return texIDs.containsKey(name);
	}
	
	/**
	 * A name that isn't loaded is loaded with default options by getTextureInfo before its ID is
	 * returned.
	 */
	public int getTextureID(GL20 gl, String name){
		TextureInfo info = getTextureInfo(gl, name);
		return info.glID;
	}

	/**
	 * One-entry cache of the last name found in the map, checked before the map lookup.
	 */
	private String lastPath = null;
	private TextureInfo lastInfo = null;
	public TextureInfo getTextureInfo(GL20 gl, String name){
		TextureInfo info;
		// Compares references, so only the very same String object hits; an equal but distinct
		// string falls through to the map, which compares by value.
		if(lastPath == name){
			info = lastInfo;
		}else{
			info = texIDs.get(name);
			if (info != null) {
				lastInfo = info;
				lastPath = name;
			}else{
				SysLog.writeV("ERROR: couldn't find texture: " + name + ", attempting to load...");
				// A miss is loaded with no mipmaps and repeat wrapping; the load always records an
				// entry, falling back to the default image, so the second lookup finds one. The
				// cache fields are filled on the next call for this name.
				loadTextureFromPath(gl, name);
				info = texIDs.get(name);
			}
		}
		return info;
	}
	
	public void bindTextureID(GL20 gl, String name){
		TextureInfo info = getTextureInfo(gl, name);
		// Binds to the target stored for the name, so a cube map is bound as GL_TEXTURE_CUBE_MAP
		// without the caller knowing its type.
		gl.glBindTexture(info.glType, info.glID);
	}
	
	public synchronized void unload(GL20 gl){
		// Keys are copied to an array first because each single unload removes its entry from the
		// map, which would break an iterator over the live key set.
		Object[] keys = texIDs.keySet().toArray();
		for(int i = 0; i < keys.length; i++){
			unload(gl, (String)keys[i]);
		}
	}
	
	/**
	 * Returns false, after a log line, when the name has no entry.
	 */
	public synchronized boolean unload(GL20 gl, String name){
		boolean unloaded = false;
		if (!isLoaded(name)) {
			SysLog.writeV("TextureManager doesn't need to unload " + name);
		}else{
			SysLog.writeV("TextureManager unloading " + name);
			TextureInfo texture = texIDs.get(name);
			int texID = texture.glID;
			// glDeleteTextures takes the IDs through a direct native-order buffer; the position is
			// reset after the put so GL reads the ID from the start.
			ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
			texIDBufferBytes.order(ByteOrder.nativeOrder());
			IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
			texIDBuffer.put(texID);
			texIDBuffer.position(0);
			gl.glDeleteTextures(1, texIDBuffer);
			texIDs.remove(name);
			// drop the lookup cache so it can't hand out the deleted texture
			lastPath = null;
			lastInfo = null;
			unloaded = true;
		}
		
		return unloaded;
	}
	
	public synchronized int loadTextureFromPath(GL20 gl, String imagePath) {
		return loadTextureFromPath(gl, imagePath, false, false);
	}
	
	 /**
	    * Must be called from OpenGL thread. Returns the GL texture ID
	    */
	public synchronized int loadTextureFromPath(GL20 gl, String imagePath, boolean useMipMaps) {
		return loadTextureFromPath(gl, imagePath, useMipMaps, false);
	}
	
	/** Returns the added texture's ID */
	public synchronized int loadTextureFromPath(GL20 gl, String imagePath, boolean useMipMaps, boolean clamp) {
		// Must run on the GL thread, since it generates, binds and uploads through the current
		// context.
		int texID;
		if (isLoaded(imagePath)) {
			SysLog.writeV("TextureManager already loaded " + imagePath);
			texID = getTextureID(gl, imagePath);
		}else{
			SysLog.writeV("TextureManager reading " + imagePath);
			Resources res = context.getResources();

			// glGenTextures writes one new ID into this direct native-order buffer holding a
			// single int.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4);
			byteBuffer.order(ByteOrder.nativeOrder());
			IntBuffer buffer = byteBuffer.asIntBuffer();
			gl.glGenTextures(1, buffer);
			texID = buffer.get(0);

			// Binding here is required: every loader below uploads to whatever GL_TEXTURE_2D is
			// currently bound, not to texID by name.
			gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
			
			// Filter and wrap parameters are set before the upload. The image loaders below upload
			// into whatever texture is currently bound. A mipmap filter is taken back afterwards
			// when no mip levels were uploaded.
			if (useMipMaps) {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
			} else {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			}
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			if (clamp) {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			} else {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			}

			// getIdentifier returns 0 when no resource matches, which is what each branch below
			// tests.
			int resID = res.getIdentifier(imagePath, "drawable", TMPACKAGENAME);
			int altResID = res.getIdentifier(imagePath, "raw", TMPACKAGENAME);
			int etc1ID = res.getIdentifier(imagePath + TextureManager.ETC1_EXT, "raw", TMPACKAGENAME);
			int ddsID = res.getIdentifier(imagePath + TextureManager.DDS_EXT, "raw", TMPACKAGENAME);
			
			int[] dimensions = new int[2];
			boolean result;
			boolean mipLevelsUploaded = false;

			// Sources are tried in a fixed order: raw name + _dds, raw name + _etc1, drawable, raw
			// TGA, and only then the non-resource paths. Only the first resource that exists is
			// tried; if its load fails, the later resources are not tried.
			if (ddsID != 0) {
				result = loadDDS(gl, ddsID, dimensions);
			} else if (etc1ID != 0) {
				result = loadETC1(gl, etc1ID, GLES20.GL_TEXTURE_2D, dimensions);
			} else if (resID != 0) {
				result = loadDrawable(gl, resID, dimensions, useMipMaps);
				// A drawable is the only source that uploads mip levels.
				mipLevelsUploaded = result;
			} else if (altResID != 0) {
				result = loadTGA(gl, altResID, GLES20.GL_TEXTURE_2D, dimensions);
			} else {
				// These three are tried in turn until one succeeds: an app-private copy saved by
				// copyImageToCache, then the path as a file, then the assets.
				result = loadCachedPath(gl, imagePath, dimensions);
				if(!result){
					result = loadRawPath(gl, imagePath, dimensions);
				}
				
				if(!result){
					result = loadAssetsPath(gl, imagePath, GLES20.GL_TEXTURE_2D, dimensions);
				}
			}

			if (result) {
				// On success the size comes from the loader; on failure the default image is
				// recorded under the same name with 8 x 8, so the name is not retried until it is
				// unloaded.
				texIDs.put(imagePath, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));
			} else {
				SysLog.writeD(" - failed to read " + imagePath+ ", using default image");
				makeDefaultImage(gl, texID, GLES20.GL_TEXTURE_2D, dimensions);
				texIDs.put(imagePath, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));
			}

			// Any other image has level 0 alone, which a mipmap filter would leave incomplete.
			if (useMipMaps && !mipLevelsUploaded) {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			}
		}

		// The same ID is returned whether the real image or the default image was uploaded.
		return texID;
	}
	
	public synchronized int loadTextureFromBitmap(GL20 gl, String id, Bitmap bitmap) {
		return loadTextureFromBitmap(gl, id, bitmap, false, false);
	}
	
	/**
	    * Must be called from OpenGL thread. Returns the GL texture ID
	    */
	public synchronized int loadTextureFromBitmap(GL20 gl, String id, Bitmap bitmap, boolean useMipMaps) {
		return loadTextureFromBitmap(gl, id, bitmap, useMipMaps, false);
	}
	
	public synchronized int loadTextureFromBitmap(GL20 gl, String id, Bitmap bitmap, boolean useMipMaps, boolean clamp) {
		int texID;
		// Same flow as loadTextureFromPath, but the pixels come from the caller's bitmap, which
		// loadBitmap uploads and does not recycle.
		if (isLoaded(id)) {
			SysLog.writeV("TextureManager already loaded Bitmap " + id);
			texID = getTextureID(gl, id);
		}else{
			SysLog.writeV("TextureManager reading Bitmap " + id);

			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4);
			byteBuffer.order(ByteOrder.nativeOrder());
			IntBuffer buffer = byteBuffer.asIntBuffer();
			gl.glGenTextures(1, buffer);
			texID = buffer.get(0);

			gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);

			if (useMipMaps) {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
			} else {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			}
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			if (clamp) {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			} else {
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			}

			int[] dimensions = new int[2];
			// loadBitmap builds the mip levels itself when useMipMaps is set.
			boolean result = loadBitmap(gl, bitmap, dimensions, useMipMaps);

			if (result) {
				texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));
			} else {
				SysLog.writeD(" - failed to read " + id+ ", using default image");
				makeDefaultImage(gl, texID, GLES20.GL_TEXTURE_2D, dimensions);
				texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));
			}
		}

		return texID;
	}
	
	/**
	 * Uploads level 0 of an 8 x 8 RGB unsigned-byte image into the target given by type, a 2D
	 * texture or one cube face, and reports 8 x 8 through dimensions.
	 */
	private void makeDefaultImage(GL20 gl, int texID, int type, int[] dimensions) {
		int width = 8;
		int height = 8;
		
		// 8x8 RGB pattern of red, green, blue and yellow pixels
		byte[] image = {
			127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,
			0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,
			0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,
			127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,
			127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,
			0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,
			0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,
			127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,		127,	127,	0,		127,	0,	0,		0,	127,	0,		0,	0,	127,
		};
		
		
		// 64 pixels at 3 bytes each give 192 bytes; the buffer is direct so GL can read it.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(image.length);
		byteBuffer.order(ByteOrder.nativeOrder());
		byteBuffer.put(image);
		byteBuffer.position(0);

		gl.glTexImage2D(type, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, byteBuffer);

		dimensions[0] = width;
		dimensions[1] = height;
	}
	
	/**
	 * Suffixes appended to a resource or asset name to find the compressed variants; an ETC1 asset
	 * also adds the .pkm extension.
	 */
	private static final String ETC1_EXT = "_etc1";
	private static final String ETC1_FILE_EXTENSION = ".pkm";
	private static final String DDS_EXT = "_dds";
	private static final String TGA_FILE_EXTENSION = ".tga";
	
	private boolean loadDrawable(GL20 gl, int resID, int[] dimensions, boolean useMipMaps) {
		// The drawable is opened as a raw stream and decoded here with BitmapFactory.
		InputStream is = context.getResources().openRawResource(resID);
		Bitmap bitmap;
		
		try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false; // turn off dithering

			// Decoding can return null, which loadBitmap then reports as a failure.
			bitmap = BitmapFactory.decodeStream(is, null, opts);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			    SysLog.writeD(" - TextureManager failed at BitmapFactory.decodeStream!");
			}
		}

		boolean result = loadBitmap(gl, bitmap, dimensions, useMipMaps);
		
		if (bitmap != null) {
			// The upload has already copied the pixels into GL, so the decoded bitmap can be
			// freed.
			bitmap.recycle();
		}
		return result;
	}
	
	private boolean loadRawPath(GL20 gl, String path, int[] dimensions) {
		boolean success = true;
		// path is a file system path; the image is downsampled so its longer side is at most 1536
		// before any power-of-two scaling.
		Bitmap bitmap = getSizedArbitraryBitmap(context, path);
		
		if(bitmap != null){
			// scale to power-of-two dimensions if needed
			boolean sanity = bitmapSanityCheck(bitmap);
			if(!sanity){
				bitmap = forceToSanity(bitmap);
			}
			
			dimensions[0] = bitmap.getWidth();
			dimensions[1] = bitmap.getHeight();
			// Only level 0 is uploaded, which is why loadTextureFromPath resets a mipmap filter
			// for this source.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}else{
			success = false;
		}
		return success;
	}
	
	private boolean loadCachedPath(GL20 gl, String path, int[] dimensions) {
		boolean success = true;
		Bitmap bitmap;
		
		try{
			// path names a file in the app's private files directory, as written by
			// copyImageToCache; any failure to open or decode returns false so the caller moves on
			// to the next source.
			InputStream is = context.openFileInput(path);
			bitmap = BitmapFactory.decodeStream(is, null, null);
			is.close();
		}catch(Exception e){
			return false;
		}
		if(bitmap == null){
			return false;
		}
			
		// scale to power-of-two dimensions if needed
		boolean sanity = bitmapSanityCheck(bitmap);
		if(!sanity){
			bitmap = forceToSanity(bitmap);
		}
		
		dimensions[0] = bitmap.getWidth();
		dimensions[1] = bitmap.getHeight();
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		
		return success;
	}
	
	/**
	 * Tries the asset path + ".tga" first. The ETC1 ".pkm" asset is tried only if opening the
	 * TGA throws. A file that opens but fails to load gives false.
	 */
	private boolean loadAssetsPath(GL20 gl, String path, int texType, int[] dimensions) {
		boolean success = true;
		
		try{
			InputStream is = context.getResources().getAssets().open(path + TGA_FILE_EXTENSION);
			success = loadTGA(gl, is, texType, dimensions);
			is.close();
		}catch(Exception e){
			try{
				InputStream is = context.getResources().getAssets().open(path + TextureManager.ETC1_EXT + TextureManager.ETC1_FILE_EXTENSION);
				success = loadETC1(gl, is, texType, dimensions);
				is.close();
			}catch(Exception e1){
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Uploads level 0 from a stream through TGALoader; any exception from parsing or upload is
	 * printed and gives false.
	 */
	private boolean loadTGA(GL20 gl, InputStream is, int texType, int[] dimensions) {
		boolean loaded = false;
		
		try {
			TGALoader loader = new TGALoader();
			TGALoader.TGA tga = loader.loadTGA(is);

			// Bits per pixel pick the format: 8 as luminance, 24 as RGB and any other value as
			// RGBA.
			if (tga.bpp == 8) {
				gl.glTexImage2D(texType, 0, GLES20.GL_LUMINANCE, tga.width, tga.height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
			}else if (tga.bpp == 24) {
				gl.glTexImage2D(texType, 0, GLES20.GL_RGB, tga.width, tga.height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
			}else {
				gl.glTexImage2D(texType, 0, GLES20.GL_RGBA, tga.width, tga.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
			}

			dimensions[0] = tga.width;
			dimensions[1] = tga.height;

			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return loaded;
	}
	
	/**
	 * The inner load catches its own exceptions, so this catch covers opening and closing the
	 * resource stream.
	 */
	private boolean loadTGA(GL20 gl, int resID, int texType, int[] dimensions) {
		boolean loaded;
		try{
			InputStream is = context.getResources().openRawResource(resID);
			loaded = loadTGA(gl, is, texType, dimensions);
			is.close();
		}catch(Exception e){
			e.printStackTrace();
			loaded = false;
		}
		
		return loaded;
	}
	
	private boolean loadETC1(GL20 gl, int resID, int texType, int[] dimensions) {
		// Errors on close are ignored; the result comes from the stream variant.
		InputStream input = context.getResources().openRawResource(resID);
		boolean loaded = loadETC1(gl, input, texType, dimensions);
		try {
			input.close();
		} catch (Exception e) {
		}
		return loaded;
	}
	
	private boolean loadETC1(GL20 gl, InputStream input, int texType, int[] dimensions) {
		try {
			// Below API level 8 the ETC1Util class of this package is used with the same calls;
			// from level 8 on, the platform android.opengl.ETC1Util is used. Both upload level 0
			// as RGB.
			if (Build.VERSION.SDK_INT < 8) {
				ETC1Util.ETC1Texture texture = ETC1Util.createTexture(input);
				ETC1Util.loadTexture(texType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);

				dimensions[0] = texture.getWidth();
				dimensions[1] = texture.getHeight();
			} else {
				android.opengl.ETC1Util.ETC1Texture texture = android.opengl.ETC1Util.createTexture(input);
				android.opengl.ETC1Util.loadTexture(texType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);

				dimensions[0] = texture.getWidth();
				dimensions[1] = texture.getHeight();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean loadDDS(GL20 gl, int resID, int[] dimensions) {
		boolean loaded = false;
		
		InputStream input = context.getResources().openRawResource(resID);
		// The result is null-checked below; on null nothing is uploaded and false is returned.
		DDSLoader.DDS dds = DDSLoader.load(input);
		try {
			input.close();
		} catch (Exception e) {
		}
		if (dds != null) {
			// The pixels are copied into a new buffer positioned at 0 so the compressed upload
			// reads from the start; only level 0 is uploaded, in the GL format the DDS object
			// reports.
			ByteBuffer pixelsBuffer = Utility.newByteBuffer(dds.pixels.length);
			pixelsBuffer.put(dds.pixels);
			pixelsBuffer.position(0);
			
			gl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, dds.getGLESFormat(), dds.width, dds.height, 0, dds.pixels.length, pixelsBuffer);
			
			dimensions[0] = dds.width;
			dimensions[1] = dds.height;
			loaded = true;
		}
		
		return loaded;
	}
	
	/**
	 * Uploads a bitmap as level 0 and, when useMipMaps is set, every smaller level down to 1 x 1;
	 * a null bitmap gives false with nothing uploaded.
	 */
	private boolean loadBitmap(GL20 gl, Bitmap bitmap, int[] dimensions, boolean useMipMaps) {
		boolean success = true;
		
		if (bitmap != null) {
			// A format RenderManager rejects is replaced by an ARGB_8888 copy before the upload;
			// the caller's bitmap is left as it was.
			int format = GLUtils.getInternalFormat(bitmap);
			if (!RenderManager.isTextureFormatSupported(format)) {
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				SysLog.writeV(String.format(" - unsupported format (0x%x) converted to RGBA.", format));
			}

			dimensions[0] = bitmap.getWidth();
			dimensions[1] = bitmap.getHeight();

			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

			if (useMipMaps) {
				SysLog.writeV("  - Using mipmaps");
				// Mip levels are built by halving both sides, a side stopping at 1, until both
				// reach 1. For example, 256 x 64 gives levels of 128 x 32, 64 x 16, 32 x 8, 16 x 4,
				// 8 x 2, 4 x 1, 2 x 1 and 1 x 1.
				int level = 1;
				int currWidth = bitmap.getWidth();
				int currHeight = bitmap.getHeight();
				while (currWidth > 1 || currHeight > 1) {
					currWidth = Math.max(currWidth / 2, 1);
					currHeight = Math.max(currHeight / 2, 1);

					// each level is scaled down from the previous one
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, currWidth, currHeight, true);
					int scaledFormat = GLUtils.getInternalFormat(scaledBitmap);
					// Keeps the levels in the level 0 format: when level 0 is RGBA and a scaled
					// level came out in another format, that level is copied to ARGB_8888. Other
					// mismatches are uploaded as they are.
					if (format != scaledFormat) {
						if (format == GLES20.GL_RGBA) {
							scaledBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);
						}
					}

					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, scaledBitmap, 0);

					bitmap = scaledBitmap;
					level++;
				}
			}
		} else {
			SysLog.writeV(" - bitmap was null!");
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Face targets in the same order as extForCubeFace, so index i pairs a file suffix with its
	 * face: _f with +Z, _b with -Z, _l with -X, _r with +X, _u with +Y and _d with -Y.
	 */
	private final static int [] glTypeForCubeFace = {
		GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
		GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 
		GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 
		GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 
		GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 
		GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
	};
	
	private final static String [] extForCubeFace = {
		"_f", "_b", "_l", "_r", "_u", "_d",
	};
	
	//Must be called from OpenGL thread. Returns the GL texture ID
	public synchronized int loadCubeFromPath(GL20 gl, String imagePath) {
		int texID;
		Resources res = context.getResources();

		if (isLoaded(imagePath)) {
			SysLog.writeV("TextureManager already loaded " + imagePath);
			texID = getTextureID(gl, imagePath);
		}else{
			SysLog.writeV("TextureManager reading cubemap " + imagePath);

			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4);
			byteBuffer.order(ByteOrder.nativeOrder());
			IntBuffer buffer = byteBuffer.asIntBuffer();
			gl.glGenTextures(1, buffer);
			texID = buffer.get(0);

			// Each face is read only from a raw resource named path + face suffix + _etc1; a
			// missing or unreadable face gets the default image, so all six faces always receive
			// an image.
			gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texID);
			int resID;
			
			// Shared by all six faces, so the recorded size is that of the last face written, the
			// _d face.
			int [] dimensions = new int[2];
			boolean result;
			
			for(int i = 0; i < 6; i++) {
				result = false;
				resID = res.getIdentifier(imagePath + extForCubeFace[i] + TextureManager.ETC1_EXT, "raw", TMPACKAGENAME);
				if(resID != 0) {
					result = loadETC1(gl, resID, glTypeForCubeFace[i], dimensions);
				}
				
				if (!result || resID == 0) {
					SysLog.writeV(" - failed to read " + imagePath + extForCubeFace[i] + ", using default image");
					makeDefaultImage(gl, texID, glTypeForCubeFace[i], dimensions);
				}
			}
		
			// Linear filtering with no mipmap filter matches the single level uploaded per face; S
			// and T wrap are clamped.
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			// Stored with the cube-map target so bindTextureID binds it as a cube map.
			texIDs.put(imagePath, new TextureInfo(texID, GLES20.GL_TEXTURE_CUBE_MAP, dimensions[0], dimensions[1]));
		}

		return texID;
	}
	
	/////////////////////////////////////////////////////////////////////////
	////// CACHE //////////////////////////////////////////////////////////////////////
	
	private static final String SIZE_FILE_SUFFIX = "_size";
	
	/**
	 * Reads the width, height and ratio that copyImageToCache wrote to name + _size and returns
	 * only the ratio. Without that file, only the image bounds are decoded, first from the
	 * app-private file name, then from name as a file path, and their quotient is returned.
	 */
	public float getImageRatio(String name){
		float ratio;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(name + SIZE_FILE_SUFFIX);
			DataInputStream dis = new DataInputStream(fis);
			int x = dis.readInt();
			int y = dis.readInt();
			ratio = dis.readFloat();
			dis.close();
			SysLog.writeV("Reading cached size data: " + x + " x " + y + " = " + ratio);
		}catch (Exception e) {
			try {
				if (fis != null) fis.close();
			} catch (Exception e2) {
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				FileInputStream is = context.openFileInput(name);
				BitmapFactory.decodeStream(is, null, opts);
				is.close();
			} catch (Exception e1) {
				BitmapFactory.decodeFile(name, opts);
			}
			ratio = (float)opts.outWidth / (float)opts.outHeight;
		}
		return ratio;
	}
	
	/**
	 * The longer side is rounded to the nearest power of two (capped at 1024), and the shorter
	 * side is scaled by the same factor and then rounded. For example, 1536 x 1000 gives a width
	 * of 1024 and a scale of 0.667, so a height of 666 becomes 512. The input bitmap is recycled,
	 * unless it already has that size and is handed back.
	 */
	private static Bitmap forceToSanity(Bitmap bitmap) {
		// A square image takes the else branch, so both sides become closestPowerOfTwo of the
		// height.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// make an image with power of two dimensions by rounding to the closest
		int newWidth, newHeight;
		if (width > height) {
			newWidth = closestPowerOfTwo(width);
			float scaleFactor = (float) newWidth / (float) width;
			newHeight = closestPowerOfTwo((int) (height * scaleFactor));
		} else {
			newHeight = closestPowerOfTwo(height);
			float scaleFactor = (float) newHeight / (float) height;
			newWidth = closestPowerOfTwo((int) (width * scaleFactor));
		}

		SysLog.writeV("  - scaling image to " + newWidth + " x " + newHeight);
		Bitmap oldBitmap = bitmap;
		bitmap = Bitmap.createScaledBitmap(oldBitmap, newWidth, newHeight, true);
		// The scaler hands back the same bitmap when the size is unchanged; that one is kept.
		if (bitmap != oldBitmap) {
			oldBitmap.recycle();
		}
		return bitmap;
	}

	/**
	 * True only when both sides are among 2, 4, ... 4096: power starts at 2 and doubles 12 times,
	 * so a side of 1 fails. A 2048 or 4096 side passes and is kept, although forceToSanity would
	 * cap it at 1024.
	 */
	private static boolean bitmapSanityCheck(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		boolean isPowerOfTwo;

		final int MAX_POWER = 12; // 2^12 = 4096
		int power = 2;

		isPowerOfTwo = false;
		boolean widthIsPowerOfTwo = false;
		boolean heightIsPowerOfTwo = false;
		for (int i = 0; i < MAX_POWER; i++) {
			if (width == power) {
				widthIsPowerOfTwo = true;
			}
			if (height == power) {
				heightIsPowerOfTwo = true;
			}

			power *= 2;
		}

		if (widthIsPowerOfTwo && heightIsPowerOfTwo) {
			isPowerOfTwo = true;
		}

		return isPowerOfTwo;
	}

	/**
	 * Returns the power of two from 1 to 1024 nearest to num, with 0 as the first candidate. The
	 * strict comparison keeps the smaller power on a tie, so 6 gives 4, any num above 1024 gives
	 * 1024, and 0 or less gives 0.
	 */
	private static int closestPowerOfTwo(int num) {
		int closestPower = 0;
		int power = 1;
		final int MAX_POWER = 10; // 2^10 = 1024
		for (int i = 0; i <= MAX_POWER; i++) {
			int currDifference = num - power;
			int closestDifference = num - closestPower;
			if (Math.abs(currDifference) < Math.abs(closestDifference)) {
				closestPower = power;
			}
			power *= 2;
		}

		return closestPower;
	}
	
	
	/**
	 * True for a loaded name, or one found as a drawable, a raw resource, a raw name + _etc1
	 * resource, an existing file path or an app-private file; null gives false.
	 */
	public boolean fileExistsOrIsLoaded(String name){
		boolean fileExists = false;
		if (name != null) {
			try {
				if (texIDs.get(name) != null) {
					return true;
				}
			} catch (Exception e) {
			}
			Resources res = context.getResources();
			int resID = res.getIdentifier(name, "drawable", TMPACKAGENAME);
			if (resID != 0) {
				fileExists = true;
			} else {
				resID = res.getIdentifier(name, "raw", TMPACKAGENAME);
				if (resID != 0) {
					fileExists = true;
				} else {
					resID = res.getIdentifier(name + ETC1_EXT, "raw", TMPACKAGENAME);
					if(resID != 0){
						fileExists = true; 
					}else{
						File f = new File(name);
						if (f.exists()) {
							fileExists = true;
						} else {
							try {
								InputStream is = context.openFileInput(name);
								is.close();
								fileExists = true;
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
		return fileExists;
	}
	
	
	/**
	 * Decodes only the bounds first, then picks the smallest power-of-two inSampleSize that brings
	 * the longer side to 1536 or less. For 4000 x 3000, 4000/2 = 2000 is still over and 4000/4 =
	 * 1000 fits, so it decodes at sample size 4, about 1000 x 750. Returns the decoder's result,
	 * which is null when the file can't be decoded.
	 */
	public static Bitmap getSizedArbitraryBitmap(Context context, String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		// halve the sample size until the longer side fits
		int desiredSize = 1536;
		int sampleSize = 1;
		if (opts.outWidth > opts.outHeight) {
			while (opts.outWidth / sampleSize > desiredSize) {
				sampleSize *= 2;
			}
		} else {
			while (opts.outHeight / sampleSize > desiredSize) {
				sampleSize *= 2;
			}
		}

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;

		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Writes a downsampled, power-of-two JPEG copy of src to the app-private file dstFile at
	 * quality 95, then a dstFile + _size file with two ints and a float that getImageRatio reads
	 * back. loadCachedPath later loads the JPEG when dstFile is passed as a texture path.
	 */
	public static boolean copyImageToCache(Context context, String src, String dstFile) {
		SysLog.writeD("copyImageToCache: " + src + " --> " + dstFile);

		boolean success;

		Bitmap bitmap = getSizedArbitraryBitmap(context, src);
		if (bitmap == null) {
			SysLog.writeD("  - bitmap was null!");
			success = false;
		} else {
			// These sizes are taken after downsampling but before power-of-two scaling, so the
			// saved ratio keeps the source's proportions, which the scaled JPEG may not.
			int origWidth = bitmap.getWidth();
			int origHeight = bitmap.getHeight();
			float imageRatio = (float) origWidth / (float) origHeight;

			bitmap = forceToSanity(bitmap);

			FileOutputStream os = null;
			try {
				os = context.openFileOutput(dstFile, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
				os.close();
				SysLog.writeD("  - bitmap copied");
				
				// store the original size and ratio next to the cached image
				os = context.openFileOutput(dstFile + SIZE_FILE_SUFFIX, Context.MODE_PRIVATE);
				final DataOutputStream dos = new DataOutputStream(os);
				dos.writeInt(origWidth);
				dos.writeInt(origHeight);
				dos.writeFloat(imageRatio);
				dos.close();
				SysLog.writeD("  - bitmap size cached");
				
				SysLog.writeD("  - success!");
				bitmap.recycle();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				SysLog.writeD("  - Failed to copy image!");
				// Either write can throw; whichever stream is open is closed with errors ignored,
				// and the bitmap is still recycled.
				try {
					if (os != null) os.close();
				} catch (Exception e1) {
				}
				bitmap.recycle();
				success = false;
			}
		}

		return success;
	}
}
