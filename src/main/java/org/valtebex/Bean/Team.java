/*
 * Team record that can be passed between Android components as a Parcel: writeToParcel writes four
 * strings and CREATOR rebuilds it from them. Name, referral and pic can be changed afterwards
 * through setters; tid has none, so it stays as constructed.
 */
package org.valtebex.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One team: its id, name, introduction (referral) and picture.
 */
public class Team implements Parcelable {
	String tid;
	String name;
	String referral;
	String pic;

	/**
	 * Reads tid, name, referral and pic in the same order writeToParcel writes them; a change to
	 * one side must be mirrored in the other.
	 */
	protected Team(Parcel in) {
		tid = in.readString();
		name = in.readString();
		referral = in.readString();
		pic = in.readString();
	}

	public static final Creator<Team> CREATOR = new Creator<Team>() {
		@Override
		public Team createFromParcel(Parcel in) {
			return new Team(in);
		}

		@Override
		public Team[] newArray(int size) {
			return new Team[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the setter-updated values too, so an edited team keeps its edits after parcelling.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tid);
		dest.writeString(name);
		dest.writeString(referral);
		dest.writeString(pic);
	}

	public String getTid() {
		return tid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReferral() {
		return referral;
	}

	public void setReferral(String referral) {
		this.referral = referral;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
}
