/*
 * News item that can be passed between Android components as a Parcel. CREATOR rebuilds it through
 * the protected constructor from the six strings that writeToParcel writes, and the getters expose
 * them read-only.
 */
package org.valtebex.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One news item; type "2" opens its link in a web view, other types show content.
 */
public class News implements Parcelable {
	String title;
	String time;
	String pic;
	String link;
	String type;
	String content;

	/**
	 * Reads title, time, pic, link, type and content in the order writeToParcel writes them. The
	 * two lists must change together, or every later field receives the wrong value.
	 */
	protected News(Parcel in) {
		title = in.readString();
		time = in.readString();
		pic = in.readString();
		link = in.readString();
		type = in.readString();
		content = in.readString();
	}

	/**
	 * Required by Parcelable to create single instances and typed arrays of News.
	 */
	public static final Creator<News> CREATOR = new Creator<News>() {
		@Override
		public News createFromParcel(Parcel in) {
			return new News(in);
		}

		@Override
		public News[] newArray(int size) {
			return new News[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(time);
		dest.writeString(pic);
		dest.writeString(link);
		dest.writeString(type);
		dest.writeString(content);
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getPic() {
		return pic;
	}

	public String getLink() {
		return link;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
