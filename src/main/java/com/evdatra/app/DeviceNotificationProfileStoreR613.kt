package com.evdatra.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this top-level: DataStore allows only one active instance per file name.
 */
private val Context.deviceNotificationProfileDataStoreR613: DataStore<Preferences> by preferencesDataStore(name = "yoren_device_notification_profile_r613")
