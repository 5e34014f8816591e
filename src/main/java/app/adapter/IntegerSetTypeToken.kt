/*
 * Keeps the generic type Set<Int> available to Gson at runtime despite type erasure.
 */
package app.adapter

import com.google.gson.reflect.TypeToken

class IntegerSetTypeToken: TypeToken<Set<Int>>()
