/*
 * Stores a paper's name, its PNG thumbnail bytes and the paper file it came from, copied out of a
 * PaperData. saveToCache serializes the object into the app cache directory, named as the paper
 * file's name plus .thumbnail. loadFromFile reads such a file back, accepting only names ending in
 * .apaper.thumbnail and only the classes this object is made of. Both methods report failure
 * through their return value, false or null, rather than by throwing.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

class PaperDataThumbnailCache implements Serializable {
	protected static final long serialVersionUID = 8565345400L;
	
	String paper_name;
	byte[] thumbnail_bitmap_array;
	File parent_PaperData_file;
	
	/**
	 * Shares the byte array with the PaperData rather than copying it.
	 */
	public PaperDataThumbnailCache(PaperData fromPaperData, File parentPaperDataFile) {
		this.parent_PaperData_file = parentPaperDataFile;
		this.thumbnail_bitmap_array = fromPaperData.thumbnail_bitmap_array;
		this.paper_name = fromPaperData.paper_name;
	}
	
	/**
	 * For a paper file x.apaper, saveToCache writes x.apaper.thumbnail, which this method accepts;
	 * any other name returns null without opening the file.
	 */
	public static PaperDataThumbnailCache loadFromFile(File file) {
		if (file.getName().endsWith(".apaper.thumbnail")) {
			try {
				try (FileInputStream fis = new FileInputStream(file)) {
					ObjectInputStream ois = new ObjectInputStream(fis) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Rejects any class outside the allowlist before it is resolved, so
							// the read fails with InvalidClassException, which is logged and
							// turned into null.
							if (!isExpectedClass(desc.getName()))
								throw new InvalidClassException(desc.getName(), "Unexpected class in thumbnail cache");
							return super.resolveClass(desc);
						}
					};
					return (PaperDataThumbnailCache)ois.readObject();
				} catch (Exception e) {
					Log.d("Error", file.getName() + " cannot be read! : " + e.toString());
					return null;
				}
			}
			catch (Throwable e) {
				// Catches Errors, which the inner handler lets through, and returns null for them
				// too.
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * "[B" is the JVM name for byte[], the type of the thumbnail field.
	 */
	private static boolean isExpectedClass(String name) {
		return name.equals(PaperDataThumbnailCache.class.getName())
			|| name.equals(File.class.getName())
			|| name.equals(String.class.getName())
			|| name.equals("[B");
	}

	/**
	 * Returns true only if both writing and closing succeed; an existing cache file of the same
	 * name is overwritten, since the stream does not append.
	 */
	public boolean saveToCache(Context context) {
		boolean result = true; //true for success
		ObjectOutputStream oos = null;
		try {
			String fileName = parent_PaperData_file.getName() + ".thumbnail";
			FileOutputStream fos = new FileOutputStream(new File(context.getCacheDir(), fileName));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
		} catch (Throwable e) {
			result = false;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Decodes a fresh Bitmap on each call; returns null if no bytes were stored.
	 */
	public Bitmap getThumbnail() {
		if (thumbnail_bitmap_array == null)
			return null;
		else
			return BitmapFactory.decodeByteArray(thumbnail_bitmap_array, 0, thumbnail_bitmap_array.length);
	}

};
