/*
 * Carries its cameras and flag in the fragment arguments, which onCreate reads back into fields
 * before the view exists. onCreate also decides whether the All cameras row is shown.
 * onViewCreated turns the cameras into rows, and onListItemClick maps a tapped row back to a
 * camera, tells the listener and pops the back stack.
 */
package app.map.fragment

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.ListFragment
import app.model.CameraModels
import com.siemens.siveillancevms.R

/**
 * The list of the map's cameras, shown over the map. With more than one camera, and unless
 * [forceNotShowAllCamerasOption] is set, an "All cameras" row comes first. A choice goes to the
 * listener and closes the list.
 *
 * When the fragment is recreated, the cameras and the flag come back from its arguments, the
 * listener is the parent fragment and the list closes in the parent's fragment manager.
 */
class CameraListFragment(
    cameras: ArrayList<CameraModels.CameraItem> = ArrayList(),
    private var navigator: FragmentManager? = null,
    private var listener: CameraListListener? = null,
    forceNotShowAllCamerasOption: Boolean = false
) : ListFragment() {

    companion object {
        private const val ARG_CAMERAS = "cameras_list"
        private const val ARG_FORCE_NOT_SHOW_ALL_CAMERAS = "ForceNotShowAllCamerasOption"
    }

    /** Receives the choice made in the list. */
    interface CameraListListener {
        fun onCameraSelected(camera: CameraModels.CameraItem)
        fun onAllCamerasSelected()
    }

    private var cameras: ArrayList<CameraModels.CameraItem> = cameras
    private var showAllCamerasOption = false

    init {
        // Written at construction so that onCreate always finds arguments; requireArguments throws
        // without them.
        arguments = Bundle().apply {
            putSerializable(ARG_CAMERAS, cameras)
            putBoolean(ARG_FORCE_NOT_SHOW_ALL_CAMERAS, forceNotShowAllCamerasOption)
        }
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        (args.getSerializable(ARG_CAMERAS) as? ArrayList<CameraModels.CameraItem>)?.let { cameras = it }
        // E.g. with the flag false and 3 cameras the row is added; with the flag false and 1
        // camera, or with the flag true, it is left out.
        showAllCamerasOption = !args.getBoolean(ARG_FORCE_NOT_SHOW_ALL_CAMERAS) && cameras.size > 1
        if (listener == null) {
            listener = parentFragment as? CameraListListener
        }
        if (navigator == null) {
            navigator = parentFragmentManager
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list lies over the map, so it needs a background of its own.
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.windowBackground))
        val rows = ArrayList<String?>()
        if (showAllCamerasOption) {
            rows.add(getString(R.string.view_title_allcameras))
        }
        cameras.forEach { rows.add(it.name) }
        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // With the All cameras row first, row 0 gives -1 and selects all cameras, and row 2 gives
        // camera 1; without that row, rows match cameras one to one.
        val cameraIndex = if (showAllCamerasOption) position - 1 else position
        if (cameraIndex < 0) {
            listener?.onAllCamerasSelected()
        } else {
            listener?.onCameraSelected(cameras[cameraIndex])
        }
        // The list closes after either choice, even when there is no listener.
        navigator?.popBackStack()
    }
}
