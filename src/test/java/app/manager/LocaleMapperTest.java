/*
 * Checks two LocaleMapper lookups and the reading of the current locale, which runs under a
 * Robolectric resource qualifier that sets the locale of the configuration. resolveLocale maps a
 * locale to a supported tag, and resolveScriptLocale maps it to a path prefix that is empty where
 * no prefix applies.
 */
package app.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The locale rules that the app's language change and its help links rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocaleMapperTest {

    @Test
    @Config(qualifiers = "fr-rCA")
    public void currentLocaleIsTheConfigurationsFirstLocale() {
        Context context = RuntimeEnvironment.getApplication();
        // currentLocale is reached through Companion, so unlike the two lookups it is not called
        // as a JVM static.
        assertEquals(Locale.CANADA_FRENCH, LocaleMapper.Companion.currentLocale(context));
    }

    @Test
    public void languageWinsOverRegionThenScriptDecides() {
        // Portuguese from Portugal still gets pt-BR, and Serbian keeps its own tag.
        assertEquals("pt-BR", LocaleMapper.resolveLocale(Locale.forLanguageTag("pt-PT")));
        // The Hant script picks the Taiwan tag although the region is Hong Kong.
        assertEquals("zh-TW", LocaleMapper.resolveLocale(Locale.forLanguageTag("zh-Hant-HK")));
        assertEquals("sr-RS", LocaleMapper.resolveLocale(Locale.forLanguageTag("sr-RS")));
    }

    @Test
    public void pathPrefixFollowsTheLanguageNotItsCode() {
        assertEquals("/no", LocaleMapper.resolveScriptLocale(Locale.forLanguageTag("nb-NO")));
        assertEquals("", LocaleMapper.resolveScriptLocale(Locale.forLanguageTag("en-GB")));
        assertEquals("", LocaleMapper.resolveScriptLocale(Locale.forLanguageTag("pl-PL")));
    }
}
