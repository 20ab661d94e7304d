/*
 * Carries a Google Fit action code with an optional extras bundle.
 */
package de.alvenor.videoapp.googlefit.events

import android.os.Bundle
import de.alvenor.videoapp.googlefit.models.FitActionRequestCode

class GoogleFitEvent(val requestCode: FitActionRequestCode, val bundle: Bundle? = null)
