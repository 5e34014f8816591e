package app.phenotype.internal;

import android.os.IBinder;

public final class PhenotypeServiceProxy extends RemoteProxy implements PhenotypeService {
    public PhenotypeServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.phenotype.internal.IPhenotypeService");
    }
}
