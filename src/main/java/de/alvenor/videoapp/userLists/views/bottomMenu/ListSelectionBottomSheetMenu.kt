/*
 * Shows a bottom sheet where the user picks which of their lists a video belongs to, can mark it
 * as favourite and can create a new list. On construction the sheet loads the user's lists and
 * then the ids of the lists that already contain the video; only after both requests succeed is
 * the RecyclerView filled. Creating a list reloads the lists and checks the new one along with the
 * earlier choices. The submit button sends the favourite flag and the chosen list ids through the
 * view model and closes the sheet on success. All steps share one BottomSheetDialog and its
 * adapter, which holds the user's current choices.
 */
package de.alvenor.videoapp.userLists.views.bottomMenu

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.extensions.runLayoutAnimation
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible
import de.alvenor.videoapp.global.helper.AlertHelper
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.InternalConfig
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.userLists.data.dataModel.UserList
import de.alvenor.videoapp.userLists.data.network.UserListItemRequest
import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import de.alvenor.videoapp.userLists.views.adapter.ListSelectionBottomSheetMenuAdapter

import org.koin.java.KoinJavaComponent

/**
 * Wraps a BottomSheetDialog for one video; the work starts as soon as the object is built, so
 * show() may be called while the lists are still loading. A null isEditMode gets the manage-list
 * title, because only an exact false selects the selection title.
 */
class ListSelectionBottomSheetMenu(
    val context: Context,
    private val videoVO: FirestoreVideoVO,
    private val overrideInitIsItemFavorite: Boolean,
    private val mBreadcrumb: ArrayList<String>? = null,
    private val isEditMode: Boolean? = false,
) {

    companion object{
        /**
         * Passes every argument on to the constructor unchanged, with the same defaults.
         */
        fun newInstance( context: Context,
                         videoVO: FirestoreVideoVO,
                         overrideInitIsItemFavorite: Boolean,
                         mBreadcrumb: ArrayList<String>? = null,
                         isEditMode: Boolean? = false
        ): ListSelectionBottomSheetMenu {
            return ListSelectionBottomSheetMenu(context,videoVO, overrideInitIsItemFavorite,mBreadcrumb,isEditMode)
        }

    }


    /**
     * Owns the whole sheet; views are later found through this dialog rather than kept in fields.
     */
    private val bottomSheetDialog = BottomSheetDialog(context, R.style.ThemeOverlay_Rounded_BottomSheetDialog)

    /**
     * Resolved lazily through Koin, so the view model is first looked up when fetchLists runs
     * during init.
     */
    private val userListsViewModel : UserListsViewModel by KoinJavaComponent.inject(UserListsViewModel::class.java)

    init {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.layout_list_selection_bottomsheet, null)
        bottomSheetDialog.setContentView(contentView)
        bottomSheetDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // init views
        val titleLabel : TextView = contentView.findViewById(R.id.titleLabel)
        val submitButton : Button = contentView.findViewById(R.id.submit_button)
        val newListLayout : ConstraintLayout = contentView.findViewById(R.id.newListLayout)

        val dialogTitle = if (isEditMode == false) contentView.context.getString(R.string.list_selection_dialog_title) else contentView.context.getString(R.string.text_user_lists_bottom_dialog_manage_list)
        titleLabel.text = dialogTitle

        submitButton.setOnClickListener { handleSelectionDone() }
        newListLayout.setOnClickListener { showCreateUserListDialog() }

        // Runs last in init so the content view and listeners exist before any result arrives.
        fetchLists()
    }

    private fun fetchLists() {
        val progressBarLayout = bottomSheetDialog.findViewById<ConstraintLayout>(R.id.progressBarLayout)
        progressBarLayout?.setVisibleByInvisible(true)

        // The progress bar stays visible across both requests. It is hidden after the
        // containment lookup in getItemInUserLists finishes, or when a request fails.
        userListsViewModel.getUserLists().continueWith {
            if(it.isFaulted) {
                progressBarLayout?.setVisibleByInvisible(false)
                Toast.makeText(context, it.error.getReadableMessage() ?: context.getString(R.string.error_default_headline), Toast.LENGTH_SHORT).show()
                return@continueWith
            }
            // Reversed so the list order is flipped before display; newly created lists are later
            // expected at position 0.
            val userLists =  it.result.reversed()
            // Chains the second request, so the adapter is only built once both the lists and
            // their containment ids are known.
            getItemInUserLists(userLists)
        }
    }

    /**
     * Builds the adapter on the first call and updates it on later calls. The first call sets
     * items, selection and favourite in initialize mode, and the favourite may be preselected from
     * overrideInitIsItemFavorite. Later calls take the favourite only from videoVO.isFavorite.
     */
    private fun refreshLists(userLists: List<UserList>, selectedItemIds : List<Int>?) {
        val layoutTransition = LayoutTransition()
        // Keeps the layout change animation inside the content layout instead of also animating
        // the sheet's parent views.
        layoutTransition.setAnimateParentHierarchy(false)
        bottomSheetDialog.findViewById<ConstraintLayout>(R.id.contentLayoutRoot)?.layoutTransition = layoutTransition

        // The description text is shown only when there are no lists, as an empty state.
        bottomSheetDialog.findViewById<TextView>(R.id.descriptionTextView)?.setVisible(userLists.isEmpty())
        bottomSheetDialog.findViewById<RecyclerView>(R.id.bottomSheetRV)?.let {
            // setting Layout Manager
            if (it.adapter == null) {

                it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)

                // setting adapter
                ListSelectionBottomSheetMenuAdapter().apply {
                    this.setItems(userLists, isInitializeMode = true)
                    selectedItemIds?.let {
                        setSelectedItems(it, isInitializeMode = true)
                    }
                    val isAlreadySuggestedToClickFavoriteIcon = userListsViewModel.isAlreadySuggestedToAddAsFav(
                        videoId= videoVO.videoId,
                        context= it.context
                    )
                    // Preselects the favourite if the video already is one, or if the caller asked
                    // for it and this video has not been suggested before. For example, isFavorite
                    // false, override true and already suggested true gives false.
                    this.setIsFavourite(videoVO.isFavorite || (overrideInitIsItemFavorite && !isAlreadySuggestedToClickFavoriteIcon) , isInitializeMode = true)
                    it.adapter = this
                }
            }
            else{
                (it.adapter as ListSelectionBottomSheetMenuAdapter).also { adapter->
                    adapter.setItems(userLists )

                    selectedItemIds?.let {
                        adapter.setSelectedItems(it)
                    }

                    adapter.setIsFavourite(videoVO.isFavorite)
                }
            }


            /** Extension of list dialog height */
            val displayHeight = getDeviceHeightInPixels()
            // Despite the name this is 36% of the screen height; a 1100 px screen gives 396 px.
            val oneThirdOfDeviceHeight = (displayHeight * 0.36).toInt()
            // Grows the list only on screens under 1200 px with more than three rows, and only
            // when the new height is larger than the current one. With 1100 px and five rows, a
            // list set to 300 px becomes 396 px.
            if( oneThirdOfDeviceHeight > it.layoutParams.height
                && displayHeight < 1200 && (it.adapter?.itemCount ?: 0) > 3) {
                it.layoutParams.height = oneThirdOfDeviceHeight
            }


            // Runs after both the adapter and the height are set, so the animation covers the
            // final rows.
            it.runLayoutAnimation()
        }
    }

    /**
     * Stays 0 when the context is not an Activity, because the DisplayMetrics object is never
     * filled in. On a 0 height refreshLists never enlarges the list.
     */
    fun getDeviceHeightInPixels(): Int {
        val displayMetrics = DisplayMetrics()
        (context as? Activity)?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        Log.d("BottomSheetMenu", "device height = ${displayMetrics.heightPixels}")
        return displayMetrics.heightPixels
    }

    fun show() {
        // Dragging is turned off so the sheet closes only through dismiss() or the dialog's own
        // cancel handling.
        bottomSheetDialog.behavior.isDraggable = false
        if(InternalConfig.isLandscape(context)) {
            // A fixed 1000 px peek height in landscape keeps more of the sheet visible on short
            // screens.
            bottomSheetDialog.behavior.peekHeight = 1000
        }
        bottomSheetDialog.show()
    }


    // loads the ids of the lists that already contain the video
    private fun getItemInUserLists(userListsData: List<UserList>) {
        // This request only asks which lists contain the video, so bookmarks_list_id is sent as 0.
        val listIdsRequest = UserListItemRequest(
            bookmarks_list_id = 0,
            item_id = videoVO.videoId
        )
        // Showing the bar again keeps it visible in case this runs after it was hidden.
        val progressBarLayout = bottomSheetDialog.findViewById<ConstraintLayout>(R.id.progressBarLayout)
        progressBarLayout?.setVisibleByInvisible(true)
        userListsViewModel.getBookmarksListContainsItem(listIdsRequest).continueWith {
            // On failure the list is not refreshed; the progress bar is hidden and a message shown.
            if(it.isFaulted) {
                progressBarLayout?.setVisibleByInvisible(false)
                Toast.makeText(context, it.error.getReadableMessage() ?: context.getString(R.string.error_default_headline), Toast.LENGTH_SHORT).show()
                return@continueWith
            }

            // On success the lists are drawn first and only then is the progress bar hidden.
            refreshLists(userListsData, it.result.bookmarks_lists_ids)
            progressBarLayout?.setVisibleByInvisible(false)
        }
    }

    // shows dialog with edit text to create a new user list
    private fun showCreateUserListDialog() {
        (context as? MainActivity)?.also { activity ->
            val alertHelper = AlertHelper
            alertHelper.showEditTextDialog(context = activity,
                title = activity.getString(R.string.text_title_create_new_list),
                hint = activity.getString(R.string.text_name_of_new_list),
                submitButtonText = activity.getString(R.string.text_create_new_list),
                listener = object : AlertHelper.EditTextDialogListener {
                    override fun onCancel() {
                        super.onCancel()
                    }

                    override fun onSubmitInput(
                        editText: EditText,
                        textInputLayout: TextInputLayout,
                        alertDialog: AlertDialog
                    ) {
                        // Marks the text field red with the message but leaves the edit dialog
                        // open so the user can retry.
                        fun showInputError(message : String) {
                            textInputLayout.apply {
                                isErrorEnabled = true
                                error = message
                                setBoxBackgroundColor(ContextCompat.getColor(activity, R.color.rusty_red_8_percent_opacity))
                            }
                        }

                        // Clears any earlier error on each submit before the input is checked
                        // again.
                        textInputLayout.apply {
                            isErrorEnabled = false
                            setBoxBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                        }

                        // Blank names such as spaces only are rejected locally and never reach
                        // createUserList.
                        if(editText.text == null || editText.text.toString().isBlank()) {
                            showInputError(activity.getString(R.string.text_warning_empty_input))
                        }
                        else {
                            val bottomListRV = bottomSheetDialog.findViewById<RecyclerView?>(
                                R.id.bottomSheetRV
                            )
                            val listAdapter =
                                (bottomListRV?.adapter as? ListSelectionBottomSheetMenuAdapter)
                            // Read before the request so the current checks can be merged with the
                            // new list after the reload.
                            val selectedItemIds =
                                listAdapter?.getSelectedItemIds() ?: emptyList()

                            userListsViewModel.createUserList(
                                    newListName = editText.text.toString(),
                                    createdPlace = UserListsViewModel.ListCreatedPlace.HOME_PAGE).continueWith {

                                if(it.isFaulted){
                                    val errorMessage = it.error.message
                                    // Messages that contain "java" are replaced with the generic
                                    // headline instead of being shown to the user.
                                    val displayErrorMessage = if(errorMessage != null && errorMessage.contains("java")) {
                                        activity.getString(R.string.error_default_headline)
                                    } else {
                                        it.error.getReadableMessage() ?: activity.getString(R.string.error_default_headline)
                                    }
                                    showInputError(displayErrorMessage)
                                } else{
                                    alertDialog.dismiss()
                                    // The second part of the result is the full refreshed list
                                    // set, reversed the same way as in fetchLists.
                                    val userLists = it.result.second.reversed()

                                    // auto check - new id plus the previously selected ids
                                    refreshLists(userLists, userLists.firstOrNull()?.let {  current ->
                                        listOf(current.id) + selectedItemIds
                                    } )
                                    MessageBannerHelper.notifySuccess(activity, Constants.SuccessMessageType.UserListCreation)
                                    // Scrolls to the top, where the new list now sits.
                                    bottomListRV?.smoothScrollToPosition(0)
                                }
                            } // end createUserList
                        } // end if / else
                    } // end onSubmitInput
                })
        } // end (context as? MainActivity)?.also
    } // end showCreateUserListDialog


    /**
     * Saves the sheet's state. On an error the sheet stays open with a toast; on success it
     * closes.
     */
    private fun handleSelectionDone() {
        val bottomListRV = bottomSheetDialog.findViewById<RecyclerView?>(R.id.bottomSheetRV)
        val progressBarLayout = bottomSheetDialog.findViewById<ConstraintLayout?>(R.id.progressBarLayout)

        val activity = context as? MainActivity
        val adapter = bottomListRV?.adapter as? ListSelectionBottomSheetMenuAdapter

        progressBarLayout?.setVisibleByInvisible(true)

        adapter?.also { listAdapter ->
            val isItemChanged = listAdapter.isSelectionChanged() || listAdapter.areItemsChanged()

            // The video counts as bookmarked as long as at least one list is checked.
            videoVO.isBookmarked = listAdapter.getSelectedItemIds().isNotEmpty()

            userListsViewModel.updateItemMappingWithLists(
                videoVO = videoVO,
                isFavouriteSelected = listAdapter.getIsFavourite(),
                selectedBookmarksList = listAdapter.getSelectedItemIds()
            ).continueWith {

                if(it.error != null) {
                    // The cause's message is preferred over the error's own readable message.
                    Toast.makeText(context, it.error.cause?.message ?: it.error.getReadableMessage() ?: context.getString(R.string.error_default_headline), Toast.LENGTH_SHORT).show()
                    progressBarLayout?.setVisibleByInvisible(false)
                } else {

                    // The success banner appears only when something actually changed and the
                    // context is a MainActivity, but the sheet closes either way.
                    if(!it.isFaulted && !it.isCancelled && isItemChanged && activity != null) {
                        MessageBannerHelper.notifySuccess(activity, Constants.SuccessMessageType.UserListItemChange)
                    }
                    dismiss()
                }
            }
            // Runs right after the update is started, not after it finishes. If a preselected
            // favourite was unchecked, the video is recorded as already suggested, so refreshLists
            // will not preselect it again.
            if(overrideInitIsItemFavorite && !listAdapter.getIsFavourite())
            userListsViewModel.setAlreadySuggestedToAddAsFav(videoVO.videoId, context)
        }
    }

    /**
     * Also called from handleSelectionDone once the update succeeds.
     */
    fun dismiss() {
        bottomSheetDialog.dismiss()
    }



}
