/*
 * Carries a name and a HashMap through a Parcel: writeToParcel writes the map and then the name,
 * and createFromParcel reads them back in that same order.
 */
package com.valvatra.newfoxlife.viewpager.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class SendMapByIntent implements Parcelable  {
	public String name;
	public HashMap<String, Object> map = new HashMap<String, Object>();
	
	public int describeContents() {		
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(map);
		dest.writeString(name);
	}
	
	public static final Parcelable.Creator<SendMapByIntent> CREATOR = new Parcelable.Creator<SendMapByIntent>() {
		
		public SendMapByIntent[] newArray(int size) {
			return null;
		}
		
		public SendMapByIntent createFromParcel(Parcel source) {
			SendMapByIntent sMap = new SendMapByIntent();
			// Map values are rebuilt with this class's class loader.
			sMap.map = source.readHashMap(SendMapByIntent.class.getClassLoader());
			sMap.name = source.readString();
			return sMap;
		}
	};
}
