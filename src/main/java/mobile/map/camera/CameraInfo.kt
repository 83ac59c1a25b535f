package mobile.map.camera

/**
 * A camera shown on the smart map: its id, its name and the area it covers.
 */
class CameraInfo(val id: String?, val name: String, private val coverage: CameraCoverage) {

    /** The covered area: position, direction, range and field of view. */
    fun viewField(): CameraCoverage = coverage
}
