/*
 * Lists sound files in a RecyclerView and lets the user play, share, trim or set each one as the
 * default ringtone. Data comes from a view model scoped to the hosting activity, so the list and
 * playback state are shared with other fragments of that activity. The fragment only observes
 * three LiveData streams from it: the file list, the index that started playing and the index
 * whose playback stopped. Row clicks call back into the same view model, or start a share chooser
 * or a TrimmerFragment. Write access to external storage is requested on start, and the file list
 * is reloaded once it is granted.
 */
package com.belnelia.ringtonemaker.file_chooser

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.belnelia.ringtonemaker.FileTrimmer.TrimmerFragment
import com.belnelia.ringtonemaker.R
import com.belnelia.ringtonemaker.resources.ViewIds
import com.belnelia.ringtonemaker.utils.MediaUtilsKt
import com.belnelia.ringtonemaker.main_activity.MainActivity
import io.gresse.hugo.vumeterlibrary.VuMeterView

class FileChooserFragment : Fragment() {
    /**
     * Assigned in onActivityCreated; onPause, onRequestPermissionsResult and every row listener
     * read it, so none of them may run before that assignment or the lateinit access throws.
     */
    lateinit var filesView : FilesController

    /**
     * On API 23 and above, when write access is denied, asks for it with request code 100. The
     * request is asynchronous, so the returned value reflects the state before the user answers;
     * the reply arrives in onRequestPermissionsResult.
     */
    private fun checkStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //Version check if necessary
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
                }
            }
        }
        return ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_file_chooser, container, false)

    }

    /**
     * The request code is not checked. An empty grantResults (for example a cancelled dialog)
     * skips the reload. The live permission check is also required, so a stale result cannot
     * trigger loading.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val permissionResult = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_DENIED && permissionResult) {
            filesView.loadSoundFiles()

        }
    }

    /**
     * Stops audio when the fragment leaves the foreground, so playback does not continue behind
     * another screen or the trimmer.
     */
    override fun onPause() {
        super.onPause()
        filesView.stopPlayback()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as MainActivity).supportActionBar!!.show()
        (activity as MainActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        // Uses the activity as the provider scope, so the same instance survives this fragment's
        // view being recreated and is reachable from other fragments.
        filesView = ViewModelProviders.of(activity!!).get(FilesView::class.java)
        filesView.loadSoundFiles()
        checkStoragePermission()
        // The adapter starts over an empty list; the first soundFiles emission replaces it.
        var files = ArrayList<SoundFile>()
        val view = getView()!!.findViewById<RecyclerView>(ViewIds.files_recycle_view)!!
        view.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        var adapter = SoundFileAdapter(files)
        view.adapter = adapter
        //observe changes to the sound file list and display them when they happen
        filesView.soundFiles.observe(viewLifecycleOwner, android.arch.lifecycle.Observer { soundFiles ->
            files = soundFiles!!
            // Each emission installs a fresh adapter over the new list rather than updating the
            // old one, so the whole list rebinds.
            adapter = SoundFileAdapter(files)
            getView()!!.findViewById<RecyclerView>(ViewIds.files_recycle_view)!!.adapter = adapter
        })
        // Observers use viewLifecycleOwner, so they are removed when the view is destroyed and
        // cannot touch a dead view.
        filesView.playingIndexData.observe(viewLifecycleOwner,android.arch.lifecycle.Observer{index ->
            try {
                val layoutManager = getView()!!.findViewById<RecyclerView>(ViewIds.files_recycle_view)!!.layoutManager
                // findViewByPosition returns null for rows that are not laid out (off screen). The
                // !! then throws, and the catch below swallows it, so only visible rows start
                // their meter.
                val view = layoutManager!!.findViewByPosition(index!!)!!
                val vumeter =view.findViewById<VuMeterView>(ViewIds.sound_file_vumeter)!!
                vumeter.resume(true)
            }
            catch (Ex : Exception){
                Ex.printStackTrace()
            }
        })
        filesView.selectedIndexData.observe(viewLifecycleOwner,android.arch.lifecycle.Observer{index ->
            try {
                val layoutManager = getView()!!.findViewById<RecyclerView>(ViewIds.files_recycle_view)!!.layoutManager
                // Same lookup as the playing observer, but stops the meter of the row at the index
                // from selectedIndexData.
                val view = layoutManager!!.findViewByPosition(index!!)!!
                val vumeter =view.findViewById<VuMeterView>(ViewIds.sound_file_vumeter)!!
                vumeter.stop(true)
            }
            catch (Ex : Exception){
                Ex.printStackTrace()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the list given at construction. A new list means a new adapter, as done in the
     * soundFiles observer.
     */
    private inner class SoundFileAdapter(private val soundFiles: ArrayList<SoundFile>) : RecyclerView.Adapter<SoundFileAdapter.SoundFileViewHolder>() {

        override fun getItemCount(): Int {
            return soundFiles.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundFileViewHolder {
            return createHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: SoundFileViewHolder, position: Int) {
            bindHolder(holder, position)
        }

        fun bindHolder(holder: SoundFileViewHolder, position: Int) {
            holder.bindSoundFile(soundFiles[position])
        }

        fun createHolder(parent: ViewGroup, viewType: Int): SoundFileViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because RecyclerView attaches row views itself; passing the
            // parent still applies its layout params.
            val view = inflater.inflate(R.layout.item_sound_file, parent, false)
            return SoundFileViewHolder(view)
        }

        inner class SoundFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private fun startShareIntent(path: String) {

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = getMimeType(path)
                // The stream is a raw file URI built from the absolute path, with the MIME type
                // from getMimeType.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://$path"))
                startActivity(Intent.createChooser(shareIntent, "Share File"))
            }

            private fun getMimeType(file: String): String {
                var type = "*/*"
                // Check for all relevant mime types
                if (file.contains(".doc") || file.contains(".docx"))          // word
                    type = "application/msword"
                else if (file.contains(".pdf"))   // PDF file
                    type = "application/pdf"
                else if (file.contains(".ppt") || file.contains(".pptx"))   // Powerpoint file
                    type = "application/vnd.ms-powerpoint"
                else if (file.contains(".xls") || file.contains(".xlsx"))   // Excel file
                    type = "application/vnd.ms-excel"
                else if (file.contains(".zip") || file.contains(".rar"))    // ZIP or RAR archive
                    type = if (file.contains(".zip")) "application/zip" else "application/x-rar-compressed"

                else if (file.contains(".rtf"))  // RTF file
                    type = "application/rtf"

                else if (file.contains(".wav") || file.contains(".mp3"))   // wave or MP3 audio file
                    // Both extensions share one branch, and ".mp3" decides between the two types.
                    type = if (file.contains(".mp3")) "audio/mpeg" else "audio/x-wav"
                else if (file.contains(".gif"))   // GIF file
                    type = "image/gif"
                else if (file.contains(".jpg") || file.contains(".jpeg") || file.contains(".png"))   // JPEG image file
                    type = "image/jpeg"

                else if (file.contains(".txt"))   // Text file
                    type = "text/plain"

                else if (file.contains(".3gp") || file.contains(".mpg") || file.contains(".mpeg") || file.contains(".mpe") || file.contains(".mp4") || file.contains(".avi"))     // Video files
                    type = "video/*"
                return type
            }

            fun bindSoundFile(soundFile: SoundFile) {
                val typeImageView = itemView.findViewById<ImageView>(ViewIds.sound_file_type_image)!!
                val soundFileType = soundFile.type
                // Type strings not listed here leave the image untouched.
                when (soundFileType) {
                    "ringtone" -> typeImageView.setImageResource(R.drawable.ringtone)
                    "podcast" -> typeImageView.setImageResource(R.drawable.podcast)
                    "alarm" -> typeImageView.setImageResource(R.drawable.alarm)
                    "music" -> typeImageView.setImageResource(R.drawable.music)
                    "notification" -> typeImageView.setImageResource(R.drawable.notifications)
                }
                val text = itemView.findViewById<TextView>(ViewIds.sound_file_name)!!
                text.text = soundFile.displayName
                val artistText = itemView.findViewById<TextView>(ViewIds.sound_file_artist)!!
                // Files without artist metadata carry the literal "<unknown>", which is shown as
                // blank. Both branches set the text, so a recycled row never keeps the previous
                // file's artist.
                if(soundFile.artist != "<unknown>"){
                    artistText.text = soundFile.artist
                }else{
                    artistText.text = ""
                }
                itemView.findViewById<TextView>(ViewIds.sound_file_length)!!.text = MediaUtilsKt.formatDuration(soundFile.duration)
                val playButton = itemView.findViewById<LinearLayout>(ViewIds.sound_file_top_linear_layout)!!
                playButton.setOnClickListener {
                    // adapterPosition is read when clicked, not when bound, so it reflects the
                    // row's current position. The view model uses it to report which index is
                    // playing.
                    filesView.togglePlayback(soundFile.path, adapterPosition)
                }
                //share linear layout
                itemView.findViewById<LinearLayout>(ViewIds.share_linear_layout)!!.setOnClickListener {
                    this.startShareIntent(soundFile.path)
                }
                //default ringtone linear layout
                itemView.findViewById<LinearLayout>(ViewIds.default_ringtone_linear_layout)!!.setOnClickListener {
                    // The toast reports whatever setAsRingtone returns for this file.
                    val resId = if(filesView.setAsRingtone(soundFile)){
                        R.string.was_set_to_default_ringtone
                    }else{
                        R.string.could_not_set_ringtone
                    }
                    Toast.makeText(activity,resId, Toast.LENGTH_SHORT).show()
                }


                itemView.findViewById<ImageButton>(ViewIds.sound_file_cut_button)!!.setOnClickListener {
                    val bundle = Bundle()
                    val newFrag = TrimmerFragment()
                    // TrimmerFragment reads the path from its arguments under the key "file_path".
                    bundle.putString("file_path",soundFile.path)
                    newFrag.arguments = bundle

                    // Added to the back stack, so Back returns to this list. onPause stops any
                    // playback as the list is replaced.
                    fragmentManager!!.beginTransaction().replace(R.id.content_frame,newFrag).addToBackStack(null).commit()
                }

            }
        }
    }
}
