package de.alvenor.videoapp.global.services.billing

/** If true, simulates a positive free trial eligibility, for debug purposes */
var debugDoSimulatePositiveFreeTrialEligibility = false
