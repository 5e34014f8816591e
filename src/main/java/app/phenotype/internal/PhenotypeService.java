package app.phenotype.internal;

import android.os.IInterface;

public interface PhenotypeService extends IInterface {
}
