/*
 * Holds a record's numeric settings, style flags and text fields, and moves them through an
 * Android Parcel. writeToParcel and the private constructor must handle fields in exactly the same
 * order, with booleans sent as one-element arrays. A new instance starts with version 5, mode 0,
 * size 16 and style 0, and isLoop and isBold false.
 */
package app.keypad;

import android.os.Parcel;
import android.os.Parcelable;

/**
  object implementing the Parcelable interface
*/
public class RecordInfo implements Parcelable {
    /**
     * Only instances made with the no-argument constructor keep these defaults; a parceled copy
     * takes every value from the Parcel.
     */
    public int version = 5, mode = 0, size = 16, alpha, spacing;
	public int style = 0;
	public boolean isLoop = false, isBold = false, isItalic;
	public String label, path, source, description, fontName, note;
	
    public static final Parcelable.Creator<RecordInfo> 
    CREATOR = new Parcelable.Creator<RecordInfo>() {
        public RecordInfo createFromParcel(Parcel in) {
            return new RecordInfo(in);
        }

        public RecordInfo[] newArray(int size) {
            return new RecordInfo[size];
        }
    };
    
	/** constructor */
	public RecordInfo() { }
	@Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(version);
		out.writeInt(mode);
        out.writeString(label);
        out.writeInt(size);
        out.writeInt(style);
		// Each flag is wrapped in a one-element array, and the constructor reads it back into a
		// matching one-element array.
		out.writeBooleanArray(new boolean[] { isLoop });
		out.writeBooleanArray(new boolean[] { isBold });
		out.writeString(path);
		out.writeString(source);
		out.writeString(description);
		out.writeString(fontName);
		out.writeInt(alpha);
		out.writeInt(spacing);
        // note and isItalic come last in both methods, so new fields added after them keep the
        // earlier order intact.
        out.writeString(note);
		out.writeBooleanArray(new boolean[] { isItalic });
	}
	
	private RecordInfo(Parcel in) {
        // Values are read back in write order: version, mode, label, size, style, then the flags
        // and strings.
        version = in.readInt();
        mode = in.readInt();
        label = in.readString();
        size = in.readInt();
        style = in.readInt();
		boolean[] loopArray = new boolean[1];
        in.readBooleanArray(loopArray);
        isLoop = loopArray[0];
		boolean[] boldArray = new boolean[1];
		in.readBooleanArray(boldArray);
        isBold = boldArray[0];
        path = in.readString();
        source = in.readString();
        description = in.readString();
        fontName = in.readString();
        alpha = in.readInt();
        spacing = in.readInt();
        note = in.readString();
		boolean[] italicArray = new boolean[1];
		in.readBooleanArray(italicArray);
        isItalic = italicArray[0];
	}
}
