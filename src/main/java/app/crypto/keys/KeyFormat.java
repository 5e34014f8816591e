package app.crypto.keys;

import e.c.b.a.a0.a.e1;
import e.c.b.a.a0.a.z;
import e.c.b.a.a0.a.z0;

public final class KeyFormat extends z<KeyFormat, KeyFormat.KeyFormatBuilder> implements KeyFormatOrBuilder {
    public static final int KEY_SIZE_FIELD_NUMBER = 2;
    public static volatile z0<KeyFormat> PARSER = null;
    public static final KeyFormat DEFAULT_INSTANCE = new KeyFormat();
    public static final int VERSION_FIELD_NUMBER = 3;
    public int keySize_;
    public int version_;

    public static final class KeyFormatBuilder extends z.a<KeyFormat, KeyFormatBuilder> implements KeyFormatOrBuilder {
        public KeyFormatBuilder() {
            super(KeyFormat.DEFAULT_INSTANCE);
        }
    }

    @Override
    public final Object a(z.g_2 method, Object arg0, Object arg1) {
        // Dispatches on the ordinal of the requested operation.
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new e1(DEFAULT_INSTANCE, "", new Object[]{"keySize_", "version_"});
            case 3:
                return new KeyFormat();
            case 4:
                return new KeyFormatBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                z0<KeyFormat> parser = PARSER;
                if (parser == null) {
                    synchronized (KeyFormat.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new z.b<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public int getKeySize() {
        return this.keySize_;
    }

    static {
        z.defaultInstanceMap.put(KeyFormat.class, DEFAULT_INSTANCE);
    }
}
