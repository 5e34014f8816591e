package app.plus.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.plus.zzr;

import e.c.a.b.d.n.s.a;

import java.util.HashSet;

public final class ZzdCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new zzr.zzd[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = a.a(parcel);
        HashSet presentFields = new HashSet();
        String field2 = null;
        String field3 = null;
        String field4 = null;
        String field5 = null;
        String field6 = null;
        String field7 = null;
        int field1 = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (65535 & header) {
                case 1:
                    field1 = a.r(parcel, header);
                    presentFields.add(1);
                    break;
                case 2:
                    field2 = a.h(parcel, header);
                    presentFields.add(2);
                    break;
                case 3:
                    field3 = a.h(parcel, header);
                    presentFields.add(3);
                    break;
                case 4:
                    field4 = a.h(parcel, header);
                    presentFields.add(4);
                    break;
                case 5:
                    field5 = a.h(parcel, header);
                    presentFields.add(5);
                    break;
                case 6:
                    field6 = a.h(parcel, header);
                    presentFields.add(6);
                    break;
                case 7:
                    field7 = a.h(parcel, header);
                    presentFields.add(7);
                    break;
                default:
                    a.v(parcel, header);
                    break;
            }
        }
        if (parcel.dataPosition() != end) {
            throw new a.a_2(e.a.a.a.a.a(37, "Overread allowed size end=", end), parcel);
        }
        return new zzr.zzd(presentFields, field1, field2, field3, field4, field5, field6, field7);
    }
}
