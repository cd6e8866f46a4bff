package com.renlavel.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Small key-value settings store on top of SharedPreferences, with
 * values exposed in the shapes JavaScript understands.
 */
object RenlavelSettings {
  const val DAY_MS = 24L * 60L * 60L * 1000L

  private const val PREFS = "renlavel"
  private const val KEY_DEFAULT_LIFETIME = "defaultLifetimeMs"
  private const val KEY_ASK_EACH_TIME = "askEachTime"
  private const val KEY_ONBOARDED = "onboarded"

  /**
   * 60 × 86,400,000 = 5,184,000,000 ms, used while no value has been stored.
   */
  private const val DEFAULT_LIFETIME_MS = 60 * DAY_MS

  /**
   * Default lifetime in milliseconds.
   */
  fun defaultLifetimeMs(context: Context): Long =
    prefs(context).getLong(KEY_DEFAULT_LIFETIME, DEFAULT_LIFETIME_MS)

  /**
   * Whether to ask for a lifetime each time instead of using the
   * stored default lifetime.
   */
  fun askEachTime(context: Context): Boolean =
    prefs(context).getBoolean(KEY_ASK_EACH_TIME, true)

  /**
   * Keys match those read by update, so a map read here can be written back unchanged.
   */
  fun toMap(context: Context): Map<String, Any> = mapOf(
    KEY_DEFAULT_LIFETIME to defaultLifetimeMs(context),
    KEY_ASK_EACH_TIME to askEachTime(context),
    KEY_ONBOARDED to prefs(context).getBoolean(KEY_ONBOARDED, false)
  )

  fun update(context: Context, changes: Map<String, Any?>) {
    val editor = prefs(context).edit()
    (changes[KEY_DEFAULT_LIFETIME] as? Number)?.let {
      editor.putLong(KEY_DEFAULT_LIFETIME, it.toLong())
    }
    (changes[KEY_ASK_EACH_TIME] as? Boolean)?.let {
      editor.putBoolean(KEY_ASK_EACH_TIME, it)
    }
    (changes[KEY_ONBOARDED] as? Boolean)?.let {
      editor.putBoolean(KEY_ONBOARDED, it)
    }
    editor.apply()
  }

  /**
   * Turns a lifetime into a plural string resource ("30 days", ...).
   */
  fun describeLifetime(context: Context, lifetimeMs: Long): String {
    val days = lifetimeMs / DAY_MS
    // Order matters: 60 days gives "2 months", 14 gives "2 weeks", 10 gives "10 days". Under a day
    // shows hours, at least 1, so 30 minutes gives "1 hour".
    val (resId, count) = when {
      days >= 30 && days % 30 == 0L -> R.plurals.renlavel_lifetime_months to (days / 30)
      days >= 7 && days % 7 == 0L -> R.plurals.renlavel_lifetime_weeks to (days / 7)
      days >= 1 -> R.plurals.renlavel_lifetime_days to days
      else -> R.plurals.renlavel_lifetime_hours to
        kotlin.math.max(1L, lifetimeMs / (60 * 60 * 1000))
    }
    return context.resources.getQuantityString(resId, count.toInt(), count.toInt())
  }

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
