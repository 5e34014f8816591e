/*
 * Keeps the StoreIncomeCheckList element type so that Gson can parse a generic list.
 */
package app.store.callback

import app.adapter.StoreIncomeCheckList
import com.google.gson.reflect.TypeToken

class TransactionItemListTypeToken : TypeToken<List<StoreIncomeCheckList>>()
