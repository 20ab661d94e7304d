/*
 * Declares an empty class with no members, state or behavior.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class SubmitUserAccountDeletionConfirmationMethodName
