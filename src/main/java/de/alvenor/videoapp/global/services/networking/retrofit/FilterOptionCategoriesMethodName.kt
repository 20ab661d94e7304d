/*
 * Declares an empty class that holds no state and defines no members.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class FilterOptionCategoriesMethodName
