/*
 * Wraps one nullable string field named data.
 */
package com.dalverix.prec.network.dataModule

data class NullData (val data: String?)
