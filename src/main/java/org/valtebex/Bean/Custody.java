/*
 * Guardian record that can travel between Android components as a Parcel. writeToParcel writes its
 * four strings, and CREATOR rebuilds the record through the protected constructor, which reads
 * them back in that same order.
 */
package org.valtebex.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One guardian of a child archive; ctype "1" shows the guardian's role.
 */
public class Custody implements Parcelable {
	String id;
	String chldid;
	String name;
	String ctype;

	/**
	 * Reads id, chldid, name and ctype in exactly the order writeToParcel writes them. Adding or
	 * reordering a field on one side only shifts every later value into the wrong field.
	 */
	protected Custody(Parcel in) {
		id = in.readString();
		chldid = in.readString();
		name = in.readString();
		ctype = in.readString();
	}

	public static final Creator<Custody> CREATOR = new Creator<Custody>() {
		@Override
		public Custody createFromParcel(Parcel in) {
			return new Custody(in);
		}

		@Override
		public Custody[] newArray(int size) {
			return new Custody[size];
		}
	};

	/**
	 * Zero, since the record holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(chldid);
		dest.writeString(name);
		dest.writeString(ctype);
	}

	public String getId() {
		return id;
	}

	public String getChldid() {
		return chldid;
	}

	public String getName() {
		return name;
	}

	public String getCtype() {
		return ctype;
	}
}
