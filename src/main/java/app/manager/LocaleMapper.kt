package app.manager

import android.content.Context
import java.util.Locale

/**
 * Maps a device locale to full locale codes and to language path prefixes.
 */
class LocaleMapper {

    companion object {

        /**
         * Checked first, so a listed language wins whatever its region or script. For example
         * "pt-PT" maps to "pt-BR".
         */
        private var languageLocales: HashMap<String, String> = hashMapOf(
            "ar" to "ar-SA",
            "bg" to "bg-BG",
            "cs" to "cs-CZ",
            "da" to "da-DK",
            "de" to "de-DE",
            "es" to "es-ES",
            "en" to "en-US",
            "fa" to "fa-IR",
            "fi" to "fi-FI",
            "fr" to "fr-FR",
            "he" to "he-IL",
            "hi" to "hi-IN",
            "hr" to "hr-HR",
            "hu" to "hu-HU",
            "is" to "is-IS",
            "it" to "it-IT",
            "ja" to "ja-JP",
            "ko" to "ko-KR",
            "nb" to "nb-NO",
            "nl" to "nl-NL",
            "pl" to "pl-PL",
            "pt" to "pt-BR",
            "ru" to "ru-RU",
            "sk" to "sk-SK",
            "sv" to "sv-SE",
            "th" to "th-TH",
            "tr" to "tr-TR",
            "uk" to "uk-UA"
        )

        /**
         * Keyed by language-Script and used only when the language is absent from languageLocales.
         * This holds for "zh" and "sr", so for them the script decides the result.
         */
        private var scriptLocales: HashMap<String, String> = hashMapOf(
            "zh-Hans" to "zh-CN",
            "zh-Hant" to "zh-TW",
            "sr-Latn" to "sr-Latn-RS"
        )

        /** Path prefix per language. English has no prefix. */
        private var regionPrefixes: HashMap<String, String> = hashMapOf(
            "en" to "",
            "fr" to "/fr",
            "es" to "/es",
            "it" to "/it",
            "de" to "/de",
            "ru" to "/ru",
            "sv" to "/sv",
            "nb" to "/no",
            "da" to "/da",
            "fi" to "/fi",
            "nl" to "/nl",
            "ja" to "/ja",
            "tr" to "/tr"
        )

        /**
         * With no context this falls back to the JVM default locale. Otherwise it takes the first
         * entry of the configuration's locale list.
         */
        fun currentLocale(context: Context?): Locale {
            return if (context == null) {
                Locale.getDefault()
            } else {
                context.resources.configuration.locales[0]
            }
        }

        /**
         * Returns the path prefix for the language of the given device [Locale].
         * Returns an empty string for English or unrecognised languages.
         */
        @JvmStatic
        fun resolveScriptLocale(deviceLocale: Locale): String {
            // toLanguageTag separates subtags with hyphens, so this is the bare language. For
            // example "nb-NO" gives "nb", which maps to "/no", so a prefix need not equal the
            // language code.
            val lang = deviceLocale.toLanguageTag().substringBefore("-")
            return regionPrefixes[lang] ?: ""
        }

        /**
         * Returns the full locale code for the given device [Locale].
         * Tries language-only match first (e.g. "ar"), then language-Script (e.g. "zh-Hans"),
         * then returns the tag unchanged.
         */
        @JvmStatic
        fun resolveLocale(deviceLocale: Locale): String {
            val tag = deviceLocale.toLanguageTag()
            val lang = tag.substringBefore("-")
            languageLocales[lang]?.let { return it }
            // Fallback: try language-Script (e.g. zh-Hans → zh-CN)
            val parts = tag.split("-")
            // "zh-Hans-CN" splits into [zh, Hans, CN], giving key "zh-Hans" and result "zh-CN".
            // "sr-RS" gives key "sr-RS", which is not in the map, so the tag is returned
            // unchanged.
            if (parts.size >= 2) {
                val scriptKey = "${parts[0]}-${parts[1]}"
                scriptLocales[scriptKey]?.let { return it }
            }
            // Fallback: return tag unchanged
            return tag
        }
    }
}
