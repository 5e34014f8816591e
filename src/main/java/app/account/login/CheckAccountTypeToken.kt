/*
 * Carries the ConsumerCheckAccountResult type for Gson to parse check-account responses.
 */
package app.account.login

import com.google.gson.reflect.TypeToken
import com.dalverix.prec.network.dataModule.ConsumerCheckAccountResult

class CheckAccountTypeToken : TypeToken<ConsumerCheckAccountResult>()
