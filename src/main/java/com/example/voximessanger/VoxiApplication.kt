package com.example.voximessanger

import android.app.Activity
import android.app.Application

class VoxiApplication : Application() {

    // Активность, которая сейчас на экране
    var currentActivity: Activity? = null
        private set

    fun setCurrentActivity(activity: Activity) {
        currentActivity = activity
    }
}
