package app.crypto.keys;

import e.c.b.a.a0.a.e1;
import e.c.b.a.a0.a.i_2;
import e.c.b.a.a0.a.z;
import e.c.b.a.a0.a.z0;

public final class KeyData extends z<KeyData, KeyData.KeyDataBuilder> implements KeyDataOrBuilder {
    public static final int KEY_VALUE_FIELD_NUMBER = 3;
    public static volatile z0<KeyData> PARSER = null;
    public static final KeyData DEFAULT_INSTANCE = new KeyData();
    public static final int VERSION_FIELD_NUMBER = 1;
    public i_2 keyValue_ = i_2.e_4;
    public int version_;

    public static final class KeyDataBuilder extends z.a<KeyData, KeyDataBuilder> implements KeyDataOrBuilder {
        public KeyDataBuilder() {
            super(KeyData.DEFAULT_INSTANCE);
        }
    }

    public static void applyKeyValue(KeyData keyData, i_2 value) {
        keyData.setKeyValue(value);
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
                return new e1(DEFAULT_INSTANCE, "", new Object[]{"version_", "keyValue_"});
            case 3:
                return new KeyData();
            case 4:
                return new KeyDataBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                z0<KeyData> parser = PARSER;
                if (parser == null) {
                    synchronized (KeyData.class) {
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

    public i_2 getKeyValue() {
        return this.keyValue_;
    }

    public int getVersion() {
        return this.version_;
    }

    public final void setKeyValue(i_2 value) {
        value.getClass();
        this.keyValue_ = value;
    }

    static {
        z.defaultInstanceMap.put(KeyData.class, DEFAULT_INSTANCE);
    }
}
