/* Stand-in for the fragment library me.yokeyword.fragmentation (not served by any registry):
 * the marker type of the pages that SupportActivity and SupportFragment move about. */
package me.yokeyword.fragmentation;

public interface ISupportFragment {
}
