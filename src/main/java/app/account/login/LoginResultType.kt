/*
 * Gson type token that LoginCallback2 uses to parse the login reply into LoginResult.
 */
package app.account.login

import com.dalverix.prec.network.dataModule.LoginResult
import com.google.gson.reflect.TypeToken

class LoginResultType : TypeToken<LoginResult>()
