package app.config.model

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import java.lang.reflect.Method

/**
 * 判斷 Activity 是否為透明或浮動的。
 */
object OrientationUtil {
    fun isTranslucentOrFloating(activity: Activity): Boolean {
        var isOpaque = false
        var typedArray: TypedArray? = null
        try {
            // Get the Window styleable class
            val styleableClass: Class<*> = Class.forName("com.android.internal.R\$styleable")
            // Get the array of Window styleable attributes
            val styleableRes = styleableClass.getField("Window").get(null) as IntArray
            // Get the TypedArray of Window styleable attributes from your activity
            typedArray = activity.obtainStyledAttributes(styleableRes)
            // Get the ActivityInfo class
            val activityInfoClass: Class<*> = ActivityInfo::class.java
            // Get the isTranslucentOrFloating method from ActivityInfo
            val isTranslucentOrFloatingMethod: Method = activityInfoClass.getMethod(
                "isTranslucentOrFloating",
                TypedArray::class.java
            )
            // Allow access to the method even if it's private
            isTranslucentOrFloatingMethod.isAccessible = true
            // Invoke the isTranslucentOrFloating method
            val result = isTranslucentOrFloatingMethod.invoke(null, typedArray) as Boolean
            // Store the result in your boolean variable
            isOpaque = result
            // Reset accessible flag to its original value
            isTranslucentOrFloatingMethod.isAccessible = false
        } catch (e: Exception) {
            // Handle any exceptions
            e.printStackTrace()
        } finally {
            typedArray?.recycle()
        }
        // Return the boolean result
        return isOpaque
    }
}
