/*
 * Shows a meeting's chat and lets the local participant send text, files and images, as far as the
 * chat permissions on chatController.self allow. onViewCreated binds and styles the views,
 * registers chatListener with the meeting client and fills the list from the chat module's current
 * messages; onDestroyView removes the listener again. Sending an attachment runs as a chain: an
 * option tap checks read permissions, requests them through a result launcher if missing (with a
 * rationale dialog when the system asks for one), and the stored granted-callback then opens a
 * system picker. The picker's result returns through onActivityResult, and each chosen Uri is sent
 * in its own lifecycleScope coroutine on the IO dispatcher.
 */
package dyte.io.uikit.screens.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import app.meeting.MeetingClient
import app.ui.helpers.SpacingItemDecoration
import app.ui.helpers.ViewHelpers

import chatlist.FileDownloader
import chatlist.MessageListAdapter

import dyte.io.uikit.view.DyteImageButton
import dyte.io.uikit.view.DyteImageView
import dyte.io.uikit.view.DyteInputField
import dyte.io.uikit.view.DyteLabel

import dyte.resources.ConsumerPeerInfo
import dyte.resources.DyteDesign
import dyte.resources.DyteDimens
import dyte.resources.DyteDrawables
import dyte.resources.DyteLayouts
import dyte.resources.ViewIds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.ChatEventsListener

import waitlist.ChatMessage

/**
 * The lateinit view fields are assigned in bindViews and onViewCreated, so any method that reads
 * them before the view is created throws UninitializedPropertyAccessException.
 */
public class ChatFragment : Fragment() {
    private lateinit var emptyChatView: LinearLayout
    private lateinit var chatRecyclerView: RecyclerView
    private lateinit var chatInputView: View
    private lateinit var messageEditText: DyteInputField
    private lateinit var sendButton: DyteImageButton
    private lateinit var optionsButton: ImageView
    private lateinit var optionsViewHandle: FrameLayout
    private lateinit var sendFileOptionView: LinearLayout
    private lateinit var sendImageOptionView: LinearLayout
    private lateinit var dlaFile: DyteLabel
    private lateinit var divFile: DyteImageView
    private lateinit var dlaImage: DyteLabel
    private lateinit var divImage: DyteImageView
    /**
     * Created in bindViews with callbacks to openImageViewer and downloadFile; updateMessageList
     * replaces its contents with whole lists.
     */
    private lateinit var messageListAdapter: MessageListAdapter

    /**
     * Read once when the fragment is constructed; all sends, permission flags and listener
     * registration go through this client.
     */
    private val chatController: MeetingClient = ConsumerPeerInfo.getMeeting()
    /**
     * Lazy, so the downloader is built only on the first download request.
     */
    private val downloader by lazy { FileDownloader() }

    /**
     * The launchers invoke whichever callback is stored here when a permission is granted;
     * requestImagePicker and requestFilePicker set it again before each request.
     */
    private var onReadImagesPermissionGranted: () -> Unit = { launchImagePicker() }
    private var onReadFilesPermissionGranted: () -> Unit = { launchFilePicker() }

    /**
     * onChatUpdates replaces the shown list with the full message list it receives;
     * onNewChatMessage only calls super, so it changes nothing on screen here.
     */
    private val chatListener = object : ChatEventsListener {
        override fun onNewChatMessage(message: ChatMessage) {
            super.onNewChatMessage(message)
        }

        override fun onChatUpdates(messages: List<ChatMessage>) {
            super.onChatUpdates(messages)
            updateMessageList(messages)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Returns without effect when there is no view, that is before onCreateView or after the view
     * is destroyed.
     */
    public fun applyHeaderStyle() {
        val header = view?.findViewById<View>(ViewIds.chat_header) ?: return
        ViewHelpers.hideView(header)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(DyteLayouts.fragment_dyte_chat, container, false)
    }

    /**
     * setupHeader and bindViews run first because updateMessageList reads the adapter and
     * emptyChatView, which bindViews assigns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupHeader(view)
        bindViews(view)

        chatController.addChatListener(chatListener)

        updateMessageList(chatController.getChatModule().getMessages())
        // chatInputView is bound here rather than in bindViews, so it is only valid after this
        // point.
        chatInputView = view.findViewById(ViewIds.chat_input_view)
        chatInputView.setBackgroundColor(DyteDesign.getTokens().colors.background.inputShade)

        ViewHelpers.applyRoundedBackground(
            messageEditText,
            DyteDesign.getTokens().borderRadius,
            DyteDesign.getTokens().colors.background.inputShade
        )

        // For example, canSendText false and canSendFiles true shows the bar and the options
        // button but hides the text field and send button; with both false the whole bar is
        // hidden.
        if (chatController.self.participantData.chat
                .canSendText || chatController.self.participantData.chat.canSendFiles
        ) {
            ViewHelpers.showView(chatInputView)

            if (chatController.self.participantData.chat.canSendFiles) {
                ViewHelpers.showView(optionsButton)
            } else {
                ViewHelpers.hideView(optionsButton)
            }

            if (chatController.self.participantData.chat.canSendText) {
                ViewHelpers.showView(messageEditText)
                ViewHelpers.showView(sendButton)
            } else {
                ViewHelpers.hideView(messageEditText)
                ViewHelpers.hideView(sendButton)
            }
        } else {
            ViewHelpers.hideView(chatInputView)
        }
    }


    /**
     * The listener is removed before the view is torn down so chat updates stop reaching this
     * fragment's views.
     */
    override fun onDestroyView() {
        chatController.removeChatListener(chatListener)
        super.onDestroyView()
    }

    /**
     * Results are routed by the companion request codes; a cancelled result or null data sends
     * nothing. Images are read with extractResultUris and files with extractUris, so one picker
     * result can send several attachments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RESULT_IMAGE_PICK -> if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    sendImageUris(extractResultUris(it))
                }
            }

            RESULT_FILE_PICK -> if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    sendFileUris(extractUris(it))
                }
            }
        }
    }

    /**
     * Each Uri gets its own coroutine, so three files start three concurrent sends with no fixed
     * order between them; the coroutines belong to the fragment's lifecycleScope and stop when
     * that lifecycle is destroyed.
     */
    private fun sendFileUris(uris: List<Uri>) {
        for(uri in uris) {
            lifecycleScope.launch(Dispatchers.IO) { chatController.getChatModule().sendFileMessage(uri, emptyList()) }
        }
    }

    /**
     * Same pattern as sendFileUris, one IO coroutine per image Uri.
     */
    private fun sendImageUris(uris: List<Uri>) {
        for(uri in uris) {
            lifecycleScope.launch(Dispatchers.IO) { chatController.getChatModule().sendImageMessage(uri, emptyList()) }
        }
    }

    /**
     * setupSendButton and setupOptionsListeners are called at the end because they need
     * sendButton, messageEditText and the option views assigned above.
     */
    private fun bindViews(view: View) {
        emptyChatView = view.findViewById(ViewIds.chat_empty_view)
        chatRecyclerView = view.findViewById(ViewIds.chat_recycler_view)
        messageEditText = view.findViewById(ViewIds.chat_edit_text_message)
        sendButton = view.findViewById(ViewIds.chat_image_view_send)
        sendButton.setImageResource(DyteDrawables.ic_chat_send_24)
        optionsButton = view.findViewById(ViewIds.chat_image_view_options)
        optionsViewHandle = view.findViewById(ViewIds.chat_options_view_handle)
        sendFileOptionView = view.findViewById(ViewIds.chat_option_send_file)
        sendImageOptionView = view.findViewById(ViewIds.chat_option_send_image)
        dlaFile = view.findViewById(ViewIds.dlaFile)
        divFile = view.findViewById(ViewIds.divFile)
        dlaImage = view.findViewById(ViewIds.dlaImage)
        divImage = view.findViewById(ViewIds.divImage)

        // dlaFile and divFile, and below dlaImage and divImage, get the same token styling:
        // onBackground color1 text, rounded primaryShade background and a matching tint.
        dlaFile.setTextColor(DyteDesign.getTokens().colors.text.onBackground.color1)
        ViewHelpers.applyRoundedBackground(divFile, DyteDesign.getTokens().borderRadius, DyteDesign.getTokens().colors.background.primaryShade)
        divFile.imageTintList =
            ColorStateList.valueOf(DyteDesign.getTokens().colors.text.onBackground.color1)

        dlaImage.setTextColor(DyteDesign.getTokens().colors.text.onBackground.color1)
        ViewHelpers.applyRoundedBackground(divImage, DyteDesign.getTokens().borderRadius, DyteDesign.getTokens().colors.background.primaryShade)
        divImage.imageTintList =
            ColorStateList.valueOf(DyteDesign.getTokens().colors.text.onBackground.color1)

        val optionsView = view.findViewById<View>(ViewIds.chat_options_view)
        ViewHelpers.applyRoundedBackground(
            optionsView,
            DyteDesign.getTokens().borderRadius,
            DyteDesign.getTokens().colors.background.primaryShade
        )

        // Method references let the adapter call back into the fragment for image taps and file
        // downloads.
        messageListAdapter = MessageListAdapter(::openImageViewer, ::downloadFile)
        chatRecyclerView.adapter = messageListAdapter
        // bindViews runs once per created view on a freshly inflated RecyclerView, so each
        // RecyclerView gets one spacing decoration.
        chatRecyclerView.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(DyteDimens.dyte_vertical_spacing_chat)))
        setupSendButton()
        setupOptionsListeners()
    }

    /**
     * Without canSendFiles the button is made INVISIBLE, keeping its layout space, and disabled,
     * and no option listeners are attached. Otherwise the button toggles the panel, the handle
     * closes it, and each option starts its permission-then-picker chain and closes the panel.
     */
    private fun setupOptionsListeners() {
        val chatAllowed = chatController.self.participantData.chat.canSendFiles
        if (!chatAllowed) {
            optionsButton.visibility = View.INVISIBLE
            optionsButton.isEnabled = false
        } else {
            optionsButton.setOnClickListener { toggleOptions() }
            optionsViewHandle.setOnClickListener { hideOptions() }
            sendFileOptionView.setOnClickListener {
                requestFilePicker()
                hideOptions()
            }
            sendImageOptionView.setOnClickListener {
                requestImagePicker()
                hideOptions()
            }
        }
    }


    /**
     * Without canSendText the send button is made invisible and disabled and the text field is
     * disabled, so no message can be typed or sent; otherwise a tap sends the current text.
     */
    private fun setupSendButton() {
        val chatAllowed = chatController.self.participantData.chat.canSendText
        if (!chatAllowed) {
            sendButton.visibility = View.INVISIBLE
            sendButton.isEnabled = false
            messageEditText.isEnabled = false
        } else {
            sendButton.setOnClickListener { sendMessage() }
        }
    }

    /**
     * VISIBLE becomes GONE; any other state, GONE or INVISIBLE, becomes VISIBLE.
     */
    private fun toggleOptions() {
        optionsViewHandle.visibility =
            if (optionsViewHandle.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun hideOptions() {
        optionsViewHandle.visibility = View.GONE
    }

    /**
     * Input such as "   " trims to blank and is ignored, leaving the field as it is. The text is
     * captured before the field is cleared, and the field is cleared at once without waiting for
     * the send to finish.
     */
    private fun sendMessage() {
        val message = messageEditText.text.toString().trim().toString()
        if (!message.isBlank()) {
            lifecycleScope.launch(Dispatchers.IO) { chatController.getChatModule().sendTextMessage(message) }
            messageEditText.text?.clear()
        }
    }

    /**
     * Registered as a property initializer so it exists at construction, as the Activity Result
     * API requires registration before the fragment is started. Any permission mapped to false
     * shows the denied dialog and stops; an empty result map has no false entry and so also
     * reaches the granted callback.
     */
    private val readFilesPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionGrantMap ->
            for (permission in permissionGrantMap.keys) {
                if (permissionGrantMap[permission] == false) {
                    showFilesPermissionDeniedDialog()
                    return@registerForActivityResult
                }
            }
            onReadFilesPermissionGranted.invoke()
        }

    /**
     * Allow repeats the request with the same permission array; Cancel closes the dialog and no
     * picker opens.
     */
    private fun showReadFilesRationale(permissions: Array<String>) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Allow files access?")
        builder.setMessage(
            "We require the read permission to send the files selected by you in the Chat."
        )
        builder.setPositiveButton("Allow") { _, _ ->
            readFilesPermissionLauncher.launch(permissions)
        }
        builder.setNegativeButton("Cancel") { _, _ -> }
        builder.show()
    }

    /**
     * Shown from readFilesPermissionLauncher whenever any requested permission comes back refused.
     */
    private fun showFilesPermissionDeniedDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Feature unavailable")
        builder.setMessage(
            "We require the Storage permission in order to send files in chat, but it has been permanently denied. Please enable the \"Storage\" permission from app settings."
        )
        builder.setPositiveButton("Got it") { _, _ -> }
        builder.show()
    }

    /**
     * Allow asks readImagesPermissionLauncher for the single permission passed in; Cancel does
     * nothing.
     */
    private fun showGalleryRationale(permission: String) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Allow gallery access?")
        builder.setMessage(
            "We require the read permission to send the images selected by you in the Chat."
        )
        builder.setPositiveButton("Allow") { _, _ ->
            readImagesPermissionLauncher.launch(permission)
        }
        builder.setNegativeButton("Cancel") { _, _ -> }
        builder.show()
    }

    /**
     * Shown from readImagesPermissionLauncher when the permission is refused.
     */
    private fun showImagesPermissionDeniedDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Feature unavailable")
        builder.setMessage(
            "We require the Storage permission in order to send images in chat, but it has been permanently denied. Please enable the \"Storage\" permission from app settings."
        )
        builder.setPositiveButton("Got it") { _, _ -> }
        builder.show()
    }

    /**
     * Also registered at construction; true runs the stored image callback, false shows the denied
     * dialog.
     */
    private val readImagesPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                onReadImagesPermissionGranted.invoke()
            } else {
                showImagesPermissionDeniedDialog()
            }
        }

    /**
     * Checks the same permission requestReadImagesPermission asks for: READ_MEDIA_IMAGES on API 33
     * and above, READ_EXTERNAL_STORAGE below.
     */
    private fun hasImagePermission(): Boolean {
        val context = requireContext()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED)
        } else {
            (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Holds the same three entries as MEDIA_PERMISSIONS, which requestReadFilesPermission asks
     * for, so on API 33 and above the check and the request cover the same set.
     */
    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO
    )
    /**
     * For example, with images and video granted but audio refused this returns false, and
     * requestFilePicker goes through the request path again.
     */
    private fun hasReadMediaPermissions(): Boolean {
        val ctx = requireContext()

        // Android 13+ (TIRAMISU): require fine-grained media permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return requiredPermissions.all { perm ->
                ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
            }
        }

        // Below Android 13: READ_EXTERNAL_STORAGE gates shared media
        return ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private val MEDIA_PERMISSIONS = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO
    )

    /**
     * A multi-select result carries its Uris in clipData, while a single pick arrives as data;
     * clip items without a Uri are skipped, and an intent with neither yields an empty list, so
     * nothing is sent.
     */
    private fun extractUris(data: Intent): List<Uri> {
        val uris = mutableListOf<Uri>()
        if (data.clipData != null) {
            val count = data.clipData?.itemCount ?: 0
            for (i in 0 until count) {
                data.clipData?.getItemAt(i)?.uri?.let { uris.add(it) }
            }
        } else {
            data.data?.let { uris.add(it) }
        }
        return uris
    }

    /**
     * Same clipData-then-data logic as extractUris, used for image picker results.
     */
    private fun extractResultUris(data: Intent): List<Uri> {
        val uris = mutableListOf<Uri>()
        if (data.clipData != null) {
            val count = data.clipData?.itemCount ?: 0
            for (i in 0 until count) {
                data.clipData?.getItemAt(i)?.uri?.let { uris.add(it) }
            }
        } else {
            data.data?.let { uris.add(it) }
        }
        return uris
    }

    /**
     * The rationale dialog is shown when the platform reports that one should be, typically after
     * an earlier refusal; otherwise the request goes straight to the launcher.
     */
    private fun requestReadImagesPermission() {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

        if (shouldShowRequestPermissionRationale(permission)) {
            showGalleryRationale(permission)
        } else {
            readImagesPermissionLauncher.launch(permission)
        }
    }

    /**
     * Returns true as soon as any one permission needs a rationale; an empty array returns false.
     */
    private fun shouldShowPermissionRationale(permissions: Array<String>): Boolean {
        for (p in permissions) {
            if (shouldShowRequestPermissionRationale(
                    p
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * On API 33 and above all three media permissions are requested together; below that only
     * READ_EXTERNAL_STORAGE.
     */
    private fun requestReadFilesPermission() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            MEDIA_PERMISSIONS
        else
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

        if (shouldShowPermissionRationale(permissions)) {
            showReadFilesRationale(permissions)
        } else {
            readFilesPermissionLauncher.launch(permissions)
        }
    }



    /**
     * The callback is set before the request because the launcher invokes whatever callback is
     * stored when the grant arrives.
     */
    private fun requestImagePicker() {
        if (hasImagePermission()) {
            launchImagePicker()
        } else {
            onReadImagesPermissionGranted = {
                launchImagePicker()
            }
            requestReadImagesPermission()
        }
    }

    /**
     * Checks with hasReadMediaPermissions, so on API 33 and above all three media permissions must
     * be held before the picker opens directly.
     */
    private fun requestFilePicker() {
        if (hasReadMediaPermissions()) {
            launchFilePicker()
        } else {
            onReadFilesPermissionGranted = {
                launchFilePicker()
            }
            requestReadFilesPermission() // общий запрос для медиа
        }
    }

    private fun launchFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "*/*"
        startActivityForResult(intent, RESULT_FILE_PICK)
    }

    /**
     * Picks from external MediaStore images; the result returns under RESULT_IMAGE_PICK and is
     * read with extractResultUris.
     */
    private fun launchImagePicker() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, RESULT_IMAGE_PICK)
    }

    private fun openImageViewer(url: String) {
        startActivity(DyteImageViewerActivity.createIntent(requireContext(), url))
    }

    /**
     * The toast appears before the download starts; requireContext throws if the fragment is no
     * longer attached.
     */
    private fun downloadFile(fileName: String, link: String) {
        Toast.makeText(requireContext(), "Downloading file...", Toast.LENGTH_SHORT).show()
        downloadFileToStorage(fileName, link)
    }

    private fun downloadFileToStorage(fileName: String, link: String) {
        downloader.download(requireContext(),fileName, link)
    }

    /**
     * The isAdded check makes listener callbacks that arrive while the fragment is detached return
     * silently. A non-empty list is submitted as a fresh ArrayList copy, so later changes to the
     * caller's list do not reach the submitted one. An empty list only swaps visibility and leaves
     * the adapter's previous contents in place.
     */
    private fun updateMessageList(messages: List<ChatMessage>) {
        if (!isAdded) return

        if (messages.isNotEmpty()) {
            emptyChatView.visibility = View.GONE
            chatRecyclerView.visibility = View.VISIBLE
            val list = ArrayList(messages)
            messageListAdapter.submitList(list)
        } else {
            emptyChatView.visibility = View.VISIBLE
            chatRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Sets the shared header's title to "Chat" and hides its close button.
     */
    private fun setupHeader(view: View) {
        val titleView = view.findViewById<TextView>(ViewIds.header_text_view_title)
        titleView.text = "Chat"
        val closeButton = view.findViewById<View>(ViewIds.header_button_close)
        ViewHelpers.hideView(closeButton)
    }

    /**
     * The two codes must differ, since onActivityResult tells image picks from file picks only by
     * this value.
     */
    companion object {
        private const val RESULT_IMAGE_PICK = 201
        private const val RESULT_FILE_PICK = 202
    }


}
