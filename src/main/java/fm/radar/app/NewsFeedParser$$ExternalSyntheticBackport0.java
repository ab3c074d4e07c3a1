/*
 * Declares an empty public final class with no fields or methods.
 */
package fm.radar.app;

public final class NewsFeedParser$$ExternalSyntheticBackport0 {
}
