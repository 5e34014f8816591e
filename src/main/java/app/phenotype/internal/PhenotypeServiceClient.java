package app.phenotype.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class PhenotypeServiceClient extends e.c.a.b.d.n.f_2 {
    public PhenotypeServiceClient(Context context, Looper looper, e.c.a.b.d.n.c_2 settings, e.c.a.b.d.k.f_2.a callbacks, e.c.a.b.d.k.f_2.b listener) {
        super(context, looper, 51, settings, callbacks, listener);
    }

    @Override
    public final String l() {
        return "com.google.android.gms.phenotype.internal.IPhenotypeService";
    }

    @Override
    public final String m() {
        return "com.google.android.gms.phenotype.service.START";
    }

    @Override
    public final int b() {
        return 11925000;
    }

    @Override
    public final IInterface a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
        return queryLocalInterface instanceof PhenotypeService ? (PhenotypeService) queryLocalInterface : new PhenotypeServiceProxy(iBinder);
    }
}
