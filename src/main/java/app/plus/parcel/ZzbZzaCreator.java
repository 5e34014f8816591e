package app.plus.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.plus.zzr;

import e.c.a.b.d.n.s.a;

import java.util.HashSet;

public final class ZzbZzaCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new zzr.zzb.zza[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = a.a(parcel);
        HashSet presentFields = new HashSet();
        int field1 = 0;
        int field2 = 0;
        int field3 = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (65535 & header) {
                case 1:
                    field1 = a.r(parcel, header);
                    presentFields.add(1);
                    break;
                case 2:
                    field2 = a.r(parcel, header);
                    presentFields.add(2);
                    break;
                case 3:
                    field3 = a.r(parcel, header);
                    presentFields.add(3);
                    break;
                default:
                    a.v(parcel, header);
                    break;
            }
        }
        if (parcel.dataPosition() != end) {
            throw new a.a_2(e.a.a.a.a.a(37, "Overread allowed size end=", end), parcel);
        }
        return new zzr.zzb.zza(presentFields, field1, field2, field3);
    }
}
