/*
 * Holds one Wi-Fi access point (name, MAC address, signal strength, channel, security text and a
 * selection flag) and makes it Parcelable so it can be passed between Android components. The
 * private Parcel constructor must read the fields in the same order writeToParcel writes them, so
 * a new field has to be added to both.
 */
package fr.welmevio.connectedpool.com.http;

import android.os.Parcel;
import android.os.Parcelable;

public class Hotspot implements Parcelable
{
    public String mSSID;
    public String mAdresseMAC;
    public int    mRSSI;
    public int    mCanal;
    public String mSecurite;
    public boolean mbChecked;

    /**
     * Strings start empty rather than null.
     */
    public Hotspot(){
        mSSID        		 = "";
        mAdresseMAC  		 = "";
        mRSSI        		 = 0;
        mCanal       		 = 0;
        mSecurite    		 = "";
        mbChecked    		 = false;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mSSID);
        dest.writeString(mAdresseMAC);
        dest.writeInt(mRSSI);
        dest.writeInt(mCanal);
        dest.writeString(mSecurite);
        // Written as an int; 1 means checked.
        dest.writeInt(mbChecked ? 1 : 0);
    }

    public static final Creator<Hotspot> CREATOR	= new Creator<Hotspot>()
	{ public Hotspot createFromParcel(Parcel in)
	  { return new Hotspot(in);
	  }
	  public Hotspot[] newArray(int size)
	  { return new Hotspot[size];
	  }
    };

    private Hotspot(Parcel in)
    {
        mSSID        = in.readString();
        mAdresseMAC  = in.readString();
        mRSSI        = in.readInt();
        mCanal       = in.readInt();
        mSecurite    = in.readString();
        // Any value other than 1 reads back as false.
        mbChecked   = in.readInt() == 1;
    }
}
