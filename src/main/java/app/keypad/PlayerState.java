/*
 * Bundles layout numbers, flags, strings, icon bytes and a two-entry label array for transfer
 * through an Android Parcel. Each boolean travels as a one-element boolean array. The private
 * constructor reads every value back in exactly the order writeToParcel writes it, so adding or
 * reordering a field means changing both methods. CREATOR rebuilds instances from a Parcel.
 */
package app.keypad;

import android.os.Parcel;
import android.os.Parcelable;

/**
  object implementing the Parcelable interface
*/
public class PlayerState implements Parcelable {
	/**
	 * Fields without an initializer start at 0, false or null.
	 */
	public int frameWidth, frameHeight, gravity, padding, iconKind, columns, rows, colorIndex, offsetX = 0, offsetY = 0, depth = 0, level = 0, count = 0, order = 0, limit = 0, index = 0;
	public boolean isMuted, isLocked, isActive = false, isVisible = false, isEnabled = false, isChecked = false, isFocused = false, isExpanded = false, isPinned = false;
	public byte[] iconData;
	public String title, subtitle = "", hint = "", caption = "", tag, name;
	public String url = "";
	public boolean isSelected = false, isHidden;
	/**
	 * The reading constructor fills a fresh two-entry array, so labels must hold exactly two
	 * entries when written for the read to match.
	 */
	public String[] labels = new String[2];// label data
	
    public static final Parcelable.Creator<PlayerState> 
    CREATOR = new Parcelable.Creator<PlayerState>() {
        public PlayerState createFromParcel(Parcel in) {
            return new PlayerState(in);
        }

        public PlayerState[] newArray(int size) {
            return new PlayerState[size];
        }
    };
	
	public PlayerState() { }
	@Override public int describeContents() { return 0; }
	
    @Override public void writeToParcel(Parcel out, int flags) {
		out.writeInt(frameWidth);
		out.writeInt(frameHeight);
		out.writeInt(gravity);
		out.writeInt(padding);
		out.writeString(title);
		out.writeStringArray(labels);
		out.writeString(subtitle);
		out.writeByteArray(iconData);
		out.writeInt(iconKind);
		out.writeInt(columns);
		out.writeInt(rows);
		// Each flag is wrapped in its own one-element array, and the constructor allocates a
		// one-element array to read it back.
		out.writeBooleanArray(new boolean[] { isMuted });
		out.writeBooleanArray(new boolean[] { isLocked });
		out.writeBooleanArray(new boolean[] { isHidden });
		out.writeString(tag);
		out.writeString(hint);
		out.writeString(caption);
		out.writeInt(colorIndex);
		out.writeInt(offsetX);
		out.writeInt(offsetY);
		out.writeInt(depth);
		out.writeInt(level);
		out.writeBooleanArray(new boolean[] { isActive });
		out.writeBooleanArray(new boolean[] { isSelected });
		out.writeString(url);
		out.writeInt(count);
		out.writeBooleanArray(new boolean[] { isVisible });
		out.writeInt(order);
		out.writeInt(limit);
		out.writeBooleanArray(new boolean[] { isEnabled });
		out.writeBooleanArray(new boolean[] { isChecked });
		out.writeBooleanArray(new boolean[] { isFocused });
		out.writeInt(index);
		out.writeBooleanArray(new boolean[] { isExpanded });
		out.writeString(name);
		out.writeBooleanArray(new boolean[] { isPinned });
    }

	private PlayerState(Parcel in) {
        frameWidth = in.readInt();
        frameHeight = in.readInt();
        gravity = in.readInt();
        padding = in.readInt();
        title = in.readString();
        // readStringArray fills an existing array of matching length, so a fresh two-entry array
        // is made before reading.
        labels = new String[2];
        in.readStringArray(labels);
        subtitle = in.readString();
        // iconData comes back null when null was written.
        iconData = in.createByteArray();
        iconKind = in.readInt();
        columns = in.readInt();
        rows = in.readInt();
		boolean[] mutedArray = new boolean[1];
        in.readBooleanArray(mutedArray);
        isMuted = mutedArray[0];
		boolean[] lockedArray = new boolean[1];
        in.readBooleanArray(lockedArray);
        isLocked = lockedArray[0];
		boolean[] hiddenArray = new boolean[1];
        in.readBooleanArray(hiddenArray);
        isHidden = hiddenArray[0];
        tag = in.readString();
        hint = in.readString();
        caption = in.readString();
        colorIndex = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
        depth = in.readInt();
        level = in.readInt();
		boolean[] activeArray = new boolean[1];
        in.readBooleanArray(activeArray);
        isActive = activeArray[0];
		boolean[] selectedArray = new boolean[1];
        in.readBooleanArray(selectedArray);
        isSelected = selectedArray[0];
        url = in.readString();
        count = in.readInt();
		boolean[] visibleArray = new boolean[1];
        in.readBooleanArray(visibleArray);
        isVisible = visibleArray[0];
        order = in.readInt();
        limit = in.readInt();
		boolean[] enabledArray = new boolean[1];
        in.readBooleanArray(enabledArray);
        isEnabled = enabledArray[0];
		boolean[] checkedArray = new boolean[1];
        in.readBooleanArray(checkedArray);
        isChecked = checkedArray[0];
		boolean[] focusedArray = new boolean[1];
        in.readBooleanArray(focusedArray);
        isFocused = focusedArray[0];
        index = in.readInt();
        // focusedArray already has one element, so it is reused for the last two flags; each read
        // overwrites its single slot.
        in.readBooleanArray(focusedArray);
        isExpanded = focusedArray[0];
        name = in.readString();
        in.readBooleanArray(focusedArray);
        isPinned = focusedArray[0];
	}
}
