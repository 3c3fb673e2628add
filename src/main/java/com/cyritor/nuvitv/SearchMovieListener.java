/*
 * A callback for a movie search: onSearch carries the searched text and a second string, and
 * onSearchDone signals the end.
 */
package com.cyritor.nuvitv;

public interface SearchMovieListener {
    void onSearch(String searched, String abc);

    void onSearchDone();
}
