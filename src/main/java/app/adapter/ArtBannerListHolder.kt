package app.adapter

import e.h.a.b

class ArtBannerListHolder : b<ArtBannerListData>()  {

}
