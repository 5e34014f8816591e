/*
 * Gives Gson the Map<String, Set<Int>> type, with its type arguments kept, for parsing.
 */
package app.consumer.coupon

import com.google.gson.reflect.TypeToken

class VoucherMapType : TypeToken<Map<String, Set<Int>>>()
