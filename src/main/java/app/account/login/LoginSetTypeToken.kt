/*
 * Lets Gson read the saved login record as a set of ids.
 */
package app.account.login

import com.google.gson.reflect.TypeToken

class LoginSetTypeToken : TypeToken<Set<Int>>()
