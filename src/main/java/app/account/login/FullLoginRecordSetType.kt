/*
 * Gson type token for the saved login record, a set of Int user ids, read on code 0000.
 */
package app.account.login

import com.google.gson.reflect.TypeToken

class FullLoginRecordSetType : TypeToken<Set<Int>>()
