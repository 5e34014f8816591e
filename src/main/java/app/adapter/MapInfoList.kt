package app.adapter

import e.c.a.b.j.g.b

data class MapInfoList(var title: String, var snippet: String, val marker: b, val isShowTag: Boolean)
