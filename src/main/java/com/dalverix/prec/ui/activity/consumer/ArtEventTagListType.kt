/*
 * Gson TypeToken capturing ArrayList<String>, the same type as ArtEventNameListType.
 */
package com.dalverix.prec.ui.activity.consumer

import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class ArtEventTagListType : TypeToken<ArrayList<String>>()
