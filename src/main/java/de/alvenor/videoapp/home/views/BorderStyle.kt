/*
 * Maps each border style to an optional image resource: Solid has none, Dotted has one.
 */
package de.alvenor.videoapp.home.views

import de.alvenor.videoapp.R

enum class BorderStyle {
  Solid,
  Dotted;

  val drawable: Int?
    get() {
      return when (this) {
        BorderStyle.Solid -> null
        BorderStyle.Dotted -> R.drawable.ic_circle_news
      }
    }
}
