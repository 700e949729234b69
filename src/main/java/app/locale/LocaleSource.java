package app.locale;

/**
 * A source of a BCP 47 language tag.
 */
public interface LocaleSource {
    String getLanguageTag();
}
