package marker

/**
 * The kinds of timeline marker the app places.
 */
object MarkerStyle {
    object Flag {
        /** A bookmark flag in the timeline's own bookmark colour. */
        class Default : MarkerEvent.Type.Bookmark()
    }
}
