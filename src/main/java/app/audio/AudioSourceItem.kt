/*
 * Builds an audio source description from a microphone or speaker item, copying its type, id and
 * name and turning five named string flags into booleans. A null item leaves every field empty or
 * false.
 */
package app.audio

import app.model.RelatedCamera

class AudioSourceItem(communicationItem: RelatedCamera?) {
    companion object {
        private const val LIVE = "Live"
        private const val PLAYBACK = "Playback"
        private const val EXPORT_DATABASE = "ExportDatabase"
        private const val SEQUENCE = "Sequences"
        private const val SPEAK = "Speak"
    }


    private var type = ""
    var id = ""
        private set
    private var name = ""
    private var live = false
    var isPlayback = false
        private set
    private var exportDatabase = false
    private var sequences = false
    private var speak = false


    init {
        communicationItem?.let {
            // Any other type stops construction with a RuntimeException, so no half-filled
            // instance is returned.
            if (communicationItem.type != "Microphone" && communicationItem.type != "Speaker") {
                throw java.lang.RuntimeException("AudioSourceItem must be either Microphone or Speaker current used is : " + communicationItem.type)
            }
            type = communicationItem.type
            id = communicationItem.id.toString()
            name = communicationItem.name
            live = isEnabled(LIVE, communicationItem)
            isPlayback = isEnabled(PLAYBACK, communicationItem)
            exportDatabase = isEnabled(EXPORT_DATABASE, communicationItem)
            sequences = isEnabled(SEQUENCE, communicationItem)
            speak = isEnabled(SPEAK, communicationItem)
        }
    }

    /**
     * A flag counts as on only when its value is exactly "Yes", case-sensitive; a missing (null)
     * flag yields false.
     */
    private fun isEnabled(key: String, item: RelatedCamera): Boolean {
        item.getFlag(key)?.let {
            return it == "Yes"
        }
        return false


    }
}
