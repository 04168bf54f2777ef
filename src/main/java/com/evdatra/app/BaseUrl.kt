package com.evdatra.app

/**
 * The portal's base URL for the pages and endpoints the code names by path (a setting:
 * AppConfig.BASE_URL); MainActivity.27.kt, left out of the build, held it as a constant.
 */
val BASE_URL: String get() = AppConfig.BASE_URL
