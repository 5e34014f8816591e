package app.adapter

import e.c.d.f0.a

class IntegerSetTypeToken: a<Set<Int>>()
