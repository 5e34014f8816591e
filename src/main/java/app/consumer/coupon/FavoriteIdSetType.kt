/*
 * Gives Gson the Set<Int> type, with its element type kept, for parsing.
 */
package app.consumer.coupon

import com.google.gson.reflect.TypeToken

class FavoriteIdSetType : TypeToken<Set<Int>>()
