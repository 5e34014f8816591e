package app.crypto.keys;

import e.c.b.a.a0.a.t0;

public interface KeyParamsOrBuilder extends t0 {}
