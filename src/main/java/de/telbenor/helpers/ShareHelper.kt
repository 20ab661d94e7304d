package de.telbenor.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent

object ShareHelper {

    /**
     * Opens the system share sheet for a plain text; the title is the chooser's title and the
     * subject of the shared text.
     */
    fun share(context: Context, title: String, text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)

        val chooser = Intent.createChooser(sendIntent, title)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
