/*
 * Carries media metadata through an Android Parcel: text fields, artwork bytes, duration and
 * dimensions. A Parcel stores no field names, so writeToParcel and the private Parcel constructor
 * must handle the same fields in the same order. CREATOR is what Android uses to rebuild instances
 * and arrays.
 */
package app.keypad;

import android.os.Parcel;
import android.os.Parcelable;

/**
  object implementing the Parcelable interface
*/
public class MediaItem implements Parcelable {
	public String title, artist, album, genre, uri, lyrics, format, mimeType;
	public byte[] artwork;
	public int duration, width, height;
	
    public static final Parcelable.Creator<MediaItem> 
    CREATOR = new Parcelable.Creator<MediaItem>() {
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
	
	public MediaItem() { }
	/**
	 * Returning 0 declares that no special objects, such as file descriptors, are written.
	 */
	@Override public int describeContents() { return 0; }
	
    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(uri);
        // Null artwork is written as a null marker, and createByteArray then returns null on read.
        out.writeByteArray(artwork);
        out.writeInt(duration);
		// lyrics is written after duration, and the constructor must read it at the same point.
		out.writeString(lyrics);
		out.writeString(format);
		out.writeString(mimeType);
		out.writeInt(width);
		out.writeInt(height);
	}
	
	private MediaItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        uri = in.readString();
        artwork = in.createByteArray();
        duration = in.readInt();
        lyrics = in.readString();
        format = in.readString();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
	}
}
