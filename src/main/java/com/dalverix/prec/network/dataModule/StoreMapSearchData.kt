/*
 * Groups the city, area and query text of a store map search as one value.
 */
package com.dalverix.prec.network.dataModule

data class StoreMapSearchData(
        val city: String,
        val area: String,
        val queryString: String
)
