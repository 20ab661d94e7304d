/*
 * Generic RecyclerView adapter base with no members, which the video list adapters extend.
 */
package de.alvenor.videoapp.videoList.adapters

import androidx.recyclerview.widget.RecyclerView

abstract class YeBaseAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>()
