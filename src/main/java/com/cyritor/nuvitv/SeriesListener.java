/*
 * A callback for a series view: onOpenSerie receives a season number, and onCancelSerie closes
 * without one.
 */
package com.cyritor.nuvitv;

public interface SeriesListener {
    void onCancelSerie();

    void onOpenSerie(String seasonNum);
}
