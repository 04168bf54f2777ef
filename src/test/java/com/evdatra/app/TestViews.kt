package com.evdatra.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** [root] and every view under it, in layout order. */
fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

/** Texts of every TextView (buttons included) under [root], in layout order. */
fun viewTexts(root: View): List<String> = when (root) {
    is TextView -> listOf(root.text.toString())
    is ViewGroup -> (0 until root.childCount).flatMap { viewTexts(root.getChildAt(it)) }
    else -> emptyList()
}
