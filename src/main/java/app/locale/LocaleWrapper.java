package app.locale;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Wraps a java Locale to implement LocaleSource.
 */
public final class LocaleWrapper implements LocaleSource {
    private final Locale locale;

    /**
     * @param javaLocale the java Locale
     */
    public LocaleWrapper(@NonNull Locale javaLocale) {
        locale = javaLocale;
    }

    @Override
    @NonNull
    public String getLanguageTag() {
        // BCP 47 form; for example Locale.US yields "en-US" and Locale.ROOT yields "und".
        return locale.toLanguageTag();
    }

    @NonNull
    public Locale getLocale() {
        return locale;
    }
}
