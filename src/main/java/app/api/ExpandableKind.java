package app.api;

/**
 * Kind of an alert's expandable part; the names are the JSON "type" values.
 */
public enum ExpandableKind
{
    text,
    image,
    custom
}
