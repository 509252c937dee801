/*
 * Shows the post for page index 1 of the home swipe adapter as a poster image, and a tap opens
 * PostInfoActivity for that post. newInstance writes the post into the arguments bundle, and the
 * post getter converts it back on each read. The poster is taken from a cached file in the app's
 * private thumbnail directory when present; otherwise DownloadImage receives its URL. When online,
 * a tap shares the post through PostSingleton and the intent extras and starts the activity
 * through the companion helper; when offline, a tap shows a toast.
 */
package com.veldelix.fragments.homeswipe

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.veldelix.PostInfoActivity
import com.veldelix.R
import com.veldelix.database.Post
import com.veldelix.utils.ConvertObject
import com.veldelix.utils.DownloadImage
import com.veldelix.utils.isInternetAvailable
import com.veldelix.utils.PostSingleton
import com.safedk.android.utils.Logger
import java.io.File

class TwoFragment : Fragment() {


    /** Kept in the arguments, which the system restores with the fragment after killing the process. */
    private val post: Post? get() = arguments?.let { ConvertObject(it).post }

    companion object {
        fun newInstance(newPost: Post): TwoFragment {
            // The post goes into the arguments, which is where the post getter reads it.
            return TwoFragment().apply { arguments = ConvertObject(newPost).bundle }
        }

        // Logs the call and starts the activity unless the intent is null
        @JvmStatic
        fun startFragmentActivityForResult(activity: FragmentActivity, intent: Intent?, requestCode: Int) {
            // The message is logged before the null check, so it appears whether or not an
            // activity starts.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            // Because the host activity starts the activity, the result for 1001 is handled in the
            // activity's onActivityResult.
            activity.startActivityForResult(intent, requestCode)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_two, container, false)

        val image = view.findViewById(R.id.image) as ImageView
        // When no arguments exist, the image is left as the layout defines it.
        post?.let { onSetImageViewOnline(it, image) }
        view.setOnClickListener {
            if (requireContext().isInternetAvailable()) {
                // A click needs the arguments from newInstance, since post is read with !!. The
                // post is stored in PostSingleton and also copied into the intent extras.
                PostSingleton.getInstance().post = post!!
                val intent = Intent(context, PostInfoActivity::class.java)
                val convert = ConvertObject(post!!)
                intent.putExtras(convert.bundle)
                startFragmentActivityForResult(requireActivity(),intent, 1001)
            } else {
                val toast = Toast.makeText(context, resources.getText(R.string.disconnect), Toast.LENGTH_LONG)
                toast.show()
            }
        }
        return view
    }

    private fun onSetImageViewOnline(post: Post, imgView: ImageView) {

        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        // A post with pID 3 is looked up as audiobook_headerpost_3.jpg in the private directory
        // that getDir creates on demand.
        val fileGetName  = "audiobook_headerpost_" + post.getpID() + ".jpg"

        val mypath = File(directory, fileGetName)
        if (mypath.exists()) { // THUMBNAILS already available in internal storage
            // decodeFile returns null for an unreadable file, and setting null clears the image.
            val bitmap = BitmapFactory.decodeFile(mypath.absolutePath)
            imgView.setImageBitmap(bitmap)
        } else {

            val sharedPreferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // The built-in host is used when no domain was saved in user_infor.
            val domain = sharedPreferences.getString("domain", "audiobooks.example")
            val THUMBNAILS_URL = "https://$domain/vietnamese/poster/"

            // The URL is the domain, then /vietnamese/poster/, then posterImage. The name passed
            // for pID 3 is headerpost_3.
            DownloadImage(requireContext(), imgView, THUMBNAILS_URL + post.posterImage, "headerpost_" + post.getpID(), 2)
        }


    }
}
