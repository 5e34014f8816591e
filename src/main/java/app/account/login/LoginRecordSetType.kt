/*
 * Gson type token for the Set<Int> login record read by codes 3008 and 3009.
 */
package app.account.login

import com.google.gson.reflect.TypeToken

class LoginRecordSetType : TypeToken<Set<Int>>()
