/*
 * Holds the activity last passed to setCurrentActivity in a private nullable field, replacing any
 * earlier one.
 */
package com.example.voximessanger

import android.app.Activity
import android.app.Application

class VoxiApplication : Application() {

    // Активность, которая сейчас на экране
    private var currentActivity: Activity? = null

    fun setCurrentActivity(activity: Activity) {
        currentActivity = activity
    }
}
