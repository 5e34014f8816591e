package app.plus.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.plus.zzr;

import e.c.a.b.d.n.s.a;

import java.util.ArrayList;
import java.util.HashSet;

public final class ZrCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new zzr[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = a.a(parcel);
        HashSet presentFields = new HashSet();
        zzr.zza field3 = null;
        zzr.zzb field7 = null;
        zzr.zzc field15 = null;
        zzr.zzd field19 = null;
        ArrayList<zzr.zze> field22 = null;
        ArrayList<zzr.zzf> field23 = null;
        ArrayList<zzr.zzg> field28 = null;
        String field2 = null;
        String field4 = null;
        String field5 = null;
        String field8 = null;
        String field9 = null;
        String field14 = null;
        String field18 = null;
        String field20 = null;
        String field26 = null;
        String field27 = null;
        int field25 = 0;
        int field24 = 0;
        int field21 = 0;
        boolean field16 = false;
        int field12 = 0;
        int field6 = 0;
        int field1 = 0;
        boolean field29 = false;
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
                    field3 = a.a(parcel, header, zzr.zza.CREATOR);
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
                    field6 = a.r(parcel, header);
                    presentFields.add(6);
                    break;
                case 7:
                    field7 = a.a(parcel, header, zzr.zzb.CREATOR);
                    presentFields.add(7);
                    break;
                case 8:
                    field8 = a.h(parcel, header);
                    presentFields.add(8);
                    break;
                case 9:
                    field9 = a.h(parcel, header);
                    presentFields.add(9);
                    break;
                case 12:
                    field12 = a.r(parcel, header);
                    presentFields.add(12);
                    break;
                case 14:
                    field14 = a.h(parcel, header);
                    presentFields.add(14);
                    break;
                case 15:
                    field15 = a.a(parcel, header, zzr.zzc.CREATOR);
                    presentFields.add(15);
                    break;
                case 16:
                    field16 = a.l(parcel, header);
                    presentFields.add(16);
                    break;
                case 18:
                    field18 = a.h(parcel, header);
                    presentFields.add(18);
                    break;
                case 19:
                    field19 = a.a(parcel, header, zzr.zzd.CREATOR);
                    presentFields.add(19);
                    break;
                case 20:
                    field20 = a.h(parcel, header);
                    presentFields.add(20);
                    break;
                case 21:
                    field21 = a.r(parcel, header);
                    presentFields.add(21);
                    break;
                case 22:
                    field22 = a.c(parcel, header, zzr.zze.CREATOR);
                    presentFields.add(22);
                    break;
                case 23:
                    field23 = a.c(parcel, header, zzr.zzf.CREATOR);
                    presentFields.add(23);
                    break;
                case 24:
                    field24 = a.r(parcel, header);
                    presentFields.add(24);
                    break;
                case 25:
                    field25 = a.r(parcel, header);
                    presentFields.add(25);
                    break;
                case 26:
                    field26 = a.h(parcel, header);
                    presentFields.add(26);
                    break;
                case 27:
                    field27 = a.h(parcel, header);
                    presentFields.add(27);
                    break;
                case 28:
                    field28 = a.c(parcel, header, zzr.zzg.CREATOR);
                    presentFields.add(28);
                    break;
                case 29:
                    field29 = a.l(parcel, header);
                    presentFields.add(29);
                    break;
                default:
                    a.v(parcel, header);
                    break;
            }
        }
        if (parcel.dataPosition() != end) {
            throw new a.a_2(e.a.a.a.a.a(37, "Overread allowed size end=", end), parcel);
        }
        return new zzr(presentFields, field1, field2, field3, field4, field5, field6, field7, field8, field9, field12, field14, field15, field16, field18, field19, field20, field21, field22, field23, field24, field25, field26, field27, field28, field29);
    }
}
