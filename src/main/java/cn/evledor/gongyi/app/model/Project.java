/*
 * Describes one project that Android can pass between components as a Parcelable. A Parcel stores
 * no field names, so writeToParcel and the Parcel constructor must handle the twelve fields in the
 * same order and with the same types. CREATOR calls that constructor when the platform rebuilds a
 * Project.
 */
package cn.evledor.gongyi.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Project implements Parcelable {

	public int id;//  1,
	public String thumb;
	public String title;//  "未来教育计划",
	/**
	 * Money amounts are decimal strings, so this class does no arithmetic or rounding on them.
	 */
	public String target_amount;//  "3000.00",
	public String raised_amount;//  "1250.00",
	public String description;//  "我们的未来教育计划是立足于现实的……",
	public String created_at;//  "2016-01-06 16:50:11"
	public int tag_id;
	public String tag_name;
	public String brief;
	public int support_user_count;
	public String rate;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.title);
		dest.writeInt(this.tag_id);
		dest.writeString(this.tag_name);
		dest.writeString(this.brief);
		dest.writeString(this.description);
		dest.writeString(this.thumb);
		dest.writeString(this.target_amount);
		dest.writeString(this.raised_amount);
		dest.writeInt(this.support_user_count);
		dest.writeString(this.created_at);
		dest.writeString(this.rate);
	}

	/**
	 * This constructor is needed because declaring the Parcel constructor removes the implicit
	 * no-argument one.
	 */
	public Project() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. If a field is added on one side only, every
	 * later read is shifted.
	 */
	protected Project(Parcel in) {
		this.id = in.readInt();
		this.title = in.readString();
		this.tag_id = in.readInt();
		this.tag_name = in.readString();
		this.brief = in.readString();
		this.description = in.readString();
		this.thumb = in.readString();
		this.target_amount = in.readString();
		this.raised_amount = in.readString();
		this.support_user_count = in.readInt();
		this.created_at = in.readString();
		this.rate = in.readString();
	}

	public static final Creator<Project> CREATOR = new Creator<Project>() {
		@Override
		public Project createFromParcel(Parcel source) {
			return new Project(source);
		}

		@Override
		public Project[] newArray(int size) {
			return new Project[size];
		}
	};
}
